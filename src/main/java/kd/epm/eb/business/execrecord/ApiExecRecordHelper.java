/*
 * Writes one new eb_apiexecrecord row per call with the given serial number, entity, operation and
 * id. It adds the current request's trace id and user id and the current time; nothing is read or
 * updated.
 */
package kd.epm.eb.business.execrecord;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The execute records of the APIs that run in the background (eb_apiexecrecord): under the serial
 * number the call returned, the record each run left (its entity, operation and id).
 */
public class ApiExecRecordHelper {

    public static void saveExecuteRecord(String serialNo, String bizEntity, String operation, Long bizId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_apiexecrecord");
        record.set("serialno", serialNo);
        record.set("bizentity", bizEntity);
        record.set("operation", operation);
        record.set("bizid", bizId);
        // Trace id and user id both come from the calling thread's RequestContext at the time of
        // the call.
        record.set("traceid", RequestContext.getOrCreate().getTraceId());
        record.set("creatorid", RequestContext.getOrCreate().getCurrUserId());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
