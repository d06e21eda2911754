/*
 * Loads the adjustment bills of a model found by its number and turns each into a response bean.
 * The two bill types are searched in turn, each in its own page entity, with filters for model,
 * type and any given numbers or state. The result therefore lists all adjust bills before the
 * redistribution ones, each group in bill number order.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.openapi.BcmQueryService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryResponseDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * Finds the adjustment bills of a model, with their rows, in bill number order.
 */
public class AdjustBillQueryService {

    public List<AdjustBillQueryResponseDto> queryBill(AdjustBillQueryRequestDto request) {
        DynamicObject model = BcmQueryService.getInstance().queryModel(request.getModelNumber());
        // An unknown model number stops the query before any bill is read.
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "AdjustBillQueryService_0", "epm-eb-mservice", request.getModelNumber()));
        }
        Long modelId = model.getLong("id");
        // The model cache is made once and shared by every row's member lookup.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<AdjustBillQueryResponseDto> bills = new ArrayList<>();
        // Fixed order: adjust bills first, then redistribution bills.
        for (String billType : new String[]{AdjustBill.BILLTYPE_ADJUST, AdjustBill.BILLTYPE_ADJPST}) {
            // A given type skips the other one; an empty type keeps both.
            if (StringUtils.isNotEmpty(request.getBillType()) && !billType.equals(request.getBillType())) {
                continue;
            }
            QFBuilder filter = new QFBuilder().add("model", "=", modelId).add("billtype", "=", billType);
            // An empty list is treated like null and leaves numbers unfiltered.
            if (request.getBillNumbers() != null && !request.getBillNumbers().isEmpty()) {
                filter.add("billnumber", "in", request.getBillNumbers());
            }
            if (StringUtils.isNotEmpty(request.getBillStatus())) {
                filter.add("billstatus", "=", request.getBillStatus());
            }
            // The type string is parsed as an int to pick the page entity, so both type constants
            // must be numeric strings.
            String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
            // All fields are loaded and ordered by bill number.
            for (DynamicObject bill : BusinessDataServiceHelper.load(entityName, "*", filter.toArray(), "billnumber")) {
                AdjustBillQueryResponseDto dto = new AdjustBillQueryResponseDto();
                dto.setBillNumber(bill.getString("billnumber"));
                dto.setBillStatus(bill.getString("billstatus"));
                dto.setBillType(billType);
                dto.setBizModelNumber(bill.getString("bizModel.number"));
                dto.setApplier(bill.getString("applier.number"));
                dto.setDescription(bill.getString("description"));
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject detail : bill.getDynamicObjectCollection("adjdetailentity")) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    // The members come back through AdjustBillConvertor from the row and the model
                    // cache.
                    entry.put("members", AdjustBillConvertor.getEntryMembers(detail, modelCache));
                    for (String field : new String[]{"adjustData", "budgetData", "finalData", "submitValue"}) {
                        // Each key is lower-cased to get the field name: "adjustData" reads field
                        // adjustdata.
                        entry.put(field, detail.getBigDecimal(field.toLowerCase()));
                    }
                    entries.add(entry);
                }
                dto.setEntries(entries);
                bills.add(dto);
            }
        }
        return bills;
    }
}
