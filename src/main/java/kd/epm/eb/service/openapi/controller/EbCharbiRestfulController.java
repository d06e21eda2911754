/*
 * Exposes one EB ChatBI endpoint that pages through dimension member data, routed under the ai
 * mapping of the eb API. The request map goes unchanged to a single shared service instance. The
 * call is made through ControllerHelper, so the helper wraps the result rather than this class.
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
import kd.epm.eb.ai.service.EbCharbiRestfulService;
import kd.epm.eb.ai.service.impl.EbCharbiRestfulServiceImpl;
import kd.epm.eb.service.openapi.helper.ControllerHelper;

/**
 * EB Charbi Restful Controller
 */
@ApiController(value = "eb", desc = "EB ChatBI接口")
@ApiMapping(value = "ai")
public class EbCharbiRestfulController implements Serializable {

    private static final Log log = LogFactory.getLog(EbCharbiRestfulController.class);
    private static final String EB_CHARBI_RESTFUL_CONTROLLER = "EB_CHARBI_RESTFUL_CONTROLLER";
    /**
     * Keyed with this controller's own name; one helper serves the endpoint for the life of the
     * class.
     */
    private static final ControllerHelper CONTROLLER_HELPER = new ControllerHelper(EB_CHARBI_RESTFUL_CONTROLLER);
    private static final EbCharbiRestfulService EB_CHARBI_RESTFUL_SERVICE = new EbCharbiRestfulServiceImpl();

    /**
     * 分页查询维度成员数据接口
     *
     * @param params 查询条件
     * @return CustomApiResult 结果
     */
    @ApiPostMapping(value = "/dimension/members/query", desc = "分页查询维度成员数据")
    public CustomApiResult<Map<String, Object>> queryDimensionMembers(
        @ApiParam(value = "params") Map<String, Object> params
    ) {
        // The lambda delays the service call until the helper runs it, and objectResult gives a
        // Map payload.
        return CONTROLLER_HELPER.objectResult("queryDimensionMembers", params,
            () -> EB_CHARBI_RESTFUL_SERVICE.queryDimensionMembers(params));
    }
}
