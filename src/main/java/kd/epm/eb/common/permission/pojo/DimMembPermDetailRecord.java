/*
 * Holds one permission entry as a value object. Every field is fixed by the constructor except the
 * permission bits, which setPerm changes in place. Any row array or map that holds this object
 * therefore sees the new bits without being rebuilt.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * One entry of a permission row (t_eb_dimmembdatapermentry): the member (or property value) of the
 * index-th dimension of the record's combination, in a view (0: the dimension), with the row's
 * permission bits (DimMembPermType).
 */
public class DimMembPermDetailRecord {
    private final Long mainId;
    private final Long entryId;
    private final Long memberId;
    private final Long viewId;
    /**
     * This is the only mutable field. The bits are kept in one byte, so at most eight flags fit.
     */
    private byte perm;
    private final int seq;
    private final boolean member;
    private final int index;

    public DimMembPermDetailRecord(Long mainId, Long entryId, Long memberId, Long viewId, byte perm, int seq, boolean member, int index) {
        this.mainId = mainId;
        this.entryId = entryId;
        this.memberId = memberId;
        this.viewId = viewId;
        this.perm = perm;
        this.seq = seq;
        this.member = member;
        this.index = index;
    }

    public Long getMainId() {
        return mainId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public byte getPerm() {
        return perm;
    }

    /**
     * Only this entry changes. The object is shared by whatever array holds it, so the change
     * shows through every reference to it.
     */
    public void setPerm(byte perm) {
        this.perm = perm;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isMember() {
        return member;
    }

    public int getIndex() {
        return index;
    }
}
