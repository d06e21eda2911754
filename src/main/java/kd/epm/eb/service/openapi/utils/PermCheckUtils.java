/*
 * Turns a failed function-permission check into a KDBizException.
 */
package kd.epm.eb.service.openapi.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Function permission checks of the open APIs.
 */
public class PermCheckUtils {

    /**
     * The current user must hold the permission item on the dimension members (epm_dimension) of
     * the model in the bgmd app.
     */
    public static void checkPermissionForDimMemberApi(Long modelId, String permItemId) {
        // The permission is checked against the bgmd app's id, so when that app cannot be found
        // the check is treated as denied.
        AppInfo app = AppMetadataCache.getAppInfo("bgmd");
        // The model is checked as an epm_model object with id modelId; a result of 0 counts as no
        // permission.
        if (app == null || PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model", modelId,
                app.getAppId(), "epm_dimension", permItemId) == 0) {
            throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。", "CubeExportApi_0", "epm-eb-common"));
        }
    }
}
