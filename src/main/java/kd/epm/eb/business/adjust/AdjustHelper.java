/*
 * Thin entry points for adjustment bills that pass calls on to the cube service, the control
 * parameter settings and the model cache.
 */
package kd.epm.eb.business.adjust;

import java.util.Map;

import kd.epm.eb.business.adjust.service.AdjustBillServiceImpl;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * Adjustment bill helpers.
 */
public class AdjustHelper {

    /** The cube service of the budget kind. */
    public static IAdjustBillService getInstance(AdjustBillEnum type) {
        // A new service is built on every call; it holds no state beyond the budget kind.
        return new AdjustBillServiceImpl(type);
    }

    /** The kind of a bill type its parameters are kept under. */
    public static String getParamString(String billType) {
        return ControlParamsSettingUtil.getParamString(billType);
    }

    /** Whether a row of a bill of the type may end below zero. */
    public static boolean isAllowNegative(Long modelId, String billType) {
        return ControlParamsSettingUtil.isAllowNegative(modelId, billType);
    }

    /** The id of the AuditTrail member with the number, or 0. */
    public static Long getAuditTrailId(Long modelId, String auditTrailNumber) {
        // A null number skips the lookup, and a number not in the AuditTrail dimension also gives
        // 0, so 0 means there is no such member.
        Member member = auditTrailNumber == null ? null
                : ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
        return member == null ? 0L : member.getId();
    }

    /** Whether the data set has the InternalCompany dimension; the answers are kept in the map by data set. */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> hasICDataIds) {
        // The map is filled by computeIfAbsent, so it must be mutable, and each data set's
        // dimensions are read once per map; modelId is used only on a miss, so one map should
        // serve one model.
        return hasICDataIds.computeIfAbsent(datasetId, id -> ModelCacheContext.getOrCreate(modelId).getDimensionList(id).stream()
                .anyMatch(d -> SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber())));
    }
}
