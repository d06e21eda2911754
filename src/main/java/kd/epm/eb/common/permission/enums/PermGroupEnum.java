/*
 * Maps the stored one-letter group codes to constants.
 */
package kd.epm.eb.common.permission.enums;

/**
 * The group of a member-permission record (t_eb_dimmembdataperm.fpermgroup): data or management.
 */
public enum PermGroupEnum {
    DATA("D"),
    MANAGE("M");

    private final String value;

    PermGroupEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PermGroupEnum getByValue(String value) {
        // Only 'M' gives MANAGE; null and any other code fall back to DATA.
        return MANAGE.value.equals(value) ? MANAGE : DATA;
    }
}
