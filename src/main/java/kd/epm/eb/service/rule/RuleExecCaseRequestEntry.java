/*
 * A plain mutable bean with no checks or defaults: every field starts null, and the setters keep
 * the caller's map and sets as given, so later changes to them change this request too.
 */
package kd.epm.eb.service.rule;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The request of the rule execution case API: the model (show number), the case (number) and the
 * members to run the case's rules for, dimension number to member numbers.
 */
public class RuleExecCaseRequestEntry implements Serializable {
    private String modelNumber;
    private String ruleExecCaseNumber;
    /**
     * Keyed by dimension number; because each value is a Set, a member number given twice for one
     * dimension is held once.
     */
    private Map<String, Set<String>> memberInfo;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getRuleExecCaseNumber() {
        return ruleExecCaseNumber;
    }

    public void setRuleExecCaseNumber(String ruleExecCaseNumber) {
        this.ruleExecCaseNumber = ruleExecCaseNumber;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }
}
