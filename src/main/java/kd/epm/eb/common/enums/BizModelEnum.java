/*
 * getNumber gives the stored number of the one preset model listed, "AnnualBudget", which differs
 * from the constant's name.
 */
package kd.epm.eb.common.enums;

/**
 * The preset business models of a model, by number.
 */
public enum BizModelEnum {
    AUNNALBUDGET("AnnualBudget");

    private final String number;

    BizModelEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
