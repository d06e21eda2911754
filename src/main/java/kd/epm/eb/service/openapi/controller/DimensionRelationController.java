/*
 * Relation endpoints of the bgmd API that query dimension relations and members, write members and
 * delete member relations. Each method builds a fresh DimensionRelationServiceImpl, forwards the
 * map unchanged and wraps the return in a success result. Any Exception becomes a fail result that
 * carries an operation-specific code and the exception message, so the exception does not
 * propagate to the caller.
 */
package kd.epm.eb.service.openapi.controller;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.openapi.impl.DimensionRelationServiceImpl;

@ApiController(value = "bgmd", desc = "")
@ApiMapping(value = "relation")
public class DimensionRelationController {

    private static final Log log = LogFactory.getLog(DimensionRelationController.class);

    @ApiPostMapping(value = "/queryRelation", desc = "queryRelation")
    public CustomApiResult<Object> queryRelation(@ApiParam(value = "queryParam") Map<String, Object> param) {
        // The raw CustomApiResult type lets both the success and fail results be assigned without
        // generic checks; callers see the declared Object payload.
        CustomApiResult rst;
        try {
            // A new service object for each request means nothing carries over between calls made
            // through this controller.
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            rst = CustomApiResult.success(dimensionService.queryRelation(param));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value = "/queryMember", desc = "queryMember")
    public CustomApiResult<Object> queryMember(@ApiParam(value = "queryParam") Map<String, Object> param) {
        CustomApiResult rst;
        try {
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            rst = CustomApiResult.success(dimensionService.queryMember(param));
        } catch (Exception ex) {
            // Both query endpoints share the query-error code, so a caller can tell them apart
            // only by the path it called.
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value = "/writeMember", desc = "writeMember")
    public CustomApiResult<Object> writeMember(@ApiParam(value = "writeParam") Map<String, Object> param) {
        CustomApiResult rst;
        try {
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            rst = CustomApiResult.success(dimensionService.writeMember(param));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("write-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value = "/deleteMemberRelation", desc = "deleteMemberRelation")
    public CustomApiResult<Integer> deleteMemberRelation(@ApiParam(value = "deleteMemberRelationParam") Map<String, Object> params) {
        CustomApiResult<Integer> rst;
        try {
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            rst = CustomApiResult.success(dimensionService.deleteMemberRelation(params));
        } catch (Exception ex) {
            // Only this endpoint logs the exception with its stack trace; the other three return
            // just the message.
            log.error("deleteMemberRelation failed", ex);
            rst = CustomApiResult.fail("deleteMemberRelation-error", ex.getMessage());
        }
        return rst;
    }

}
