// Stand-in for the planning base platform's request to an application: the operation and the app,
// with the request's data.
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class EpbsAppContext<T> extends EpbsContext<T> {
    private String opKey;
    private AppTypeEnum appType;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public void setAppType(AppTypeEnum appType) {
        this.appType = appType;
    }
}
