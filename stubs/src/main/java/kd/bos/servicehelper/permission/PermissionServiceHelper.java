// Stand-in for the host platform's function permissions, read from the user permission table.
package kd.bos.servicehelper.permission;

import kd.bos.algo.DataSet;
import kd.bos.db.impl.Database;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item on the entity of the app for that data (dimType, dimId), else 0. */
    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        String sql = "select 1 from t_perm_userpermdetail where fuserid = ? and fdimtype = ? and fdimid = ?"
                + " and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?";
        try (DataSet ds = Database.query(sql, new Object[]{userId, dimType, dimId, appId, entityNum, permItemId})) {
            return ds.hasNext() ? 1 : 0;
        }
    }
}
