/*
 * Reads and writes the cube cells behind adjustment bill rows. Rows are grouped by the data set of
 * their account, and a row's cell is its members restricted to that data set's dimensions. Reading
 * sums every audit trail except the occupation trail. Writing places each value on one audit trail
 * member taken from the control parameters: the bill type's trail for audit and the occupation
 * trail for submit.
 */
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * The cube side of adjustment bills, for expense and overall budgets alike. A row's cell is its members of
 * the dimensions of its account's data set; the AuditTrail dimension tells budget (any trail) from adjustments
 * (the trail of the bill type) and occupations (the occupation trail, holding the reductions as negatives).
 */
public class AdjustBillServiceImpl implements IAdjustBillService {
    private static final String AUDIT_TRAIL = SysDimensionEnum.AuditTrail.getNumber();
    /**
     * The budget kind, used only in the trace text of writes.
     */
    private final AdjustBillEnum type;

    public AdjustBillServiceImpl(AdjustBillEnum type) {
        this.type = type;
    }

    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustBill.getModelId());
        String occupyTrail = ControlParamsSettingUtil.getAuditTrail(adjustBill.getModelId(), adjustBill.getBillType(), true);
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudget = new LinkedHashMap<>();
        byDataset(adjustBill.getEntries()).forEach((datasetId, entries) -> {
            List<String> dims = new ArrayList<>(Arrays.asList(modelCache.getDimensionNums(datasetId)));
            // remove reports whether the data set has AuditTrail; dims then holds the cell's other
            // dimensions, which make up the row key.
            boolean hasTrail = dims.remove(AUDIT_TRAIL);
            Map<String, Set<String>> filter = new HashMap<>();
            // The filter is the set of members the rows use on each dimension, so the query can
            // return combinations no row has; those cells are summed but never looked up.
            entries.forEach(e -> dims.forEach(d -> filter.computeIfAbsent(d, k -> new LinkedHashSet<>()).add(e.getMembers().get(d))));
            List<String> selectDims = new ArrayList<>(dims);
            selectDims.add(AUDIT_TRAIL);
            Map<String, BigDecimal> budget = new HashMap<>();
            for (Object[] cell : ShrekOlapServiceHelper.queryData(modelCache.getModelobj(), Dataset.of(DatasetServiceHelper.loadDatasets(datasetId)),
                    hasTrail ? selectDims : dims, filter)) {
                // AuditTrail is selected last among the dimensions, so its member sits at index
                // dims.size() and the value is the last column. Occupation rows are skipped and
                // the rest are summed per cell, so trails holding 100, 20 and an occupied -30 give
                // 120.
                if (!hasTrail || !occupyTrail.equals(cell[dims.size()])) {
                    budget.merge(key(dims, d -> (String) cell[dims.indexOf(d)]), (BigDecimal) cell[cell.length - 1], BigDecimal::add);
                }
            }
            for (AdjustBill.Entry entry : entries) {
                String key = key(dims, entry.getMembers()::get);
                // Rows on the same cell share a key and so share one list; a row with no stored
                // budget gets zero.
                rowBudget.computeIfAbsent(key, k -> new ArrayList<>()).add(new Pair<>(entry.getRow(), budget.getOrDefault(key, BigDecimal.ZERO)));
            }
        });
        return rowBudget;
    }

    @Override
    public void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit) {
        String trail = ControlParamsSettingUtil.getAuditTrail(adjustBill.getModelId(), adjustBill.getBillType(), false);
        // Audit adds each row's adjustment and unaudit adds its negative, so an unaudit after an
        // audit cancels it.
        save(adjustBill, trail, adjustBill.getEntries(), isAudit, isAudit ? "audit" : "unaudit");
    }

    @Override
    public void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit) {
        List<AdjustBill.Entry> reductions = new ArrayList<>();
        // Only reductions are occupied, and they are kept as negatives: rows of +100, -60 and -40
        // occupy -60 and -40 on submit, and add back +60 and +40 on release.
        adjustBill.getEntries().stream().filter(e -> e.getAdjustData().signum() < 0).forEach(reductions::add);
        String trail = ControlParamsSettingUtil.getAuditTrail(adjustBill.getModelId(), adjustBill.getBillType(), true);
        save(adjustBill, trail, reductions, isSubmit, isSubmit ? "occupy" : "release");
    }

    /** Adds the entries' adjustments (or, not forward, their negatives) to their cells on the audit trail. */
    private void save(AdjustBill adjustBill, String trail, List<AdjustBill.Entry> entries, boolean forward, String operation) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustBill.getModelId());
        // An unknown trail throws before any trace or cell is set, so nothing is written.
        if (trail == null || modelCache.getMember(AUDIT_TRAIL, trail) == null) {
            throw new KDBizException(ResManager.loadResFormat("审计线索成员%1不存在，请检查预算控制参数。", "AdjustBillServiceImpl_0",
                    "epm-eb-business", trail));
        }
        // For example "adjustbill <kind> audit <bill number>", with the kind lower-cased.
        OlapTraceServiceHelper.setTraceOpInfo("adjustbill " + type.name().toLowerCase() + " " + operation + " " + adjustBill.getBillNumber());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.API));
        byDataset(entries).forEach((datasetId, rows) -> {
            List<String> dims = Arrays.asList(modelCache.getDimensionNums(datasetId));
            List<BGCell> cells = new ArrayList<>(rows.size());
            for (AdjustBill.Entry entry : rows) {
                Map<String, String> members = new LinkedHashMap<>(entry.getMembers());
                // Members of dimensions the data set lacks are dropped, and the trail member is
                // then added to the cell.
                members.keySet().retainAll(dims);
                members.put(AUDIT_TRAIL, trail);
                cells.add(new BGCell(members, forward ? entry.getAdjustData() : entry.getAdjustData().negate()));
            }
            ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), Dataset.of(DatasetServiceHelper.loadDatasets(datasetId)), dims, cells, true);
        });
    }

    private static Map<Long, List<AdjustBill.Entry>> byDataset(List<AdjustBill.Entry> entries) {
        Map<Long, List<AdjustBill.Entry>> byDataset = new LinkedHashMap<>();
        // Groups keep the order in which data sets first appear among the rows; rows with no data
        // set share the null group.
        entries.forEach(e -> byDataset.computeIfAbsent(e.getDatasetId(), k -> new ArrayList<>()).add(e));
        return byDataset;
    }

    private static String key(List<String> dims, Function<String, String> member) {
        StringBuilder key = new StringBuilder();
        // For example, dims Entity and Account with members E1 and A1 give "Entity:E1|Account:A1";
        // a missing member is written as null.
        dims.forEach(d -> key.append(key.length() == 0 ? "" : "|").append(d).append(':').append(member.apply(d)));
        return key.toString();
    }
}
