/*
 * Copies budget models from t_eb_model, with their language rows from t_eb_model_l, into
 * t_epbs_model and t_epbs_model_l before the upgrade SQL runs. Only models whose freporttype is
 * one of three application types are copied, and the fids gathered in the first pass filter the
 * second pass over language rows. Target rows with the same fids are deleted and then reinserted
 * in one new transaction, so a rerun replaces rows instead of duplicating them. A failure is
 * reported in the UpgradeResult and rolls back, rather than being thrown.
 */
package kd.epm.eb.service.upgrade.epbs;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.apache.commons.collections4.CollectionUtils;

public class EpbsModelUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Source column order must line up with epbsField below: freporttype is dropped from each
        // row and fappnum is appended at the end in its place.
        String field = "fid,fnumber,fshownumber,fname,fdescription,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable,freporttype,fdatasource";
        List<Object[]> params = new ArrayList<Object[]>(10);
        List<Object[]> multiLangParams = new ArrayList<Object[]>(10);
        Set<String> reporttypes = Sets.newHashSet(
                ApplicationTypeEnum.EB.getIndex(),
                ApplicationTypeEnum.BG.getIndex(),
                ApplicationTypeEnum.BGMD.getIndex()
        );
        List<Long> pkIds = new ArrayList<Long>(10);
        // 应用编码字段是否存在
        Boolean hasAppNums = SqlBatchUtils.hasColumn("t_epbs_model", "fappnums");
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", BgBaseConstant.epm,
                String.format("select %s from t_eb_model", field))) {
            String[] fieldArr = field.split(",");
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String freporttype = next.getString("freporttype");
                if (!reporttypes.contains(freporttype)) {
                    continue;
                }
                List<Object> list = new ArrayList<Object>(10);
                for (String f : fieldArr) {
                    if (!Objects.equals("freporttype", f)) {
                        Object value = next.get(f);
                        list.add(value);
                    }
                }

                // The lower-cased enum constant name becomes fappnum, so a row of the BG type gets
                // fappnum "bg" and, with the extra column, fappnums ",bg,".
                String appNum = ApplicationTypeEnum.getEnumByIndex(freporttype).name().toLowerCase(Locale.ROOT);

                list.add(appNum);

                if (hasAppNums) {
                    list.add("," + appNum + ",");
                }

                params.add(list.toArray());
                // These fids filter the language rows below and feed both delete statements.
                pkIds.add(next.getLong("fid"));
            }
        }

        int index = 0;
        String multiLangField = "fpkid,fid,flocaleid,fname,fdescription";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", BgBaseConstant.epm,
                String.format("select %s from t_eb_model_l", multiLangField))) {
            // The count runs on a copy so the original DataSet can still be iterated, and ids are
            // generated for every language row, skipped ones included, so pkId is never shorter
            // than index can reach.
            int multiLangCount = dataSet.copy().count("fpkid", false);
            String[] pkId = DB.genStringIds("t_epbs_model_l", multiLangCount);
            String[] multiLangFieldArr = multiLangField.split(",");
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // pkIds is a List, so this check is a linear scan for each language row.
                if (!pkIds.contains(next.getLong("fid"))) {
                    continue;
                }
                List<Object> list = new ArrayList<Object>(10);
                // index advances only for kept rows, so generated ids are used in order and any
                // trailing ones stay unused.
                list.add(pkId[index]);
                for (String f : multiLangFieldArr) {
                    if (!Objects.equals("fpkid", f)) {
                        Object value = next.get(f);
                        list.add(value);
                    }
                }
                multiLangParams.add(list.toArray());
                index++;
            }
        }

        String deleteSql = String.format("delete from t_epbs_model where fid in (%s)",
                placeHolder(pkIds.size()));

        String epbsField = "fid,fnumber,fshownumber,fname,fdescription,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable,fdatasource,fappnum";

        if (hasAppNums) {
            epbsField += ",fappnums";
        }

        String sql = String.format("insert into t_epbs_model (%s) values (%s)",
                epbsField,
                placeHolder(epbsField.split(",").length));

        String deletemultiLangSql = String.format("delete from t_epbs_model_l where fid in (%s)",
                placeHolder(pkIds.size()));

        String multiLangSql = String.format("insert into t_epbs_model_l (%s) values (%s)",
                multiLangField,
                placeHolder(multiLangField.split(",").length));

        UpgradeResult result = new UpgradeResult();
        // With no matching models nothing is written, which also avoids running the deletes with
        // an empty "in ()" list.
        if (CollectionUtils.isEmpty(pkIds)) {
            result.setSuccess(true);
            return result;
        }
        // Deleting before inserting lets a rerun succeed, and all four statements commit or roll
        // back together.
        try (TXHandle around = TX.requiresNew(this.getClass().getSimpleName())) {
            try {
                DB.execute(BgBaseConstant.epm, deleteSql, pkIds.toArray());
                DB.execute(BgBaseConstant.epm, deletemultiLangSql, pkIds.toArray());
                DB.executeBatch(BgBaseConstant.epm, sql, params);
                DB.executeBatch(BgBaseConstant.epm, multiLangSql, multiLangParams);
                result.setSuccess(true);
            } catch (Exception exception) {
                result.setSuccess(false);
                // The stack frames are joined with CRLF into the error info, while the exception
                // message goes to the log field.
                StackTraceElement[] arr = exception.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(exception.getMessage());
                result.setErrorInfo(sb.toString());
                around.markRollback();
            }
        }
        return result;
    }

    /**
     * Builds a comma-separated list of question marks, for example "?,?,?" for 3; a size of 0
     * gives an empty string.
     */
    public static String placeHolder(int size) {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (int i = 0; i < size; i++) {
            stringJoiner.add("?");
        }
        return stringJoiner.toString();
    }

}
