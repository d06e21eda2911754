// Stand-in for the planning base platform's schedule helpers over the host platform's schedule
// service, which is not here: task defines go to t_sch_taskdefine, and each schedule, with its one
// job, the job's class and its parameters (JSON), to t_sch_schedule. Nothing fires a job by itself:
// runJob does what the service does when the plan time comes.
package kd.epm.epbs.common.util;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScheduleUtil {

    /** The number of a schedule or of its job. */
    public static String numberFormat(String number, boolean isSchedule) {
        return number + (isSchedule ? "_SCH" : "_JOB");
    }

    /** The schedule with this number (id, number, name, jobid), or null. */
    public static DynamicObject getScheduleDyn(String number) {
        return QueryServiceHelper.queryOne("sch_schedule", "id,number,name,jobid", new QFilter("number", "=", number).toArray());
    }

    /** Registers a task class once. */
    public static void createTaskDefine(String number, String className, String appId) {
        if (!QueryServiceHelper.exists("sch_taskdefine", new QFilter("classname", "=", className).toArray())) {
            DB.execute(DBRoute.basedata, "insert into t_sch_taskdefine (fid, fnumber, fclassname, fappid) values (?,?,?,?)",
                    new Object[]{DB.genStringIds("t_sch_taskdefine", 1)[0], number, className, appId});
        }
    }

    /** Creates the schedule and its job; gives the schedule id and sets the job id on the model. */
    public static String createSchedule(ScheduleModel model) {
        String[] ids = DB.genStringIds("t_sch_schedule", 2);
        model.setJobId(ids[1]);
        DB.execute(DBRoute.basedata, "insert into t_sch_schedule (fid, fnumber, fname, fappid, fplantime, fexpiretime, ftxthost, "
                        + "fjobid, fjobnumber, fjobname, fclassname, fparams) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{ids[0], model.getScheduleNumber(), model.getScheduleName(), model.getAppId(), model.getPlanTime(),
                        model.getExpireTime(), model.getTxthost(), ids[1], model.getJobNumber(), model.getJobName(),
                        model.getClassName(), JSON.toJSONString(model.getParamMap())});
        return ids[0];
    }

    public static void updateJobParams(String jobId, Map<String, Object> params) {
        DB.execute(DBRoute.basedata, "update t_sch_schedule set fparams = ? where fjobid = ?",
                new Object[]{JSON.toJSONString(params), jobId});
    }

    /** Runs a job by its number as the schedule service would, and gives its parameters afterwards. */
    public static Map<String, Object> runJob(String jobNumber) throws ReflectiveOperationException {
        String sql = "select s.fjobid, s.fparams, t.fclassname from t_sch_schedule s"
                + " join t_sch_taskdefine t on t.fclassname = s.fclassname where s.fjobnumber = ?";
        Row job;
        try (DataSet ds = DB.queryDataSet("ScheduleUtil.runJob", DBRoute.basedata, sql, new Object[]{jobNumber})) {
            if (!ds.hasNext()) {
                throw new KDBizException("no job " + jobNumber);
            }
            job = ds.next();
        }
        AbstractTask task = (AbstractTask) Class.forName(job.getString("fclassname")).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), JSON.parseObject(job.getString("fparams")));
        return JSON.parseObject(QueryServiceHelper.queryOne("sch_schedule", "params",
                new QFilter("jobid", "=", job.getString("fjobid")).toArray()).getString("params"));
    }

    public static class ScheduleModel {
        private String appId;
        private String scheduleNumber;
        private String scheduleName;
        private String jobId;
        private String jobNumber;
        private String jobName;
        private String className;
        private Date expireTime;
        private Date planTime;
        private Map<String, Object> paramMap;
        private String txthost;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getScheduleNumber() {
            return scheduleNumber;
        }

        public void setScheduleNumber(String scheduleNumber) {
            this.scheduleNumber = scheduleNumber;
        }

        public String getScheduleName() {
            return scheduleName;
        }

        public void setScheduleName(String scheduleName) {
            this.scheduleName = scheduleName;
        }

        public String getJobId() {
            return jobId;
        }

        public void setJobId(String jobId) {
            this.jobId = jobId;
        }

        public String getJobNumber() {
            return jobNumber;
        }

        public void setJobNumber(String jobNumber) {
            this.jobNumber = jobNumber;
        }

        public String getJobName() {
            return jobName;
        }

        public void setJobName(String jobName) {
            this.jobName = jobName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public Date getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(Date expireTime) {
            this.expireTime = expireTime;
        }

        public Date getPlanTime() {
            return planTime;
        }

        public void setPlanTime(Date planTime) {
            this.planTime = planTime;
        }

        public Map<String, Object> getParamMap() {
            return paramMap;
        }

        public void setParamMap(Map<String, Object> paramMap) {
            this.paramMap = paramMap;
        }

        public String getTxthost() {
            return txthost;
        }

        public void setTxthost(String txthost) {
            this.txthost = txthost;
        }
    }
}
