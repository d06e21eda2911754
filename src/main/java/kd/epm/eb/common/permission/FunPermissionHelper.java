/*
 * Answers which models or other data a user holds a function permission item on, by querying the
 * platform's permission tables in the epm database. Both queries join the application table on its
 * id to filter by the application's number. Both return the distinct fdimid values through the
 * shared ids helper, which keeps query order in a LinkedHashSet.
 */
package kd.epm.eb.common.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Function permissions on models, from the platform's permission tables: a permission item of a form
 * of an application (by its number in t_meta_bizapp), granted to a user on a model directly
 * (t_perm_userpermdetail) or through a role the user holds on a model (t_perm_userrole).
 */
public class FunPermissionHelper {

    /** The models on which the current user holds the permission item of the form directly. */
    public static Set<Long> getEffectiveByPermItemModel(String entityNum, ApplicationTypeEnum application, String permItemId) {
        String sql = "select distinct p.fdimid from t_perm_userpermdetail p join t_meta_bizapp a on a.fid = p.fbizappid"
                + " where p.fuserid = ? and p.fdimtype = 'epm_model' and a.fnumber = ? and p.fentitytypeid = ? and p.fpermitemid = ?";
        // The user is always the current one from UserUtils, and the dimension type is fixed to
        // epm_model.
        return ids(sql, UserUtils.getUserId(), application.getAppnum(), entityNum, permItemId);
    }

    /** The data (of the dimension type, e.g. epm_model) on which a role of the user grants the permission item of the form. */
    public static Set<Long> getRoleModel(Long userId, String dimType, ApplicationTypeEnum application, String entityNum, String permItemId) {
        String sql = "select distinct u.fdimid from t_perm_userrole u join t_perm_rolepermdetial r on r.froleid = u.froleid"
                + " join t_meta_bizapp a on a.fid = r.fbizappid"
                + " where u.fuserid = ? and u.fdimtype = ? and a.fnumber = ? and r.fentitytypeid = ? and r.fpermitemid = ?";
        // Unlike the direct grant above, the user and dimension type come from the caller, and the
        // item is looked up in the role detail rows of every role the user holds on the data.
        return ids(sql, userId, dimType, application.getAppnum(), entityNum, permItemId);
    }

    private static Set<Long> ids(String sql, Object... params) {
        Set<Long> ids = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet("FunPermissionHelper", BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                ids.add(row.getLong("fdimid"));
            }
        }
        return ids;
    }
}
