/*
 * Copies each budget model's pre-occupation flags from t_eb_reduce_occupation into
 * t_eb_param_setting, under the budget-control parameter tree node, as an upgrade step.
 * beforeExecuteSqlWithResult first resolves that node id. It then asks getReduceOccupation for one
 * JSON parameter string per model; models that already have a budget-control setting are skipped
 * through checkParamExist. All rows are inserted in one batch inside a new transaction, and any
 * throwable rolls it back and is returned as a failed UpgradeResult rather than rethrown.
 */
package kd.epm.eb.service.controlUpgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;

/**
 * 预算管控参数升级程序，将预占参数写入参数设置
 */
public class BudgetControlUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(BudgetControlUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives this step its own transaction, so markRollback below undoes only this
        // batch insert.
        try(TXHandle tx = TX.requiresNew("BudgetControlUpgradeServiceImpl")){
            try {
                log.info("budget-control-update begin");
                // If no parameter tree row carries the budget-control code, nodeId stays 0 and the
                // settings are inserted under node 0.
                Long nodeId = getNodeId();
                log.info("budget-control-update nodeId=" + nodeId);
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("insert into t_eb_param_setting(fid,fnodeid,fmodelid,fparams,fcreatedate,fmodifydate) values (?,?,?,?,?,?)");
                List<Object[]> sqlParams = new ArrayList<>(16);
                Map<Long, String> paramMap = getReduceOccupation();
                log.info("budget-control-update paramMap size={}", paramMap.size());
                for (Map.Entry<Long, String> entry : paramMap.entrySet()) {
                    Long modelId = entry.getKey();
                    String paramJson = entry.getValue();
                    // One Date per row, so fcreatedate and fmodifydate hold the same instant.
                    Date date = new Date();
                    sqlParams.add(new Object[]{DBServiceHelper.genGlobalLongId(),
                            nodeId,
                            modelId,
                            paramJson,
                            date,
                            date});
                }
                log.info("budget-control-update sqlParams size={}", sqlParams.size());
                // An empty map means every model was already configured or no source rows exist;
                // the batch call is skipped.
                if (!sqlParams.isEmpty()) {
                    DB.executeBatch(BgBaseConstant.epm, insertSql.toString(), sqlParams);
                }

                result.setSuccess(true);
                log.info("budget-control-update end");
            } catch (Throwable ex) {
                log.error(ex);
                // The rollback takes effect when the try-with-resources closes the handle, after
                // the error is recorded in the result.
                tx.markRollback();
                result.setErrorInfo(ex.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }

    /**
     * 获取预占参数
     */
    private Map<Long, String> getReduceOccupation() {
        Map<Long, String> paramMap = new HashMap<>(16);
        // Only rows whose fbussinessmodelid is 0 are read, giving at most one entry per model in
        // the result map; a model listed twice keeps its last row.
        String sql = "select fmodelid, freduceadjust, freduceredistribute from t_eb_reduce_occupation where fbussinessmodelid = 0";
        try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                // Skipping already-configured models keeps a rerun of the upgrade from inserting
                // duplicate settings.
                if(checkParamExist(modelId)){
                    continue;
                }
                // A flag is true only when the column string equals "1"; "0", any other text or
                // null gives false. For example, "1" and "0" serialize to reduce_adjust true and
                // reduce_redistribute false.
                boolean reduceAdjust = "1".equals(row.getString("freduceadjust"));
                boolean reduceRedistribute = "1".equals(row.getString("freduceredistribute"));
                Map<String, Boolean> reduceMap = new HashMap<>(2);
                reduceMap.put("reduce_adjust", reduceAdjust);
                reduceMap.put("reduce_redistribute", reduceRedistribute);
                String paramJson = SerializationUtils.toJsonString(reduceMap);
                paramMap.put(modelId, paramJson);
            }
        }
        return paramMap;
    }

    /**
     * 检查参数是否已存在
     * @param modelId 空间id
     */
    private boolean checkParamExist(Long modelId){
        // Matches existing settings through the tree node's code rather than a node id, so it
        // works without calling getNodeId.
        String sql = "select ps.fid from t_eb_param_setting ps, t_eb_param_tree pt where ps.fnodeid=pt.fid and ps.fmodelid = ? and pt.fcode = ?";
        try(DataSet dataSet = DB.queryDataSet("BudgetControlUpgradeImpl.checkParamExist", DBRoute.of("epm"), sql,
                new Object[]{modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode()})){
            return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
        }
    }

    /**
     * 获取当前预置节点id
     */
    private Long getNodeId() {
        Long nodeId = 0L;
        String sql = "select fid from t_eb_param_tree where fcode = ?";
        try (DataSet ds = DB.queryDataSet("BudgetControlUpgradeImpl.getNodeId", BgBaseConstant.epm,
                sql, new Object[]{ParamTreeTypeEnum.BUDGET_CONTROL.getCode()})) {
            // If several tree rows share the code, the last one read wins.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                nodeId = row.getLong("fid");
            }
        }
        return nodeId;
    }
}
