/*
 * For each model in t_eb_model with freporttype '7', this looks up the currency member numbered
 * CNY. It then sets every company member except the root Entity to that currency, whatever
 * currency the company had before. Models with id 0 or without a CNY member are skipped. All
 * models are updated in one new transaction; an exception rolls it back and reports failure with
 * the exception message.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @desc 升级服务，将公司默认币种设置为模型中的币种成员CNY
 */
public class EntityCurrencyUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(TXHandle tx = TX.requiresNew("entityCurrencyUpdate")) {
            try {
                // 查询所有预算模型
                List<Long> modelids = queryModel();
                for(Long modelid : modelids){
                    // The boxed id is unboxed for the comparison, so a model id of 0 is skipped.
                    if(modelid == 0) continue;
                    // 查询模型币种CNY 的值
                    long cnyId = queryCurrencyCNYId(modelid);
                    if (cnyId == 0) continue;
                    // 更新除根节点 Entity 外的所有公司
                    updateEntityCurrency(modelid, cnyId);
                }
                result.setSuccess(Boolean.TRUE);
            } catch (Exception e) {
                result.setSuccess(Boolean.FALSE);
                result.setLog(e.getMessage());
                tx.markRollback();
            }
        }
        return result;
    }

    private List<Long> queryModel(){
        String sql = "select fid from t_eb_model where freporttype = '7'";
        List<Long> modelIds = new ArrayList<>(10);
        try(DataSet dataSet = DB.queryDataSet("EntityCurrencyUpgradeServiceImpl.queryModel", DBRoute.of("epm"), sql)){
            if(! dataSet.isEmpty()) {
                while(dataSet.hasNext()) {
                    modelIds.add(dataSet.next().getLong("fid"));
                }
            }
        }
        return modelIds;
    }

    private Long queryCurrencyCNYId(long modelid){
        String sql = "select fid from t_eb_structofcurrency where fnumber = 'CNY' and fmodelid = " + modelid;
        try(DataSet dataSet = DB.queryDataSet("EntityCurrencyUpgradeServiceImpl.queryCurrencyCNY", DBRoute.of("epm"), sql)){
            // An empty result yields 0, which the caller treats as "no CNY member". If several
            // rows match, the first one read is used.
            if(dataSet.isEmpty()) return 0L;
            if(dataSet.hasNext()) {
                return dataSet.next().getLong("fid");
            }
        }
        return 0L;
    }

    private void updateEntityCurrency(long modelid, long cnyId){
        // The update has no condition on the current fcurrencyid, so companies that already point
        // to another currency are overwritten as well.
        String sql = "update t_eb_structofent set fcurrencyid = " + cnyId
                + " where fmodelid = " + modelid + " and fnumber != 'Entity'";
        DB.execute(DBRoute.of("epm"), sql);
    }
}
