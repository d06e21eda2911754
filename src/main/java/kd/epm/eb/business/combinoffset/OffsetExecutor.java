/*
 * Writes consolidation offsets for the merge nodes of an entity view and logs the run. execute
 * finds the leaf periods inside the dates and the business model's data sets that have both Entity
 * and InternalCompany, then runs offset for every data set and merge node. offset maps each entity
 * under a node to the direct child it lies under, reads the cells that trade across two different
 * children, and writes their negated sums on the merge node's own entity. The log record in
 * eb_offsetexecute is saved whether the run succeeds or fails.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * The consolidation offset of merge nodes. For each merge node, the internal trading between its
 * children (the cells of an entity under one child whose internal company, the InternalCompany member
 * of the same number, lies under another child) in the leaf periods within the dates, of the data
 * type and version, is written negated on the merge node; in each data set of the business model that
 * has the InternalCompany dimension. Each run is logged in eb_offsetexecute.
 */
public class OffsetExecutor {
    private static final Log log = LogFactory.getLog(OffsetExecutor.class);
    private static final String ENTITY = SysDimensionEnum.Entity.getNumber();
    private static final String INTERNAL_COMPANY = SysDimensionEnum.InternalCompany.getNumber();
    /**
     * Status codes stored on the log record.
     */
    private static final String STATUS_SUCCESS = "1";
    private static final String STATUS_FAIL = "2";

    private final OffsetExecuteParam param;
    private final String traceId;

    /**
     * @param pageId the page that follows the run's progress; empty when an API starts it
     */
    public OffsetExecutor(OffsetExecuteParam param, String pageId, String traceId) {
        this.param = param;
        // traceId is only written into the log record.
        this.traceId = traceId;
    }

    /** Runs the offset and logs the run; gives the log's id. */
    public Long execute() {
        // The record is filled before the work starts, so a failed run is still logged with its
        // inputs.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_offsetexecute");
        record.set("model", param.getModelId());
        record.set("bizmodel", param.getBizModelId());
        record.set("view", param.getViewId());
        record.set("datatype", param.getDataTypeNumber());
        record.set("version", param.getVersionNumber());
        record.set("startdate", param.getStartDate());
        record.set("enddate", param.getEndDate());
        record.set("orgnumbers", String.join(",", param.getOrgNumbers()));
        record.set("traceid", traceId);
        record.set("creatorid", RequestContext.getOrCreate().getCurrUserId());
        record.set("createtime", new Date());
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
            List<String> periods = getPeriods();
            int count = 0;
            for (Dataset dataset : getDatasets(modelCache)) {
                for (String orgNumber : param.getOrgNumbers()) {
                    // count adds up the cells written across all data sets and merge nodes.
                    count += offset(modelCache, dataset, orgNumber, periods);
                }
            }
            record.set("cellcount", count);
            record.set("status", STATUS_SUCCESS);
        } catch (RuntimeException e) {
            log.error("offset error", e);
            record.set("message", e.getMessage());
            record.set("status", STATUS_FAIL);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getLong("id");
    }

    /** Writes the offset of one merge node in a data set; gives the number of cells written. */
    private int offset(IModelCacheHelper modelCache, Dataset dataset, String orgNumber, List<String> periods) {
        Long viewId = param.getViewId();
        // entity and internal company -> the child of the merge node they lie under
        Map<String, String> entityChild = new HashMap<>(16);
        Map<String, String> icChild = new HashMap<>(16);
        for (Member child : modelCache.getMember(ENTITY, viewId, orgNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex())) {
            // Every member the ALL range gives under a direct child maps to that child; with
            // children C1 and C2 of merge node M, for example, E1 under C1 maps to C1.
            for (Member member : modelCache.getMember(ENTITY, viewId, child.getNumber(), RangeEnum.ALL.getIndex())) {
                entityChild.put(member.getNumber(), child.getNumber());
                // Only entities that also exist as InternalCompany members with the same number
                // can be trading partners.
                if (modelCache.getMember(INTERNAL_COMPANY, member.getNumber()) != null) {
                    icChild.put(member.getNumber(), child.getNumber());
                }
            }
        }
        // Without a trading partner or a period there is nothing to offset, so no query is made.
        if (icChild.isEmpty() || periods.isEmpty()) {
            return 0;
        }
        List<String> dims = Arrays.asList(modelCache.getDimensionNums(dataset.getId()));
        Map<String, Collection<String>> filter = new HashMap<>(8);
        filter.put(ENTITY, entityChild.keySet());
        filter.put(INTERNAL_COMPANY, icChild.keySet());
        filter.put(SysDimensionEnum.BudgetPeriod.getNumber(), periods);
        filter.put(SysDimensionEnum.DataType.getNumber(), Collections.singletonList(param.getDataTypeNumber()));
        filter.put(SysDimensionEnum.Version.getNumber(), Collections.singletonList(param.getVersionNumber()));
        int entityIndex = dims.indexOf(ENTITY);
        int icIndex = dims.indexOf(INTERNAL_COMPANY);
        Map<List<String>, BigDecimal> offsets = new LinkedHashMap<>(16);
        for (Object[] row : ShrekOlapServiceHelper.queryData(modelCache.getModelobj(), dataset, dims, filter)) {
            // Trading inside one child is kept; only cells whose entity and internal company fall
            // under different children are offset.
            if (!entityChild.get(row[entityIndex]).equals(icChild.get(row[icIndex]))) {
                List<String> members = new ArrayList<>(dims.size());
                for (int i = 0; i < dims.size(); i++) {
                    // The entity is replaced by the merge node itself and every other member is
                    // kept, so cells from several entities may land on one offset cell.
                    members.add(i == entityIndex ? orgNumber : (String) row[i]);
                }
                // Values are negated and summed per offset cell: E1 trading 100 and E3 under C1
                // trading 50, both with E2 under C2, give -150 on M against E2.
                offsets.merge(members, ((BigDecimal) row[dims.size()]).negate(), BigDecimal::add);
            }
        }
        List<BGCell> cells = new ArrayList<>(offsets.size());
        offsets.forEach((members, value) -> {
            Map<String, String> memberMap = new HashMap<>(16);
            for (int i = 0; i < dims.size(); i++) {
                memberMap.put(dims.get(i), members.get(i));
            }
            cells.add(new BGCell(memberMap, value));
        });
        // Nothing is saved when no cell crosses children; the count returned is the number of
        // offset cells, not of source cells.
        if (!cells.isEmpty()) {
            ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), dataset, dims, cells, false);
        }
        return cells.size();
    }

    /** The leaf budget periods of the model that lie within the dates. */
    private List<String> getPeriods() {
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", param.getModelId());
        qb.add("isleaf", "=", true);
        // For dates spanning a quarter, for example, its leaf months pass, while a leaf that
        // starts inside the range but ends after endDate is left out.
        qb.add("startdate", ">=", param.getStartDate());
        qb.add("enddate", "<=", param.getEndDate());
        List<String> periods = new ArrayList<>(16);
        QueryServiceHelper.query("epm_bperiodmembertree", "number", qb.toArray()).forEach(p -> periods.add(p.getString("number")));
        return periods;
    }

    /** The data sets of the business model that have the Entity and the InternalCompany dimension. */
    private List<Dataset> getDatasets(IModelCacheHelper modelCache) {
        List<Dataset> datasets = new ArrayList<>(4);
        // The query is bound by model and business model through parameters, and the try closes
        // the DataSet when done.
        try (DataSet ds = DB.queryDataSet("offset", BgBaseConstant.epm, "select fid, fnumber, fname, fbusinessmodelid "
                + "from t_eb_dataset where fmodelid = ? and fbusinessmodelid = ?", new Object[]{param.getModelId(), param.getBizModelId()})) {
            ds.forEach(row -> {
                Dataset dataset = new Dataset(row);
                List<String> dims = Arrays.asList(modelCache.getDimensionNums(dataset.getId()));
                // Data sets lacking either dimension are skipped, because offset filters and
                // groups on both the Entity and the InternalCompany columns.
                if (dims.contains(ENTITY) && dims.contains(INTERNAL_COMPANY)) {
                    datasets.add(dataset);
                }
            });
        }
        return datasets;
    }
}
