/*
 * Serves budget control record queries in two forms. The first takes a model, a business model and
 * dimension values, and returns a JSON list of records or a message text. The second takes an
 * entity number and a bounded list of business ids. The first form collects the model's
 * user-defined dimensions and narrows them to control dimensions when the model is not an EB
 * model. It then lets ControlRecordUtils build the SQL and check the input, and converts each row
 * into a record map. Problems in the first form come back as the returned string, while the second
 * form throws.
 */
package kd.epm.eb.service.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.bgControlRecord.ControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.service.QueryControlRecordService;

public class QueryControlRecordImpl implements QueryControlRecordService {

    private static final Log log = LogFactory.getLog(QueryControlRecordImpl.class);
    //查询的最大数量
    private static int QUERY_MAX_SIZE = 100;

    /**
     * 查询个性化控制记录
     */
    public String queryBgControlRecord(Map<String, Object> valueList, Long modelId, Long bussinessModeId) {
        // Delegates to the paged form with a null page number and page size.
        return queryBgControlRecord(valueList, modelId, bussinessModeId, null, null);
    }

    public String queryBgControlRecord(Map<String, Object> valueList, Long modelId, Long bussinessModeId, Integer pageNum, Integer pageSize) {
        // map is passed to getUserDefineDimensionNumAndName, and getRefDim later removes from
        // byModel the keys found among its values.
        Map<Long, String> map = new HashMap<>(16);
        StringBuilder message = new StringBuilder();
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            if (modelCache != null) {
                Map<String, String> byModel = DimensionServiceHelper.getUserDefineDimensionNumAndName(modelCache.getModelobj().getId(), true, map);
                if (!modelCache.getModelobj().isModelByEB()) {
                    getRefDim(byModel, modelId, map, bussinessModeId);
                }
                // getSqlAppend reports input problems by appending to message, and a non-empty
                // message is returned in place of a JSON list.
                SqlBuilder sql = ControlRecordUtils.getSqlAppend(valueList, modelCache, byModel, message, bussinessModeId, pageNum, pageSize);
                if (StringUtils.isNotEmpty(message.toString())) {
                    return message.toString();
                }
                log.info("query-control-record-sql,%s", sql.toString());
                List<Map<String, Object>> recordList = new ArrayList<>(16);
                // The same userNames map is handed to the conversion of every row.
                Map<Long, String> userNames = new HashMap<>(16);
                try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
                    for (Row row : ds) {
                        ControlRecordUtils.returnDataDimList(modelCache, bussinessModeId, byModel, recordList, row, userNames);
                    }
                }
                return JSONUtils.toString(recordList);
            } else {
                // A null model cache yields this localized message as the result rather than JSON.
                message.append(ResManager.loadKDString("查询体系为空,请检查。", "BgControlRecordApi_0", "epm-eb-mservice"));
            }
        } catch (Exception ex) {
            log.error(ex);
            // Any failure returns the message gathered so far, followed by the error's own.
            return message.append(ex.getMessage()).toString();
        }
        return message.toString();
    }



    /**
     * 查询个性化控制记录
     */
    public String queryBgControlRecord(String entityNumber, List<String> bizIds) {
        // A null or empty entity number or id list is rejected with a KDBizException before any
        // query.
        if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(bizIds)) {
            throw new KDBizException(ResManager.loadKDString("接口传参错误，请检查", "QueryControlRecordImpl_0", "epm-eb-mservice"));
        }
        // More ids than QUERY_MAX_SIZE are rejected, and the message carries the limit; with the
        // limit of 100, a list of 101 ids throws.
        if (bizIds.size() > QUERY_MAX_SIZE) {
            throw new KDBizException(String.format(ResManager.loadKDString("接口最多查询%1$s条参数，请修改。", "QueryControlRecordImpl_1", "epm-eb-mservice"), QUERY_MAX_SIZE));
        }
        try {
            return JSONUtils.toString(ControlRecordUtils.queryBgControlRecord(entityNumber, bizIds));
        } catch (Exception ex) {
            log.error(ex);
            // Errors from the query or the JSON conversion are logged and rethrown unchecked, so
            // this form never returns an error text.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 模型维度与应用集维度中不重合的部分中，如果不是控制体系维度，则排除
     */
    private void getRefDim(Map<String, String> byModel, Long modelId, Map<Long, String> map, Long bussinessModeId) {
        // For each dimension id in map that is not a control dimension of this model and business
        // model, the byModel key held as that id's value is removed. Keys of byModel that appear
        // as no value of map are kept.
        Set<Long> ctrlDims = BgControlUtils.getControlDimension(BgControlUtils.queryControlDimension(modelId, bussinessModeId));
        for (Map.Entry<Long, String> mapEntry : map.entrySet()) {
            if (!ctrlDims.contains(mapEntry.getKey())) {
                byModel.remove(map.get(mapEntry.getKey()));
            }
        }
    }
}
