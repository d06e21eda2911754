/*
 * Maps bill objects and their detail rows onto AdjustBill, and reads or writes one row's dimension
 * members. Reading and writing share one field layout: a system dimension in ENTRY_DIMENSIONS has
 * a field named by its lower-cased number, and any other dimension takes one of the four customdim
 * slots. The model cache supplies each custom member's dimension and the data set of a row's
 * account.
 */
package kd.epm.eb.business.adjust;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Between the bill objects (eb_adjustbill and its kin, rows in adjdetailentity) and {@link AdjustBill}. A row
 * keeps its member of a system dimension in the field named after the dimension in lower case, those of
 * custom dimensions in customdim1 to customdim4.
 */
public class AdjustBillConvertor {
    /**
     * System dimensions that have fields of their own; any other system dimension, AuditTrail
     * among them, cannot be set on a row.
     */
    public static final List<SysDimensionEnum> ENTRY_DIMENSIONS = Arrays.asList(SysDimensionEnum.Entity, SysDimensionEnum.Account,
            SysDimensionEnum.BudgetPeriod, SysDimensionEnum.Version, SysDimensionEnum.DataType, SysDimensionEnum.ChangeType,
            SysDimensionEnum.Currency, SysDimensionEnum.Metric, SysDimensionEnum.InternalCompany, SysDimensionEnum.Project);
    private static final int CUSTOM_DIMENSIONS = 4;

    /** The bill, with its rows when withDetails. */
    public static AdjustBill dynamic2AdjustBill(DynamicObject adjustBill, boolean withDetails) {
        Long modelId = adjustBill.getLong("model.id");
        AdjustBill bill = new AdjustBill(adjustBill.getLong("id"), adjustBill.getString("billnumber"), modelId,
                adjustBill.getString("billtype"), adjustBill.getString("billstatus"));
        if (withDetails) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Rows are numbered from 0 in collection order, and the cube service pairs this index
            // with each row's budget.
            int row = 0;
            for (DynamicObject detail : adjustBill.getDynamicObjectCollection("adjdetailentity")) {
                Map<String, String> members = getEntryMembers(detail, modelCache);
                // The row's data set comes from its account; with no account, or one the cache
                // lacks, the data set id is null.
                Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), members.get(SysDimensionEnum.Account.getNumber()));
                bill.getEntries().add(new AdjustBill.Entry(row++, members, account == null ? null : account.getDatasetId(),
                        detail.getBigDecimal("adjustdata"), detail.getBigDecimal("submitvalue")));
            }
        }
        return bill;
    }

    /** The members of a row: dimension number to member number. */
    public static Map<String, String> getEntryMembers(DynamicObject detail, IModelCacheHelper modelCache) {
        // Order is the system dimensions in list order, then slots 1 to 4; an empty field leaves
        // its dimension out rather than mapping it to null.
        Map<String, String> members = new LinkedHashMap<>();
        for (SysDimensionEnum dimension : ENTRY_DIMENSIONS) {
            DynamicObject member = detail.getDynamicObject(dimension.getNumber().toLowerCase());
            if (member != null) {
                members.put(dimension.getNumber(), member.getString("number"));
            }
        }
        for (int i = 1; i <= CUSTOM_DIMENSIONS; i++) {
            DynamicObject member = detail.getDynamicObject("customdim" + i);
            if (member != null) {
                // Keyed by the member's own dimension number, so if two slots hold members of one
                // dimension only the later one is kept.
                members.put(modelCache.getDimension(member.getLong("dimension.id")).getNumber(), member.getString("number"));
            }
        }
        return members;
    }

    /** Sets the row's member of a dimension. */
    public static void setEntryMember(DynamicObject detail, Dimension dimension, Long memberId) {
        SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
        if (sysDimension != null && ENTRY_DIMENSIONS.contains(sysDimension)) {
            detail.set(dimension.getNumber().toLowerCase(), memberId);
            return;
        }
        // Reached only for a custom dimension; it takes the first empty slot and does not look for
        // one already holding this dimension.
        for (int i = 1; sysDimension == null && i <= CUSTOM_DIMENSIONS; i++) {
            if (detail.get("customdim" + i) == null) {
                detail.set("customdim" + i, memberId);
                return;
            }
        }
        // Thrown for a system dimension outside the list, or when all four slots are filled.
        throw new KDBizException(ResManager.loadResFormat("调整单分录不能录入维度%1。", "AdjustBillConvertor_0", "epm-eb-business",
                dimension.getNumber()));
    }
}
