/*
 * Names the one way of taking members defined here; getVal gives its text form, "condition", and
 * the enum has no lookup from text.
 */
package kd.epm.eb.common.dataintegration;

/**
 * How a data integration case takes a dimension's members for the rules it runs: CONDITION takes
 * them from the integration's filter condition instead of the rule case's stored range.
 */
public enum DataIntegrationGetValType {
    CONDITION("condition");

    private final String val;

    DataIntegrationGetValType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
