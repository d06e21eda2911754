/*
 * Adds a RollBudget member under the DataType member of the data-type dimension in each model
 * whose freporttype is '7', unless that dimension already has one. Each new member also gets a
 * zh_CN name row. queryParams reads the existing DataType and RollBudget rows, groups them by
 * dimension id, drops dimensions that already have both, and builds the parameter rows.
 * batchInsertRollBudgetMember then runs the two batch inserts. Everything runs in one new
 * transaction that is rolled back on any exception. If either table is absent, the pass reports
 * success without changing anything.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @desc 数据类型维度升级服务，为预算模型补充滚动预算成员
 */
public class DataTypeUpgradeServiceImpl implements IUpgradeService {

    private static final DBRoute DB_EPM= DBRoute.of("epm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(TXHandle tx = TX.requiresNew("DataTypeUpgrade")) {
            try {
                // 判断表是否存在，不存在直接不执行
                if (tableExist("T_EB_MODEL") && tableExist("T_EB_STRUCTOFDATETYPE")) {
                    batchInsertRollBudgetMember();
                    result.setSuccess(Boolean.TRUE);
                    // Returning from inside the try-with-resources still closes the transaction
                    // handle before the result reaches the caller.
                    return result;
                } else {
                    result.setSuccess(true);
                    result.setLog("t_eb_model or t_eb_structofdatatype not exist.");
                    return result;
                }
            } catch (Exception e) {
                result.setSuccess(Boolean.FALSE);
                result.setLog("RollBudget update error" + e.getMessage());
                result.setErrorInfo(Arrays.toString(e.getStackTrace()));
                // Besides the message, the stack trace is stored as error info so the failure can
                // be traced; the rollback discards any inserted rows.
                tx.markRollback();
                }
            }
        return result;
    }

    /**
     * @desc 批量插入滚动预算成员
     */
    private void batchInsertRollBudgetMember(){
        List<List<Object[]>> lists;
        // 滚动预算长编码里面是引用了 DataType 节点
        String sql = "insert into T_EB_STRUCTOFDATETYPE ( FID,FMASTERID,FPARENTID,FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FDIMENSIONID,FMODELID,FNUMBER,FSTATUS,FENABLE,FLEVEL,FISLEAF,FAGGOPRT,FSEQ,FMEMBERSOURCE,FLONGNUMBER) values (?,?,?,?,?,?,?,?,?,'RollBudget','C','1',2,'1','1',3,'1','DataType!RollBudget')";
        String name  = ResManager.loadKDString("滚动预算","DataTypeUpgradeServiceImpl_0",
                "epm-eb-mservice");
        // The localized name is placed into the SQL text, so every language row gets the same
        // zh_CN name.
        String sqlLanguage = "insert into T_EB_STRUCTOFDATETYPE_L (FPKID, FID, FLOCALEID, FNAME) values (?,?,'zh_CN','" + name + "')";
        lists = queryParams();
        // queryParams always returns exactly two lists. Each batch is skipped when its list is
        // empty, so models that need nothing cause no statement.
        if( lists.size() == 2 ){
            // Member rows are inserted before language rows because each language row's FID is the
            // id of a member built in the same step.
            if( lists.get(0).size()  > 0 ) DB.executeBatch(DB_EPM,sql,lists.get(0));
            if( lists.get(1).size()  > 0 ) DB.executeBatch(DB_EPM,sqlLanguage,lists.get(1));
        }
    }

    /**
     * @return List<List<Object[]>> 数据成员集合， 多语言表集合
     * @desc 组装批量插入的值
     * */
    private List<List<Object[]>> queryParams(){
        String sql = "select FID,FNUMBER,FDIMENSIONID,FMODELID,FCREATORID,FMODIFIERID " +
                ",FCREATETIME,FMODIFYTIME  from T_EB_STRUCTOFDATETYPE where fmodelid in " +
                "(select fid from t_eb_model where freporttype = '7') and fnumber in ('DataType','RollBudget')";
        // Keyed by dimension id, then by member number (DataType or RollBudget), then by
        // upper-cased column name.
        Map<String, Map<String,Map<String,Object>>> groupByDimensin = new HashMap<>(16);
        try(DataSet dataSet = DB.queryDataSet("queryDataTypeMembers", DB_EPM, sql)){
            if( dataSet != null && !dataSet.isEmpty()){
                String[] fields = dataSet.getRowMeta().getFieldNames();
                for (Row row : dataSet) {
                    Map<String, Object> properties = new HashMap<>(16);
                    for (String field : fields) {
                        // Column names are upper-cased so the later lookups such as "FID" and
                        // "FCREATORID" match whatever case the result set reports.
                        properties.put(field.toUpperCase(), row.get(field));
                    }
                    Map<String, Map<String, Object>> map = groupByDimensin.computeIfAbsent(row.getString("fdimensionid"), (v) -> new HashMap<>(4));
                    // If a number appears twice in one dimension, only the first row read is kept.
                    map.computeIfAbsent(row.getString("fnumber"),(v) -> properties);
                }
            }
        }
        // 父项下已存在 RollBudget 成员，直接移除
        groupByDimensin.entrySet().removeIf(e -> e.getValue().size() > 1);
        List<Object[]> members = new ArrayList<>(groupByDimensin.size());
        List<Object[]> membersLanguage = new ArrayList<>(groupByDimensin.size());
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : groupByDimensin.entrySet()) {
            Map<String, Map<String, Object>> value = entry.getValue();
            Map<String, Object> root = value.get("DataType");
            if( root != null ){
                Object[] param = new Object[9];
                // The same generated id serves as both FID and FMASTERID of the new member.
                long id = DBServiceHelper.genGlobalLongId();
                // fid , fmasterid
                param[0] = id;
                param[1] = id;
                // fparentid
                param[2] = root.get("FID");
                // fcreatorid,fmodifierid
                param[3] = root.get("FCREATORID");
                param[4] = root.get("FMODIFIERID");
                // Creation and modification times are copied from the DataType member rather than
                // set to the current time.
                param[5] = root.get("FCREATETIME");
                param[6] = root.get("FMODIFYTIME");
                param[7] = root.get("FDIMENSIONID");
                param[8] = root.get("FMODELID");
                members.add(param);

                Object[] paramLanguage = new Object[2];
                // The language row gets its own generated string key, and its FID points to the
                // new member.
                paramLanguage[0] = DBServiceHelper.genStringId();
                paramLanguage[1] = id;
                membersLanguage.add(paramLanguage);
            }
        }
        List<List<Object[]>> params = new ArrayList<>(2);
        params.add(members);
        params.add(membersLanguage);

        return params;
    }

    private boolean tableExist(String tableName){
        return DB.exitsTable(DB_EPM, tableName);
    }
}
