/*
 * Names the ways a member-permission change can be made; the save log prints the name as the
 * operation.
 */
package kd.epm.eb.common.membpermlog;

/**
 * How a member permission was changed, as the permission log records it.
 */
public enum MembPermOpType {
    INTERFACE("接口");

    private final String name;

    MembPermOpType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
