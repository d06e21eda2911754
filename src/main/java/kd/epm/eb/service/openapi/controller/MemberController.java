/*
 * Member endpoints of the bgmd API: query, update, add, delete, move, rename, dataset queries and
 * hierarchy. Every method follows one pattern. It makes a LogStats with the budget-api-log prefix
 * and records a begin marker. It then fetches the matching implementation through its get factory,
 * passing that LogStats, and wraps the implementation's result as a success. An exception becomes
 * a fail result with an operation code and the message. In every path, the finally block records
 * an end marker and writes the whole LogStats as one info line.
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
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.impl.MemberAddNewImpl;
import kd.epm.eb.service.openapi.impl.MemberDeleteImpl;
import kd.epm.eb.service.openapi.impl.MemberMoveImpl;
import kd.epm.eb.service.openapi.impl.MemberQueryImpl;
import kd.epm.eb.service.openapi.impl.MemberUpdateImpl;
import kd.epm.eb.service.openapi.impl.MemberUpdateNameImpl;

@ApiController(value = "bgmd", desc = "")
@ApiMapping(value = "member")
public class MemberController implements Serializable {

    private static final Log log = LogFactory.getLog(MemberController.class);

    @ApiPostMapping(value = "/query", desc = "query")
    public CustomApiResult<List<Map<String, Object>>> query (@ApiParam(value = "queryParam") Map<String, Object> queryParam) {
        // A new LogStats for each request keeps the entries of different calls apart; the same
        // object goes to the implementation and into the final log line.
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-query.");
        CustomApiResult<List<Map<String, Object>>> rst;
        try {
            // The implementation receives this request's LogStats, so anything it adds appears in
            // the same logged line as the begin and end markers.
            rst = CustomApiResult.success(MemberQueryImpl.get(logStats).query(queryParam));
            // Returning here still runs the finally block first, so the end marker and log line
            // are written before the result reaches the caller.
            return rst;
        } catch (Exception ex) {
            // Only the message reaches the caller and the exception itself is not logged; the line
            // written in finally is at info level whatever the outcome.
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-query.");
            log.info(logStats.toString());
        }
        // Reached only after the catch branch, since the success path returns inside try.
        return rst;
    }

    @ApiPostMapping(value = "/update", desc = "update")
    public CustomApiResult<Map<String, Object>> update(@ApiParam(value = "updateParam") Map<String, Object> updateParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-update.");
        CustomApiResult<Map<String, Object>> rst;
        try {
            rst = CustomApiResult.success(MemberUpdateImpl.get(logStats).update(updateParam));
            return rst;
        } catch (Exception ex) {
            // update-error is the code for any failure here, including one thrown while the
            // implementation is being obtained through get.
            rst = CustomApiResult.fail("update-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-update.");
            log.info(logStats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/addnew", desc = "addnew")
    public CustomApiResult<Map<String, Object>> addnew(@ApiParam(value = "addnewParam") Map<String, Object> addnewParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-addnew.");
        CustomApiResult<Map<String, Object>> rst;
        try {
            rst = CustomApiResult.success(MemberAddNewImpl.get(logStats).addNew(addnewParam));
            return rst;
        } catch (Exception ex) {
            // A failure anywhere in the try, whether from MemberAddNewImpl.get or from addNew
            // itself, is reported as addnew-error.
            rst = CustomApiResult.fail("addnew-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-addnew.");
            log.info(logStats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/delete", desc = "delete")
    public CustomApiResult<Map<String, Object>> delete(@ApiParam(value = "deleteParam") Map<String, Object> deleteParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-delete.");
        CustomApiResult<Map<String, Object>> rst;
        try {
            rst = CustomApiResult.success(MemberDeleteImpl.get(logStats).delete(deleteParam));
            return rst;
        } catch (Exception ex) {
            // Whatever the delete implementation returns is wrapped as is; a thrown exception
            // gives delete-error with its message.
            rst = CustomApiResult.fail("delete-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-delete.");
            log.info(logStats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/move", desc = "move")
    public CustomApiResult<Map<String, Object>> move(@ApiParam(value = "moveParam") Map<String, Object> moveParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-move.");
        CustomApiResult<Map<String, Object>> rst;
        try {
            // The move map is passed through untouched; the controller does no checking of its
            // contents.
            rst = CustomApiResult.success(MemberMoveImpl.get(logStats).move(moveParam));
            return rst;
        } catch (Exception ex) {
            rst = CustomApiResult.fail("move-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-move.");
            log.info(logStats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/updateName", desc = "updateName")
    public CustomApiResult<Map<String, Object>> updateName(@ApiParam(value = "updateNameParam") Map<String, Object> updateNameParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-updateName.");
        CustomApiResult<Map<String, Object>> rst;
        try {
            // Renaming has its own implementation and error code, separate from update.
            rst = CustomApiResult.success(MemberUpdateNameImpl.get(logStats).updateName(updateNameParam));
            return rst;
        } catch (Exception ex) {
            rst = CustomApiResult.fail("updateName-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-updateName.");
            log.info(logStats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/queryByDataset", desc = "queryByDataset")
    public CustomApiResult<List<Map<String, Object>>> queryByDataset(@ApiParam(value = "queryParam") Map<String, Object> queryParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-queryByDataset.");
        CustomApiResult<List<Map<String, Object>>> rst;
        try {
            // queryByDataset and batchQueryByDataset reuse MemberQueryImpl; this one returns a
            // list of member maps.
            rst = CustomApiResult.success(MemberQueryImpl.get(logStats).queryByDataset(queryParam));
            return rst;
        } catch (Exception ex) {
            // This and the other query variants all report failure as query-error, like query
            // itself, so the code alone does not identify which one failed.
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-queryByDataset.");
            log.info(logStats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/batchQueryByDataset", desc = "batchQueryByDataset")
    public CustomApiResult<Map<String, Object>> batchQueryByDataset(@ApiParam(value = "queryParam") Map<String, Object> queryParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-batchQueryByDataset.");
        CustomApiResult<Map<String, Object>> rst;
        try {
            // Unlike queryByDataset, the batch form returns a single map.
            rst = CustomApiResult.success(MemberQueryImpl.get(logStats).batchQueryByDataset(queryParam));
            return rst;
        } catch (Exception ex) {
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-batchQueryByDataset.");
            log.info(logStats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/hierarchy", desc = "hierarchy")
    public CustomApiResult<List<String[]>> hierarchy(@ApiParam(value = "queryParam") Map<String, Object> queryParam) {
        LogStats logStats = new LogStats("budget-api-log:");
        logStats.addInfo("begin-MemberService-hierarchy.");
        CustomApiResult<List<String[]>> rst;
        try {
            // hierarchy returns a list of string arrays rather than maps; MemberQueryImpl decides
            // what each array holds.
            rst = CustomApiResult.success(MemberQueryImpl.get(logStats).hierarchy(queryParam));
            return rst;
        } catch (Exception ex) {
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        } finally {
            logStats.addInfo("end-MemberService-hierarchy.");
            log.info(logStats.toString());
        }
        return rst;
    }
}
