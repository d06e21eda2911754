/*
 * For each model returned by the t_eb_model query with report type '4' or '7' that has no
 * non-blank row in t_eb_permcontroldim, this collects the model's dimension numbers minus a fixed
 * exclusion list. It writes one t_eb_permcontroldim row that joins those numbers with "!", and
 * rewrites the model's t_eb_member_quote entries keyed by "eb_permcontroldim-" plus the model id.
 * afterExecuteSqlWithResult wraps executeUp in a transaction and reports success or the error text
 * through UpgradeResult. executeUp first builds three batches of parameter rows in memory. It then
 * deletes leftover blank rows and finally runs the insert, quote delete and quote insert batches
 * in that order.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class BgmPermControlDimUpServiceImpl implements IUpgradeService {


    public static final Log log = LogFactory.getLog(BgmPermControlDimUpServiceImpl.class);


    /**
     * Dimension numbers skipped by getDimNumbers, so these dimensions never appear in the joined
     * value or in the quote rows.
     */
    private static final List<String> NoPermDimNumbers = Arrays.asList(
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Process.getNumber()
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // TX.required joins an existing transaction or opens one, so all batches run by executeUp
        // commit or roll back together.
        try( TXHandle handle = TX.required()){

            try{
                executeUp(result);
                result.setSuccess(true);
            }catch(Throwable e){
                handle.markRollback();
                result.setLog(result.getLog() + ThrowableHelper.toString(e));
                result.setSuccess(false);
            }
        }

        return result;
    }


    /**
     * All parameter rows are built before anything is written, so the dimension queries and the
     * has-data set see the tables as they were before this run.
     */
    public void executeUp(UpgradeResult result ){

        // One entry per qualifying model goes into list and delQuoteList, and one per remaining
        // dimension goes into insQuoteList.
        List<Object[]> list =new ArrayList<>(16);
        List<Object[]> delQuoteList =new ArrayList<>(16);
        List<Object[]> insQuoteList =new ArrayList<>(16);

        String permControlDimsSql = "insert into t_eb_permcontroldim(fid,fpermcontroldim,fmodelid) VALUES (?,?,?)";
        String delQuoteSql = "delete from t_eb_member_quote where fmodelnumber = ? and fquotenumber = ? ";
        String insertQuoteSql = "insert into t_eb_member_quote " +
                "(FID,FDIMENSIONNUMBER ,FMEMBERNUMBER ,FMODELNUMBER ,FCREATEDATE ,FCREATORID ," +
                "FQUOTENUMBER ,FRESOURCE ) " +
                "values (?,?,?,?,?,?,?,?) ";

        List<SimpleModelObject> allBgmdModel = getAllBgmdModel();
        Set<Long> allHasDataModel = getAllHasDataModel();
        for (SimpleModelObject modelObject : allBgmdModel) {
            // Models that already carry a non-blank value are left unchanged, so a rerun of the
            // upgrade skips them.
            if (allHasDataModel.contains(modelObject.getId())) {
                continue;
            }
            List<String> dimNumbers =  getDimNumbers(modelObject.getId());
            // A model whose dimensions are all excluded gets no row and no quote changes.
            if (dimNumbers.size() == 0) {
                continue;
            }
            Object[] permRow = new Object[3];
            permRow[0] = DBServiceHelper.genGlobalLongId();
            // Example: remaining dimension numbers A and B yield the value "A!B", in the order the
            // dimension query returned them.
            permRow[1] = String.join("!",dimNumbers );
            permRow[2] = modelObject.getId();
            list.add(permRow);

            Object[] delRow = new Object[2];
            delRow[0] = modelObject.getNumber();
            // The quote number ties quote rows to their model; deleting by model number and this
            // key before inserting keeps reruns from duplicating quote rows.
            delRow[1] = "eb_permcontroldim-" + modelObject.getId();
            delQuoteList.add(delRow);

            for (String dimNumber : dimNumbers) {
                // One quote row per dimension, with the dimension number written to both the
                // dimension and member columns; the creator id and resource value are the same
                // constants for every row.
                Object[] insRow = new Object[8];
                insRow[0] = DBServiceHelper.genGlobalLongId();
                insRow[1] = dimNumber;
                insRow[2] = dimNumber;
                insRow[3] = modelObject.getNumber();
                insRow[4] = TimeServiceHelper.now();
                insRow[5] = 13466739L;
                insRow[6] = "eb_permcontroldim-" + modelObject.getId();
                insRow[7] = "22";
                insQuoteList.add(insRow);
            }
        }

        long start = System.currentTimeMillis(); // 获取开始时间
        // Row counts are appended to the result log so the upgrade record shows how many rows were
        // prepared.
        result.setLog(result.getLog() +";list" +list.size());
        result.setLog(result.getLog() +";delQuoteList" +delQuoteList.size());
        result.setLog(result.getLog() +";insQuoteList"+insQuoteList.size());

        // Removes the rows of models with no non-blank value, i.e. blank rows. It must come before
        // the insert below: every model inserted there is outside allHasDataModel, so its new row
        // would be deleted too.
        result.setLog(result.getLog() +";allHasDataModel" +allHasDataModel.size());
        // Model ids in the table minus those with a non-blank value leaves models whose rows are
        // all blank or null in fpermcontroldim.
        Set<Long> allModelIds = getAllModelIdsInPermControlDim();
        allModelIds.removeAll(allHasDataModel);
        if(allModelIds.size() > 0){
            batchDeleteByModelIds(allModelIds);
        }

        if(list.size()>0){
            result.setLog(result.getLog() +" list" +list.size());
            // Only the first parameter row is serialized into the log, as a sample of what was
            // written.
            DB.executeBatch(BgBaseConstant.epm,permControlDimsSql,list);
            result.setLog(result.getLog() +";"+ permControlDimsSql + SerializationUtils.toJsonString(list.get(0)));
        }

        // This delete runs before the quote insert, so it cannot remove the rows that insert adds
        // for the same model and key.
        if(delQuoteList.size()>0){
            result.setLog(result.getLog() +";delQuoteList"+delQuoteList.size());
            DB.executeBatch(BgBaseConstant.epm,delQuoteSql,delQuoteList);
            result.setLog(result.getLog() +";"+ delQuoteSql + SerializationUtils.toJsonString(delQuoteList.get(0)));
        }

        if(insQuoteList.size()>0){
            DB.executeBatch(BgBaseConstant.epm,insertQuoteSql,insQuoteList);
            result.setLog(result.getLog() +";"+ insertQuoteSql + SerializationUtils.toJsonString(insQuoteList.get(0)));
        }


        // The elapsed time covers only the write phase, since start is taken after all parameter
        // rows are built.
        long end = System.currentTimeMillis(); // 获取结束时间

        log.info("BgmPermControlDimUpServiceImpl:" + (end - start) + "ms");
    }

    /**
     * 获取模型下需要权限控制的维度编码
     */
    private List<String>  getDimNumbers(Long modelId) {
        List<String> list= new ArrayList<>(16);
        try(final DataSet ds = DB.queryDataSet("BgmPermControlDimUpServiceImpl",
                BgBaseConstant.epm,
                "select fnumber from t_eb_dimension where fmodelid = "+modelId,
                null
        )) {
            // The null check skips the loop if no DataSet is returned, and try-with-resources
            // closes the DataSet afterwards.
            while(ds!=null&&ds.hasNext()) {
                Row row = ds.next();
                String dimNumber=row.getString("fnumber");
                if (NoPermDimNumbers.contains(dimNumber)) {
                    continue;
                }
                list.add(dimNumber);
            }
        }
        return  list;
    }


    /**
     * 获取全部的预算预测模型
     */
    private List<SimpleModelObject> getAllBgmdModel() {
        List<SimpleModelObject> list= new ArrayList<>(16);
        try(final DataSet ds = DB.queryDataSet("BgmPermControlDimUpServiceImpl",
                BgBaseConstant.epm,
                "select fid,fshownumber from t_eb_model where freporttype in ('4','7')",
                null
        )) {
            while(ds!=null&&ds.hasNext()) {
                Row row = ds.next();
                SimpleModelObject simpleModelObject = new SimpleModelObject(row.getLong("fid"),row.getString("fshownumber"));
                list.add(simpleModelObject);
            }
        }
        return  list;
    }


    /**
     * Distinct model ids over all rows, blank or not; executeUp subtracts getAllHasDataModel from
     * this to find models holding only blank rows.
     */
    private Set<Long> getAllModelIdsInPermControlDim() {
        Set<Long> modelIds = new HashSet<>(16);
        try (final DataSet ds = DB.queryDataSet("getAllModelIdsInPermControlDim",
                BgBaseConstant.epm,
                "select distinct fmodelid from t_eb_permcontroldim",
                null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                modelIds.add(row.getLong("fmodelid"));
            }
        }
        return modelIds;
    }


    /**
     * Deletes every t_eb_permcontroldim row of each given model in one batch, with one parameter
     * row per id.
     */
    private void batchDeleteByModelIds(Set<Long> modelIds) {
        String deleteSql = "DELETE FROM t_eb_permcontroldim WHERE fmodelid = ?";

        List<Object[]> params = new ArrayList<>(modelIds.size());
        for (Long modelId : modelIds) {
            params.add(new Object[] { modelId });
        }

        DB.executeBatch(BgBaseConstant.epm, deleteSql, params);
        log.info("BgmPermControlDimUpServiceImpl batchDelete count: {}", modelIds.size());
    }
    /**
     * Collects ids of models having a row whose fpermcontroldim is neither a single space nor
     * empty; SQL comparisons with NULL are not true, so null values also count as no data.
     */
    private Set<Long> getAllHasDataModel() {
        Set<Long> hasDataModel = new HashSet<>(16);
        try (final DataSet ds = DB.queryDataSet("getAllHasDataModel",
                BgBaseConstant.epm,
                "select fmodelid from t_eb_permcontroldim where fpermcontroldim != ' ' and fpermcontroldim != ''",
                null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                hasDataModel.add(row.getLong("fmodelid"));
            }
        }
        return hasDataModel;
    }

    /**
     * Holds a model id and its display number as read by getAllBgmdModel.
     */
    static class SimpleModelObject {

        private Long id;
        private String number;

        public SimpleModelObject(Long id, String number) {
            this.id = id;
            this.number = number;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

    }
}
