/*
 * Each constant holds a distinct power of two, so one fperm value stores several permissions. For
 * example, 1 + 2 + 8 = 11, and a test is value & bit.
 */
package kd.epm.eb.common.permission.enums;

/**
 * The permissions a user or user group holds on a member: each is one bit of a permission entry's
 * fperm. DATAPERMEXTENDS extends the entry's permissions to the member's descendants.
 */
public enum DimMembPermType {
    READ(1, "读"),
    WRITE(2, "写"),
    GIVE(4, "授权"),
    DATAPERMEXTENDS(8, "包含下级"),
    MANAGER(16, "管理");

    private final int value;
    private final String name;

    DimMembPermType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The bit of this permission. */
    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
