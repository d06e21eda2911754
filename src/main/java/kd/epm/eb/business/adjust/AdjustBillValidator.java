/*
 * Checks a bill object before it moves on: it must have rows, every member a row names must hold
 * data itself, and a redistribution bill must sum to zero. It reads the rows through
 * AdjustBillConvertor and looks members up in the model cache.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The checks of an adjustment bill before an operation moves it on.
 */
public class AdjustBillValidator {

    /**
     * The bill of the operation (e.g. "submit") has rows, each on members that hold data (leaves, or members
     * storing their own), and a redistribution moves budget without adding any: its adjustments sum to zero.
     */
    public static void singleValidate(DynamicObject adjustBill, String operation) {
        DynamicObjectCollection details = adjustBill.getDynamicObjectCollection("adjdetailentity");
        if (details.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("单据分录不能为空。", "AdjustBillValidator_0", "epm-eb-business"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustBill.getLong("model.id"));
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < details.size(); i++) {
            for (Map.Entry<String, String> e : AdjustBillConvertor.getEntryMembers(details.get(i), modelCache).entrySet()) {
                Member member = modelCache.getMember(e.getKey(), e.getValue());
                // A member the cache doesn't find passes; only a known parent without its own
                // storage fails, and it is reported by 1-based row number.
                if (member != null && !member.isLeaf() && !member.isNoLeafStorage()) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行分录的%2成员%3不是明细成员。", "AdjustBillValidator_1",
                            "epm-eb-business", i + 1, e.getKey(), e.getValue()));
                }
            }
            BigDecimal adjust = details.get(i).getBigDecimal("adjustdata");
            // A null adjustment counts as zero.
            total = adjust == null ? total : total.add(adjust);
        }
        // signum ignores scale, so 0.00 passes; for example +100, -60 and -40 sum to 0 and pass,
        // while +100 and -50 leave 50 and throw. Other bill types skip this check.
        if (AdjustBill.BILLTYPE_ADJPST.equals(adjustBill.getString("billtype")) && total.signum() != 0) {
            throw new KDBizException(ResManager.loadKDString("调剂单的调增金额与调减金额须相等。", "AdjustBillValidator_2", "epm-eb-business"));
        }
    }
}
