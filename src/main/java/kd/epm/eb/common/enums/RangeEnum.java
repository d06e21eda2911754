/*
 * Maps ranges to their numeric indexes, 10 to 70 with gaps, and finds a range by index, by index
 * text or by name. Each lookup returns null when nothing matches, so index 30 finds nothing.
 */
package kd.epm.eb.common.enums;

/**
 * The ranges of members a member stands for: its index (also as text) and its number, the name.
 */
public enum RangeEnum {
    /** The member alone. */
    ONLY(10),
    /** Its direct children, without the member. */
    DIRECTSUB_EXCLUDE(20),
    /** The member and all its descendants. */
    ALL(40),
    /** The leaves among the member and its descendants. */
    ALL_DETAIL(50),
    /** The member and its descendants down to a level. */
    LEVEL(60),
    /** Its descendants down to a level, without the member. */
    LEVEL_EXCLUDE(70);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getIndStr() {
        return String.valueOf(index);
    }

    /** The range with this index, or null. */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    /** The range whose index this text holds, or null. */
    public static RangeEnum getRangeByVal(String index) {
        // Trimmed text of at most nine digits, with an optional minus, is parsed, so the int can
        // never overflow; " 40 " finds ALL, while "abc", null or "12345678901" return null without
        // an exception.
        return index == null || !index.trim().matches("-?\\d{1,9}") ? null : getRangeByVal(Integer.parseInt(index.trim()));
    }

    /** The range with this number (its name, in any case), or null. */
    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum e : values()) {
            // "all_detail" finds ALL_DETAIL; null matches nothing.
            if (e.name().equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
