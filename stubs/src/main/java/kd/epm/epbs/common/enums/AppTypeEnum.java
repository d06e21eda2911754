// Stand-in for the planning base platform's applications: the app id (as in t_meta_bizapp) and number;
// all of them are of the budgeting family.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    BGM("APP_BGM", "bgm"),
    EB("APP_EB", "eb"),
    BG("APP_BG", "bg"),
    BGMD("APP_BGMD", "bgmd"),
    BGBD("APP_BGBD", "bgbd");

    private final String appId;
    private final String appNum;

    AppTypeEnum(String appId, String appNum) {
        this.appId = appId;
        this.appNum = appNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppNum() {
        return appNum;
    }

    /** Whether the app with this number is one of the budgeting family. */
    public static boolean isEbApp(String appNum) {
        for (AppTypeEnum e : values()) {
            if (e.appNum.equals(appNum)) {
                return true;
            }
        }
        return false;
    }
}
