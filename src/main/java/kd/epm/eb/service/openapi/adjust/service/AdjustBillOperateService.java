/*
 * Declares the bill operations behind the adjustment open API. Submit, unsubmit, audit, unaudit
 * and delete each come in two forms: one takes a single bill number or id and returns a response
 * object, the other takes and returns a parameter map. Save and query have only the map form.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;

public interface AdjustBillOperateService {
    AdjustBillResponseDto submitBill(String billNumOrId);
    Map<String,Object> submitBillRest(Map<String,Object> mapParams);
    AdjustBillResponseDto unsubmitBill(String billNumOrId);
    Map<String,Object> unsubmitBillRest(Map<String,Object> mapParams);
    AdjustBillResponseDto auditBill(String billNumOrId);
    Map<String,Object> auditBillRest(Map<String,Object> mapParams);
    AdjustBillResponseDto unauditBill(String billNumOrId);
    Map<String,Object> unauditBillRest(Map<String,Object> mapParams);
    AdjustBillResponseDto deleteBill(String billNumOrId);
    Map<String,Object> deleteBillRest(Map<String,Object> mapParams);
    Map<String,Object> saveRest(Map<String,Object> mapParams);
    /**
     * Unlike the other map-form methods, query returns a list of row maps rather than one map.
     */
    List<Map<String,Object>> queryRest(Map<String,Object> mapParams);

}
