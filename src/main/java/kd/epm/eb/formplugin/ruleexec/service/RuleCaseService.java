/*
 * Maintains stored rule execution cases through one shared instance; updateCaseEntity removes
 * entry rows whose rule reference is gone.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The rule execution cases (eb_ruleexeccase).
 */
public class RuleCaseService {
    private static final RuleCaseService INSTANCE = new RuleCaseService();

    public static RuleCaseService getInstance() {
        return INSTANCE;
    }

    /** Brings a loaded case up to date with the rules: rows whose rule is deleted are removed, and the case saved. */
    public DynamicObject updateCaseEntity(DynamicObject caseObj) {
        // A row is dropped when its rule reference no longer loads. The case is saved only when at
        // least one row was removed, and the same object is returned either way.
        DynamicObjectCollection rows = caseObj.getDynamicObjectCollection("ruleentry");
        if (rows.removeIf(row -> row.getDynamicObject("rule") == null)) {
            SaveServiceHelper.save(new DynamicObject[]{caseObj});
        }
        return caseObj;
    }
}
