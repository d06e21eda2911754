/*
 * Pairs a rule with the range it runs over. RuleExecCommand uses the filled-in members when they
 * are set, and falls back to the case's conditions otherwise.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A rule of a case with the range it runs over: the case's range (dimension number to member
 * conditions, null: the whole cube), or members filled in by the caller, which take its place.
 */
public class RuleRow implements Serializable {
    private final RuleDto ruleDto;
    private final Map<String, List<MemberCondition>> execRange;
    /**
     * Not final: callers set it after construction, and it replaces the condition-based range for
     * this row alone.
     */
    private Map<String, Set<String>> fillExecRange;

    public RuleRow(RuleDto ruleDto, Map<String, List<MemberCondition>> execRange) {
        this.ruleDto = ruleDto;
        this.execRange = execRange;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Map<String, List<MemberCondition>> getExecRange() {
        return execRange;
    }

    /** Dimension number to member numbers; null when the case's range holds. */
    public Map<String, Set<String>> getFillExecRange() {
        return fillExecRange;
    }

    public void setFillExecRange(Map<String, Set<String>> fillExecRange) {
        this.fillExecRange = fillExecRange;
    }
}
