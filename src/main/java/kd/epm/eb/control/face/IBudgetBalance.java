package kd.epm.eb.control.face;

import java.util.Map;

/**
 * The available budget of the members of a control group once a bill's adjustment is applied.
 */
public interface IBudgetBalance {

    /** The members the balance is of: dimension number to member number. */
    Map<String, String> getMembers();

    /** Whether the adjustment check finds the balance beyond the budget (below zero). */
    boolean getAdjustCheckBeyond();

    /** The control setting the balance is checked under. */
    ISetting getSetting();

    /** A control setting. */
    interface ISetting {
        /** Whether a balance may go beyond the budget. */
        boolean isBeyond();
    }
}
