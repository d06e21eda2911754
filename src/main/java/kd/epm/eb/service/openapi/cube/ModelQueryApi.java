/*
 * Answers a web API call that looks up a model by number and, optionally, a dataset within it, and
 * returns their numbers and names. Problems are reported through the ApiResult message rather than
 * thrown. An unexpected exception is logged and its message is copied into the result.
 */
package kd.epm.eb.service.openapi.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.openapi.BcmQueryService;

public class ModelQueryApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(ModelQueryApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Only the message and the data are set on this result here.
        ApiResult result = new ApiResult();
        try {
            Object modelNumber = params.get("modelNumber");
            Object dataSetNumber = params.get("dataSetNumber");
            Object dataSetName = params.get("dataSetName");

            log.info("modelNumber:" + modelNumber);
            if (modelNumber instanceof String) {
                // The list holds at most one map, the single model and dataset entry.
                List<Map<String, String>> data = new ArrayList<>(2);
                Map<String, String> retMap = new HashMap<>(4);
                DynamicObject queryModel = BcmQueryService.getInstance().queryModel((String) modelNumber);
                if (queryModel != null) {
                    retMap.put("modelNumber", queryModel.getString("shownumber"));
                    retMap.put("modelName", queryModel.getString("name"));

                    // The dataset is looked up only when both its number and its name are Strings.
                    // If either is absent, the result holds only the model fields and no message.
                    if ((dataSetNumber instanceof String) && (dataSetName instanceof String)) {
                        DynamicObject dataSet = BcmQueryService.getInstance().queryDataSet((String)dataSetNumber, (String) dataSetName, queryModel.getLong("id"));
                        if (dataSet != null) {
                            retMap.put("dataSetNumber", dataSet.getString("number"));
                            retMap.put("dataSetName", dataSet.getString("name"));
                        } else {
                            // The model data is still added below, so the caller gets both the
                            // model fields and this message.
                            result.setMessage(ResManager.loadKDString("数据集不存在，请检查。", "ModelMemberQueryApi_1", "epm-eb-mservice"));
                        }
                    }
                    data.add(retMap);
                    result.setData(data);
                } else {
                    result.setMessage(ResManager.loadKDString("体系不存在，请检查。", "ModelMemberQueryApi_0", "epm-eb-mservice"));
                }
            } else {
                result.setMessage(ResManager.loadKDString("体系编码传参不正确，请检查。", "ModelQueryApi_1", "epm-eb-mservice"));
            }
        }catch (Exception e){
            log.error("ModelQueryApi:error", e);
            result.setMessage(e.getMessage());
        }

        return result;
    }
}
