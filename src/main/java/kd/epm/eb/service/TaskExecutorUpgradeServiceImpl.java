/*
 * Copies the single fexecutorid column of three task tables into matching child executor tables as
 * (fpkid, fid, fbasedataid) rows. beforeExecuteSqlWithResult runs this once per PLANT_KEY in a new
 * transaction, and only when checkNeedAppendExecutors finds any non-empty executor. upgrade calls
 * upgradeExecutors for each table pair in turn and concatenates their log fragments. Any exception
 * marks the transaction for rollback, so the inserts into all three tables are kept or discarded
 * together.
 */
package kd.epm.eb.service;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @className: TaskExecutorUpgradeServiceImpl
 * @description:
 * 任务表 -> 补充执行者信息
 **/
public class TaskExecutorUpgradeServiceImpl implements IUpgradeService {
    private static final DBRoute DB_EPM = DBRoute.of("epm");
    /**
     * Run marker checked and written through UpdateRecordHelper; once recorded, later calls only
     * log that the script ran.
     */
    private static final String PLANT_KEY = "TaskExecutorUpgradeService";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 开启事务
        try (TXHandle txh = TX.requiresNew("TaskExecutorUpgradeService")) {
            try {
                // 判断脚本是否已经执行过
                if (UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                    result.setLog("this script had invoke.");
                } else if (checkNeedAppendExecutors()) {
                    // 执行升级
                    StringBuilder upgradeLog = upgrade();
                    result.setLog(upgradeLog.toString());
                    // 记录当前脚本已运行
                    UpdateRecordHelper.addRecord(PLANT_KEY,upgradeLog.toString(), null, true);
                } else {
                    result.setLog("executors don't need upgrade.");
                }
                // 升级成功设置结果
                result.setSuccess(true);
            } catch (Exception e) {
                // 记录错误信息
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                // 标记为回滚事务
                txh.markRollback();
            }
        }
        return result;
    }

    /**
     * Each pair runs even when an earlier table had no executors, adding an "is empty" fragment to
     * the log in that case.
     */
    public StringBuilder upgrade() {
        StringBuilder upgradeLog = new StringBuilder("upgrade success. ");

        String upgradeLogString = this.upgradeExecutors("t_eb_tasksave", "t_eb_tasksave_executors");
        upgradeLog.append(upgradeLogString);

        upgradeLogString = this.upgradeExecutors("t_eb_taskdistorg", "t_eb_taskorg_executors");
        upgradeLog.append(upgradeLogString);

        upgradeLogString = this.upgradeExecutors("t_eb_taskprocess", "t_eb_taskproces_executors");
        upgradeLog.append(upgradeLogString);
        return upgradeLog;
    }

    /**
     * Reads every row of tableName with an executor that is neither null nor 0 and writes one
     * child row per source row into executorTable. The table names are joined straight into the
     * SQL and come from the fixed pairs in upgrade. Returns a log fragment with the insert count.
     */
    public String upgradeExecutors(String tableName, String executorTable) {
        String sql = "select fid,fexecutorid from " + tableName + " where fexecutorid is not null and fexecutorid != 0";
        List<Object[]> executors = Lists.newArrayListWithExpectedSize(8192);
        try (DataSet ds = DB.queryDataSet("upgradeExecutors" + tableName, DB_EPM, sql, null)) {
            while (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                long id = row.getLong("fid");
                long executor = row.getLong("fexecutorid");
                Object[] data = new Object[3];
                // Slot 0 holds a placeholder until the ids from a single generate call are written
                // in by index below.
                data[0] = 0L;
                data[1] = id;
                data[2] = executor;
                executors.add(data);
            }
        }
        // 为执行者序列加上id
        if (CollectionUtils.isNotEmpty(executors)) {
            long[] ids = GlobalIdUtil.genGlobalLongIds(executors.size());
            for (int i = 0; i < executors.size(); i++) {
                executors.get(i)[0] = ids[i];
            }
        }
        // 保存执行者
        if (CollectionUtils.isNotEmpty(executors)) {
            String backupSql = "insert into " + executorTable + "(fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, executors);
            return tableName + " insert executors " + executors.size() + ";";
        }
        return  tableName + "  executors is empty;";
    }

    private boolean checkNeedAppendExecutors() {
        String sql1 = "select fid from t_eb_tasksave where fexecutorid is not null and fexecutorid != 0";
        String sql2 = "select fid from t_eb_taskdistorg where fexecutorid is not null and fexecutorid != 0";
        String sql3 = "select fid from t_eb_taskprocess where fexecutorid is not null and fexecutorid != 0";
        boolean checkSaveExecutors = DB.query(DB_EPM, sql1, ResultSet::next);
        // The checks short-circuit: the second and third queries only run when the earlier ones
        // found no row.
        return checkSaveExecutors || (Boolean) DB.query(DB_EPM, sql2, ResultSet::next)
                || (Boolean) DB.query(DB_EPM, sql3, ResultSet::next);
    }
}
