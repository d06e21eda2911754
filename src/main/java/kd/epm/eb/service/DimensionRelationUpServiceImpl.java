/*
 * Copies the two dimensions of each dimension relation that has no detail rows yet into
 * t_eb_dimensionrelation_e, then rewrites that relation's member rows. beforeExecuteSqlWithResult
 * runs excute inside its own new transaction and rolls it back if any exception escapes. excute
 * first reads the relations and checks both dimensions against the model cache. Next it fills
 * empty views with the model's base view (fsource '1'). Finally it aligns each member row with the
 * relation's dimension order. All values collected while reading are written at the end by three
 * batch statements.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 开启分配关联范围将原有的维度信息信息到明细实体
 */

public class DimensionRelationUpServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(DimensionRelationUpServiceImpl.class);


    /**
     * The version, iteration, database key and file name arguments are not read. Success is
     * reported when excute returns. Otherwise the exception message becomes the log, the stack
     * trace (one frame per CRLF-ended line) becomes the error info, and the transaction is marked
     * for rollback so none of the batch writes stay.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("DimensionRelationUpServiceImpl")){
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);

                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());

                tx.markRollback();
            }
        }
        return result;
    }


    private void excute() {

        // Only relations with no row in the entry table are selected, so a rerun skips relations
        // that were already migrated.
        String sql = "select fid,fmodelid,fdimension1,fdimensionview1,fdimension2,fdimensionview2 from t_eb_dimensionrelation where fid not in (select fid from t_eb_dimensionrelation_e)";

        //维度1、2信息待插入
        List<Object[]> paramList = new ArrayList<>(10);

        //勾稽关系待更新
        List<Object[]> upList = new ArrayList<>(10);

        //勾稽范围待更新
        List<Object[]> schemeParamList = new ArrayList<>(10);
        //勾稽范围id
        List<String> schemeList = new ArrayList<>(10);

        // 查询视图托底
        Set<String> modelSet = new HashSet<>(16);
        //维度对应模型
        Map<Long, String> dimModelMap = new HashMap<>(16);
        // schemeid,dim1,dim2
        Map<Long, List<Dimension>> schemeDimMap = new HashMap<>(16);

        try (DataSet ds = DB.queryDataSet("DimensionRelationUpServiceImpl", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                // An exception while handling one relation is logged as info, and the loop moves
                // on to the next relation.
                try {
                    Row row = ds.next();
                    // 模型id
                    Long fmodelid = row.getLong("fmodelid");
                    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(fmodelid);

                    // 分配关系id
                    Long fid = row.getLong("fid");
                    Long fdimension1 = row.getLong("fdimension1");
                    Long fdimension2 = row.getLong("fdimension2");

                    Dimension dimension1 = modelCache.getDimension(fdimension1);
                    log.info("scheme=" + fid);
                    // A relation whose dimension is missing from the model cache is skipped before
                    // anything is collected for it. It gets no entries, no range update and no
                    // member rewrite.
                    if (dimension1 == null) {
                        log.info("fdimension1 is not exist:" + fdimension1);
                        continue;
                    }

                    Dimension dimension2 = modelCache.getDimension(fdimension2);
                    if (dimension2 == null) {
                        log.info("fdimension2 is not exist:" + fdimension2);
                        continue;
                    }

                    // The key has the form model_dimension: model 7 and dimension 42 give "7_42".
                    // This matches the keys built from the base-view query below.
                    dimModelMap.put(fdimension1, fmodelid + "_" + fdimension1);
                    dimModelMap.put(fdimension2, fmodelid + "_" + fdimension2);
                    //维度视图
                    Long fdimensionview1 = row.getLong("fdimensionview1");
                    // A view that is null or 0 triggers the base-view lookup only for the entity
                    // dimension or a custom dimension. The empty view is still stored by getDim
                    // and may be patched later.
                    if ((fdimensionview1 == null || fdimensionview1 == 0) && needView(dimension1)) {
                        modelSet.add(String.valueOf(fmodelid));

                        log.info(fid + " fdimensionview1 is not exist:");
                    }

                    getDim(row, 1, paramList, fdimension1, fdimensionview1);

                    Long fdimensionview2 = row.getLong("fdimensionview2");
                    if ((fdimensionview2 == null || fdimensionview2 == 0) && needView(dimension2)) {
                        modelSet.add(String.valueOf(fmodelid));

                        log.info(fid + " fdimensionview2 is not exist:");
                    }
                    getDim(row, 2, paramList, fdimension2, fdimensionview2);

                    // The same fid feeds the range-update parameters and the id string list used
                    // for the IN clause of the member query.
                    schemeParamList.add(new Object[]{fid});
                    schemeList.add(String.valueOf(fid));

                    // Index 0 holds dimension1 and index 1 holds dimension2. The member rewrite
                    // reads them by frelationid.
                    schemeDimMap.put(fid, Arrays.asList(dimension1, dimension2));

                } catch (Exception e) {
                    log.info("error dimension relation:" + e.getMessage());
                }

            }
        }


        // Views are queried only when at least one entity or custom dimension lacked a view.
        if (!modelSet.isEmpty()) {
            //查询托底视图
            Map<String, Long> viewMap = new HashMap<>(16);

            // The IN list joins the numeric model ids. If a model has several fsource '1' views
            // for one dimension, the last one read replaces the others in viewMap.
            try (DataSet viewds = DB.queryDataSet("DimensionRelationUpServiceImpl1", BgBaseConstant.epm, "select fid,fmodelid,fdimensionid from t_eb_dimensionview where fsource = '1' and fmodelid in ( " + String.join(",", new ArrayList<>(modelSet)) + " )")) {
                while (viewds != null && viewds.hasNext()) {
                    Row next = viewds.next();
                    Long fid = next.getLong("fid");
                    Long fmodelid = next.getLong("fmodelid");
                    Long fdimensionid = next.getLong("fdimensionid");
                    viewMap.put(fmodelid + "_" + fdimensionid, fid);
                }
            }

            // 空视图底版视图
            for (Object[] objects : paramList) {
                // Every entry with a null or 0 view is patched here, not only those that triggered
                // the query. The dimension is at index 3 and the view at index 4, as laid out by
                // getDim. An entry with no matching base view keeps its empty view.
                Long view = (Long) objects[4];
                if (view != null && view != 0) {
                    continue;
                }
                Long dimension = (Long) objects[3];
                Long baseview = viewMap.get(dimModelMap.get(dimension));
                if (baseview != null) {
                    objects[4] = baseview;
                }
            }

        }


        if (!schemeList.isEmpty()) {



            // 处理组织维度及符合维度的值
            try(DataSet relationMembersDs = DB.queryDataSet("DimensionRelationUpServiceImpl2", BgBaseConstant.epm,
                    "select fid,frelationid,fcustomdimnumber1,fcustomdimnumber2,fcustomdim1,fcustomdim2,fentity,faccount,fyear,fperiod,fbudgetperiod,fversion,fcurrency,fdatatype,fchangetype,faudittrail,fmetric,finternalcompany,fscenario,fprocess from t_eb_dimmemberrelation where frelationid in ( " +
                            String.join(",", schemeList) + " )")){
                while (relationMembersDs != null && relationMembersDs.hasNext()) {

                    Row next = relationMembersDs.next();

                    Long frelationid = next.getLong("frelationid");

                    // The IN list holds only relations kept above, so each frelationid read here
                    // has an entry in schemeDimMap.
                    List<Dimension> dimensionList = schemeDimMap.get(frelationid);
                    Dimension dimension1 = dimensionList.get(0);
                    Dimension dimension2 = dimensionList.get(1);
                    // A preset dimension's member is read from the column named "f" plus its
                    // number, so a dimension numbered Abc is read from fAbc. Custom dimensions use
                    // fcustomdim1 or fcustomdim2 by position.
                    String flied1;
                    if (dimension1.isPreset()) {
                        flied1 = "f" + dimension1.getNumber();
                    } else {
                        flied1 = "fcustomdim1";
                    }
                    String flied2;
                    if (dimension2.isPreset()) {
                        flied2 = "f" + dimension2.getNumber();
                    } else {
                        flied2 = "fcustomdim2";
                    }

                    String fcustomdimnumber2 = next.getString("fcustomdimnumber2");
                    Long member1;
                    Long member2;
                    // When dimension1's number equals the stored fcustomdimnumber2, the two column
                    // reads are swapped: member1 comes from flied2 and member2 from flied1.
                    if (dimension1.getNumber().equals(fcustomdimnumber2)) {
                        member1 = next.getLong(flied2);
                        member2 = next.getLong(flied1);
                    } else {
                        member1 = next.getLong(flied1);
                        member2 = next.getLong(flied2);
                    }

                    // Rows whose two members are both 0 are left untouched in the database.
                    if (member1 == 0 && member2 == 0) {
                        continue;
                    }
                    upList.add(new Object[]{member1, member2, next.getLong("fid")});
                }
            }

            // The whole insert batch is logged as comma-separated fields, with each entry closed
            // by a semicolon.
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("INSERT INTO t_eb_dimensionrelation_e ").append("paramList = ");
            for (Object[] objects : paramList) {
                for (Object object : objects) {
                    stringBuilder.append(object).append(",");
                }
                stringBuilder.append(";");
            }
            log.info(stringBuilder.toString());

            // 插入维度1、2信息
            String insertSql = "INSERT INTO t_eb_dimensionrelation_e (fid,fentryid,fseq,fdimension,fdimview) values(?,?,?,?,?) ";
            // Each entry inserts fid, a new global entry id, seq 1 or 2, the dimension id and the
            // possibly patched view.
            if (!paramList.isEmpty()) {
                int[] ints = DB.executeBatch(BgBaseConstant.epm, insertSql, paramList);
                log.info("insert success:" + Arrays.toString(ints));
            }

            log.info("update t_eb_dimensionrelation " + "upList = " + schemeList);
            // 更新勾稽范围
            String upSchemeSql = "update t_eb_dimensionrelation set faffectrange = '1' where fid = ?";
            // Each migrated relation gets faffectrange '1'. schemeParamList holds the same fids as
            // schemeList.
            if (!schemeList.isEmpty()) {
                int[] ints = DB.executeBatch(BgBaseConstant.epm, upSchemeSql, schemeParamList);
                log.info("update t_eb_dimensionrelation success:" + Arrays.toString(ints));
            }

            log.info("update t_eb_dimmemberrelation " + "upList = " + upList);
            // 更新勾稽关系(待更新数据)
            String upSql = "update t_eb_dimmemberrelation set fdimension1 = ?, fdimension2 = ?,fdimension3 =0,fdimension4 =0,fdimension5 =0,fdimension6 =0  where fid = ?";
            // Parameters come from upList as {member1, member2, fid}. The two members go into
            // fdimension1 and fdimension2, and fdimension3 to fdimension6 are reset to 0.
            if (!upList.isEmpty()) {
                int[] ints = DB.executeBatch(BgBaseConstant.epm, upSql, upList);
                log.info("update t_eb_dimmemberrelation success:" + Arrays.toString(ints));
            }

        }


    }

    /**
     * True for the entity system dimension and for every non-preset dimension. Only these
     * dimensions trigger the base-view query when their view is empty.
     */
    private boolean needView(Dimension dimension) {
        return SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) || !dimension.isPreset();
    }

    /**
     * Appends one insert entry {relation fid, new global id, index, dimension id, view}. index is
     * 1 or 2 and becomes fseq, and the fallback loop reads positions 3 and 4.
     */
    private void getDim(Row row, int index, List<Object[]> paramList, Long dim1, Long view) {
        paramList.add(new Object[]{row.getLong("fid"), GlobalIdUtil.genGlobalLongId(), index, dim1, view});
    }
}
