/*
 * Serializable holder of one rule-case run request, with only getters and setters: nothing is
 * checked or parsed here, so every field may be null until set and rangeConditionJson stays raw
 * JSON text.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * A rule case a data integration case runs after its data is in: the rule case, which of its ranges,
 * per dimension how the members are taken ({@code DataIntegrationGetValType} values as JSON), the
 * integration's filter condition, and the integration's log the run belongs to.
 */
public class IntegrationRuleCase implements Serializable {
    private Long ruleCaseId;
    /**
     * Which range of the rule case to run; it is read together with ruleCaseId.
     */
    private Long caseRangeId;
    private String rangeConditionJson;
    /**
     * Keyed by dimension number, each with the member conditions of the integration's filter.
     */
    private Map<String, List<MemberCondition>> filterCondition;
    private Long mainLogId;

    public Long getRuleCaseId() {
        return ruleCaseId;
    }

    public void setRuleCaseId(Long ruleCaseId) {
        this.ruleCaseId = ruleCaseId;
    }

    public Long getCaseRangeId() {
        return caseRangeId;
    }

    public void setCaseRangeId(Long caseRangeId) {
        this.caseRangeId = caseRangeId;
    }

    public String getRangeConditionJson() {
        return rangeConditionJson;
    }

    public void setRangeConditionJson(String rangeConditionJson) {
        this.rangeConditionJson = rangeConditionJson;
    }

    public Map<String, List<MemberCondition>> getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(Map<String, List<MemberCondition>> filterCondition) {
        this.filterCondition = filterCondition;
    }

    public Long getMainLogId() {
        return mainLogId;
    }

    public void setMainLogId(Long mainLogId) {
        this.mainLogId = mainLogId;
    }
}
