/*
 * Exposes two POST endpoints for the "bgmd" API controller under the "shrek" mapping: one reads
 * data and one writes it. Both hand the request map to a new ShrekServiceImpl and turn any
 * exception into a failed CustomApiResult carrying the exception message, with code "query-error"
 * or "save-error". Before saving, the save endpoint records a trace operation label and installs a
 * SaveDataContext tagged as an API audit event. It then picks an incremental or full save from the
 * "increment" parameter.
 */
package kd.epm.eb.service.openapi.controller;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.service.openapi.data.ShrekServiceImpl;

@ApiController(value = "bgmd", desc = "")
@ApiMapping("shrek")
public class ShrekDataController implements Serializable {


    private static final Log log = LogFactory.getLog(ShrekDataController.class);


    @ApiPostMapping(value = "/query", desc = "query")
    public CustomApiResult<List<Map<String, Object>>> query(@ApiParam("queryParam") Map<String, Object> params) {
        CustomApiResult rst;
        try {
            // The service's result is passed through unchanged as the success payload.
            rst = CustomApiResult.success(ShrekServiceImpl.get().queryData(params));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value = "/save", desc = "save")
    public CustomApiResult<Map<String, Object>> save(@ApiParam("updateParam") Map<String, Object> params) {
        CustomApiResult rst;
        try {
            // Trace info and the save context are set before the branch, so both save paths run
            // under them.
            OlapTraceServiceHelper.setTraceOpInfo("shrek/save");
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.API));
            // "increment" may be a Boolean or a String. Strings go through Boolean.parseBoolean,
            // so "TRUE" counts as true and "1" or "yes" as false. A missing key or any other type
            // falls back to a full save.
            Object value = params.get("increment");
            boolean hasIncrement = false;
            if(value instanceof Boolean){
                hasIncrement = (boolean)value;
            } else if(value instanceof String){
                hasIncrement = Boolean.parseBoolean((String)value);
            }
            if(hasIncrement){
                ShrekServiceImpl.get().saveIncrementData(params);
            } else {
                ShrekServiceImpl.get().saveData(params);
            }
            // A successful save carries an empty string as its payload.
            rst = CustomApiResult.success("");
        } catch (Exception ex) {
            rst = CustomApiResult.fail("save-error", ex.getMessage());
        }
        return rst;
    }

    
}
