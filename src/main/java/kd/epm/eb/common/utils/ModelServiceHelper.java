/*
 * Answers model questions with SQL on t_eb_model and the permission table. Every query goes
 * through one private method that collects the first column of each row as ids.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Models: their application and their managers.
 */
public class ModelServiceHelper {

    /** A model of the BGMD application (report type 4). */
    public static boolean isBGMDModel(Long modelId) {
        // True when a row with both this id and the BGMD type index exists; an unknown id gives
        // false.
        return !ids("select fid from t_eb_model where fid = ? and freporttype = ?", modelId, ApplicationTypeEnum.BGMD.getIndex()).isEmpty();
    }

    /**
     * The managers of a model: with full, its creator, who manages all of it; with limited, the users
     * holding management records (group M of t_eb_dimmembdataperm) on its members.
     */
    public static Set<Long> getManagersByModel(Long modelId, boolean full, boolean limited) {
        // LinkedHashSet keeps the creator first and lists a user who is both creator and
        // management holder only once.
        Set<Long> managers = new LinkedHashSet<>();
        if (full) {
            managers.addAll(ids("select fcreatorid from t_eb_model where fid = ? and fcreatorid is not null", modelId));
        }
        if (limited) {
            // The join to t_sec_user keeps only holders that exist as users; with both flags false
            // the set stays empty.
            managers.addAll(ids("select distinct p.fuserid from t_eb_dimmembdataperm p join t_sec_user u on u.fid = p.fuserid"
                    + " where p.fmodelid = ? and p.fpermgroup = 'M'", modelId));
        }
        return managers;
    }

    private static Set<Long> ids(String sql, Object... params) {
        Set<Long> ids = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet("ModelServiceHelper", BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                // IDUtils.toLong turns a null column into 0.
                ids.add(IDUtils.toLong(row.get(0)));
            }
        }
        return ids;
    }
}
