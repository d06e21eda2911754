/*
 * Runs the open-API lifecycle of budget adjustment bills: submit, unsubmit, audit, unaudit and
 * delete, plus REST wrappers that also forward save and query to their own services. Every
 * state-changing operation loads the bill by number through getAdjustBill, checks permissions and
 * the expected current status, and then branches on AdjustBillUtil.isEb into an expense-budget
 * path or an overall-budget path. Each path recomputes row budget figures, validates balances and
 * writes budget or occupation data to the OLAP store through an IAdjustBillService chosen by
 * AdjustBillEnum. Only after that does it set the new status and save the bill. The status moves
 * SAVE to SUBMIT to PASS, and unsubmit and unaudit both return the bill to SAVE.
 */
package kd.epm.eb.service.openapi.adjust.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustBillValidator;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillSaveRequestDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Holds no instance state, so the REST wrappers and the typed operations can be called in any
 * order; every call reloads the bill from the database.
 */
public class AdjustBillOperateServiceImpl implements AdjustBillOperateService {

    private static final Log log = LogFactory.getLog(AdjustBillOperateServiceImpl.class);

    @Override
    public AdjustBillResponseDto submitBill(String billNumber) {

        // Step timings are collected here and written only by the log.info at the end, so a call
        // that throws part-way never logs them.
        LogStats stats = new LogStats("submitBill log:");
        stats.addInfo("submitBill start" + " billNumber=" + billNumber);
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // 功能权限校验
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        AdjustBillUtil.checkPermission(modelId, entityName, "804f6478000000ac");
        // 数据权限校验
        Long applierId = adjustBill.getLong("applier.id");
        // Data permission is judged against the bill's applier, not the calling user.
        AdjustBillUtil.checkDataPerm(modelId, billType, applierId);
        stats.add("submitBill checkPermission end");
        String billStatus = adjustBill.getString("billstatus");
        // Only a bill still in SAVE status can be submitted; a bill in SUBMIT or PASS status is
        // rejected here before any data is computed or written.
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能提交。", "AdjustBillOperate_1", "epm-eb-formplugin"));
        }
        // 计算额度结果数据
        AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
        if (AdjustBillUtil.isEb(modelId)) {
            // Fills budgetdata and finaldata before verifyEbBill runs, and rejects any row whose
            // adjusted value would drop below zero.
            updateEbBudgetData(adjustBill, adjustBillObj);
            stats.add("submitBill updateEbBudgetData end");
            // false marks a submit, so the balance check is given an empty submit-value map and
            // only the adjustment sums count.
            verifyEbBill(adjustBill, false);
            stats.add("submitBill verifyEbBill end");
            // 按控制参数保存占用数据
            saveEbOccupyData2Olap(adjustBill, adjustBillObj, true);
            stats.add("submitBill saveEbOccupyData2Olap end");
        } else {
            // 数据校验
            verifyMustInput(adjustBill);
            stats.add("submitBill verifyMustInput end");
            // 计算调整后的结果
            updateBgmBudgetData(adjustBill, adjustBillObj, true);
            stats.add("submitBill updateBgmBudgetData end");
            verifyBgmBill(adjustBill, false);
            stats.add("submitBill verifyBgmBill end");
            // 单据校验
            AdjustBillValidator.singleValidate(adjustBill, "submit");
            stats.add("submitBill singleValidate end");
            // 按控制参数保存占用数据
            saveBgmOccupyData2Olap(adjustBill, adjustBillObj, true);
            stats.add("submitBill saveBgmOccupyData2Olap end");
        }
        // 负数调整额记入提交金额
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject billDetail : adjustBillDetails) {
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            if (adjustData != null && adjustData.compareTo(BigDecimal.ZERO) < 0) {
                billDetail.set("submitvalue", adjustData);
            }
        }

        // 填充法人公司的额度组织
        AdjustUtil.fillEntityBailOrg(modelId, adjustBill);

        // 修改状态
        adjustBill.set("billstatus", AdjustBillStateEnum.SUBMIT.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[] { adjustBill });
        stats.add("submitBill save end");

        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SUBMIT.getShortNumber());
        log.info(stats.toString());
        return responseDto;
    }

    /**
     * The typed response is turned into a plain map by a JSON round trip; a missing billNumber key
     * gives a null bill number to submitBill.
     */
    @Override
    public Map<String, Object> submitBillRest(Map<String, Object> params) {
        AdjustBillResponseDto resp = submitBill(MapUtils.getString(params, "billNumber"));
        return JSON.parseObject(JSON.toJSONString(resp), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * 验证单据分录中内部单位是否必填
     */
    private void verifyMustInput(DynamicObject adjustBill) {
        // A null bill is skipped quietly instead of failing.
        if (adjustBill == null) {
            return;
        }
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // 判断界面上是否显示对应列
        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, billType);
        // When the internal-company column is hidden, a row may carry no internal company or the
        // ICNone member; any other member, for example one numbered IC01, makes the whole bill
        // fail with the bill-type specific tip.
        if(!isShowIC){
            boolean hasNoneIc = false;
            for (DynamicObject adjDetail : adjustBill.getDynamicObjectCollection("adjdetailentity")) {
                String internalCompany = adjDetail.getString("internalcompany.number");
                if (internalCompany != null && !"ICNone".equals(internalCompany)) {
                    hasNoneIc = true;
                    break;
                }
            }
            if (hasNoneIc) {
                throw new KDBizException(BusinessTipUtils.adjustICEntry( AdjustHelper.getParamString(billType)));
            }
            return;
        }
        // 如果模型上没有内部单位维度，不需要校验是否必填
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionListByBusModel = modelCacheHelper.getDimensionListByBusModel(adjustBill.getLong("bizModel.id"));
        boolean anyMatch = dimensionListByBusModel.stream().anyMatch(d -> d.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()));
        if(!anyMatch){
            return;
        }
        // 对基础数据是否启用内部单位判断，缓存提升性能
        Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
        DynamicObjectCollection adjDetailCollection = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for(int i = 0; i < adjDetailCollection.size(); i++){
            DynamicObject adjDetail = adjDetailCollection.get(i);
            String account = adjDetail.getString("account.number");
            // Rows without an account, or whose account is not found in the model cache, are
            // skipped rather than rejected.
            if (StringUtils.isEmpty(account)){
                continue;
            }
            Member accMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, account);
            // 科目存在，判断是否启用内部单位
            if (accMember == null || !AdjustHelper.isHasInternalCompany(modelId, accMember.getDatasetId(), hasICDataIds)) {
                continue;
            }
            // The row index is 0-based, so the message reports i + 1: the third entry (i = 2) is
            // shown as row 3.
            if (IDUtils.isNull(adjDetail.getLong("internalcompany.id"))) {
                throw new KDBizException(
                        BusinessTipUtils.entryMustInput(i + 1, modelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getName()));
            }
        }
    }

    /**
     * 撤销单据
     * 提交-》暂存
     *
     * @param billNumber 单据编号
     */
    @Override
    public AdjustBillResponseDto unsubmitBill(String billNumber) {
        LogStats stats = new LogStats("unsubmitBill log:");
        stats.addInfo("unsubmitBill start" + " billNumber=" + billNumber);
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // 功能权限校验
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        AdjustBillUtil.checkPermission(modelId, entityName, "80513207000000ac");
        // 数据权限校验
        Long applierId = adjustBill.getLong("applier.id");
        AdjustBillUtil.checkDataPerm(modelId, billType, applierId);
        String billStatus = adjustBill.getString("billstatus");
        // Only a bill in SUBMIT status can be withdrawn; SAVE and PASS bills are refused.
        if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非提交状态，不能撤销。", "AdjustBillOperate_2", "epm-eb-formplugin"));
        }
        // 单据撤销时反向占用额度
        if (AdjustBillUtil.isEb(modelId)) {
            AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
            saveEbOccupyData2Olap(adjustBill, adjustBillObj, false);
        } else {
            AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
            saveBgmOccupyData2Olap(adjustBill, adjustBillObj, false);
        }
        stats.add("unsubmitBill saveOccupyData2Olap end");
        // 【提交金额】置为0
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Every row is reset to zero, including rows whose submitvalue was never set because their
        // adjustment was positive.
        for (DynamicObject billDetail : adjustBillDetails) {
            billDetail.set("submitvalue", BigDecimal.ZERO);
        }
        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[] { adjustBill });

        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());
        stats.addInfo("unsubmitBill end");
        log.info(stats.toString());
        return responseDto;
    }

    @Override
    public Map<String, Object> unsubmitBillRest(Map<String, Object> params) {
        AdjustBillResponseDto resp = unsubmitBill(MapUtils.getString(params, "billNumber"));
        return JSON.parseObject(JSON.toJSONString(resp), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * 审核单据
     * 提交-》审核通过
     *
     * @param billNumber 单据编号
     */
    @Override
    public AdjustBillResponseDto auditBill(String billNumber) {
        LogStats stats = new LogStats("auditBill log:");
        stats.addInfo("auditBill start" + " billNumber=" + billNumber);
        DynamicObject adjustBill = getAdjustBill(billNumber);
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        AdjustBillUtil.checkAuditPerm(modelId, billType);
        String billStatus = adjustBill.getString("billstatus");
        // Only a bill in SUBMIT status can be audited, so a SAVE bill cannot skip submission.
        if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非提交状态，不能审核。", "AdjustBillOperate_3", "epm-eb-formplugin"));
        }

        // Budget figures are recomputed at audit, so balances that changed since submit are picked
        // up.
        AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
        if (AdjustBillUtil.isEb(modelId)) {
            // 计算额度结果数据
            updateEbBudgetData(adjustBill, adjustBillObj);
            stats.add("auditBill updateEbBudgetData end");
            // 数据校验
            verifyEbBill(adjustBill, true);
            stats.add("auditBill verifyEbBill end");
            // 全量数据更新
            saveEbData2Olap(adjustBill, adjustBillObj, true);
            stats.add("auditBill saveEbData2Olap end");
        } else {
            // 计算调整后的结果
            updateBgmBudgetData(adjustBill, adjustBillObj, false);
            stats.add("auditBill updateBgmBudgetData end");
            // 数据校验
            verifyBgmBill(adjustBill, true);
            stats.add("auditBill verifyBgmBill end");
            // 全量数据更新
            saveBgmData2Olap(adjustBill, adjustBillObj, true);
            stats.add("auditBill saveBgmData2Olap end");

            // 构造审批痕迹信息
            String auditTrailNumber = ControlParamsSettingUtil.getAuditTrail(modelId, billType, false);
            adjustBill.set("audittrail", AdjustHelper.getAuditTrailId(modelId, auditTrailNumber));
        }

        // 修改状态
        adjustBill.set("handler", UserUtils.getUserId());
        adjustBill.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[] { adjustBill });
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.PASS.getShortNumber());
        stats.addInfo("auditBill end");
        log.info(stats.toString());

        return responseDto;
    }

    @Override
    public Map<String, Object> auditBillRest(Map<String, Object> params) {
        AdjustBillResponseDto resp = auditBill(MapUtils.getString(params, "billNumber"));
        return JSON.parseObject(JSON.toJSONString(resp), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * 反审核单据
     * 审核通过-》暂存
     *
     * @param billNumber 单据编号
     */
    @Override
    public AdjustBillResponseDto unauditBill(String billNumber) {
        LogStats stats = new LogStats("unauditBill log:");
        stats.addInfo("unauditBill start" + " billNumber=" + billNumber);
        DynamicObject adjustBill = getAdjustBill(billNumber);
        Long modelId = adjustBill.getLong("model.id");
        Long handlerId = adjustBill.getLong("handler.id");
        // Permission here depends on the model and on who audited the bill, not on the bill type.
        AdjustBillUtil.checkUnAuditPerm(modelId, handlerId);
        String billStatus = adjustBill.getString("billstatus");
        if (!AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非审核通过状态，不能反审核。", "AdjustBillOperate_4", "epm-eb-formplugin"));
        }

        // The stored budgetdata and finaldata are used as they are; the save call with false makes
        // no occupation write, unlike audit.
        AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
        // 反审核不重新计算额度结果数据
        if (AdjustBillUtil.isEb(modelId)) {
            saveEbData2Olap(adjustBill, adjustBillObj, false);
        } else {
            saveBgmData2Olap(adjustBill, adjustBillObj, false);
        }
        stats.add("unauditBill saveData2Olap end");
        // 修改状态
        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[] { adjustBill });
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());
        stats.addInfo("unauditBill end");
        log.info(stats.toString());
        return responseDto;
    }

    @Override
    public Map<String, Object> unauditBillRest(Map<String, Object> params) {
        AdjustBillResponseDto resp = unauditBill(MapUtils.getString(params, "billNumber"));
        return JSON.parseObject(JSON.toJSONString(resp), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * 删除单据
     */
    @Override
    public AdjustBillResponseDto deleteBill(String billNumber) {
        LogStats stats = new LogStats("deleteBill log:");
        stats.addInfo("deleteBill start" + " billNumber=" + billNumber);
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // 功能权限校验
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        AdjustBillUtil.checkPermission(modelId, entityName, "4715e1f1000000ac");
        // 数据权限校验
        Long applierId = adjustBill.getLong("applier.id");
        AdjustBillUtil.checkDataPerm(modelId, billType, applierId);
        String billStatus = adjustBill.getString("billstatus");
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能删除。", "AdjustBillOperate_5", "epm-eb-formplugin"));
        }
        // 删除单据
        QFBuilder qfBuilder = new QFBuilder();
        // The delete targets the page entity derived from model and bill type, filtered by the
        // bill's internal id rather than its number.
        qfBuilder.add("id", "=", adjustBill.getLong("id"));
        DeleteServiceHelper.delete(entityName, qfBuilder.toArrays());
        stats.addInfo("deleteBill end");
        log.info(stats.toString());
        // No response object is built; the REST wrapper reports success on its own.
        return null;
    }

    @Override
    public Map<String, Object> deleteBillRest(Map<String, Object> params) {
        // Any failure surfaces as an exception, so reaching the next line always means the bill
        // was deleted.
        deleteBill(MapUtils.getString(params, "billNumber"));
        return ImmutableMap.of("success", true);
    }

    @Override
    public Map<String, Object> saveRest(Map<String, Object> params) {
        // The request map is serialised and parsed into the DTO, so keys must match the DTO's JSON
        // property names; a new save service is created for each call.
        AdjustBillSaveRequestDto requestDto = JSON.parseObject(JSON.toJSONString(params), AdjustBillSaveRequestDto.class);
        AdjustBillSaveService adjustBillSaveService = new AdjustBillSaveService();
        AdjustBillResponseDto responseDto = adjustBillSaveService.saveBill(requestDto);
        return JSON.parseObject(JSON.toJSONString(responseDto), new TypeReference<Map<String, Object>>() {
        });
    }

    @Override
    public List<Map<String, Object>> queryRest(Map<String, Object> params) {
        AdjustBillQueryRequestDto requestDto = JSON.parseObject(JSON.toJSONString(params), AdjustBillQueryRequestDto.class);
        // The query result list goes through the same JSON round trip, giving a list of plain
        // maps.
        AdjustBillQueryService queryService = new AdjustBillQueryService();
        List<AdjustBillQueryResponseDto> resp = queryService.queryBill(requestDto);
        return JSON.parseObject(JSON.toJSONString(resp), new TypeReference<List<Map<String, Object>>>() {
        });
    }

    /**
     * 根据单据号获取单据数据
     */
    private DynamicObject getAdjustBill(String billNumber) {
        String queryBill = "select fid,fmodel,fbilltype,fbillstatus from t_eb_adjustbill where fbillnumber=?";
        Long billId;
        Long modelId;
        String billType;
        // The dataset is closed by try-with-resources; only the first matching row is read, and an
        // empty result throws the not-found error.
        try (DataSet ds = DB.queryDataSet("queryAdjustBill", BgBaseConstant.epm, queryBill, billNumber)) {
            if (ds == null || !ds.hasNext()) {
                throw new KDBizException(ResManager.loadKDString("单据不存在。", "AdjustBillOperate_6", "epm-eb-formplugin"));
            }
            Row row = ds.next();
            billId = row.getLong("fid");
            modelId = row.getLong("fmodel");
            billType = row.getString("fbilltype");
        }
        // A bill whose row exists but cannot be loaded as this entity is reported with the same
        // not-found message.
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(billId), entityName);
        if (adjustBill == null) {
            throw new KDBizException(ResManager.loadKDString("单据不存在。", "AdjustBillOperate_6", "epm-eb-formplugin"));
        }
        return adjustBill;
    }

    /**
     * 调整后费用预算-预算可用额度
     */
    private void updateEbBudgetData(DynamicObject adjustBill, AdjustBill adjustBillObj) {
        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        // Keys group rows by dimension combination; each pair holds a 0-based row index and that
        // row's available budget.
        Map<String, List<Pair<Integer, BigDecimal>>> rowDimMap = adjustBillService.getRowBudgetData(adjustBillObj);
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowDimMap.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject billDetail = billDetails.get(rowValue.getKey());
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                BigDecimal budgetData = rowValue.getValue();
                // Example: budget 1000 and adjustment -1200 give -200, so row index 4 fails as row
                // 5; budget 1000 and adjustment -300 store budgetdata 1000 and finaldata 700.
                BigDecimal finalData = adjustData.add(budgetData);
                if (finalData.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行分录的调整后值小于0。", "AdjustBillOperate_7",
                            "epm-eb-formplugin", rowValue.getKey() + 1));
                }
                billDetail.set("budgetdata", budgetData);
                billDetail.set("finaldata", finalData);
            }
        }
    }

    /**
     * 整体预算-预算可用额度
     *
     * @param adjustBill    单据数据动态类型
     * @param adjustBillObj 单据数据 类
     * @param isSubmit      是否提交
     */
    private void updateBgmBudgetData(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isSubmit) {
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Defaults to allowing negatives, which is what audit relies on by passing false.
        boolean allowNegative = true;
        // 如果是提交，可动态控制是否允许负数调整
        if (isSubmit) {
            allowNegative = AdjustHelper.isAllowNegative(modelId, billType);
        }
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        Map<String, List<Pair<Integer, BigDecimal>>> rowDimMap = adjustBillService.getRowBudgetData(adjustBillObj);
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowDimMap.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject billDetail = adjustBillDetails.get(rowValue.getKey());
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                BigDecimal budgetData = rowValue.getValue();
                BigDecimal finalData = adjustData.add(budgetData);
                // Example with negatives forbidden: budget 200 and adjustment -250 give -50 and
                // throw; with them allowed the row stores finaldata -50.
                if (!allowNegative && finalData.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行分录的调整后值小于0。", "AdjustBillOperate_7",
                            "epm-eb-formplugin", rowValue.getKey() + 1));
                }
                billDetail.set("budgetdata", budgetData);
                billDetail.set("finaldata", finalData);
            }
        }
    }


    /**
     * Checks available balance only when some period and organisation group has a negative
     * adjustment; a bill with only increases returns at once.
     */
    private void verifyEbBill(DynamicObject adjustBill, boolean isAudit) {
        boolean isVerify = false;
        // 根据期间和组织分场景校验
        List<CompareDataPojo> finalDataByPeriodAndOrg = AdjustBillUtil.getFinalDataByPeriodAndOrg(adjustBill);
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                isVerify = true;
                break;
            }
        }
        if (!isVerify) {
            return;
        }
        // Groups with zero adjustment are dropped, so only groups that move the budget are matched
        // against balances.
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }
        long modelId = adjustBill.getLong("model.id");
        String formType = adjustBill.getString("billtype");
        // Both an empty list and a failing parameter relation check skip the balance query.
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg) && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            // 调整额汇总计算结果数据
            Map<String, BigDecimal> adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);
            // 提交金额汇总计算结果数据
            Map<String, BigDecimal> submitValueMap = null;
            if (isAudit) {
                submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);
            } else {
                // On submit, submit values play no part, so an empty map stands in for them.
                submitValueMap = new HashMap<>(16);
            }
            Collection<IBudgetBalance> iBudgetBalances = AdjustBillUtil.queryEbBalance(adjustBill, adjustValueMap, submitValueMap);
            for (IBudgetBalance ibe : iBudgetBalances) {
                // An error is raised only when the balance has adjust checking on and its setting
                // forbids exceeding; the first matching group reports its 0-based row plus one.
                if (ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
                    // 需要启用校验，并且不允许超标，需要提示错误
                    for (CompareDataPojo compareDataPojo : checkByPeriodAndOrg) {
                        if (AdjustBillUtil.isDimMemberSame(ibe, compareDataPojo)) {
                            int row = compareDataPojo.getRow();
                            throw new KDBizException(ResManager.loadResFormat("第%1行分录的可用预算余额小于0，请重新调整。", "AdjustBillOperate_9", "epm-eb-formplugin", row + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * 整体预算-预算校验
     *
     * @param adjustBill 单据数据，动态类型
     * @param isAudit    是否审核
     */
    private void verifyBgmBill(DynamicObject adjustBill, boolean isAudit) {
        boolean isVerify = false;
        // 根据期间和组织分场景校验
        List<CompareDataPojo> finalDataByPeriodAndOrg = AdjustBillUtil.getBgmFinalDataByPeriodAndOrg(adjustBill);
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                isVerify = true;
                break;
            }
        }
        if (!isVerify) {
            return;
        }
        // As in the expense check, only groups with a non-zero adjustment are kept.
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }
        long modelId = adjustBill.getLong("model.id");
        String formType = adjustBill.getString("billtype");
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg) && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            // 调整额汇总计算结果数据
            Map<String, BigDecimal> adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);
            // 提交金额汇总计算结果数据
            Map<String, BigDecimal> submitValueMap;
            if (isAudit) {
                submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);
            } else {
                submitValueMap = new HashMap<>(16);
            }
            Collection<IBudgetBalance> iBudgetBalances = AdjustBillUtil.queryBgmBalance(adjustBill, adjustValueMap, submitValueMap);
            for (IBudgetBalance ibe : iBudgetBalances) {
                // A balance that matches no kept group raises nothing, even when it is over its
                // limit.
                if (ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
                    // 需要启用校验，并且不允许超标，需要提示错误
                    for (CompareDataPojo compareDataPojo : checkByPeriodAndOrg) {
                        if (AdjustBillUtil.isDimMemberSame(ibe, compareDataPojo)) {
                            int row = compareDataPojo.getRow();
                            throw new KDBizException(ResManager.loadResFormat("第%1行分录的可用预算余额小于0，请重新调整。", "AdjustBillOperate_9", "epm-eb-formplugin", row + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * 调整后费用预算-保存预算数据至Olap库
     *
     * @param isAudit        true：审核 false：反审核
     */
    private void saveEbData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isAudit) {
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        adjustBillService.saveBudgetData2Olap(adjustBillObj, isAudit);
        if (isAudit) {
            saveEbOccupyData2Olap(adjustBill, adjustBillObj, false);
        }
    }

    /**
     * Overall-budget twin of saveEbData2Olap: the budget save comes first, then, on audit only,
     * the occupation write with false.
     */
    private void saveBgmData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isAudit) {
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        adjustBillService.saveBudgetData2Olap(adjustBillObj, isAudit);
        if (isAudit) {
            saveBgmOccupyData2Olap(adjustBill, adjustBillObj, false);
        }
    }

    /**
     * isSubmit true is used by submit; false is used by unsubmit and by the audit budget save.
     */
    private void saveEbOccupyData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isSubmit) {
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // Occupation is written only when the reduce-bill control parameter is on for this model
        // and bill type. Otherwise submit, unsubmit and audit skip it.
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, billType)) {
            IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
            adjustBillService.saveOccupyData2Olap(adjustBillObj, isSubmit);
        }
    }

    /**
     * Same gating as the expense variant, using the overall-budget service; with the reduce-bill
     * parameter off, nothing is written.
     */
    private void saveBgmOccupyData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isSubmit) {
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, billType)) {
            IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
            adjustBillService.saveOccupyData2Olap(adjustBillObj, isSubmit);
        }
    }
}
