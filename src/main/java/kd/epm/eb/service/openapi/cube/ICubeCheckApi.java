/*
 * Supplies a default check that finds a model by its show number and confirms that the current
 * user holds a given permission on it before returning it. Each failure is raised as a
 * KDBizException with a localized message.
 */
package kd.epm.eb.service.openapi.cube;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public interface ICubeCheckApi {

    default DynamicObject check(@NotNull Map<String,Object>params, @NotNull String entityNumber, @NotNull String permissionCode){
        Object modelNumber = params.get("modelNumber");
        // A null or non-String model number skips the lookup and reaches the final else.
        if(modelNumber instanceof String) {
            // The cached lookup loads only id and shownumber, so the returned object carries only
            // those fields.
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
                    "id, shownumber", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
            if (model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系“%1”不存在。", "CommonApi_5", "epm-eb-mservice", modelNumber));
            }
            Long modelId = model.getLong("id");

            AppInfo app = AppMetadataCache.getAppInfo("bgmd");
            if (app == null) {
                throw new KDBizException(ResManager.loadResFormat("暂无“%1”的应用操作权限。","EBPermission_2","epm-eb-common","bgmd"));
            } else {
                // Permission is checked against the model row id in the "bgmd" app for the given
                // entity and permission code. A result of 0 means denied, and any other value lets
                // the check pass.
                int checkResult = PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model", modelId, app.getAppId(),entityNumber,permissionCode);
                if(checkResult==0){
                    throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。", "CubeExportApi_0", "epm-eb-common"));
                }
            }
            return model;
        } else {
            throw new KDBizException(ResManager.loadKDString("体系编码为空或者数据格式有误。", "CommonApi_3", "epm-eb-mservice"));
        }
    }



}
