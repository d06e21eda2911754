/*
 * Maps the two case types to their stored codes; RuleCase.of compares a case's type only with
 * RANGE's code.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * The types of a rule execution case (t_eb_ruleexeccase.ftype): RULE runs the rules it lists,
 * RANGE the released rules of its business model over its ranges.
 */
public enum RuleExecCaseTypeEnum {
    RULE("1"),
    RANGE("2");

    private final String code;

    RuleExecCaseTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
