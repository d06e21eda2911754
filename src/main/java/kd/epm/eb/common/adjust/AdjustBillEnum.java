/*
 * Distinguishes the two budget kinds an adjustment can target.
 */
package kd.epm.eb.common.adjust;

/**
 * The budgets an adjustment bill adjusts: the expense budget of expense models, the overall budget of the others.
 */
public enum AdjustBillEnum {
    EXPENSE,
    OVERALL
}
