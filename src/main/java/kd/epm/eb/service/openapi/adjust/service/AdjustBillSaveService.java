/*
 * Validates a save request step by step and stores one adjustment bill. The model, business model
 * and bill type are resolved first, and then the save permission, rows and bill number are
 * checked. Each row's members are checked against the business model, the model cache and the
 * user's write permission, and the dimensions of the account's data set are required. Any failure
 * throws before SaveServiceHelper runs, so nothing is stored unless every row passes.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.openapi.BcmQueryService;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillSaveRequestDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * Saves a new adjustment bill, in the save state, applied for by the current user. Each row names a member of
 * every dimension of its account's data set but the audit trail, from the business model's dimensions, on
 * which the user may write.
 */
public class AdjustBillSaveService {

    public AdjustBillResponseDto saveBill(AdjustBillSaveRequestDto request) {
        DynamicObject model = BcmQueryService.getInstance().queryModel(request.getModelNumber());
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "AdjustBillSaveService_0", "epm-eb-mservice", request.getModelNumber()));
        }
        Long modelId = model.getLong("id");
        // The business model must belong to this model; the same number under another model is not
        // found.
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", request.getBizModelNumber())});
        if (bizModel == null) {
            throw new KDBizException(ResManager.loadResFormat("业务模型%1不存在。", "AdjustBillSaveService_1", "epm-eb-mservice", request.getBizModelNumber()));
        }
        Long bizModelId = bizModel.getLong("id");
        // An empty type defaults to adjust; only the two known types pass.
        String billType = StringUtils.isEmpty(request.getBillType()) ? AdjustBill.BILLTYPE_ADJUST : request.getBillType();
        if (!AdjustBill.BILLTYPE_ADJUST.equals(billType) && !AdjustBill.BILLTYPE_ADJPST.equals(billType)) {
            throw new KDBizException(ResManager.loadResFormat("单据类型%1不存在。", "AdjustBillSaveService_2", "epm-eb-mservice", billType));
        }
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        // Save permission is checked on the chosen entity before any row is read.
        AdjustBillUtil.checkPermission(modelId, entityName, AdjustBillUtil.PERM_SAVE);
        List<AdjustBillSaveRequestDto.Entry> entries = request.getEntries();
        if (entries == null || entries.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("单据分录不能为空。", "AdjustBillSaveService_3", "epm-eb-mservice"));
        }
        // A generated number joins the date and a global id, and it is checked for reuse just like
        // a given one.
        String billNumber = StringUtils.isEmpty(request.getBillNumber())
                ? "ADJ-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + GlobalIdUtil.genGlobalLongId() : request.getBillNumber();
        // Uniqueness is checked only within this entity.
        if (QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("billnumber", "=", billNumber)})) {
            throw new KDBizException(ResManager.loadResFormat("单据编号%1已存在。", "AdjustBillSaveService_4", "epm-eb-mservice", billNumber));
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
        bill.set("billnumber", billNumber);
        bill.set("model", modelId);
        bill.set("bizModel", bizModelId);
        bill.set("billtype", billType);
        // New bills always start in the SAVE state, applied for by the current user.
        bill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        bill.set("applier", UserUtils.getUserId());
        bill.set("description", request.getDescription());
        bill.set("createdate", new Date());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Only these dimensions may appear as row keys.
        List<Dimension> bizDims = modelCache.getDimensionListByBusModel(bizModelId);
        DynamicObjectCollection details = bill.getDynamicObjectCollection("adjdetailentity");
        // Rows count from 1 for the error messages.
        for (int row = 1; row <= entries.size(); row++) {
            AdjustBillSaveRequestDto.Entry entry = entries.get(row - 1);
            // A null member map is read as empty, which then fails the required-dimension check on
            // the account.
            Map<String, String> members = entry.getMembers() == null ? Collections.emptyMap() : entry.getMembers();
            Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), members.get(SysDimensionEnum.Account.getNumber()));
            // Data set views by dimension number; the map is empty when there is no account, so
            // every permission lookup then gets a null view.
            Map<String, Long> views = account == null ? Collections.emptyMap() : modelCache.getViewsByDataSet(account.getDatasetId());
            // The row is added before its checks; a failed check throws, and since the bill is
            // saved only at the end, none of it is stored.
            DynamicObject detail = details.addNew();
            for (Map.Entry<String, String> e : members.entrySet()) {
                // A key outside the business model fails here, before its member is looked up.
                Dimension dimension = bizDims.stream().filter(d -> d.getNumber().equals(e.getKey())).findFirst().orElseThrow(() -> new KDBizException(
                        ResManager.loadResFormat("业务模型%1没有维度%2。", "AdjustBillSaveService_6", "epm-eb-mservice", request.getBizModelNumber(), e.getKey())));
                Member member = modelCache.getMember(e.getKey(), e.getValue());
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行分录：维度%2中不存在成员%3。", "AdjustBillSaveService_7", "epm-eb-mservice",
                            row, e.getKey(), e.getValue()));
                }
                // Write permission uses the dimension's view in the account's data set; a null set
                // puts no limit, while any other set must hold the member.
                Set<Long> writable = DimMembPermHelper.getPermMembIds(e.getKey(), modelId, bizModelId, views.get(e.getKey()), DimMembPermType.WRITE, true);
                if (writable != null && !writable.contains(member.getId())) {
                    throw new KDBizException(ResManager.loadResFormat("没有维度%1成员%2的写权限。", "AdjustBillSaveService_8", "epm-eb-mservice",
                            e.getKey(), e.getValue()));
                }
                AdjustBillConvertor.setEntryMember(detail, dimension, member.getId());
            }
            // With an account, every dimension of its data set is required; without one, only the
            // Account dimension is checked, so the missing account is what gets reported.
            for (Dimension dimension : account == null ? Collections.singletonList(modelCache.getDimension(SysDimensionEnum.Account.getNumber()))
                    : modelCache.getDimensionList(account.getDatasetId())) {
                // The audit trail dimension is never required.
                if (!members.containsKey(dimension.getNumber()) && !SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                    throw new KDBizException(BusinessTipUtils.entryMustInput(row, dimension.getName()));
                }
            }
            // The amount is checked after the members, so a row with both problems reports the
            // member problem.
            if (entry.getAdjustData() == null) {
                throw new KDBizException(ResManager.loadResFormat("第%1行分录的调整额不能为空。", "AdjustBillSaveService_5", "epm-eb-mservice", row));
            }
            detail.set("adjustdata", entry.getAdjustData());
            // Budget, final and submitted amounts start at zero for a new bill.
            detail.set("budgetdata", BigDecimal.ZERO);
            detail.set("finaldata", BigDecimal.ZERO);
            detail.set("submitvalue", BigDecimal.ZERO);
        }
        // One save call stores the header and all its rows.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        AdjustBillResponseDto response = new AdjustBillResponseDto();
        response.setBillNumber(billNumber);
        response.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());
        return response;
    }
}
