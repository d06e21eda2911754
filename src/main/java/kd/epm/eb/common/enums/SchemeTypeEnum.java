package kd.epm.eb.common.enums;

/**
 * The types of version-copy schemes and records (their schemetype holds the value).
 */
public enum SchemeTypeEnum {
    /** Data validation: a copy that makes an org's data take effect in the target version. */
    DATA_VALIDATION("1");

    private final String value;

    SchemeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
