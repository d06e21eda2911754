/*
 * Reads forecasting factor rows and returns them with their member ranges expanded into plain
 * member numbers. Both public queries, and PredictParamTargetService as well, go through the
 * package-level query. That method loads id, number, name, model and dimmembers sorted by number,
 * expands each dimension's ranges through the row model's member cache, and builds one ordered
 * JSON object per row. queryFactorByIds binds those objects to PredFactor.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * The forecasting factors set up for a model's data set (eb_predictfactor). A factor's members are kept as
 * dimension number to member ranges, {"Account":[{"number":"A01","range":40}]} (range: a RangeEnum index, none:
 * the member alone), and given expanded, dimension number to the member numbers the ranges cover.
 */
public class PredictParamFactorService {
    /**
     * Stateless singleton; member caches are fetched from ModelCacheContext on each query.
     */
    private static final PredictParamFactorService INSTANCE = new PredictParamFactorService();

    public static PredictParamFactorService getInstance() {
        return INSTANCE;
    }

    public List<PredFactor> queryFactorByIds(Set<Long> ids) {
        List<PredFactor> factors = new ArrayList<>();
        for (JSONObject factor : query("eb_predictfactor", new QFilter("id", "in", ids))) {
            factors.add(factor.toJavaObject(PredFactor.class));
        }
        return factors;
    }

    /** The factors of the model's data set: id, number, name and dimMembers, by number. */
    public List<JSONObject> queryFactorsWithExpandedMembers(long modelId, long datasetId) {
        return query("eb_predictfactor", new QFilter("model", "=", modelId).and("dataset", "=", datasetId));
    }

    /** The factors or targets (entity) within the filter, with their members expanded. */
    static List<JSONObject> query(String entity, QFilter filter) {
        List<JSONObject> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name,model,dimmembers", filter.toArray(), "number")) {
            // The cache is picked per row from that row's own model, so rows of several models (as
            // queryFactorByIds may return) each expand against their own model.
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(row.getLong("model"));
            // Ordered objects keep dimensions and keys in the order they were read.
            JSONObject dimMembers = new JSONObject(true);
            JSON.parseObject(row.getString("dimmembers")).forEach((dim, ranges) -> {
                // This set is ordered, so a number covered by more than one range of a dimension
                // is kept once, at its first place. For example, with the ranges A01 and then A02
                // alone, where A01's range already yields A02, A02 appears once, where A01's range
                // put it.
                Set<String> numbers = new LinkedHashSet<>();
                for (Object item : (List<?>) ranges) {
                    JSONObject range = (JSONObject) item;
                    int index = range.containsKey("range") ? range.getIntValue("range") : RangeEnum.ONLY.getIndex();
                    cache.getMemberSort(dim, null, range.getString("number"), index).stream().map(Member::getNumber).forEach(numbers::add);
                }
                dimMembers.put(dim, new ArrayList<>(numbers));
            });
            result.add(new JSONObject(true).fluentPut("id", row.getLong("id")).fluentPut("number", row.getString("number"))
                    .fluentPut("name", row.getString("name")).fluentPut("dimMembers", dimMembers));
        }
        return result;
    }
}
