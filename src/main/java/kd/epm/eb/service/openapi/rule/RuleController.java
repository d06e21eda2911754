/*
 * Exposes a POST endpoint `rule/analyseRule` on the `bgmd` API controller. It passes the request
 * map to the rule service's `getChainByNumber` and returns the resulting list of maps as a
 * success. Any exception is logged and returned as a failure coded "rule-chain-error" with the
 * exception's message.
 */
package kd.epm.eb.service.openapi.rule;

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
import kd.epm.eb.ai.service.RuleServiceImpl;
import kd.epm.eb.service.openapi.controller.ShrekDataController;

@ApiController(value = "bgmd", desc = "")
@ApiMapping("rule")
public class RuleController implements Serializable {

    public static final Log log = LogFactory.getLog(ShrekDataController.class);

    @ApiPostMapping(value = "/analyseRule", desc = "analyseRule")
    public CustomApiResult<List<Map<String, Object>>> analyseRule(@ApiParam("params") Map<String, Object> params){
        CustomApiResult<List<Map<String, Object>>> rst;
        try {
            List<Map<String, Object>> data = RuleServiceImpl.get().getChainByNumber(params);
            rst = CustomApiResult.success(data);
        }catch (Exception ex){
            log.error("analyseRule-error",ex);
            rst = CustomApiResult.fail("rule-chain-error", ex.getMessage());
        }
        return rst;
    }

}
