/*
 * Exposes AI chat endpoints under the ai mapping of the bgm API, and each one takes a raw
 * parameter map. Every endpoint passes three things to one shared helper, which builds the
 * CustomApiResult: its operation name, the params, and a lambda that wraps the matching service
 * call. The controller itself keeps no per-request state. Only the global id endpoint uses the
 * helper's baseResult, which gives a String payload; the six others use objectResult for a Map
 * payload.
 */
package kd.epm.eb.service.openapi.controller;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.ai.service.BgmChatbiService;
import kd.epm.eb.ai.service.impl.BgmChatbiServiceImpl;
import kd.epm.eb.service.openapi.helper.ControllerHelper;

@ApiController(value = "bgm", desc = "")
@ApiMapping(value = "ai")
public class BgmChatbiController implements Serializable {

    private static final Log log = LogFactory.getLog(BgmChatbiController.class);
    private static final String BGM_CHAT_BI_CONTROLLER = "BGM_CHAT_BI_CONTROLLER";
    /**
     * Built once with this controller's own key, so every endpoint reports through the same helper
     * instance.
     */
    private static final ControllerHelper CONTROLLER_HELPER = new ControllerHelper(BGM_CHAT_BI_CONTROLLER);
    /**
     * One service instance, created when the class loads, serves every request to every endpoint
     * here, so any state it keeps is shared between concurrent calls.
     */
    private static final BgmChatbiService BGM_CHATBI_SERVICE = new BgmChatbiServiceImpl();

    @ApiPostMapping(value = "/globalId/create", desc = "生成全局ID")
    public CustomApiResult<String> globalIdCreate(@ApiParam(value = "params") Map<String, Object> params) {
        // The service call sits inside a lambda, so it runs only when the helper invokes it, not
        // when the argument is built. The first argument names the operation for the helper.
        return CONTROLLER_HELPER.baseResult("globalIdCreate", params, () -> BGM_CHATBI_SERVICE.globalIdCreate(params));
    }
    @ApiPostMapping(value = "/model/query", desc = "获取当前用户有权限的体系")
    public CustomApiResult<Map<String,Object>> modelQuery(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.objectResult("modelQuery", params, () -> BGM_CHATBI_SERVICE.modelQuery(params));
    }

    @ApiPostMapping(value = "/member/match", desc = "匹配维度成员")
    public CustomApiResult<Map<String,Object>> memberMatch(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.objectResult("memberMatch", params, () -> BGM_CHATBI_SERVICE.memberMatch(params));
    }

    @ApiPostMapping(value = "/template/query", desc = "获取符合条件的的模板")
    public CustomApiResult<Map<String, Object>> templateQuery(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.objectResult("templateQuery", params, () -> BGM_CHATBI_SERVICE.templateQuery(params));
    }

    @ApiPostMapping(value = "/template/structure/query", desc = "获取模板结构")
    public CustomApiResult<Map<String, Object>> templateStructureQuery(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.objectResult("templateStructureQuery", params, () -> BGM_CHATBI_SERVICE.templateStructureQuery(params));
    }

    @ApiPostMapping(value = "/data/trace", desc = "数据查询或追踪")
    public CustomApiResult<Map<String, Object>> dataTrace(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.objectResult("dataTrace", params, () -> BGM_CHATBI_SERVICE.dataTrace(params));
    }

    @ApiPostMapping(value = "/data/node/trace", desc = "根据节点进行数据查询或追踪")
    public CustomApiResult<Map<String, Object>> dataNodeTrace(@ApiParam(value = "params") Map<String, Object> params) {
        // The node variant passes the same untouched map as dataTrace, so any difference between
        // the two comes from the service methods.
        return CONTROLLER_HELPER.objectResult("dataNodeTrace", params, () -> BGM_CHATBI_SERVICE.dataNodeTrace(params));
    }
}
