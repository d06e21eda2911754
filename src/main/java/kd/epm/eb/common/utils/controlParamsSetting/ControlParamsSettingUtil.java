/*
 * Reads a model's budget-control parameter JSON and answers single flags or trail numbers from it.
 * Every getter queries the database again through getParams, then builds its key from a prefix and
 * the bill kind that getParamString returns. A model with no setting, or with empty JSON, reads as
 * all flags false and no trail. The occupation trail is the exception: it falls back to a default.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;

/**
 * A model's budget-control parameters: the JSON of its setting under the budget-control node of the parameter
 * tree (t_eb_param_setting). The adjustment parameters are kept per bill kind, as "reduce_adjust" and
 * "reduce_redistribute" are: reduce_ (occupy the reductions of submitted bills), internalcompany_ (rows take an
 * internal company), negative_ (a row may end below zero), beyond_ (a balance may go beyond the budget),
 * audittrail_ (the audit trail passed adjustments are written to); audittrail_occupy is the trail of occupations.
 */
public class ControlParamsSettingUtil {
    /**
     * Fallback number of the occupation audit trail, used when audittrail_occupy is not set.
     */
    private static final String OCCUPY_AUDIT_TRAIL = "BudgetOccupation";

    /** Whether the reductions of submitted bills of the type occupy the budget. */
    public static boolean isOpenReduceBill(Long modelId, String billType) {
        // getBooleanValue gives false for an absent key, so unset parameters are off. An
        // adjust-type bill reads "reduce_adjust".
        return getParams(modelId).getBooleanValue("reduce_" + getParamString(billType));
    }

    /** Whether the rows of bills of the type take an internal company. */
    public static boolean isAdjustInternalCompany(Long modelId, String billType) {
        return getParams(modelId).getBooleanValue("internalcompany_" + getParamString(billType));
    }

    /** Whether a row of a bill of the type may end below zero. */
    public static boolean isAllowNegative(Long modelId, String billType) {
        return getParams(modelId).getBooleanValue("negative_" + getParamString(billType));
    }

    /** Whether a balance may go beyond the budget through a bill of the type. */
    public static boolean isAllowBeyond(Long modelId, String billType) {
        return getParams(modelId).getBooleanValue("beyond_" + getParamString(billType));
    }

    /** The number of the audit trail member occupations (isOccupy) or passed bills of the type are written to. */
    public static String getAuditTrail(Long modelId, String billType, boolean isOccupy) {
        JSONObject params = getParams(modelId);
        if (isOccupy) {
            String trail = params.getString("audittrail_occupy");
            // Only a missing key takes the default. An empty string set in the JSON is returned as
            // it is.
            return trail == null ? OCCUPY_AUDIT_TRAIL : trail;
        }
        // Bill trails have no default, so an absent key gives null.
        return params.getString("audittrail_" + getParamString(billType));
    }

    /** The kind of a bill type the parameters are kept under: adjust or redistribute. */
    public static String getParamString(String billType) {
        // Only BILLTYPE_ADJPST maps to redistribute. Every other type, null included, maps to
        // adjust.
        return AdjustBill.BILLTYPE_ADJPST.equals(billType) ? "redistribute" : "adjust";
    }

    private static JSONObject getParams(Long modelId) {
        // The join to the tree node limits the read to the row of the budget-control node.
        String sql = "select ps.fparams from t_eb_param_setting ps join t_eb_param_tree pt on ps.fnodeid = pt.fid"
                + " where ps.fmodelid = ? and pt.fcode = ?";
        try (DataSet ds = DB.queryDataSet("ControlParamsSettingUtil", BgBaseConstant.epm, sql,
                new Object[]{modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode()})) {
            // Only the first row is read. A missing row, or a parse that yields null, becomes an
            // empty object on the next line, so callers never get null.
            JSONObject params = ds.hasNext() ? JSON.parseObject(ds.next().getString("fparams")) : null;
            return params == null ? new JSONObject() : params;
        }
    }
}
