/*
 * Creates a root decomposition record in t_eb_taskdecompose for each t_eb_taskdistorg assignment
 * with ftaskstatus '1' that has none yet for its task, org and org view, then copies that
 * assignment's executor and supervisors onto the new record. beforeExecuteSqlWithResult runs the
 * work once per PLANT_KEY inside its own transaction. upgrade first calls findNeedData to collect
 * task ids, org ids, executors and supervisors, all keyed by assignment fid.
 * insertDecomposeRootRecord then returns a map from assignment fid to new record id, and the
 * executor and supervisor inserts use that map to link their rows.
 */
package kd.epm.eb.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 升级脚本 --- 升级组织视图分解表根节点分解数据
 **/
public class TaskDecomposeRootRecordUpgradeServiceImpl implements IUpgradeService {
    private static final DBRoute DB_EPM = DBRoute.of("epm");
    /**
     * Key under which UpdateRecordHelper records a finished run; a recorded key makes later calls
     * skip all work.
     */
    private static final String PLANT_KEY = "TaskDecomposeUpgradeService3";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The whole run shares one new transaction, and any exception marks it for rollback, so
        // the batch inserts and the run record stand or fall together.
        try (TXHandle txh = TX.requiresNew("TaskDecomposeRootRecordUpgradeService")) {
            try {
                if (UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                    result.setLog("this script had invoke.");
                } else if (checkNeedUpgrade()) {
                    StringBuilder upgradeLog = upgrade();
                    result.setLog(upgradeLog.toString());
                    // The run record is only added after upgrade returns without throwing, so a
                    // failed run is tried again next time.
                    UpdateRecordHelper.addRecord(PLANT_KEY,upgradeLog.toString(), null, true);
                } else {
                    result.setLog("don't need upgrade.");
                }
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                // The stack trace goes into the error info, one frame per line, while the log
                // keeps only the exception message.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                txh.markRollback();
            }
        }
        return result;
    }

    /**
     * The sets and maps are filled by findNeedData and then shared with the three insert steps.
     * Executors and supervisors are only inserted when at least one root record was created. The
     * returned log counts root, executor and supervisor rows.
     */
    public StringBuilder upgrade() {
        Set<Long> taskIds = Sets.newHashSetWithExpectedSize(1024);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(8192);
        Map<Long, Set<Long>> taskSaveSupervisors = new HashMap<>(1024);
        Map<Long, Long> taskSaveExecutors = new HashMap<>(1024);
        this.findNeedData(taskIds, orgIds, taskSaveSupervisors, taskSaveExecutors);
        StringBuilder stringBuilder = new StringBuilder("upgrade success. ");
        Map<Long, Long> saveIdToDecomposeRecordIdMap = this.insertDecomposeRootRecord(orgIds, taskIds);
        stringBuilder.append("insertDecomposeRootRecord ").append(saveIdToDecomposeRecordIdMap.size()).append(";");
        if (saveIdToDecomposeRecordIdMap.size() > 0) {
            int insertExecutorsCount = insertDecomposeRecordExecutors(saveIdToDecomposeRecordIdMap, taskSaveExecutors);
            stringBuilder.append("insertDecomposeRecordExecutors ").append(insertExecutorsCount).append(";");
            int insertSupervisorsCount = insertDecomposeRecordSupervisors(saveIdToDecomposeRecordIdMap, taskSaveSupervisors);
            stringBuilder.append("insertDecomposeRecordSupervisors ").append(insertSupervisorsCount).append(";");
        }
        return stringBuilder;
    }

    /**
     * Fills the four caller-supplied collections in place. Task and org ids are used later to look
     * up models and org numbers. Executors are keyed by assignment fid, one executor each.
     * Supervisors are keyed by the same fid, with a set each.
     */
    private void findNeedData(Set<Long> taskIds, Set<Long> orgIds, Map<Long, Set<Long>> taskSaveSupervisors, Map<Long, Long> taskSaveExecutors) {

        // 查询数据 --- 获取任务分配组织表、执行者
        String getDispatchOrgIdsSql = "select fid,forgid,ftask,fexecutorid from t_eb_taskdistorg where ftaskstatus = '1'";
        try (DataSet dispatchOrgDs = DB.queryDataSet("getTaskSaveDispatchOrgIds", DB_EPM, getDispatchOrgIdsSql, null)) {
            while (dispatchOrgDs!=null && dispatchOrgDs.hasNext()) {
                Row dispatchRow = dispatchOrgDs.next();
                long id = dispatchRow.getLong("fid");
                long dispatchTaskId = dispatchRow.getLong("ftask");
                long dispatchOrgId = dispatchRow.getLong("forgid");
                long dispatchExecutorId = dispatchRow.getLong("fexecutorid");
                // An assignment lacking org, task or executor contributes nothing here.
                // insertDecomposeRootRecord re-reads the table without the executor test, so such
                // a row can still get a root record, just with no executor or supervisors.
                if (IDUtils.isEmptyLong(dispatchOrgId) || IDUtils.isEmptyLong(dispatchTaskId) || IDUtils.isEmptyLong(dispatchExecutorId)) {
                    continue;
                }
                taskIds.add(dispatchTaskId);
                orgIds.add(dispatchOrgId);
                taskSaveExecutors.put(id, dispatchExecutorId);
            }
        }
        // 查询数据 --- 获取任务分配组织表、监督者, 仅在执行者存在时查询
        if (CollectionUtils.isNotEmpty(taskSaveExecutors.keySet())) {
            SqlBuilder dispatchSupervisorSql = new SqlBuilder();
            dispatchSupervisorSql.append("select fid,fsupervisor from t_eb_tasksupervisor where ");
            dispatchSupervisorSql.appendIn("fid", taskSaveExecutors.keySet().toArray());
            try (DataSet dispatchSupervisorDs = DB.queryDataSet("getDispatchSupervisor", DB_EPM, dispatchSupervisorSql)) {
                while (dispatchSupervisorDs!=null && dispatchSupervisorDs.hasNext()) {
                    Row supervisorRow = dispatchSupervisorDs.next();
                    long supervisorRowId = supervisorRow.getLong("fid");
                    long supervisorId = supervisorRow.getLong("fsupervisor");
                    if (IDUtils.isEmptyLong(supervisorRowId) || IDUtils.isEmptyLong(supervisorId)) {
                        continue;
                    }
                    // Several supervisor rows sharing one fid collect into one set, so a repeated
                    // supervisor id is stored once.
                    Set<Long> supervisors = taskSaveSupervisors.computeIfAbsent(supervisorRowId, key -> new HashSet<>(5));
                    supervisors.add(supervisorId);
                }
            }
        }
    }

    /**
     * Treats rows whose parent is null or 0 as roots and returns them as task_org_view keys. A
     * null org view becomes the text "null", the same text insertDecomposeRootRecord builds for a
     * null view, so the two keys still match.
     */
    private Set<String> getExistRootDecomposeRecord () {
        Set<String> existRootDecomposeRecord = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftask,forg,forgviewid from t_eb_taskdecompose where ");
        sqlBuilder.append("fparentdecompose is null or fparentdecompose = 0");
        try (DataSet ds = DB.queryDataSet("getExistRootDecomposeRecord", DB_EPM, sqlBuilder)) {
            while (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                Long task = row.getLong("ftask");
                Long org = row.getLong("forg");
                Long orgView = row.getLong("forgviewid");
                if (IDUtils.isEmptyLong(task) || IDUtils.isEmptyLong(org)) {
                    continue;
                }
                existRootDecomposeRecord.add(task  + "_" + org + "_" + orgView);
            }
        }
        return existRootDecomposeRecord;
    }

    /**
     * Maps each task fid to its fmodelid, leaving out tasks with an empty model.
     * insertDecomposeRootRecord skips those tasks, because it needs the model for its insert.
     */
    private Map<Long, Long> getSubTaskModelMap(Set<Long> taskIds) {
        Map<Long, Long> subTaskModelMap = new HashMap<>(16);
        if (taskIds.size() > 0) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid,fmodelid from t_eb_task where ");
            sql.appendIn("fid", taskIds.toArray());
            try (DataSet ds = DB.queryDataSet("getSubTaskModel", DB_EPM, sql)) {
                while (ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    Long task = row.getLong("fid");
                    Long modelId = row.getLong("fmodelid");
                    if (IDUtils.isNotEmptyLong(task) && IDUtils.isNotEmptyLong(modelId)) {
                        subTaskModelMap.put(task, modelId);
                    }
                }
            }
        }
        return subTaskModelMap;
    }

    /**
     * Queries org numbers in slices of up to 1000 ids so each IN list stays bounded. With 2500
     * ids, getOrgNumber runs three times, for indexes 0–1000, 1000–2000 and 2000–2500, and the
     * loop stops once fromIndex reaches 3000.
     */
    private Map<Long, String> getOrgDecomposeLongNumbers(Set<Long> orgIds) {
        Map<Long, String> orgDecomposeLongNumbers = new HashMap<>(16);
        if (orgIds.size() > 0) {
            List<Long> paramIdList = new ArrayList<>(orgIds);
            for (int fromIndex = 0; fromIndex < orgIds.size();) {
                fromIndex = getOrgNumber(orgIds, orgDecomposeLongNumbers, paramIdList, fromIndex);
            }
        }
        return orgDecomposeLongNumbers;
    }

    /**
     * Reads one slice of org numbers into the shared map and returns the next start index.
     */
    private int getOrgNumber(Set<Long> orgIds, Map<Long, String> orgDecomposeLongNumbers, List<Long> paramIdList, int fromIndex) {
        int toIndex = Math.min(fromIndex + 1000, orgIds.size());
        List<Long> paramIds = paramIdList.subList(fromIndex, toIndex);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fnumber from t_eb_structofent where ");
        sql.appendIn("fid", paramIds.toArray());
        try (DataSet ds = DB.queryDataSet("getOrgNumber", DB_EPM, sql)) {
            while (ds!=null && ds.hasNext()) {
                Row orgRow = ds.next();
                // Each number is stored wrapped in bars; a number A01 becomes |A01|, which goes
                // into the root record's flongnumber.
                orgDecomposeLongNumbers.put(orgRow.getLong("fid"), "|" + orgRow.getString("fnumber") + "|");
            }
        }
        fromIndex += 1000;
        return fromIndex;
    }

    /**
     * Re-reads the assignments and builds one insert row for each assignment that passes four
     * checks: the task and org are present, no root exists yet for its task, org and view, the
     * task has a model, and the org has a number. It then assigns ids in one batch and inserts all
     * rows. The returned map from assignment fid to new id is the only link the executor and
     * supervisor inserts have to the new rows.
     */
    public Map<Long, Long> insertDecomposeRootRecord(Set<Long> orgIds, Set<Long> taskIds) {
        Map<Long, String> orgDecomposeLongNumbers = this.getOrgDecomposeLongNumbers(orgIds);
        Set<String> existRootDecomposeRecord = this.getExistRootDecomposeRecord();
        Map<Long, Long> subTaskModelMap = this.getSubTaskModelMap(taskIds);
        List<Object[]> decomposeRecord = Lists.newArrayListWithExpectedSize(8192);
        // 将任务组织表的主键 --- 任务id + 组织id + 组织视图 ---记录下来，与新组织分解日志表相关联
        Map<String, Long> idRecord = new HashMap<>(8192);
        // 查询任务分配组织
        String sql = "select fid,forgid,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,forgviewid,ftask from t_eb_taskdistorg where ftaskstatus = '1'";
        try (DataSet ds = DB.queryDataSet("insertDecomposeRootRecord", DB_EPM, sql)) {
            while (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                Long orgId = row.getLong("forgid");
                Long taskId = row.getLong("ftask");
                Long orgViewId = row.getLong("forgviewid");
                if (IDUtils.isEmptyLong(orgId) || IDUtils.isEmptyLong(taskId)) {
                    continue;
                }
                // 已存在则代表本组织在本组织视图的分解表中存在根分解数据, 不能重复执行，所以直接跳过此算法
                if (existRootDecomposeRecord.contains(taskId  + "_" + orgId + "_" + orgViewId)) {
                    continue;
                }
                Long manager = row.getLong("fcreaterid");
                Long modifier = row.getLong("fmodifier");
                Date modifyDate = row.getDate("fmodifydate");
                Long model = subTaskModelMap.get(taskId);
                if (IDUtils.isEmptyLong(model)) {
                    continue;
                }
                // 查询组织长编码，用于存放到根节点数据上
                String longNumber = orgDecomposeLongNumbers.get(orgId);
                if (longNumber == null) {
                    continue;
                }
                // The slots follow the column order of the insert statement below. Slot 0 is a
                // placeholder that is replaced once ids are generated.
                Object[] data = new Object[13];
                data[0] = 0L;
                data[1] = orgId;
                data[2] = taskId;
                data[3] = '1';
                data[4] = modifier;
                data[5] = modifyDate;
                data[6] = manager;
                data[7] = model;
                data[8] = orgViewId;
                // A parent of 0 makes this row a root, which getExistRootDecomposeRecord
                // recognises on any later run.
                data[9] = 0L;
                data[10] = longNumber;
                // The assignment's creator fills both fmanager and fcreater.
                data[11] = manager;
                data[12] = row.getDate("fcreatedate");
                decomposeRecord.add(data);
                idRecord.put(taskId + "_" + orgId + "_" + orgViewId, row.getLong("fid"));
            }
        }
        Map<Long, Long> saveIdToDecomposeRecordIdMap = new HashMap<>(8192);
        // 生成分解的ID信息
        if (CollectionUtils.isNotEmpty(decomposeRecord)) {
            // One id per collected row, fetched in a single call so ids[i] lines up with
            // decomposeRecord.get(i).
            long[] ids = GlobalIdUtil.genGlobalLongIds(decomposeRecord.size());
            for (int i = 0; i < decomposeRecord.size(); i++) {
                decomposeRecord.get(i)[0] = ids[i];
                // Rebuilds the task_org_view key from slots 2, 1 and 8 to find the assignment fid
                // that produced this row, then maps that fid to the new id.
                saveIdToDecomposeRecordIdMap.put(idRecord.get(decomposeRecord.get(i)[2] + "_" + decomposeRecord.get(i)[1] + "_" + decomposeRecord.get(i)[8]), ids[i]);
            }
        }
        if (CollectionUtils.isNotEmpty(decomposeRecord)) {
            String backupSql = "insert into t_eb_taskdecompose(fid,forg,ftask,fstatus,fmodifier,fmodifydate,fmanager,fmodel,forgviewid,fparentdecompose,flongnumber,fcreater,fcreatedate) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecord);
        }
        return saveIdToDecomposeRecordIdMap;
    }

    /**
     * Inserts one executor row for each assignment fid that received a new root record, pointing
     * fid at the new record and fbasedataid at the executor. Ids are generated for every collected
     * executor, but i only advances for matched entries, so the ids used are the leading part of
     * the array. Returns the number of rows inserted.
     */
    private Integer insertDecomposeRecordExecutors(Map<Long, Long> saveIdToDecomposeRecordIdMap, Map<Long, Long> taskSaveExecutors) {
        if (taskSaveExecutors.size() == 0) {
            return 0;
        }
        List<Object[]> decomposeRecordExecutors = Lists.newArrayListWithExpectedSize(taskSaveExecutors.size());
        long[] ids = GlobalIdUtil.genGlobalLongIds(taskSaveExecutors.size());
        int i = 0;
        for (Map.Entry<Long, Long> entry : taskSaveExecutors.entrySet()) {
            Long saveId = entry.getKey();
            Long executorId = entry.getValue();
            if (saveIdToDecomposeRecordIdMap.containsKey(saveId)) {
                Object[] objects = new Object[3];
                objects[0] = ids[i++];
                objects[1] = saveIdToDecomposeRecordIdMap.get(saveId);
                objects[2] = executorId;
                decomposeRecordExecutors.add(objects);
            }
        }
        if (CollectionUtils.isNotEmpty(decomposeRecordExecutors)) {
            String backupSql = "insert into t_eb_taskdec_executor(fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecordExecutors);
            return decomposeRecordExecutors.size();
        }
        return 0;
    }


    /**
     * Inserts one row per supervisor of each assignment that received a new root record. The id
     * count is the total size of all supervisor sets; for example, sets of 2 and 3 give 5 ids.
     * Unmatched assignments use none of them. Returns the number of rows inserted.
     */
    private Integer insertDecomposeRecordSupervisors(Map<Long, Long> saveIdToDecomposeRecordIdMap, Map<Long, Set<Long>> taskSaveSupervisors) {
        if (taskSaveSupervisors.size() == 0) {
            return 0;
        }
        int count = 0;
        for (Set<Long> supervisors : taskSaveSupervisors.values()) {
            count += supervisors.size();
        }
        List<Object[]> decomposeRecordSupervisors = Lists.newArrayListWithExpectedSize(count);
        long[] ids = GlobalIdUtil.genGlobalLongIds(count);
        int i = 0;
        for (Map.Entry<Long, Set<Long>> entry : taskSaveSupervisors.entrySet()) {
            Long saveId = entry.getKey();
            if (saveIdToDecomposeRecordIdMap.containsKey(saveId)) {
                Set<Long> supervisors = entry.getValue();
                for (Long supervisor : supervisors) {
                    Object[] objects = new Object[3];
                    objects[0] = ids[i++];
                    objects[1] = saveIdToDecomposeRecordIdMap.get(saveId);
                    objects[2] = supervisor;
                    decomposeRecordSupervisors.add(objects);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(decomposeRecordSupervisors)) {
            String backupSql = "insert into t_eb_taskdec_supervisor(fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecordSupervisors);
            return decomposeRecordSupervisors.size();
        }
        return 0;
    }

    private boolean checkNeedUpgrade() {
        String sql1 = "select fid from t_eb_taskdistorg where ftaskstatus = '1'";
        // True as soon as one assignment with ftaskstatus '1' exists, since ResultSet::next only
        // reports whether a first row was read.
        return DB.query(DB_EPM, sql1, ResultSet::next);
    }
}
