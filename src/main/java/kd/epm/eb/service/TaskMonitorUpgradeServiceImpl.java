/*
 * Sets the task-monitor flag and the predecessor-status flag to '1' in t_eb_task for every task id
 * found in t_eb_taskrely with a non-zero fbasedataid, at most once per environment. The entry
 * point runs everything in its own transaction. It first asks UpdateRecordHelper whether a run
 * record exists under PLANT_KEY, then checks whether any such row exists, and only then runs
 * upgrade and stores a record. Any exception rolls back both the update and the record and returns
 * the stack trace as error info.
 */
package kd.epm.eb.service;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * @Title: TaskMonitorUpgradeServiceImpl
 * @Description: <p>
 * 变更预算任务监控稽核的默认值设置
 * 前置任务已完成 设置为是
 * 前置任务状态 未开始
 * </p>
 */

public class TaskMonitorUpgradeServiceImpl implements IUpgradeService {

    /**
     * Route for every query and update in this class.
     */
    private static final DBRoute DB_EPM = DBRoute.of("epm");

    /**
     * Serves both as the transaction name and as the run-record key, so a second run finds the
     * record and skips the update.
     */
    private static final String PLANT_KEY = "TaskMonitorUpgradeService";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives the update and addRecord a transaction of their own, so markRollback
        // in the catch undoes both together.
        try (TXHandle tx = TX.requiresNew(PLANT_KEY)) {
            try {
                if( UpdateRecordHelper.isUpdated(PLANT_KEY) ){
                    result.setLog("this script had invoke.");
                } else {
                    if( checkNeedUpgrade() ){
                        StringBuilder upgradeLog = upgrade();
                        result.setLog(upgradeLog.toString());
                        //初始化完成后记录执行结果到数据库中
                        UpdateRecordHelper.addRecord(PLANT_KEY, upgradeLog.toString(), null, true);
                    } else {
                        result.setLog("don't need upgrade.");
                    }
                }
                // Reached on all three paths: already run, nothing to change, or upgraded. Only an
                // exception reports failure.
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                StackTraceElement[] s = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : s) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    public StringBuilder upgrade() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("upgrade success. ");

        // 获取包含前置任务的子任务Id
        Set<Long> subTaskIds = getSubTaskOfHasPreTasks();
        // With three ids the log reads "upgrade success. SubTaskOfHasPreTasks size3;".
        stringBuilder.append("SubTaskOfHasPreTasks size").append(subTaskIds.size()).append(";");
        setSubTaskMonitorDefaultValue(subTaskIds);

        return stringBuilder;

    }

    private void setSubTaskMonitorDefaultValue(Set<Long> subTaskIds) {
        // 前置任务已完成 设置为是 前置任务状态 未开始
        if(subTaskIds.size() > 0) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_eb_task set fmoniop='1',fpretaskstatus ='1' where ");
            sql.appendIn("fid",subTaskIds.toArray());
            DB.execute(DB_EPM, sql);
        }
    }

    /**
     * 获取包含前置任务的子任务id
     */
    private Set<Long> getSubTaskOfHasPreTasks() {
        // A set, so a task with several predecessor rows is updated once.
        Set<Long> taskIds = new HashSet<>(16);
        String sql = "select fid,fbasedataid from t_eb_taskrely where fbasedataid != 0 and fbasedataid is not null";
        try (DataSet ds = DB.queryDataSet("getSubTaskOfHasPreTasks", DB_EPM, sql)) {
            while(ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long subTaskId = row.getLong("fid");
                Long baseDataId = row.getLong("fbasedataid");
                if(!IDUtils.isNotEmptyLong(subTaskId)
                        && !IDUtils.isNotEmptyLong(baseDataId)) {
                    continue;
                }
                taskIds.add(subTaskId);
            }

        }

        return taskIds;
    }

    private boolean checkNeedUpgrade() {
        String sql = "select fid from t_eb_taskrely where fbasedataid != 0 and fbasedataid is not null";
        // ResultSet::next is true when the query returns at least one row. That is the same
        // condition the id query later uses.
        return DB.query(DB_EPM, sql, ResultSet::next);
    }
}
