/*
 * Copies budget trace operation logs from t_eb_operationlog into t_epbs_traceoplog through a
 * scheduled job, not during the upgrade call itself. beforeExecuteSqlWithResult only creates the
 * schedule, or finds the existing one, and reports success even if that fails.
 * upgradeOlapTraceLog(Map) takes the job parameters and walks a time window in one-month slices;
 * each slice is read in pages of 5000 ordered by fid, enriched with a numeric trace id and the
 * user name, and written by delete-then-insert. After each slice the reached start time is saved
 * into the job parameters under the job id stored in "job", so a later run resumes from there.
 */
package kd.epm.eb.service.upgrade.epbs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.formplugin.SavePlugin;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.ScheduleUtil;

public class EpbsOlapTraceLogUpgradeServiceImpl implements IUpgradeService {

    /**
     * Times each page read and write through the startWatch and infoEnd pairs.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, EpbsOlapTraceLogUpgradeServiceImpl.class);
    /**
     * Keys of the job parameter map; their values are "yyyy-MM-dd HH:mm:ss" strings.
     */
    private static String STARTTIME = "starttime";
    private static String ENDTIME = "endtime";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Scheduling errors are only logged, so they never fail the platform upgrade step.
        try {
            // 创建作业，运行作业
            createSchedule();
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
        }
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * 升级操作日志_epbs中间表
     *
     * @param map 作业参数
     */
    public void upgradeOlapTraceLog(Map<String, Object> map) {
        // One format both parses the stored parameters and produces the literals placed into the
        // SQL.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startTime = null;
        Date endTime = null;
        Calendar now = Calendar.getInstance();
        try {
            // Without saved progress the window is the two months ending now.
            if (!map.containsKey(STARTTIME)) {
                // 最后查询当前时间
                endTime = now.getTime();
                // 开始查询2个月前
                now.add(Calendar.MONTH, -2);
                startTime = now.getTime();

            } else {
                // Both keys are expected here, because updateStartTime always writes them
                // together.
                startTime = format.parse((String) map.get(STARTTIME));
                endTime = format.parse((String) map.get(ENDTIME));
            }

            // Each pass copies at most one calendar month and clips the last slice to endTime; a
            // window of two and a half months gives three slices, the last one half a month long.
            while (startTime.getTime() < endTime.getTime()) {
                now = Calendar.getInstance();
                now.setTime(startTime);
                now.add(Calendar.MONTH, 1);
                Date currentEndTime = now.getTime();
                if (currentEndTime.getTime() > endTime.getTime()) {
                    currentEndTime = endTime;
                }
                upgradeOlapTraceLog(format.format(startTime), format.format(currentEndTime));
                startTime = currentEndTime;

                // Saving after every slice means a failure only repeats the unfinished slice on
                // the next run.
                updateStartTime(startTime, endTime, map, format);
            }
        } catch (Exception e) {
            // Any failure is wrapped in KDBizException, while the finally block still saves the
            // progress reached.
            throw new KDBizException("upgradeOlapTraceLog error: " + ThrowableHelper.toString(e));
        } finally {
            // After a full run startTime equals endTime, so a later run with these parameters
            // skips the loop.
            updateStartTime(startTime, endTime, map, format);
        }
    }

    private void upgradeOlapTraceLog(String startTime, String endTime) {

        // paramsPre holds mutable lists so the user name can be appended after the per-page user
        // lookup; params receives the finished arrays.
        List<List<Object>> paramsPre = new ArrayList<List<Object>>(16);
        List<Object[]> params = new ArrayList<Object[]>(16);
        List<Long> pkIds = new ArrayList<Long>(16);
        Set<Long> userIds = new HashSet<Long>(16);
        // 分页处理 预算多维追溯日志，按fid正序，查询分页
        int pageSize = 5000;
        int pageIndex = 0;
        // Starting count at pageSize forces the first query; a short page ends the loop, so 12000
        // rows read as 5000, 5000 and 2000, while exactly 10000 needs a third, empty query.
        int count = pageSize;
        String field = "fid,foperation,fdescription,fcreatetime,ftraceid,fcreatorid,fentitynumber";
        String field_epbs = "fid,fopname,fopdesc,fopdate,ftraceid,funiqueid,fuserid,foptarget,fusername";
        try {
            while (count == pageSize) {
                paramsPre.clear();
                params.clear();
                pkIds.clear();
                userIds.clear();
                log.startWatch();
                count = 0;
                // The lower bound is exclusive and the upper inclusive, so slices sharing a
                // boundary never copy a row twice.
                String where = String.format(" fcreatetime > '%s' and fcreatetime <= '%s'", startTime, endTime);
                // pageIndex is the offset paired with the page size, growing by 5000 per page.
                String top = "TOP " + pageSize + "," + pageIndex;
                String selectSql = String.format("select %s %s from t_eb_operationlog where %s order by fid",
                        top, field, where);
                try (DataSet dataSet = getDataSet(selectSql)) {
                    log.infoEnd("t_eb_operationlog select " + top + where);
                    String[] fieldArr = field.split(",");
                    while (dataSet.hasNext()) {
                        count++;
                        Row next = dataSet.next();
                        List<Object> list = new ArrayList<Object>(16);
                        // Each row follows field_epbs order: the hex trace id is followed by its
                        // numeric form for funiqueid, and the user name is appended later as the
                        // ninth value.
                        for (String f : fieldArr) {
                            Object value = next.get(f);
                            list.add(value);
                            if ("ftraceid".equals(f)) {
                                list.add(TraceIdUtil.hexToId((String) value));
                            }
                            if ("fcreatorid".equals(f)) {
                                userIds.add((Long) value);
                            }
                        }
                        paramsPre.add(list);
                        pkIds.add(next.getLong("fid"));
                    }
                }

                // One user query per page resolves the names of all creators gathered in it.
                Map<Long, String> userNameMap = QueryServiceHelper.query("bos_user", "id,name", new QFilter("id", "in", userIds).toArray())
                        .stream()
                        .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("name")));

                for (List<Object> list : paramsPre) {
                    // Index 6 holds fcreatorid because the numeric trace id occupies index 5;
                    // unknown users get an empty name.
                    String username = userNameMap.get(list.get(6));
                    list.add(null != username ? username : "");
                    params.add(list.toArray());
                }

                if (count > 0) {
                    log.startWatch();
                    // Deleting the page's fids first lets a repeated run over the same window
                    // replace rows instead of duplicating them.
                    String deleteSql = String.format("delete from t_epbs_traceoplog where fid in (%s)",
                            placeHolder(pkIds.size()));
                    execute(pkIds, deleteSql);

                    String insertSql = String.format("insert into t_epbs_traceoplog (%s) values (%s)",
                            field_epbs,
                            placeHolder(field_epbs.split(",").length));
                    executeBatch(params, insertSql);
                    log.infoEnd("t_epbs_traceoplog del and insert " + top + where);
                }
                pageIndex += pageSize;
            }
        } finally {
            paramsPre.clear();
            params.clear();
            pkIds.clear();
            userIds.clear();
        }
    }

    /**
     * Writes go through DBRoute.log, while reads in getDataSet use the BgBaseConstant.epm route.
     */
    private void executeBatch(List<Object[]> params, String insertSql) {
        // 分库
        DB.executeBatch(DBRoute.log, insertSql, params);
    }

    private void execute(List<Long> pkIds, String deleteSql) {
        // 分库
        DB.execute(DBRoute.log, deleteSql, pkIds.toArray());
    }

    private DataSet getDataSet(String selectSql) {
        return DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", BgBaseConstant.epm
                , selectSql);
    }

    /**
     * A null startTime, for example after failing to parse the stored start, skips saving;
     * otherwise the window is written back to the job named in "job".
     */
    private void updateStartTime(Date startTime, Date endTime, Map<String, Object> map, SimpleDateFormat format) {
        if (null != startTime) {
            map.put(STARTTIME, format.format(startTime));
            map.put(ENDTIME, format.format(endTime));
            ScheduleUtil.updateJobParams((String) map.get("job"), map);
        }
    }

    /**
     * 创建调度
     */
    public static String createSchedule() {
        // A schedule already found under the derived number is reused, so repeated upgrade calls
        // create only one.
        AppTypeEnum appTypeEnum = AppTypeEnum.BGM;

        String scheduleNumber = numberFormat(appTypeEnum.getAppNum(), true);
        DynamicObject scheduleDyn = ScheduleUtil.getScheduleDyn(scheduleNumber);
        if (null != scheduleDyn) {
            return (String) scheduleDyn.getPkValue();
        }

        String scheduleName = ResManager.loadKDString("预算多维追溯日志历史数据升级计划", "",
                "epm-eb-mservice");
        //失效时间=现在时间的一年后
        Calendar expireTime = Calendar.getInstance();
        // The schedule expires one year from now and first runs two minutes from now.
        expireTime.add(Calendar.YEAR, 1);
        //计划开始执行时间
        Calendar planTime = Calendar.getInstance();
        planTime.add(Calendar.MINUTE, 2);

        Map<String, Object> paramMap = new HashMap<>(4);

        //作业相关信息
        String jobName = ResManager.loadKDString("预算多维追溯日志历史数据升级作业", "",
                "epm-eb-mservice");
        String jobNumber = numberFormat(appTypeEnum.getAppNum(), false);
        String className = EbOlapTraceLogUpgradeTask.class.getName();

        // The task definition for EbOlapTraceLogUpgradeTask is registered before the schedule that
        // runs it.
        ScheduleUtil.createTaskDefine(EbOlapTraceLogUpgradeTask.class.getSimpleName(), className, appTypeEnum.getAppId());
        ScheduleUtil.ScheduleModel scheduleModel = new ScheduleUtil.ScheduleModel();
        scheduleModel.setAppId(appTypeEnum.getAppId());
        scheduleModel.setScheduleNumber(scheduleNumber);
        scheduleModel.setScheduleName(scheduleName);
        scheduleModel.setJobNumber(jobNumber);
        scheduleModel.setJobName(jobName);
        scheduleModel.setClassName(className);
        scheduleModel.setExpireTime(expireTime.getTime());
        scheduleModel.setPlanTime(planTime.getTime());
        scheduleModel.setParamMap(paramMap);
        scheduleModel.setTxthost(SavePlugin.getHostIpAddress());
        String scheduleId = ScheduleUtil.createSchedule(scheduleModel);
        // The job id exists only after createSchedule, so it is stored into the parameters in a
        // second step; updateStartTime later reads this "job" key.
        paramMap.put("job", scheduleModel.getJobId());
        // 将作业id设置到作业参数
        ScheduleUtil.updateJobParams(scheduleModel.getJobId(), paramMap);

        return scheduleId;
    }

    private static String numberFormat(String appnum, boolean isSchedule) {
        // The app number and a fixed suffix are joined with an underscore, and ScheduleUtil then
        // formats the result differently for the schedule and the job.
        String number = String.format("%s_%s", appnum, "EpbsOlapTraceLogUpgrade");
        return ScheduleUtil.numberFormat(number, isSchedule);
    }

    /**
     * Builds "?,?,?" for 3 and an empty string for 0, matching the helper in the model upgrade
     * class.
     */
    public static String placeHolder(int size) {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (int i = 0; i < size; i++) {
            stringJoiner.add("?");
        }
        return stringJoiner.toString();
    }

}
