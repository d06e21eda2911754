/*
 * Keeps the preset formula of two ChangeType members, each built from other ChangeType members,
 * together with its display text.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The preset formulas of the ChangeType members: the formula and its display text.
 */
public enum ChangeTypeFormulaEnum {
    CurrentPeriod("ChangeType.EndingBalance-ChangeType.BeginningBalance", "期末-期初"),
    EndingBalance("ChangeType.BeginningBalance+ChangeType.CurrentPeriod", "期初+本期");

    private final String formula;
    private final String formulaName;

    ChangeTypeFormulaEnum(String formula, String formulaName) {
        this.formula = formula;
        this.formulaName = formulaName;
    }

    /** [formula, display text] of the member with this number, or an empty list. */
    public static List<String> getFormulaData(String number) {
        for (ChangeTypeFormulaEnum e : values()) {
            // The number must equal the constant name exactly; "EndingBalance" gives
            // ["ChangeType.BeginningBalance+ChangeType.CurrentPeriod", "期初+本期"].
            if (e.name().equals(number)) {
                return Arrays.asList(e.formula, e.formulaName);
            }
        }
        // An unknown number gets an immutable empty list, never null; the list returned for a
        // match is fixed-size too.
        return Collections.emptyList();
    }
}
