/*
 * Holds a group's members, its computed balance and its control setting in final fields, and
 * exposes them through IBudgetBalance.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.control.face.IBudgetBalance;

/**
 * A balance of members, computed from the cube and a bill's amounts.
 */
public class BudgetBalance implements IBudgetBalance {
    private final Map<String, String> members;
    private final BigDecimal balance;
    private final ISetting setting;

    public BudgetBalance(Map<String, String> members, BigDecimal balance, ISetting setting) {
        this.members = members;
        this.balance = balance;
        this.setting = setting;
    }

    @Override
    public Map<String, String> getMembers() {
        return members;
    }

    @Override
    public boolean getAdjustCheckBeyond() {
        // Beyond means strictly negative, so a balance of zero is not beyond and -0.01 is. balance
        // must not be null here.
        return balance.signum() < 0;
    }

    @Override
    public ISetting getSetting() {
        return setting;
    }
}
