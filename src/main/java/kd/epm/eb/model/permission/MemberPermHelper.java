/*
 * Reads from t_eb_dimmembdataperm the distinct models in which the current user holds rows of
 * permission group M. It returns their ids in the order the query yields them, or an empty set
 * where there are none.
 */
package kd.epm.eb.model.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Member permissions seen from the models: the models the current user manages in part, holding
 * management permissions (group M of t_eb_dimmembdataperm) on members of theirs.
 */
public class MemberPermHelper {

    public static Set<Long> getLimitedModelListByUser() {
        Set<Long> modelIds = new LinkedHashSet<>();
        // The data set is closed by try-with-resources whether or not reading fails.
        try (DataSet ds = DB.queryDataSet("MemberPermHelper", BgBaseConstant.epm,
                "select distinct fmodelid from t_eb_dimmembdataperm where fuserid = ? and fpermgroup = 'M'",
                new Object[]{UserUtils.getUserId()})) {
            for (Row row : ds) {
                modelIds.add(row.getLong("fmodelid"));
            }
        }
        return modelIds;
    }
}
