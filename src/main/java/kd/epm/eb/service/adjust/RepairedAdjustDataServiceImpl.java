/*
 * Rewrites the stored dimension JSON of decompose-adjust rows and recomputes their hash from the
 * same rewritten map, so the two stay consistent. Each row with a positive model and dataset is
 * checked against its model's cache. A row is changed only when its dataset has dimensions and at
 * least one of them uses the Project member tree model.
 * AdjustServiceHelper.removeCustomDimNoneMember produces the new map, and every change is written
 * in one batch. Errors give a failed result with the stack trace.
 */
package kd.epm.eb.service.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;

public class RepairedAdjustDataServiceImpl implements IUpgradeService {

    private DBRoute route = new DBRoute("epm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {
            String selectSql = "select fid,fhashcode,fdimensionjson,fmodel,fdataset from t_eb_decomposeadjust where fmodel > 0 and fdataset > 0";

            List<Object[]> paramList = new ArrayList<>(50);
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), route, selectSql)) {
                // An empty result returns success with a count of zero before any model cache is
                // loaded.
                if (dataSet == null || !dataSet.hasNext()) {
                    result.setLog(String.format("RepairedAdjustDataService reparid data size : %s", 0));
                    result.setSuccess(true);
                    return result;
                }
                // Both collections live only for this run: a loaded helper is reused for later
                // rows of the same model, and a model whose lookup threw is skipped for its later
                // rows without another attempt.
                Set<Long> modelIsDelete = new HashSet<>(16);
                Map<Long, IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long modelId = next.getLong("fmodel");
                    Long datasetId = next.getLong("fdataset");
                    if (modelIsDelete.contains(modelId)) {
                        continue;
                    }
                    IModelCacheHelper modelCacheHelper = modelCacheHelperMap.get(modelId);
                    if (modelCacheHelper == null) {
                        try {
                            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                            modelCacheHelperMap.put(modelId, modelCacheHelper);
                        } catch (Exception e) {
                            modelIsDelete.add(modelId);
                            // 模型已经删除，不作修复
                            continue;
                        }
                    }
                    String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
                    if (dimensionNums == null || dimensionNums.length == 0) {
                        continue;
                    }
                    String dimensionStr = next.getString("fdimensionjson");
                    Map<String, String> dimensionMap = AdjustServiceHelper.parseMap(dimensionStr);
                    // Rows whose dataset has no dimension with the Project member tree model keep
                    // their JSON and hash unchanged.
                    if (!isHasUserdefinedDimens(dimensionNums, modelCacheHelper)) {
                        continue;
                    }
                    Map<String, String> newDimensionMap = AdjustServiceHelper.removeCustomDimNoneMember(dimensionMap, modelCacheHelper);
                    String newDimensionStr = AdjustServiceHelper.toJsonString(newDimensionMap);
                    Long fid = next.getLong("fid");
                    // The hash is the new map's hashCode, which for a Map is the sum of its
                    // entries' hash codes. It therefore depends on the remaining dimension and
                    // member pairs, not on how the JSON text is formatted.
                    paramList.add(new Object[] {newDimensionStr, newDimensionMap.hashCode(), fid});
                }
            }

            if (paramList.size() > 0) {
                String updateSql = "UPDATE t_eb_decomposeadjust SET fdimensionjson = ?, fhashcode = ? WHERE fid = ? ;";
                int[] batch = DB.executeBatch(route, updateSql, paramList);
                // The logged count is the number of entries returned by the batch execution.
                result.setLog(String.format("RepairedAdjustDataService reparid data size : %s", batch.length));
            } else {
                result.setLog(String.format("RepairedAdjustDataService reparid data size : %s", 0));
            }
            result.setSuccess(true);
            return result;

        } catch (Exception e) {
            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
            result.setSuccess(false);
            result.setErrorInfo(stackTraceStr);
            result.setLog(e.getMessage());
        }
        return result;
    }

    /**
     * 是否存在自定义维度
     */
    private boolean isHasUserdefinedDimens(String[] dimensionNums, IModelCacheHelper modelCacheHelper) {
        // Returns true at the first dimension whose member model equals the Project dimension's
        // member tree model. Numbers with no Dimension in the cache are passed over, and an array
        // with no match gives false.
        for (String dimensionNum : dimensionNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNum);
            if (dimension != null && dimension.getMemberModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
                return true;
            }
        }
        return false;
    }

}
