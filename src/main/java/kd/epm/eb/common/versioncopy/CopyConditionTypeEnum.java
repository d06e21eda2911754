/*
 * Maps the codes that requests use for copy-condition kinds to constants.
 */
package kd.epm.eb.common.versioncopy;

/**
 * The kinds of version-copy conditions: the range copied, and the source and target members of a
 * dimension that differs between source and target (the code is the key a request uses).
 */
public enum CopyConditionTypeEnum {
    NORMAL("normal"),
    SRC("src"),
    TAR("tar");

    private final String code;

    CopyConditionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The kind with this code, or null. */
    public static CopyConditionTypeEnum getByCode(String code) {
        for (CopyConditionTypeEnum e : values()) {
            // Codes compare exactly and with case, so "SRC" or null finds nothing and gives null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
