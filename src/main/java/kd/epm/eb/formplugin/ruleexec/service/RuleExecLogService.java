/*
 * Writes rule case run records with plain SQL. createJonLog inserts a running row and returns its
 * id, and RuleExecCommand later passes that id to finishLog to set the end state.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Date;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The execution records of rule cases (t_eb_ruleexeclog): '1' running, '2' done, '3' failed.
 */
public class RuleExecLogService {
    private static final RuleExecLogService INSTANCE = new RuleExecLogService();

    public static RuleExecLogService getInstance() {
        return INSTANCE;
    }

    /** A new running record of a model's case run; gives its id. */
    public Long createJonLog(Long modelId, String name) {
        long id = GlobalIdUtil.genGlobalLongId();
        // Status starts at '1', with the creating user and the start time.
        DB.update(BgBaseConstant.epm, "insert into t_eb_ruleexeclog (fid, fmodel, fname, fstatus, fcreater, fstarttime) "
                + "values (?, ?, ?, '1', ?, ?)", new Object[]{id, modelId, name, UserUtils.getUserId(), new Date()});
        return id;
    }

    /** Ends a record: done or failed, its message, where the run came from and the log it belongs to. */
    public void finishLog(Long logId, boolean success, String message, String bizSource, Long mainLogId) {
        // success maps to '2' and failure to '3'. Message, source and main log id are overwritten
        // even when null, and the end time is set to now.
        DB.update(BgBaseConstant.epm, "update t_eb_ruleexeclog set fstatus = ?, fmessage = ?, fbizsource = ?, fmainlogid = ?, "
                + "fendtime = ? where fid = ?", new Object[]{success ? "2" : "3", message, bizSource, mainLogId, new Date(), logId});
    }
}
