// Stand-in for the planning base platform's applications: the app id (as in t_meta_bizapp) and number.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    BGM("APP_BGM", "bgm");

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
}
