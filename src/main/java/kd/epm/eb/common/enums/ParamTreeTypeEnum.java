/*
 * getCode gives the fcode text, "budgetcontrol", that identifies the budget control node in the
 * parameter tree.
 */
package kd.epm.eb.common.enums;

/**
 * The nodes of the parameter tree (t_eb_param_tree.fcode); a model's settings hang under a node.
 */
public enum ParamTreeTypeEnum {
    BUDGET_CONTROL("budgetcontrol");

    private final String code;

    ParamTreeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
