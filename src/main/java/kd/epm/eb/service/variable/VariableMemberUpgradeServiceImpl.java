/*
 * Upgrades period-offset variables referenced by business rule sets so that each variable belongs
 * to one model and that model's BudgetPeriod dimension. The entry point first checks for
 * unmigrated variables. It then collects, per model, which variables each rule set references and
 * under which period keys, and deletes unmigrated variables that no rule set references. For each
 * model that has a BudgetPeriod dimension it calls batchSave, then updateQuote. batchSave rebinds
 * or copies variables, rewrites rule-set JSON to point at the copies, and adds language and
 * dimension-variable rows; updateQuote records member quotes that link variable numbers to
 * rule-set numbers.
 */
package kd.epm.eb.service.variable;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Holds no state between calls; every helper reads or writes the epm route directly, and the
 * nested maps built in getPeriodIdInRule are the only data passed between the steps.
 */
public class VariableMemberUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(VariableMemberUpgradeServiceImpl.class);

   
    /**
     * Returns failure with error info "hasUpdated" when no unmigrated variable remains, and
     * failure without error info when no rule set references an existing variable. It returns
     * success once every model has been handled; an exception turns into failure carrying the
     * message and the stack trace.
     */
    @Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
     UpgradeResult result = new UpgradeResult();

     if (!isNeedUpdateVar()) {
         result.setSuccess(Boolean.FALSE);
         result.setErrorInfo("hasUpdated");
         return result;
     }

        // Opened only after the check, so a finished upgrade opens no transaction; markRollback in
        // the catch undoes the deletes, inserts and updates made below.
        TXHandle tx = TX.requiresNew("entityCurrencyUpdate");

        try {
            Map<Long, Map<Long, Map<String, List<String>>>> modelAndPeriodMap = new HashMap<>(16);
            Map<String, String> ruleInfo = new HashMap<>(16);
            // Fills modelId -> variable id -> (rule-set id -> period keys, plus a "userId" entry),
            // and rule-set id -> rule-set number.
            getPeriodIdInRule(modelAndPeriodMap, ruleInfo);

            if(modelAndPeriodMap.size() == 0) { // modelAndPeriodMap 为空，直接返回
                result.setSuccess(Boolean.FALSE);
                return result;
            }
            // Runs before any rebinding: every variable kept is referenced by some rule set, and
            // since each model entry holds at least one variable, the IN list built there is never
            // empty here.
            clearUseLessData(modelAndPeriodMap);

            for (Map.Entry<Long, Map<Long, Map<String, List<String>>>> entry : modelAndPeriodMap.entrySet()) {
                Long modelId = entry.getKey();
                // A model without a BudgetPeriod dimension yields 0 and is skipped, leaving its
                // variables untouched.
                Long periodDimId = queryPeriod(modelId);
                if(periodDimId.longValue() == 0L) {
                    continue;
                }
                // batchSave executes its statements before returning, so when a later model
                // reaches a variable the earlier model just rebound, the variable row already
                // carries the earlier model id and is copied instead. Example: variable 7 is used
                // by models A and B; if A comes first, row 7 moves to A and B gets a new row with
                // a fresh id.
                batchSave(modelId, periodDimId, entry.getValue());
                // Receives the original variable ids from the map, not the ids of copies made in
                // batchSave.
                updateQuote(modelId, entry.getValue(), ruleInfo);
            }
            result.setSuccess(Boolean.TRUE);
        } catch (Exception e) {
            tx.markRollback();
            result.setSuccess(Boolean.FALSE);
            StackTraceElement[] arr = e.getStackTrace();
            // String.valueOf turns a null message into the text "null" instead of failing while
            // the report is built.
            StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
            sb.append(";");
            for (StackTraceElement ele : arr) {
                sb.append(ele.toString()).append("\r\n");

            }
            result.setLog(sb.toString());
            result.setErrorInfo(sb.toString());
            result.setEl(sb.toString());

        }finally{
    		tx.close();
    	}
        return result;
    }

    /**
     * 判断是否需要执行变量升级操作
     * @return isNeedUpgrade
     */
    private boolean isNeedUpdateVar(){
        // Unmigrated variables are those with no "@" prefix and with both dimension and model
        // still 0; one such row is enough to run the upgrade.
        String sql = "select fid from t_eb_periodvariable where fnumber not like '@%' and fdimensionid = 0 and fmodelid = 0";
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryRulePeriod",
            DBRoute.of("epm"), sql)) {
            return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
        }
    }

    /**
     * 查出业务规则集关联的环比变量
     * @param map 存放 模型id：环比变量id：业务规则id：引用的期间键列表（另含 userId）
     * @param ruleInfo 业务规则id：业务规则编码
     */
    private void getPeriodIdInRule(Map<Long, Map<Long, Map<String, List<String>>>> map, Map<String, String> ruleInfo) {
        Map<Long, List<String>> modelRuleNameMap = new HashMap<>(16); // 用于记录日志
        // Ids of every existing variable; references in rule-set JSON to ids not found here are
        // ignored.
        Set<Long> varIds = getAllVars();
        // 查询出所有引用了环比变量的业务规则集
        String sql = "select fperiodoffset, fmodel, fid, fnumber, fname, fcreater from t_eb_bizruleset " +
                "where fperiodoffset != ' ' and fperiodoffset != ''";
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryRulePeriod", DBRoute.of("epm"), sql)) {
            if (dataSet == null || dataSet.isEmpty()) {
                return;
            }
            Row row = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                String periodJson = row.getString("fperiodoffset");
                Long modelId = row.getLong("fmodel");
                Long id = row.getLong("fid");
                Long creator = row.getLong("fcreater");
                String name = row.getString("fname");
                String number = row.getString("fnumber");

                // Per-model maps are reused across rule sets of the same model and written back
                // only when they gained an entry, so a rule set whose JSON names no existing
                // variable adds nothing.
                Map<Long, Map<String, List<String>>> periodIdMap = map.get(modelId);
                if (periodIdMap == null) {
                    periodIdMap = new HashMap<>(16);
                }
                List<String> ruleName = modelRuleNameMap.get(modelId);
                if (ruleName == null) {
                    ruleName = new ArrayList<>(16);
                }

                // fperiodoffset holds a JSON object that maps a period key to a variable id.
                Map<String, Long> periodMap = (Map<String, Long>) SerializationUtils.fromJsonString(periodJson, Map.class);
                for (Map.Entry<String, Long> periodEntry : periodMap.entrySet()) { // 期间键: 环比变量id ("Actual": 3435484888955651072L)

                    // Numbers parsed from JSON may not come back as Long, so the value is read
                    // through Number to avoid a cast failure.
                    long ruleKey = ((Number) (Object) periodEntry.getValue()).longValue();    // 环比变量id

                    if (!varIds.contains(ruleKey)) { continue; }

                    Map<String, List<String>> keyMap = periodIdMap.get(ruleKey);
                    if (keyMap == null) {
                        keyMap = new HashMap<>(16);
                    }

                    // One rule set can list the same variable under several keys; those keys
                    // accumulate in one list under that rule-set id.
                    List<String> keyList = keyMap.get(id.toString()); // 业务规则id
                    if (keyList == null) {
                        keyList = new ArrayList<>(16);
                    }
                    keyList.add(periodEntry.getKey()); // 加上"Actual"

                    keyMap.put(id.toString(), keyList);
                    // Overwritten for each rule set that references the variable, so the creator
                    // of the last such rule set read is the creator batchSave uses for the rows it
                    // writes.
                    keyMap.put("userId", Collections.singletonList(String.valueOf(creator)));
                    periodIdMap.put(ruleKey, keyMap);
                }
                // Only a rule set that contributed at least one kept reference is logged and gets
                // a number entry, which updateQuote needs to record a quote.
                if(periodIdMap.size() != 0) {
                    map.put(modelId, periodIdMap);
                    ruleName.add(name);    // 记录日志
                    modelRuleNameMap.put(modelId, ruleName);  // 记录日志

                    ruleInfo.put(id.toString(), number);
                }
            }
        }

        if(modelRuleNameMap.size() != 0) {
            log.info("VariableMemberUpgradeServiceImpl.updateRuleLog: " + modelRuleNameMap.toString());
        }
    }

    /**
     * 数据拼装，拼装出批量更新的语句
     * @param value periodId: [{ruleId: [period]}, {userId: [userId]}]
     */
    private void batchSave(Long modelId, Long periodDimId, Map<Long, Map<String, List<String>>> value) {

        // The lists are filled while the variables are read and executed after the loop in a fixed
        // order: dimension row, new variables, variable updates, language rows, rule-set rewrites.
        List<Object[]> updateRuleList = new ArrayList<>(16);// 满足更新条件的业务规则
        List<Object[]> updateVariables = new ArrayList<>(16); // 变量需要更新的
        List<Object[]> insertVariables = new ArrayList<>(16); // 变量需要新增的
        List<Object[]> saveMultiLanList = new ArrayList<>(16); // 多语
        List<Object[]> insertVarDimension = new ArrayList<>(16); // 维度
        String creator = null;
        // Keys of value are variable ids, so the IN list has one entry per variable that this
        // model references.
        String sql = StringUtils.join(new String[]{
                "select fid, fnumber, fname, foffset, fdescription, fcreatetime, fmodifytime, fmodelid from t_eb_periodvariable where fid in ",
                value.keySet().stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"))});

        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryVar", DBRoute.of("epm"), sql)) {
            if (dataSet == null || dataSet.isEmpty()) {
                return;
            }
            Row row = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                long id = row.getLong("fid");    //  环比变量id
                String name = row.getString("fname");
                long model = row.getLong("fmodelid");
                String tempNum = row.getString("fnumber");

                if(value.get(id).size() == 0) {
                    continue;
                }
                // The creator string is parsed to a long for the insert rows.
                creator = value.get(id).get("userId").get(0);
                // Example: "PV01" becomes "@PV01" while "@PV01" stays as it is, so migrated
                // numbers carry exactly one prefix.
                String number = tempNum.startsWith("@") ? tempNum : StringUtils.join(new String[]{"@", tempNum});

                if(model == 0L) { // 环比变量模型id为 0，则更新模型、维度和编码
                    updateVariables.add(new Object[]{modelId, periodDimId, number, id});
                }else {
                    if(model == modelId) {  // 已升级过
                        continue;
                    }
                    long id_new = GlobalIdUtil.genGlobalLongId();   // 多个模型用的环比变量记录一多的处理
                    // The copy keeps the offset, description and times of the source row but takes
                    // this model, this dimension and the prefixed number.
                    getInsertVariables(id_new, row, insertVariables, modelId, periodDimId, number, creator);
                    // Repoints this model's rule sets from the old id to the copy; id then
                    // switches to the copy so the language and dimension rows below are written
                    // for the new row.
                    getUpdateRules(id, id_new, value, updateRuleList);
                    id = id_new;
                }
                getVarSaveMultiLanguage(id, name, saveMultiLanList); // 数据拼装，拼出批量执行多语言的语句
                // Only the first variable row of a model can produce the dimension row, and that
                // row supplies its create and modify times.
                getInsertVarDimension(modelId, periodDimId, row,insertVarDimension,creator);
            }
        }

        if(insertVarDimension.size() != 0) {
            // At most one dimension row is queued per call, so a single execute is enough.
            DB.execute(DBRoute.of("epm"), "insert into t_eb_dimensionvariable(fid,fnumber,fdseq,fmodelid,fdimensionid,fbillstatus,fcreater,fcreatedate,fmodifier,fmodifydate) values(?,?,?,?,?,?,?,?,?,?)", insertVarDimension.get(0));
            log.info("VariableMemberUpgradeServiceImpl.insertDimension: " + Arrays.toString(insertVarDimension.get(0)) + "\n");
        }
        if(insertVariables.size() != 0) { // 新增环比变量
            // Copies are inserted before the updates run; the two do not interfere because copies
            // use fresh ids.
            DB.executeBatch(DBRoute.of("epm"), "insert into t_eb_periodvariable(fid,fnumber,foffset,fdescription,fcreatetime,fmodifytime,fcreater,fmodifier,fmodelid,fdimensionid) values(?,?,?,?,?,?,?,?,?,?)", insertVariables);
            log.info("VariableMemberUpgradeServiceImpl.insertVariable: " + insertVariables.toString() + "\n");
        }
        if(updateVariables.size() != 0) { // 更新环比变量
            DB.executeBatch(DBRoute.of("epm"), "update t_eb_periodvariable set fmodelid=?,fdimensionid=?,fnumber=? where fid=?", updateVariables);
            log.info("VariableMemberUpgradeServiceImpl.updateVariable: " + updateVariables.toString() + "\n");
        }
        if (saveMultiLanList.size() != 0) { // 保存多语
            DB.executeBatch(DBRoute.of("epm"), "insert into t_eb_periodvariable_l(fpkid, fid, flocaleid, fname) values(?,?,?,?)", saveMultiLanList);
            log.info("VariableMemberUpgradeServiceImpl.saveMultiLanguage: " + saveMultiLanList.toString() + "\n");
        }
        if (updateRuleList.size() != 0) { //更新业务规则集
            // A rule set rewritten for several copies is queued several times; the batch runs in
            // queue order, and the last entry, built on the earlier ones, carries every
            // replacement.
            DB.executeBatch(DBRoute.of("epm"), "update t_eb_bizruleset set fperiodoffset=? where fid =?", updateRuleList);
            log.info("VariableMemberUpgradeServiceImpl.updateRule: " + updateRuleList);
        }
    }

    private void getInsertVarDimension(Long modelId, Long periodDimId, Row row, List<Object[]> insertVarDimension, String creator) {
        // Skips when a row is already queued or when a dimension-variable row exists for this
        // dimension id, so this upgrade adds at most one per dimension.
        if(insertVarDimension != null && insertVarDimension.size() == 0 && !checkDimensionExist(periodDimId)){
            // Sequence 1 and status "A" are fixed, and the creator fills both the creator and
            // modifier columns.
            Object[] insertObjects = new Object[]{
                    DB.genGlobalLongId(),
                    SysDimensionEnum.BudgetPeriod.getNumber(),
                    1,
                    modelId,
                    periodDimId,
                    "A",
                    Long.parseLong(creator),
                    row.getDate("fcreatetime"),
                    Long.parseLong(creator),
                    row.getDate("fmodifytime")};

            insertVarDimension.add(insertObjects);
        }
    }

    /**
     * True when any dimension-variable row references the given dimension id.
     */
    private boolean checkDimensionExist(Long periodDimId) {
        String sql = "select fid from t_eb_dimensionvariable where fdimensionid=" + periodDimId;
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.checkDimensionExsit", DBRoute.of("epm"), sql)) {
            return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
        }
    }

    /**
     * Column order matches the insert in batchSave: id, number, offset, description, create time,
     * modify time, creator, modifier, model, dimension.
     */
    private void getInsertVariables(long id_new, Row row, List<Object[]> insertVariables, Long modelId, Long dimId, String number, String creator) {
        Object[] insertObjects = new Object[]{
                id_new,
                number,
                row.getLong("foffset"),
                row.getString("fdescription"),
                row.getDate("fcreatetime"),
                row.getDate("fmodifytime"),
                Long.parseLong(creator),
                Long.parseLong(creator),   // 修改人同创建人
                modelId,
                dimId};
        insertVariables.add(insertObjects);
    }

    /**
     * 数据拼装，拼装出批量执行变量替换的语句
     * @param periodId 变量id
     * @param periodId_new 涉及多个环比变量时变量id对应的新的环比变量id
     * @param value periodId: [{ruleId: [period]}, {userId: [userId]}]
     * @param updateRuleList 拼装sql 更新业务规则引用
     */
    private void getUpdateRules(Long periodId, Long periodId_new, Map<Long, Map<String, List<String>>> value,
                                List<Object[]> updateRuleList) {
        // Holds, for the original variable id, the period keys per rule set plus the "userId"
        // entry.
        Map<String, List<String>> valueMap = value.get(periodId);
        String periodStr_new = null;
        String sql = "select fid, fperiodoffset from t_eb_bizruleset where fid in (";
        // Builds an IN list of rule-set ids without the userId key; the trailing comma is cut
        // below. Example: keys 11, 12 and userId give "(11,12)".
        for(String key : valueMap.keySet()) {
            if("userId".equals(key)) { continue; }
            sql = StringUtils.join(new String[]{sql, key, ","});
        }
        sql = StringUtils.join(new String[]{sql.substring(0, sql.length() - 1), ")"});
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryRule", DBRoute.of("epm"), sql)) {
            if (dataSet == null || dataSet.isEmpty()) {
                return;
            }
            Row row = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                Long ruleId = row.getLong("fid"); // 涉及多业务规则集一多的处理，使一个业务规则集对应单个periodId
                // Keys under which this rule set referenced the original variable.
                List<String> periodKey = valueMap.get(ruleId.toString());
                // A rule set already queued for another variable's copy starts from that queued text.
                String periodStr = updateRuleList.stream().filter(q -> ruleId.equals(q[1])).map(q -> (String) q[0])
                        .reduce((first, last) -> last).orElse(row.getString("fperiodoffset"));
                Map<String, Long> periodMap = (Map<String, Long>) SerializationUtils.fromJsonString(periodStr, Map.class);
                // Only those keys are repointed; other keys, including ones that reference other
                // variables of the same rule set, keep their ids. Example: {"Actual":7,"Budget":8}
                // with key Actual and new id 9 becomes {"Actual":9,"Budget":8}.
                for (Map.Entry<String, Long> periodEntry : periodMap.entrySet()) {
                    String key = periodEntry.getKey();
                    if (!periodKey.contains(key)) {
                        continue;
                    }
                    periodEntry.setValue(periodId_new); // 使用新的环比变量id
                }
                periodStr_new = SerializationUtils.toJsonString(periodMap);
                if(periodId_new != null) {
                    Object[] ruleInfo = new Object[]{periodStr_new, ruleId};
                    updateRuleList.add(ruleInfo);
                }
            }
        }
    }

    /**
     * 数据拼装，拼装出批量执行多语言的语句
     * @param id 环比变量id
     * @param name 环比变量名称
     */
    private void getVarSaveMultiLanguage(Long id, String name, List<Object[]> saveMultiLanList) {

        // 多语已存在则不保存
        if(checkExist(id)) { return; }


        // Two rows share the variable name, one for each locale, and each row gets its own
        // generated string key.
        Object[] multiInfo = new Object[]{GlobalIdUtil.genStringId(), id, "zh_CN", name};
        saveMultiLanList.add(multiInfo);

        multiInfo = new Object[]{GlobalIdUtil.genStringId(), id, "zh_TW", name};
        saveMultiLanList.add(multiInfo);
    }

    /**
     * Any existing localized row for the id counts, whatever its locale.
     */
    private boolean checkExist(Long id) {
        String sql = "select fid from t_eb_periodvariable_l where fid = " + id;
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.checkExist", DBRoute.of("epm"), sql)) {
            return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
        }
    }

    /**
     * Finds the model's BudgetPeriod dimension id, taking the first match, or 0 when none exists.
     */
    private Long queryPeriod(Long modelId) {
        String sql = "select fid from t_eb_dimension where fmodelid = " + modelId + " and fnumber = 'BudgetPeriod'";
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryDimension", DBRoute.of("epm"), sql)) {
            if (dataSet != null && !dataSet.isEmpty() && dataSet.hasNext()) {
                return dataSet.next().getLong("fid");
            }

        }
        return 0L;
    }

    /**
     * Deletes variables not yet bound to a dimension that no collected rule set references;
     * referenced ones survive to be rebound or copied.
     */
    private void clearUseLessData(Map<Long, Map<Long, Map<String, List<String>>>> modelAndPeriodMap) {
        Set<Long> periods = new HashSet<>(16);
        modelAndPeriodMap.forEach((key, periodMap)-> periods.addAll(periodMap.keySet()));

        String sql = "delete from t_eb_periodvariable where fdimensionid = 0 and fid not in " +
            periods.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        DB.execute(DBRoute.of("epm"), sql);
    }

    /**
     * Inserts one quote per pair of variable and rule set, keyed by model number, BudgetPeriod
     * dimension number, variable number and rule-set number; quotes that already exist are left
     * alone.
     */
    private void updateQuote(Long modelId, Map<Long, Map<String, List<String>>> periodMap, Map<String, String> ruleInfo){
        List<Object[]> quotes = new ArrayList<>(16);
        Map<Long, List<String>> periodInfoMap = new HashMap<>(16);
        String modelNumber = ModelUtils.getBizModel(modelId).getNumber();
        // Every quote written in this call shares one creator, the current user, and one
        // timestamp.
        long userId = UserUtils.getUserId();
        Timestamp timestamp = new Timestamp(TimeServiceHelper.now().getTime());
        for(Map.Entry<Long, Map<String, List<String>>> entry : periodMap.entrySet()){
            Map<String, List<String>> rules = entry.getValue();
            List<String> ruleList = new ArrayList<>(16);
            // Collects every key of the rule map, including "userId"; that key has no entry in
            // ruleInfo and is skipped below.
            rules.forEach((key,value) -> {
                ruleList.add(key);
            });
            periodInfoMap.put(entry.getKey(),ruleList);
        }
        // Numbers are read after batchSave has run its updates, so the rows it rebound already
        // carry the "@" prefix.
        Map<Long, String> periodNumberMap = getPeriodNumber(periodInfoMap.keySet());
        if (periodNumberMap == null || periodNumberMap.size() == 0) {
            return;
        }
        for (Map.Entry<Long, List<String>> period : periodInfoMap.entrySet()) {
            List<String> ruleList = period.getValue();
            for (String ruleId : ruleList) {
                String periodVar = periodNumberMap.get(period.getKey());
                String ruleNumber = ruleInfo.get(ruleId);
                String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                // A variable whose number was not found, a key with no rule-set number, or a quote
                // already recorded produces no row.
                if (periodVar == null || ruleNumber == null || checkQuote(modelNumber, periodNumber, periodVar,
                    ruleNumber)) {
                    continue;
                }
                quotes.add(
                    new Object[]{GlobalIdUtil.genGlobalLongId(), timestamp, userId, modelNumber,
                        periodNumber, periodVar, ruleNumber});
            }
        }
        if(quotes.size() != 0){
            // fresource is fixed to '02' for every quote inserted here.
            DB.executeBatch(DBRoute.of("epm"), "insert into t_eb_member_quote(fid," +
                "fresource,fcreatedate,fcreatorid,fmodelnumber,fdimensionnumber,fmembernumber,fquotenumber"
                + ") values(?,'02',?,?,?,?,?,?)", quotes);
            log.info("VariableMemberUpgradeServiceImpl.updateQuote: " + quotes.toString());
        }
    }

    /**
     * Uses bound parameters; true when a quote with all four numbers exists.
     */
    private boolean checkQuote(String modelNumber, String periodNumber, String periodVar, String ruleNumber) {
        String sql = "select fid from t_eb_member_quote where fmodelnumber = ? and " +
            "fdimensionnumber = ? and fmembernumber = ? and fquotenumber = ?";
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryQuote", DBRoute.of("epm"), sql,
            new Object[]{modelNumber, periodNumber, periodVar, ruleNumber})) {
            return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
        }
    }

    /**
     * Returns id -> number for the given variable ids, or null when none is found, which
     * updateQuote treats as nothing to quote.
     */
    private Map<Long, String> getPeriodNumber(Set<Long> periodInfoMap) {
        String sql = "select fid, fnumber from t_eb_periodvariable where fid in " +
            periodInfoMap.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        try (DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryPeriod", DBRoute.of("epm"), sql)) {
            if (dataSet == null || dataSet.isEmpty()) {
                return null;
            }
            Row row = null;
            Map<Long, String> map = new HashMap<>(16);
            while (dataSet.hasNext()) {
                row = dataSet.next();
                map.put(row.getLong("fid"), row.getString("fnumber"));
            }
            return map;
        }
    }

    /**
     * Reads every variable id, migrated or not; an empty result gives an empty set, so every
     * reference in the rule sets is ignored.
     */
    private Set<Long> getAllVars(){
        Set<Long> varIds = new HashSet<>(16);
        try(DataSet varInfo = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryAllVars", DBRoute.of("epm"),
            "select fid from t_eb_periodvariable")) {
            if(varInfo == null || varInfo.isEmpty()){
                return varIds;
            }
            Row row = null;
            while(varInfo.hasNext()) {
                row = varInfo.next();
                varIds.add(row.getLong("fid"));
            }
        }
        return varIds;
    }

}
