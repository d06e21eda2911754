package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.Pair;

/**
 * An adjustment bill's budget in the cube: read before the bill, written when it passes, occupied while it
 * is submitted.
 */
public interface IAdjustBillService {

    /**
     * The budget each row's cell holds on every audit trail but the occupation's, by cell: the rows (index and
     * budget) that fall on the cell.
     */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill);

    /** Adds the rows' adjustments on the audit trail of the bill's type (isAudit), or takes them back. */
    void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit);

    /** Occupies the rows' reductions on the occupation audit trail (isSubmit), or frees them. */
    void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit);
}
