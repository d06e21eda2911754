/*
 * For each model that has a dimension numbered ChangeType, this finds that dimension's view whose
 * fsource is '1'. It then writes that view id onto the dimension's change-type members that still
 * have fviewid 0. The root ChangeType member is left out. Dimensions with no such view are
 * skipped. All updates share one new transaction: an exception marks it for rollback, and the
 * result reports failure with the exception message as its log.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.enums.dimensionEnums.ChangeTypeFormulaEnum;

public class ChangeTypeUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives the whole pass its own transaction, so updates made for all dimensions
        // commit or roll back together, apart from any caller transaction.
        try(TXHandle tx = TX.requiresNew("changetytpeUpgrade")) {
            try {
                List<DimensionEntity> dimension = getDimension();
                for(DimensionEntity dim : dimension) {
                    // 根据维度，查询基础视图id
                    long baseviewid = queryBaseViewId(dim.getModelid(), dim.getDimensionId());
                    // queryBaseViewId returns 0 when no view row matches, so such a dimension's
                    // members keep whatever view they have.
                    if(baseviewid == 0) continue;

                    // 未设置视图的成员更新为基础视图
                    updateMembers(baseviewid,dim.getModelid(),dim.dimensionId);
                }

                result.setSuccess(Boolean.TRUE);
            } catch (Exception e) {
                result.setSuccess(Boolean.FALSE);
                result.setLog(e.getMessage());
                // Rolling back here also undoes updates already executed for earlier dimensions in
                // the loop; the failed result is still returned normally.
                tx.markRollback();
            }
        }
        return result;
    }

    /**
     * Returns one entry per matching dimension row; an empty list makes the caller's loop do
     * nothing and still report success.
     */
    private List<DimensionEntity> getDimension(){
        String sql = "select fid , fmodelid from t_eb_dimension where fnumber = 'ChangeType'";
        List<DimensionEntity> list = new ArrayList<>(16);
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("epm"), sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The constructor takes the model id first and the dimension id second, matching
                // the column order read here.
                list.add(new DimensionEntity(row.getLong("fmodelid"),row.getLong("fid")));
            }
        }
        return list;
    }

    /**
     * Yields the fid of the first matching row, or 0 when the query returns nothing.
     */
    private Long queryBaseViewId(long modelid,long dimid){
        String sql = "select fid from t_eb_dimensionview where fmodelid = " + modelid
                + " and fdimensionid = " + dimid
                + " and fsource = '1' ";
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("epm"), sql)) {
            if (dataSet != null && dataSet.hasNext()) {
                return dataSet.next().getLong("fid");
            }
        }
        return 0L;
    }

    /**
     * Only members whose fviewid is still 0 are changed, so rerunning the update leaves members
     * that already have a view untouched.
     */
    private void updateMembers(long baseviewid, long modelid,long dimid){
        String sql = "update t_eb_structofchangetype set fviewid = " + baseviewid
                + " where  fmodelid = " + modelid + " and fdimensionid = " + dimid
                + " and fnumber != 'ChangeType' and fviewid = 0";
        DB.execute(DBRoute.of("epm"), sql);
    }

    /**
     * Index 0 of each enum list is written as the formula and index 1 as its name. There is no
     * model filter, so every row with that number is changed in all models.
     */
    private void updateFormual(){
        List<String> currentPeriod = ChangeTypeFormulaEnum.getFormulaData("CurrentPeriod");
        String sql = "update t_eb_structofchangetype set fformula = '" + currentPeriod.get(0)
                + "' , fformulaname = '" + currentPeriod.get(1)
                + "' where fnumber = 'CurrentPeriod' ";
        DB.execute(DBRoute.of("epm"), sql);

        List<String> EndingBalance = ChangeTypeFormulaEnum.getFormulaData("EndingBalance");
        String sql1 = "update t_eb_structofchangetype set fformula = '" + EndingBalance.get(0)
                + "' , fformulaname = '" + EndingBalance.get(1)
                + "' where fnumber = 'EndingBalance' ";
        DB.execute(DBRoute.of("epm"), sql1);
    }

    /**
     * Holds the model id and dimension id of one ChangeType dimension read by getDimension.
     */
    static class DimensionEntity{
        private long modelid;
        private long dimensionId;

        public DimensionEntity(long modelid, long dimensionId) {
            this.modelid = modelid;
            this.dimensionId = dimensionId;
        }

        public long getModelid() {
            return modelid;
        }

        public void setModelid(long modelid) {
            this.modelid = modelid;
        }

        public long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(long dimensionId) {
            this.dimensionId = dimensionId;
        }
    }
}
