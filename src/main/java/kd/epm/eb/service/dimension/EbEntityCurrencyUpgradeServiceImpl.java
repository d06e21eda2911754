/*
 * Moves company members in t_eb_structofent from system currencies to the currency members of the
 * same number in each budget model. The system currency map (id to number) is read once. The
 * models are the t_bcm_model rows with freporttype '4'. For each model, doUpgrade loads the
 * model's currencies (number to id) and the companies whose fcurrencyid is a system currency id.
 * It maps each company's old id to a number and then to the model currency id, and batch-updates
 * the matches. updateEntityDefaultCurrency runs the same step for a single model.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @desc 升级公司默认货币：将公司引用的基础货币替换为模型中同编码的货币
 */
public class EbEntityCurrencyUpgradeServiceImpl implements IUpgradeService {

    private final static DBRoute db_bcm = DBRoute.of("bcm");
    private final static DBRoute db_epm = DBRoute.of("epm");

    /**
     * The %s is filled with the model id through String.format before the query runs.
     */
    private final static String currencySql = "select fid,fnumber from t_eb_structofcurrency where fmodelid = %s ";

    private final static String updateSql = "update t_eb_structofent set fcurrencyid = ? where fnumber = ? and fmodelid = %s ";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // checkTableExist has already written the result. A missing currency table is a failure,
        // while a missing model table is a success that needs no upgrade.
        if(! checkTableExist(result)) return result;

        // 查询基础货币
        Map<String, String> dbCurrency = queryBaseCurrency();

        try (TXHandle tx = TX.requiresNew("EbEntityCurrencyUpgrade")) {
            try {
                // 查询预算模型
                Set<String> modelids = queryModelIds();
                // When there are no models or no system currencies, there is nothing to map, so
                // the pass succeeds without writing.
                if( modelids.size() == 0 || dbCurrency.size() == 0) {
                    result.setSuccess(true);
                    result.setLog("not  find  bcmModel or dbCurrency 。");
                    return result;
                }

                for (String modelid : modelids) {
                    doUpgrade(modelid, dbCurrency);
                }
                result.setSuccess(true);

            }catch (Exception e){
                result.setSuccess(false);
                // Marking rollback undoes the batch updates already made for earlier models in
                // this loop.
                tx.markRollback();
                result.setLog("share member errorinfo :" + e.getMessage());
                result.setErrorInfo(Arrays.toString(e.getStackTrace()));
            }
        }
        return result;
    }

    /**
     * 查询模型ID
     * @return Set<String>
     */
    private Set<String> queryModelIds() {
        Set<String> modelIds = new HashSet<>(16);
        // Model ids come from the bcm route but are used to filter tables read through the epm
        // route.
        String sql = "select fid from t_bcm_model where freporttype = '4'";
        try (DataSet dataSet = DB.queryDataSet("queryEbModelIds", db_bcm, sql)) {
            if (dataSet != null && !dataSet.isEmpty() && dataSet.hasNext()) {
                for (Row row : dataSet) {
                    modelIds.add(row.getString("fid"));
                }
            }
        }
        return modelIds;
    }

    private Map<String, String> queryBaseCurrency() {
        Map<String, String> map = new HashMap<>(16);
        String sql = "select fid,fnumber from T_BD_Currency ";
        try (DataSet dataSet = DB.queryDataSet("queryBaseCurrency", DBRoute.of("sys"), sql)) {
            if (dataSet != null && !dataSet.isEmpty() && dataSet.hasNext()) {
                for (Row row : dataSet) {
                   map.put(row.getString("fid"), row.getString("fnumber"));
                }
            }
        }
        return map;
    }

    private Map<String, String> queryModelCurrency(String modelId){
        Map<String, String> map = new HashMap<>(16);
        String sql = String.format(currencySql, modelId);
        try (DataSet dataSet = DB.queryDataSet("queryModelCurrency", db_epm, sql)) {
            if (dataSet != null && !dataSet.isEmpty() && dataSet.hasNext()) {
                for (Row row : dataSet) {
                    // 货币编码-货币id
                    map.put(row.getString("fnumber"), row.getString("fid"));
                }
            }
        }
        return map;
    }


    // 查询公司及默认货币
    private Map<String, String> queryEntityMap(String modelId, Collection<String> collections){
        Map<String, String> map = new HashMap<>(16);

        StringBuilder sb = new StringBuilder("select fnumber,fcurrencyid from t_eb_structofent where fmodelid = ");
        sb.append(modelId).append(" and ");
        sb.append("fcurrencyid in (");
        // Ids are joined unquoted into the IN list. Both callers stop first when the system
        // currency map is empty, so the list is never empty here.
        sb.append(String.join(",",collections));
        sb.append(')');

        try (DataSet dataSet = DB.queryDataSet("queryEntityNumbers", db_epm, sb.toString())) {
            if (dataSet != null && !dataSet.isEmpty() && dataSet.hasNext()) {
                for (Row row : dataSet) {
                    // Keyed by company number. If two rows share a number, only the last row's
                    // currency is kept.
                    map.put(row.getString("fnumber"),row.getString("fcurrencyid"));
                }
            }
        }

        return map;
    }

    /**
     * 批量更新公司默认货币
     * @param params [货币id, 公司编码]
     * @param modelid 预算模型id
     */
    private void updateEntityCurrency(List<Object[]> params ,String modelid){
        // Each parameter row must be [model currency id, company number], in the order of the two
        // placeholders.
        String sql = String.format("update t_eb_structofent set fcurrencyid = ? where fnumber = ? and fmodelid = %s ",modelid);

        DB.executeBatch(db_epm, sql, params);
    }

    /**
     * 校验表是否存在
     * @param result
     * @return
     */
    private boolean checkTableExist(UpgradeResult result){
        if (!DB.exitsTable(DBRoute.of("sys"), "T_BD_Currency")) {
            result.setSuccess(false);
            result.setLog("T_BD_Currency does't exist, please check table.");
            return false;
        }
        if (! DB.exitsTable(db_bcm, "t_bcm_model")){
            result.setSuccess(true);
            result.setLog("t_bcm_model does't exist, don't need upgrade.");
            return false;
        }
        return true;
    }

    /**
     * 升级公司默认货币
     * @param modelid  预算模型id
     * @param dbCurrency 基础货币map  [id-number]
     */
    private void doUpgrade(String modelid, Map<String, String> dbCurrency ){
        List<Object[]> params = new ArrayList<>(10);
        Map<String, String> modelCurrencyMap = queryModelCurrency(modelid);
        Map<String, String> queryEntityNumbers = queryEntityMap(modelid, dbCurrency.keySet());
        for (Map.Entry<String, String> entry : queryEntityNumbers.entrySet()){
            Object[] param = new Object[2];
            // Example: company E1 has fcurrencyid 100, the system map has 100 to CNY, and the
            // model map has CNY to 555. E1 is then updated to 555. If either lookup misses, E1 is
            // skipped and keeps its id.
            String dbCurrencyNum = dbCurrency.get(entry.getValue());
            if(dbCurrencyNum == null) {continue;}

            String ebCurrencyId = modelCurrencyMap.get(dbCurrencyNum);
            if(ebCurrencyId == null) {continue;}

            param[0] = ebCurrencyId;
            param[1] = entry.getKey();
            params.add(param);
        }
        // The batch runs only when at least one company was mapped.
        if(params.size() > 0) {
            updateEntityCurrency(params,modelid);
        }
    }

    /**
     * Upgrades one model outside the upgrade flow. It returns silently when there are no system
     * currencies. Exceptions are swallowed after marking rollback, so the caller gets no sign of
     * failure.
     */
    public void updateEntityDefaultCurrency(String modelid) {
        // 查询基础货币
        Map<String, String> dbCurrency = queryBaseCurrency();
        if( dbCurrency.size() == 0) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("EbEntityCurrencyUpgrade")) {
            try {
                doUpgrade(modelid, dbCurrency);
            }catch (Exception e){
                tx.markRollback();
            }
        }
    }
}
