/*
 * Looks up model and data set records for the open APIs through QueryServiceHelper, using one
 * shared instance, and returns only a few id, number and name fields of each.
 */
package kd.epm.eb.business.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks up models and their data sets for the open APIs.
 */
public class BcmQueryService {
    private static final BcmQueryService INSTANCE = new BcmQueryService();

    public static BcmQueryService getInstance() {
        return INSTANCE;
    }

    /** The model with this show number, or null. */
    public DynamicObject queryModel(String showNumber) {
        return QueryServiceHelper.queryOne("epm_model", "id,shownumber,number,name",
                new QFilter[]{new QFilter("shownumber", "=", showNumber)});
    }

    /** The model's data set with this number and name, or null. */
    public DynamicObject queryDataSet(String number, String name, Long modelId) {
        // All three filters must hold at once, so a data set whose number matches but whose name
        // or model differs is not returned.
        return QueryServiceHelper.queryOne("eb_dataset", "id,number,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", number), new QFilter("name", "=", name)});
    }
}
