/*
 * Queue payload for a case run that holds only ids. getRuleCase rebuilds the case from storage,
 * with its stored ranges, each time it is called.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A queued run of a rule case: the case (by id, its stored ranges) and the execution log the run
 * writes to.
 */
public class RuleCaseExecContext implements Serializable {
    private Long caseId;
    private Long logId;

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    /** The case, loaded now with its stored ranges. */
    public RuleCase getRuleCase() {
        return RuleCase.of(BusinessDataServiceHelper.loadSingle(caseId, "eb_ruleexeccase"), true, null);
    }
}
