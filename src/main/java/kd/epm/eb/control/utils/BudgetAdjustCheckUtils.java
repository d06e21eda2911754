/*
 * Decides from the audit-trail parameter whether adjustment balances are checked, and sums bill
 * amounts per group key.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * The budget balance check of adjustment bills.
 */
public class BudgetAdjustCheckUtils {

    /**
     * Whether the balances of bills of the type are checked: the audit trail their passed adjustments go to is
     * set and is a member of the model's AuditTrail dimension.
     */
    public static boolean checkAuditTrailParamRelation(long modelId, String formType) {
        // false asks for the trail of the bill type, not the trail of occupations.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, false);
        // The check is off if the trail is unset or blank, or if its number is not a member of the
        // AuditTrail dimension.
        return StringUtils.isNotEmpty(auditTrail)
                && ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrail) != null;
    }

    /**
     * The adjustments ("adjustValue") or submitted amounts ("submitValue") of the groups, by group key; the
     * amounts of the bill type's rows are summed alike.
     */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> pojos, String valueType, String formType) {
        Map<String, BigDecimal> values = new LinkedHashMap<>();
        for (CompareDataPojo pojo : pojos) {
            // Any valueType other than "submitValue", null included, reads the adjustment.
            BigDecimal value = "submitValue".equals(valueType) ? pojo.getSubmitvalue() : pojo.getAdjustdata();
            // Rows that share a key are summed, so 100 and -30 give 70. The first row of each key
            // sets the map order. Each value must be non-null, because Map.merge rejects null
            // values.
            values.merge(pojo.getKey(), value, BigDecimal::add);
        }
        return values;
    }
}
