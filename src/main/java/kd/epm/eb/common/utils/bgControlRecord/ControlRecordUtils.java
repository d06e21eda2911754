/*
 * Builds a filtered, optionally paged query over t_eb_bgcontrolrecord and turns record rows into
 * ordered maps. getSqlAppend maps dimension and member numbers to member ids through the model
 * cache. On the first bad input it writes to message and returns the query built so far.
 * queryBgControlRecord loads the records of the given bills, caching each model's custom
 * dimensions and each creator's name across rows. It hands every row to returnDataDimList, which
 * turns member ids back into numbers for each dimension of the row's business model.
 */
package kd.epm.eb.common.utils.bgControlRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;

/**
 * Budget-control records (t_eb_bgcontrolrecord): what a bill occupies or executes on the members of
 * a model. A system dimension's member is in the column "f" + its number, a custom dimension's in a
 * pair fcustomdimnumber n / fcustomdim n.
 */
public class ControlRecordUtils {
    /**
     * Number of custom-dimension column pairs checked: fcustomdimnumber1 to 4 with fcustomdim1 to
     * 4.
     */
    private static final int CUSTOM_DIMENSIONS = 4;

    /**
     * The query of the records of a model (and business model) whose members are those valueList
     * gives (dimension number to a member number or a list of them), newest first, a page of them
     * when pageNum and pageSize are given. A dimension that is neither a system dimension nor in
     * byModel, an unknown member or a page below 1 is told in message.
     */
    public static SqlBuilder getSqlAppend(Map<String, Object> valueList, IModelCacheHelper modelCache, Map<String, String> byModel,
                                          StringBuilder message, Long bizModelId, Integer pageNum, Integer pageSize) {
        SqlBuilder sql = new SqlBuilder();
        // Paging needs both values. If either is null, the whole result is selected.
        if (pageNum != null && pageSize != null) {
            if (pageNum < 1 || pageSize < 1) {
                // On an error the builder is returned unfinished, here without even a from clause,
                // so callers must check message before running it.
                message.append(ResManager.loadKDString("分页参数须大于0，请检查。", "ControlRecordUtils_0", "epm-eb-common"));
                return sql;
            }
            // The second number is the count of rows before the page. Page 3 of size 20 gives 20
            // and 40.
            sql.append("select top " + pageSize + "," + (pageNum - 1) * pageSize + " *");
        } else {
            sql.append("select *");
        }
        // The model id is always bound, so each query covers exactly one model.
        sql.append(" from t_eb_bgcontrolrecord where fmodelid = ?", modelCache.getModelobj().getId());
        // When IDUtils.isNotNull rejects bizModelId, the records of every business model of the
        // model are kept.
        if (IDUtils.isNotNull(bizModelId)) {
            sql.append(" and fbizmodelid = ?", bizModelId);
        }
        // A null valueList adds no member filters.
        for (Map.Entry<String, Object> entry : valueList == null ? Collections.<String, Object>emptyMap().entrySet() : valueList.entrySet()) {
            String number = entry.getKey();
            Dimension dimension = modelCache.getDimension(number);
            // A preset dimension has its own column. A custom dimension must also be in byModel.
            // The first dimension that fails stops the whole build.
            if (dimension == null || !dimension.isPreset() && !byModel.containsKey(number)) {
                message.append(ResManager.loadResFormat("维度%1不是体系的控制维度，请检查。", "ControlRecordUtils_1", "epm-eb-common", number));
                return sql;
            }
            // A single value is treated as a one-element list, so "M1" and ["M1"] filter alike.
            // Member numbers are looked up through String.valueOf.
            Collection<?> numbers = entry.getValue() instanceof Collection ? (Collection<?>) entry.getValue() : Collections.singleton(entry.getValue());
            List<Object> memberIds = new ArrayList<>();
            for (Object memberNumber : numbers) {
                Member member = modelCache.getMemberByAnyView(number, String.valueOf(memberNumber));
                if (member == null) {
                    message.append(ResManager.loadResFormat("维度%1没有成员%2，请检查。", "ControlRecordUtils_2", "epm-eb-common", number, memberNumber));
                    return sql;
                }
                memberIds.add(member.getId());
            }
            if (dimension.isPreset()) {
                // A dimension numbered X filters the column fX against the ids of all the listed
                // members.
                sql.append(" and").appendIn("f" + number, memberIds.toArray());
            } else {
                // A custom dimension may sit in any of the four pairs, so the pairs are joined
                // with or. "1 = 0" lets every pair start with "or". For a dimension D the clause
                // reads: (1 = 0 or (fcustomdimnumber1 = D and fcustomdim1 in (...)) or ...).
                sql.append(" and (1 = 0");
                for (int i = 1; i <= CUSTOM_DIMENSIONS; i++) {
                    sql.append(" or (fcustomdimnumber" + i + " = ? and", number).appendIn("fcustomdim" + i, memberIds.toArray()).append(")");
                }
                sql.append(")");
            }
        }
        // Newest first. fid orders records with the same time, so their order is fixed from one
        // query to the next.
        return sql.append(" order by fcreatetime desc, fid");
    }

    /**
     * Adds a record row to recordList as a map: the bill, type, amount, creator (names kept in
     * userNames) and time, and the member number of each dimension of the business model (of the
     * model when there is none), the custom ones only when in byModel.
     */
    public static void returnDataDimList(IModelCacheHelper modelCache, Long bizModelId, Map<String, String> byModel,
                                         List<Map<String, Object>> recordList, Row row, Map<Long, String> userNames) {
        // The LinkedHashMap keeps the fixed fields first, then the dimensions in the order of the
        // cache's list.
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", row.getLong("fid"));
        record.put("bizEntity", row.getString("fbizentity"));
        record.put("bizId", row.getString("fbizid"));
        record.put("billNo", row.getString("fbillno"));
        record.put("type", row.getString("ftype"));
        record.put("amount", row.getBigDecimal("famount"));
        // Each creator's name is looked up once and kept in userNames, which the caller shares
        // across rows. For a user with no row the lookup gives null, which computeIfAbsent does
        // not store, so that id is queried again.
        record.put("creator", userNames.computeIfAbsent(row.getLong("fcreatorid"), ControlRecordUtils::userName));
        // The time is formatted to the second with a new formatter for each row. A null time stays
        // null.
        record.put("createTime", row.getDate("fcreatetime") == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(row.getDate("fcreatetime")));
        // With no business model, as IDUtils.isNull judges it, the model's full dimension list is
        // used.
        List<Dimension> dimensions = IDUtils.isNull(bizModelId) ? modelCache.getDimensionList() : modelCache.getDimensionListByBusModel(bizModelId);
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            Long memberId = null;
            // The field-index check skips preset dimensions that have no column in the record
            // table, so row.getLong is never asked for a missing field.
            if (dimension.isPreset() && row.getRowMeta().getFieldIndex("f" + number) >= 0) {
                memberId = row.getLong("f" + number);
            }
            // The loop condition also requires a custom dimension that is in byModel, so otherwise
            // the loop never runs. If the number appears in several pairs, the last pair wins.
            for (int i = 1; i <= CUSTOM_DIMENSIONS && !dimension.isPreset() && byModel.containsKey(number); i++) {
                if (number.equals(row.getString("fcustomdimnumber" + i))) {
                    memberId = row.getLong("fcustomdim" + i);
                }
            }
            // A dimension with no member id in the row gets no key at all. An id the dimension
            // does not know maps to null.
            if (memberId != null) {
                Member member = dimension.getMember(memberId);
                record.put(number, member == null ? null : member.getNumber());
            }
        }
        recordList.add(record);
    }

    /** The records of these bills of a bill entity, newest first. */
    public static List<Map<String, Object>> queryBgControlRecord(String entityNumber, List<String> bizIds) {
        // Selects all rows of the listed bills of the entity, across models, with the bill ids
        // bound through appendIn.
        SqlBuilder sql = new SqlBuilder().append("select * from t_eb_bgcontrolrecord where fbizentity = ? and", entityNumber)
                .appendIn("fbizid", bizIds.toArray()).append(" order by fcreatetime desc, fid");
        List<Map<String, Object>> records = new ArrayList<>();
        Map<Long, String> userNames = new HashMap<>(16);
        // Custom dimensions are loaded once per model id and reused for all rows of that model.
        // Only enabled ones count, and the id map passed to the lookup is discarded.
        Map<Long, Map<String, String>> customDimensions = new HashMap<>(16);
        // try-with-resources closes the DataSet even when mapping a row fails.
        try (DataSet ds = DB.queryDataSet("ControlRecordUtils.byBill", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Long modelId = row.getLong("fmodelid");
                Map<String, String> byModel = customDimensions.computeIfAbsent(modelId,
                        id -> DimensionServiceHelper.getUserDefineDimensionNumAndName(id, true, new HashMap<>(16)));
                // Rows may belong to different models, so each row uses the cache and custom
                // dimensions of its own model.
                returnDataDimList(ModelCacheContext.getOrCreate(modelId), row.getLong("fbizmodelid"), byModel, records, row, userNames);
            }
        }
        return records;
    }

    /**
     * Reads the user's name from t_sec_user and returns null when no row matches.
     */
    private static String userName(Long userId) {
        try (DataSet ds = DB.queryDataSet("ControlRecordUtils.user", BgBaseConstant.epm, "select fname from t_sec_user where fid = ?",
                new Object[]{userId})) {
            return ds.hasNext() ? ds.next().getString("fname") : null;
        }
    }
}
