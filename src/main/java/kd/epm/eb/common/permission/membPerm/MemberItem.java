/*
 * Identifies one item to check by its id and whether it is a member; the view is set afterwards
 * and stays 0, meaning the dimension itself, until then.
 */
package kd.epm.eb.common.permission.membPerm;

/**
 * A member (or a custom property value) of one dimension to check, in a view (0: the dimension).
 */
public class MemberItem {
    private final boolean member;
    private final Long id;
    private long viewId;

    public MemberItem(boolean member, Long id) {
        this.member = member;
        this.id = id;
    }

    public boolean isMember() {
        return member;
    }

    public Long getId() {
        return id;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }
}
