/*
 * Backfills missing rows in t_eb_copyrecordentity for version copy records of scheme type '1' that
 * have an entity number but no entries yet. excute reads those records and splits them by business
 * model number into annual budget records and all others. It gathers model ids, LIKE patterns and
 * business model ids through getAunnalBudgetData and getOtherBizModelData. handleAnnalBudgetData
 * looks up structure members for annual records, and handleOtherBusinessModelData looks up view
 * members by model and business model. Both keep a member when its long number contains the
 * record's entity number. The resulting pairs are deduplicated through ParamsPojo equality and
 * batch-inserted in one new transaction that rolls back on any exception.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 旧数据 升级服务
 *
 */
public class VersionDataValidationRecordUpServiceImpl implements IUpgradeService {

    /**
     * Used only to log the batch insert counts.
     */
    private static final Log log = LogFactory.getLog(VersionDataValidationRecordUpServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // No run record is kept here. A rerun relies on the query's "tec.fid is null" condition to
        // skip records that already have entries.
        try (TXHandle tx = TX.requiresNew("VersionDataValidationRecordUpServiceImpl")) {
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                StackTraceElement[] s = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : s) {
                    sb.append(ele).append("\r\n");
                }
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    private void excute() {
        //执行更新脚本
        //为t_eb_copyrecordentity补充缺失的分录数据
        String sql = "select tev.fid ,tev .fmodelid ,tev.fbusinessmodel ,tev.fentitynum ,teb.fnumber ,tev2.fdimensionid from  t_eb_versioncopyrecord tev \n" +
                "left join t_eb_copyrecordentity tec on tev.fid  = tec.fid \n" +
                "left join t_eb_businessmodel teb on tev.fbusinessmodel  = teb.fid \n" +
                "left join t_eb_viewentry tev2 on tev2.fid = teb.fid \n" +
                "where tev.fschemetype = '1' and tev2.fseq = 1 and tec.fid  is null ";

        List<Map<String, Object>> recordList = new ArrayList<>(16);
        String insertSql = "INSERT INTO t_eb_copyrecordentity\n" +
                "(fid, fentryid, fseq, fentityid, fentity)\n" +
                "VALUES(?, ?, ?, ?, ?);\n";
        // The left join with tec.fid null keeps only copy records that have no entry rows. The
        // condition tev2.fseq = 1 requires a first view entry whose fid equals the business model
        // id.
        try (DataSet ds = DB.queryDataSet("VersionDataValidationRecordUpServiceImpl", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // These keys are what the grouping and both lookups read. id keeps the raw column
                // value and is parsed to a long only when a match is found.
                Map<String, Object> record = new HashMap<>(4);
                record.put("id", row.get("fid"));
                record.put("model", row.getLong("fmodelid"));
                record.put("businessmodel", row.getLong("fbusinessmodel"));
                record.put("entitynum", row.getString("fentitynum"));
                record.put("busNumber", row.getString("fnumber"));
                record.put("dimensionid", row.getLong("fdimensionid"));
                // Records with an empty entity number are dropped, because both lookups match
                // members by containment of that number.
                if (!StringUtils.isEmpty(row.getString("fentitynum"))) {
                    recordList.add(record);
                }
            }
        }
        // When nothing qualifies, no lookup and no insert run.
        if (!recordList.isEmpty()) {
            // busNumber groups by business model number. recordsByModel groups the annual budget
            // records by model id. modelBizMap groups by model id and business model id joined with
            // "_", for example 100 and 200 give "100_200".
            Map<Object, List<Map<String, Object>>> busNumber = recordList.stream().collect(Collectors.groupingBy(map -> map.get("busNumber")));
            Map<Object, List<Map<String, Object>>> recordsByModel = recordList.stream().filter(map -> "AunnalBudget".equals(map.get("busNumber"))).collect(Collectors.groupingBy(map -> map.get("model")));
            Map<String, List<Map<String, Object>>> modelBizMap = recordList.stream().collect(Collectors.groupingBy(map -> map.get("model") + "_" + map.get("businessmodel")));
            Map<String, List<Object>> aunnalBudgetData = new HashMap<>(16);
            Map<String, List<Object>> otherBizModeData = new HashMap<>(16);
            // Annual budget records feed only aunnalBudgetData. Every other group feeds both maps,
            // so their models and patterns also widen the structure query, while their own matches
            // come from the view-member lookup.
            for (Map.Entry<Object, List<Map<String, Object>>> entry : busNumber.entrySet()) {
                if (entry.getKey().equals("AunnalBudget")) {
                    //如果是BusModel=AunnalBudget，那ModelId+实体编码获取数据，处理数据插入数据表(模型key--实体key--任务ID--成员ID)
                    getAunnalBudgetData(entry.getValue(), aunnalBudgetData);
                } else {
                    // 获取其他业务模型数据
                    getAunnalBudgetData(entry.getValue(), aunnalBudgetData);
                    getOtherBizModelData(entry.getValue(), otherBizModeData);
                }
            }
            // The returned ArrayList is the one handleOtherBusinessModelData appends to, so both
            // lookups end up in one list.
            List<ParamsPojo> paramList = handleAnnalBudgetData(recordsByModel, aunnalBudgetData);
            // The map stays empty when every record is an annual budget record. Its model list
            // would then be missing, and the view-member lookup would have nothing to build its IN
            // lists from.
            if (otherBizModeData.size() > 0) {
                // 处理其他业务模型数据
                handleOtherBusinessModelData(modelBizMap, otherBizModeData, paramList);
            }
            if (!paramList.isEmpty()) {
                // Set collapses equal (id, memberId) pairs, which arise when a record matches the
                // same member more than once. For example, two pairs (1, 9) become one, while (1,
                // 9) and (1, 10) both stay.
                Set<ParamsPojo> collect = paramList.stream().collect(Collectors.toSet());
                List<Object[]> paramsList = new ArrayList<>(collect.size());
                for (ParamsPojo pojo : collect) {
                    // Each row gets a new fentryid, fseq 0 and a null fentityid. The member id is
                    // written to fentity, following the column order of insertSql.
                    paramsList.add(new Object[]{pojo.getId(), GlobalIdUtil.genGlobalLongId(), 0, null, pojo.getMemberId()});
                }
                int[] ints = DB.executeBatch(BgBaseConstant.epm, insertSql, paramsList);
                log.info("insert success:" + Arrays.toString(ints));
            }
        }
    }

    private void handleOtherBusinessModelData(Map<String, List<Map<String, Object>>> modelBizMap, Map<String, List<Object>> otherBizModeData, List<ParamsPojo> paramList) {
        // Joins view members to their view entries and to the structure rows of the entry's
        // dimension, so each member row carries the model id and the view entry fid used as the
        // business model key.
        StringBuilder memberSql = new StringBuilder("select distinct tes.fmodelid ,tev2 .fid ,tev.fnumber,tev .flongnumber,tev .fmemberid from t_eb_viewmember tev \n" +
                "left join t_eb_viewentry tev2 on tev2.fviewid  = tev.fviewid \n" +
                "left join t_eb_structofent tes on tes.fdimensionid  = tev2.fdimensionid \n" +
                "where tes.fmodelid   in (");
        // Present because the caller checks that otherBizModeData is non-empty, and
        // getOtherBizModelData always puts all three keys.
        List<Object> model = otherBizModeData.get("model");
        for (int i = 0; i < model.size(); i++) {
            // Ids are appended unquoted and comma-separated. Models [100, 101] and business models
            // [200] give "in (100,101) and tev2.fid in ( 200)".
            if (i < model.size() - 1) {
                memberSql.append(model.get(i)).append(',');
            } else {
                memberSql.append(model.get(i)).append(") and tev2.fid in ( ");
            }
        }
        List<Object> businessmodel = otherBizModeData.get("businessmodel");
        for (int i = 0; i < businessmodel.size(); i++) {
            if (i < businessmodel.size() - 1) {
                memberSql.append(businessmodel.get(i)).append(',');
            } else {
                memberSql.append(businessmodel.get(i)).append(')');
            }
        }
        //查询对应的组织实体成员
        try (DataSet members = DB.queryDataSet("other", BgBaseConstant.epm, memberSql.toString())) {
            while (members != null && members.hasNext()) {
                Row row = members.next();
                // Builds the same key as modelBizMap. Model 100 with view entry fid 200 looks up
                // "100_200".
                List<Map<String, Object>> records = modelBizMap.get(row.get("fmodelid") + "_" + row.get("fid"));
                if (records == null || records.isEmpty()) {
                    continue;
                }
                for (Map<String, Object> map : records) {
                    // Matching is by substring, so a long number "X.E1.Y" matches entity number
                    // "E1", and so does "X.E10".
                    if (StringUtils.isNotEmpty(row.getString("flongnumber")) && map.get("entitynum") != null && StringUtils.isNotEmpty(map.get("entitynum").toString()) && row.getString("flongnumber").contains(map.get("entitynum").toString())) {
                        Long fmemberid = row.getLong("fmemberid");
                        ParamsPojo param = new ParamsPojo();
                        param.setId(Long.parseLong(map.get("id").toString()));
                        param.setMemberId(fmemberid);
                        paramList.add(param);
                    }
                }
            }
        }
    }

    /**
     * Returns a list that is never null, so excute can append to it and test it for emptiness
     * without a null check.
     */
    @NotNull
    private List<ParamsPojo> handleAnnalBudgetData(Map<Object, List<Map<String, Object>>> recordsByModel, Map<String, List<Object>> aunnalBudgetData) {
        List<ParamsPojo> paramList = new ArrayList<>(10);
        // getAunnalBudgetData fills this map for every group, so it is non-empty whenever excute
        // found records.
        if (aunnalBudgetData != null && aunnalBudgetData.size() > 0) {
            StringBuilder memberSql = new StringBuilder(" select tes.fid ,tes.flongnumber,tes.fmodelid from  t_eb_structofent tes where tes.fmodelid in ( ");
            List<Object> model = aunnalBudgetData.get("model");
            // Models [100, 101] with patterns [%E1%, %E2%] produce "fmodelid in ( 100,101) and
            // (tes.flongnumber  like '%E1%' or tes.flongnumber  like '%E2%')".
            for (int i = 0; i < model.size(); i++) {
                if (i < model.size() - 1) {
                    memberSql.append(model.get(i)).append(',');
                } else {
                    memberSql.append(model.get(i)).append(") and (");
                }
            }
            List<Object> entity = aunnalBudgetData.get("entity");
            for (int i = 0; i < entity.size(); i++) {
                // 转义单引号，避免拼接的实体编码破坏SQL
                String pattern = String.valueOf(entity.get(i)).replace("'", "''");
                if (i < entity.size() - 1) {
                    memberSql.append("tes.flongnumber  like ").append("'").append(pattern).append("'").append(" or ");
                } else {
                    memberSql.append("tes.flongnumber  like ").append("'").append(pattern).append("'").append(')');
                }
            }
            //查询对应的组织实体成员
            try (DataSet members = DB.queryDataSet("", BgBaseConstant.epm, memberSql.toString())) {
                while (members != null && members.hasNext()) {
                    Row row = members.next();
                    // Candidates are the annual budget records of the model. The business model
                    // is not part of this key, unlike in the other lookup.
                    List<Map<String, Object>> records = recordsByModel.get(row.get("fmodelid"));
                    if (records == null || records.isEmpty()) {
                        continue;
                    }
                    for (Map<String, Object> map : records) {
                        if (StringUtils.isNotEmpty(row.getString("flongnumber")) && map.get("entitynum") != null && StringUtils.isNotEmpty(map.get("entitynum").toString()) && row.getString("flongnumber").contains(map.get("entitynum").toString())) {
                            // Here the member id is the structure row's fid, whereas the other
                            // lookup takes fmemberid from the view member.
                            Long fmemberid = row.getLong("fid");
                            ParamsPojo param = new ParamsPojo();
                            param.setId(Long.parseLong(map.get("id").toString()));
                            param.setMemberId(fmemberid);
                            paramList.add(param);
                        }
                    }
                }
            }
        }
        return paramList;
    }


    /**
     * 获取年度预算模型数据
     */
    public void getAunnalBudgetData(List<Map<String, Object>> list, Map<String, List<Object>> aunnalBudgetData) {
        // Lists are fetched, extended and put back, so repeated calls for different groups
        // accumulate into the same two lists.
        List<Object> modelList = aunnalBudgetData.getOrDefault("model", new ArrayList<>(16));
        List<Object> entityList = aunnalBudgetData.getOrDefault("entity", new ArrayList<>(16));
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (Map<String, Object> map : list) {
            modelList.add(map.get("model"));
            // Wrapped in % so the structure query's LIKE matches the entity number anywhere in the
            // long number.
            entityList.add("%" + map.get("entitynum") + "%");
        }
        aunnalBudgetData.put("model", modelList);
        aunnalBudgetData.put("entity", entityList);
    }

    /**
     * 获取其他业务模型数据
     */
    public void getOtherBizModelData(List<Map<String, Object>> list, Map<String, List<Object>> otherBizModeData) {
        // The three lists stay parallel: index i in each list comes from the same record.
        // handleOtherBusinessModelData reads the model and businessmodel lists.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<Object> modelList = otherBizModeData.getOrDefault("model", new ArrayList<>(16));
        List<Object> entityList = otherBizModeData.getOrDefault("entity", new ArrayList<>(16));
        List<Object> bizModel = otherBizModeData.getOrDefault("businessmodel", new ArrayList<>(16));
        for (Map<String, Object> map : list) {
            modelList.add(map.get("model"));
            entityList.add(map.get("entitynum"));
            bizModel.add(map.get("businessmodel"));
        }
        otherBizModeData.put("model", modelList);
        otherBizModeData.put("entity", entityList);
        otherBizModeData.put("businessmodel", bizModel);
    }

    /**
     * Pair of copy record id and member id. Equality over both fields is what lets excute drop
     * duplicate inserts through a Set.
     */
    static class ParamsPojo {
        private Long id;
        private Long memberId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getMemberId() {
            return memberId;
        }

        public void setMemberId(Long memberId) {
            this.memberId = memberId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ParamsPojo that = (ParamsPojo) o;
            return Objects.equals(id, that.id) &&
                    Objects.equals(memberId, that.memberId);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, as HashSet needs for deduplication.
            return Objects.hash(id, memberId);
        }
    }

}
