/*
 * Tells which kind of id a view check holds, by index 1 or 2.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * What a member id names in a view check: the dimension member the view shows, or the view's own
 * member row (t_eb_viewmember.fid).
 */
public enum MemberTypeEnum {
    MEMBER(1),
    VIEW_MEMBER(2);

    private final int index;

    MemberTypeEnum(int index) {
        this.index = index;
    }

    /** The type with this index, or null. */
    public static MemberTypeEnum getEnum(int index) {
        // Any other index, 0 included, returns null.
        for (MemberTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
