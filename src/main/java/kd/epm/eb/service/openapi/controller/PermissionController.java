/*
 * Permission endpoints of the bgbd API for dimension member permissions. Query, record query and
 * delete each build a new service, pass the map through its parserParam into executeService, then
 * read getResultData, so the result is only available after the service has run. The two batch
 * save endpoints take a typed DimPermBatchRequest and return what batchSaveDataPerm gives. Each
 * method wraps a success, or logs any exception and converts it to a fail result with its own
 * code. In finally, each writes its LogStats begin and end markers as one info line.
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
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.member.DimMemberPermDelService;
import kd.epm.eb.service.member.DimMemberPermQueryService;
import kd.epm.eb.service.member.DimMemberPermRecordQueryService;
import kd.epm.eb.service.perm.ManagerPermBatchServiceImpl;
import kd.epm.eb.service.perm.MemberPermBatchServiceImpl;

@ApiController(value = "bgbd", desc = "")
@ApiMapping(value = "permission")
public class PermissionController implements Serializable {

    private static final Log log = LogFactory.getLog(PermissionController.class);

    @ApiPostMapping(value = "/queryMemberPerm", desc = "queryMemberPerm")
    public CustomApiResult<List<Map<String, Object>>> queryMemberPerm(@ApiParam(value = "queryMemberPermParam") Map<String, Object> params) {
        // This LogStats is never handed to the service, so the logged line holds only this
        // method's begin and end markers.
        LogStats logStats = new LogStats("budget-api-log:");
        CustomApiResult<List<Map<String, Object>>> rst;
        logStats.addInfo("begin-queryMemberPerm.");
        try {
            DimMemberPermQueryService service = new DimMemberPermQueryService();
            // The order matters: parserParam's output feeds executeService, and the result is read
            // afterwards from the same instance, so a fresh instance per call keeps requests
            // apart.
            service.executeService(service.parserParam(params));
            rst = CustomApiResult.success(service.getResultData());
            // The finally block still runs before this return, so the log line is written on
            // success too.
            return rst;
        } catch (Exception ex) {
            // Unlike the member endpoints, failures here are logged at error level with the stack
            // trace before becoming a fail result.
            log.error("queryMemberPerm failed", ex);
            rst = CustomApiResult.fail("queryMemberPerm-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-queryMemberPerm.");
            log.info(logStats.toString());
        }
        // Reached only from the catch branch.
        return rst;
    }

    @ApiPostMapping(value = "/queryMemberPermRecord", desc = "queryMemberPermRecord")
    public CustomApiResult<List<Map<String, Object>>> queryMemberPermRecord(@ApiParam(value = "queryMemberPermRecordParam") Map<String, Object> params) {
        LogStats logStats = new LogStats("budget-api-log:");
        CustomApiResult<List<Map<String, Object>>> rst;
        logStats.addInfo("begin-queryMemberPermRecord.");
        try {
            DimMemberPermRecordQueryService service = new DimMemberPermRecordQueryService();
            // Same parse, execute and read sequence as queryMemberPerm, using the record query
            // service.
            service.executeService(service.parserParam(params));
            rst = CustomApiResult.success(service.getResultData());
            return rst;
        } catch (Exception ex) {
            log.error("queryMemberPermRecord failed", ex);
            rst = CustomApiResult.fail("queryMemberPermRecord-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-queryMemberPermRecordPerm.");
            log.info(logStats.toString());
        }
        return rst;
    }


    @ApiPostMapping(value = "/deleteMemberPerm", desc = "deleteMemberPerm")
    public CustomApiResult<Map<String, Object>> deleteMemberPerm(@ApiParam(value = "deleteMemberPermParam") Map<String, Object> params) {
        LogStats logStats = new LogStats("budget-api-log:");
        CustomApiResult<Map<String, Object>> rst;
        logStats.addInfo("begin-deleteMemberPerm.");
        try {
            DimMemberPermDelService service = new DimMemberPermDelService();
            // Deletion follows the same three-step sequence, but its result data is a map rather
            // than a list.
            service.executeService(service.parserParam(params));
            rst = CustomApiResult.success(service.getResultData());
            return rst;
        } catch (Exception ex) {
            log.error("deleteMemberPerm failed", ex);
            rst = CustomApiResult.fail("deleteMemberPerm-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-deleteMemberPerm.");
            log.info(logStats.toString());
        }
        return rst;
    }
    @ApiPostMapping(value = "/managerPermBatchSaveDataPerm", desc = "managerPermBatchSaveDataPerm")
    public CustomApiResult<Map<String, Object>> managerPermBatchSaveDataPerm(@ApiParam(value = "managerPermBatchSaveDataPermParam") DimPermBatchRequest params) {
        CustomApiResult<Map<String, Object>> rst;
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-managerPermBatchSaveDataPerm");
        try {
            // A new ManagerPermBatchServiceImpl is made for each request, and its map result is
            // wrapped unchanged.
            rst = CustomApiResult.success(new ManagerPermBatchServiceImpl().batchSaveDataPerm(params));
            return rst;
        } catch (Exception ex) {
            log.error("managerPermBatchSaveDataPerm failed", ex);
            rst = CustomApiResult.fail("managerPermBatchSaveDataPerm-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-managerPermBatchSaveDataPerm.");
            log.info(logStats.toString());
        }
        return rst;
    }


    @ApiPostMapping(value = "/memberPermBatchSaveDataPerm", desc = "memberPermBatchSaveDataPerm")
    public CustomApiResult<Map<String, Object>> memberPermBatchSaveDataPerm(@ApiParam(value = "memberPermBatchSaveDataPermParam") DimPermBatchRequest params) {
        LogStats logStats = new LogStats("budget-api-log:");
        CustomApiResult<Map<String, Object>> rst;
        logStats.addInfo("begin-memberPermBatchSaveDataPerm");
        try {
            // The member-level batch save uses MemberPermBatchServiceImpl with the same request
            // type as the manager variant.
            rst = CustomApiResult.success(new MemberPermBatchServiceImpl().batchSaveDataPerm(params));
            return rst;
        } catch (Exception ex) {
            log.error("memberPermBatchSaveDataPerm failed", ex);
            rst = CustomApiResult.fail("memberPermBatchSaveDataPerm-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-memberPermBatchSaveDataPerm.");
            log.info(logStats.toString());
        }
        return rst;
    }
}
