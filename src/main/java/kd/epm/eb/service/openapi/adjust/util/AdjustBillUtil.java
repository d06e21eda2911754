/*
 * Guards and checks adjustment bills for the open API. The page entity name comes from the bill
 * type and from whether the model is an expense model, and it feeds checkPermission. That check,
 * like the applier and auditor checks, throws KDBizException when the current user may not act.
 * For the balance check, a bill's rows are grouped by data set and member combination: either all
 * members, or only the business model's control dimensions plus Account. queryBalance then looks
 * up each group in the caller's adjustment and submission maps by the group's key, and adds the
 * cube values on its members, giving one BudgetBalance per group.
 */
package kd.epm.eb.service.openapi.adjust.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.BudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * The open API's adjustment bill helpers: the bill page an operation is of, its permission checks, and the
 * budget balance check by groups of rows.
 */
public class AdjustBillUtil {
    /** The permission items of bill operations on the bill pages. */
    public static final String PERM_SAVE = "adjustbill_save";
    public static final String PERM_AUDIT = "adjustbill_audit";

    /** The bill page (entity) of a bill type of the model: eb_ for expense models, bgm_ for the others. */
    public static String getPageEntityName(Long modelId, int billType) {
        // Only the adjustment-post bill type gets its own page and every other type uses the
        // adjustment bill page, so an expense model gives eb_adjpstbill or eb_adjustbill and any
        // other model gives bgm_adjpstbill or bgm_adjustbill.
        String page = AdjustBill.BILLTYPE_ADJPST.equals(String.valueOf(billType)) ? "adjpstbill" : "adjustbill";
        return (isEb(modelId) ? "eb_" : "bgm_") + page;
    }

    /** Whether the model is an expense model (of the EB application). */
    public static boolean isEb(Long modelId) {
        return ModelUtils.getBizModel(modelId).isEBByModel();
    }

    /** The current user holds the permission item on the bill page for the model, under the model's application. */
    public static void checkPermission(Long modelId, String entityName, String permItemId) {
        // A missing model, a report type with no application enum, or an application with no
        // metadata all leave appInfo null, so each throws the same no-permission error as a denied
        // check.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        ApplicationTypeEnum app = model == null ? null : ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
        AppInfo appInfo = app == null ? null : AppMetadataCache.getAppInfo(app.getAppnum());
        // A result of 0 from the permission service counts as denied; any other value passes.
        if (appInfo == null || PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model", modelId,
                appInfo.getAppId(), entityName, permItemId) == 0) {
            throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。", "AdjustBillUtil_0", "epm-eb-mservice"));
        }
    }

    /** A bill is its applier's: only the applier operates it. */
    public static void checkDataPerm(Long modelId, String billType, Long applierId) {
        // The comparison is on the Long value, so a bill with a null applier never matches and
        // always throws.
        if (!UserUtils.getUserId().equals(applierId)) {
            throw new KDBizException(ResManager.loadKDString("只能操作本人申请的单据。", "AdjustBillUtil_1", "epm-eb-mservice"));
        }
    }

    /** The current user may audit bills of the type. */
    public static void checkAuditPerm(Long modelId, String billType) {
        // billType must be numeric text here, because Integer.parseInt throws
        // NumberFormatException otherwise.
        checkPermission(modelId, getPageEntityName(modelId, Integer.parseInt(billType)), PERM_AUDIT);
    }

    /** Only the user who passed a bill takes the pass back. */
    public static void checkUnAuditPerm(Long modelId, Long handlerId) {
        if (!UserUtils.getUserId().equals(handlerId)) {
            throw new KDBizException(ResManager.loadKDString("只有审核人可以反审核单据。", "AdjustBillUtil_2", "epm-eb-mservice"));
        }
    }

    /** The rows of an expense bill grouped by cell (all their members). */
    public static List<CompareDataPojo> getFinalDataByPeriodAndOrg(DynamicObject adjustBill) {
        return group(adjustBill, null);
    }

    /**
     * The rows of an overall bill grouped by their members of the business model's control dimensions and the
     * account, or by cell when the business model has no control dimensions.
     */
    public static List<CompareDataPojo> getBgmFinalDataByPeriodAndOrg(DynamicObject adjustBill) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustBill.getLong("model.id"));
        // Each control dimension id of the business model is mapped to its dimension number
        // through the model cache, so dims holds the same kind of keys as an entry's member map.
        Set<String> dims = BgControlUtils.getControlDimension(BgControlUtils.queryControlDimension(adjustBill.getLong("model.id"),
                adjustBill.getLong("bizModel.id"))).stream().map(id -> modelCache.getDimension(id).getNumber()).collect(Collectors.toSet());
        if (!dims.isEmpty()) {
            // Account joins the grouping only when there are control dimensions; with none, dims
            // stays empty and the bill is grouped by every member instead.
            dims.add(SysDimensionEnum.Account.getNumber());
        }
        return group(adjustBill, dims.isEmpty() ? null : dims);
    }

    public static Collection<IBudgetBalance> queryEbBalance(DynamicObject adjustBill, Map<String, BigDecimal> adjustValueMap,
                                                            Map<String, BigDecimal> submitValueMap) {
        return queryBalance(adjustBill, getFinalDataByPeriodAndOrg(adjustBill), adjustValueMap, submitValueMap);
    }

    public static Collection<IBudgetBalance> queryBgmBalance(DynamicObject adjustBill, Map<String, BigDecimal> adjustValueMap,
                                                             Map<String, BigDecimal> submitValueMap) {
        return queryBalance(adjustBill, getBgmFinalDataByPeriodAndOrg(adjustBill), adjustValueMap, submitValueMap);
    }

    /** Whether the balance is of the group's members. */
    public static boolean isDimMemberSame(IBudgetBalance balance, CompareDataPojo pojo) {
        return balance.getMembers().equals(pojo.getMembers());
    }

    /**
     * Groups keep the order in which they are first seen. Each group takes its row and member map
     * from the first entry that falls in it, and every entry, that first one included, adds its
     * adjustment and submitted value.
     */
    private static List<CompareDataPojo> group(DynamicObject adjustBill, Set<String> dims) {
        Map<String, CompareDataPojo> groups = new LinkedHashMap<>();
        for (AdjustBill.Entry entry : AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true).getEntries()) {
            // The TreeMap is a sorted copy, so the key text does not depend on the order the entry
            // gives its members, and trimming it leaves the entry untouched.
            Map<String, String> members = new TreeMap<>(entry.getMembers());
            if (dims != null) {
                // Removing keys from the key set drops those members from the map, so only the
                // grouping dimensions remain.
                members.keySet().retainAll(dims);
            }
            // For example, data set 1001 with members Account A01 and Entity E1 gives the key
            // 1001#{Account=A01, Entity=E1}; entries that differ only in dimensions outside dims
            // share that key.
            String key = entry.getDatasetId() + "#" + members;
            groups.computeIfAbsent(key, k -> new CompareDataPojo(entry.getRow(), k, members, entry.getDatasetId()))
                    .add(entry.getAdjustData(), entry.getSubmitValue());
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * The balance of each group adjusted: what the cube holds on its members on every audit trail (the
     * budget less what is occupied), plus the adjustment, less the bill's own occupation (its submitted
     * amounts, already in the cube).
     */
    private static Collection<IBudgetBalance> queryBalance(DynamicObject adjustBill, List<CompareDataPojo> groups,
                                                           Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The setting reads the allow-beyond parameter each time it is asked, and this one
        // instance is shared by every balance of the bill.
        IBudgetBalance.ISetting setting = () -> ControlParamsSettingUtil.isAllowBeyond(modelId, billType);
        List<IBudgetBalance> balances = new ArrayList<>();
        for (CompareDataPojo group : groups) {
            // A group with no adjustment value gets no balance at all, so the result can hold
            // fewer entries than there are groups.
            if (!adjustValueMap.containsKey(group.getKey())) {
                continue;
            }
            // Only members of dimensions that the group's data set has go into the filter;
            // grouping members outside it are left out of the cube query.
            List<String> dims = Arrays.asList(modelCache.getDimensionNums(group.getDatasetId()));
            Map<String, Set<String>> filter = new HashMap<>();
            group.getMembers().forEach((dim, member) -> {
                if (dims.contains(dim)) {
                    filter.put(dim, Collections.singleton(member));
                }
            });
            // The balance starts from the adjustment less the submission, a missing submission
            // counting as zero. For example, adjustment 500 and submission 200 start at 300, and
            // cube values 1000 and -400 bring it to 900.
            BigDecimal balance = adjustValueMap.get(group.getKey()).subtract(submitValueMap.getOrDefault(group.getKey(), BigDecimal.ZERO));
            // No output dimensions are asked for, so the value is read from index 0 of each row,
            // and the loop sums every stored cell that matches the filter.
            for (Object[] cell : ShrekOlapServiceHelper.queryData(modelCache.getModelobj(),
                    Dataset.of(DatasetServiceHelper.loadDatasets(group.getDatasetId())), Collections.emptyList(), filter)) {
                balance = balance.add((BigDecimal) cell[0]);
            }
            balances.add(new BudgetBalance(group.getMembers(), balance, setting));
        }
        return balances;
    }
}
