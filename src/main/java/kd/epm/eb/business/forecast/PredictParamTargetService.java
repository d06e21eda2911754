/*
 * Queries target rows through PredictParamFactorService.query, so targets are expanded and ordered
 * exactly as factors are; only the entity name differs. The result is one JSON object per target,
 * whose dimMembers already lists member numbers.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The forecasting targets set up for a model's data set (eb_predicttarget), kept as the factors are.
 */
public class PredictParamTargetService {
    private static final PredictParamTargetService INSTANCE = new PredictParamTargetService();

    public static PredictParamTargetService getInstance() {
        return INSTANCE;
    }

    /** The targets of the model's data set: id, number, name and dimMembers, by number. */
    public List<JSONObject> queryTargetsWithExpandedMembers(long modelId, long datasetId) {
        return PredictParamFactorService.query("eb_predicttarget", new QFilter("model", "=", modelId).and("dataset", "=", datasetId));
    }
}
