/*
 * Pairs each application with the report-type index of its models and with its app number, and
 * finds an application by either value.
 */
package kd.epm.eb.common.enums;

/**
 * The planning applications: the app number, and the index a model's report type holds for the
 * applications that own models.
 */
public enum ApplicationTypeEnum {
    EB("7", "eb"),
    BG("6", "bg"),
    BGMD("4", "bgmd"),
    BGM("8", "bgm"),
    BGBD("9", "bgbd");

    private final String index;
    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /** The application whose models carry this report type, or null. */
    public static ApplicationTypeEnum getEnumByIndex(String index) {
        for (ApplicationTypeEnum e : values()) {
            // The index must match exactly: "7" finds EB, while null or an unknown index such as
            // "5" returns null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The application with this app number, or null. */
    public static ApplicationTypeEnum getEnumByNumber(String appnum) {
        for (ApplicationTypeEnum e : values()) {
            // App numbers match in any case, so "bgm" finds BGM; null matches nothing.
            if (e.appnum.equalsIgnoreCase(appnum)) {
                return e;
            }
        }
        return null;
    }
}
