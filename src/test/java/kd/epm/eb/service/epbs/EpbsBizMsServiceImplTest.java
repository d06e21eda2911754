/*
 * Covers the EPBS micro-service facade: model permission lookup, dimension and member queries of a
 * data set, clearing OLAP cells inside member scopes, data set info, data integration dispatch,
 * and running a named ERP service. Most calls return an EpbsOperationResult whose success flag,
 * message and data the tests check, while the permission lookup returns a plain set. Each test
 * resets the database, and the dispatch test reads the calls recorded in
 * DispatchServiceHelper.CALLS.
 */
package kd.epm.eb.service.epbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.service.TestDb;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

class EpbsBizMsServiceImplTest {
    private final EpbsBizMsServiceImpl service = new EpbsBizMsServiceImpl();

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    /**
     * Builds a cell key of ten Dimension:member pairs in alphabetical dimension order, joined by
     * '|'. Only Entity and Version vary, so keys sort by entity first.
     */
    private static String cell(String entity, String version) {
        return "Account:A0101|AuditTrail:EntityInput|BudgetPeriod:FY2026.M01|ChangeType:CurrentPeriod|Currency:CNY|DataType:Budget"
                + "|Entity:" + entity + "|Metric:Money|Product:P01|Version:" + version;
    }

    @Test
    void modelPermUnitesDirectRoleAndManagedModels() {
        // Grants user 1 VIEW directly on model 1 and through role R1 on model 170001, and adds
        // data perm rows in group 'M' on 170002 and group 'D' on 170003.
        Database.update("insert into t_meta_bizapp (fid, fnumber) values ('APP_EB', 'eb');"
                + "insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('F1', 'eb_templateentity', 'APP_EB');"
                + "insert into t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('P17', 1, 'epm_model', 1, 'APP_EB', 'eb_templateentity', 'VIEW');"
                + "insert into t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('RP1', 'R1', 'APP_EB', 'eb_templateentity', 'VIEW');"
                + "insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, fdimid) values ('UR1', 1, 'R1', 'epm_model', 170001);"
                + "insert into t_eb_dimmembdataperm (fid, fmodelid, fdimnums, fuserid, fpermgroup) values"
                + " (170021, 170002, 'ENT', 1, 'M'), (170022, 170003, 'ENT', 1, 'D')", null);
        Map<String, Object> data = new HashMap<>();
        data.put("userId", 1L);
        data.put("entityNum", "eb_templateentity");
        data.put("permItemId", "VIEW");
        EpbsContext<Map<String, Object>> context = new EpbsContext<>();
        context.setData(data);
        // The expectation depends on the set's iteration order: the direct grant, then the model
        // from the 'M' data perm, then the role's model; the 'D' row adds nothing.
        assertEquals(Arrays.asList(1L, 170002L, 170001L), Arrays.asList(service.queryModelPerm(context).toArray()));
        data.put("permItemId", "EDIT");
        // No grant covers EDIT, so only the model from the 'M' data perm remains.
        assertEquals(Collections.singleton(170002L), service.queryModelPerm(context));
        // The kd.user.id property is set for user 2 and cleared in finally so it cannot leak into
        // later tests.
        System.setProperty("kd.user.id", "2");
        try {
            data.put("userId", 2L);
            assertTrue(service.queryModelPerm(context).isEmpty());
        } finally {
            System.clearProperty("kd.user.id");
        }
        // A context without data yields null, not an empty set.
        assertNull(service.queryModelPerm(new EpbsContext<>()));
    }

    @Test
    void dimensionsAndMembersOfADataSet() {
        // Dimension info is keyed by dimension id, and 110 is the Product dimension.
        Map<Long, Map<String, Object>> dims = service.getAllDimenNumberByModel(1L, 21L).getData();
        assertEquals(10, dims.size());
        assertEquals("Product", dims.get(110L).get("number"));
        Map<String, Object> members = service.findMemberByNumber(1L, 21L, "Entity,Product", "E0101,P02").getData();
        assertEquals("{id=1003, number=E0101, name=上海}", members.get("Entity").toString());
        assertEquals(1903L, ((Map<?, ?>) members.get("Product")).get("id"));
        // A single unknown member makes the whole lookup fail with empty data.
        EpbsOperationResult<Map<String, Object>> missing = service.findMemberByNumber(1L, 21L, "Entity", "E09");
        assertFalse(missing.isSuccess());
        assertTrue(missing.getData().isEmpty());
        assertEquals("体系99不存在", service.getAllDimenNumberByModel(99L, 21L).getMsg());

        // queryDims finds the model by show number and the business model by number, and lists its
        // dimensions with Entity first.
        DimQueryParamApi param = new DimQueryParamApi();
        param.setModelShowNumber("M1");
        param.setBizModelNumber("DS1");
        List<Map<String, Object>> list = service.queryDims(param).getData();
        assertEquals("[Entity, ENT, epm_entitymembertree]", Arrays.asList(list.get(0).get("number"), list.get(0).get("shortnumber"),
                list.get(0).get("membermodel")).toString());
        assertEquals(10, list.size());
        param.setBizModelNumber("DS9");
        assertEquals("业务模型DS9不存在", service.queryDims(param).getMsg());
        assertEquals("参数为空", service.queryDims(null).getMsg());
    }

    @Test
    void clearModelDataRemovesTheCellsInsideTheScopesOnly() {
        // Four cells in cube C21: E0101, E0102 and E02 under version V1, and E0101 under V2.
        Database.update("insert into t_olap_cell (fcube, fkey, fvalue) values ('C21', ?, 10), ('C21', ?, 20), ('C21', ?, 30), ('C21', ?, 40)",
                new Object[]{cell("E0101", "V1"), cell("E0102", "V1"), cell("E02", "V1"), cell("E0101", "V2")});
        CleanDataContext context = new CleanDataContext();
        context.setModelId(1L);
        context.setBizModelId(21L);
        Map<String, Set<String>> scopes = new HashMap<>();
        // The scopes must all match and parent E01 covers its children, so only E0101/V1 and
        // E0102/V1 are removed, while E02/V1 and E0101/V2 remain.
        scopes.put("Entity", new HashSet<>(Arrays.asList("E01")));
        scopes.put("Version", new HashSet<>(Arrays.asList("V1")));
        context.setDimMemScopes(scopes);
        assertTrue(service.clearModelData(context).isSuccess());
        assertEquals(Arrays.asList(cell("E0101", "V2"), cell("E02", "V1")), TestDb.rows("select fkey from t_olap_cell order by fkey")
                .stream().map(r -> r[0]).collect(Collectors.toList()));

        // The failing calls below must delete nothing; the count still at two confirms that an
        // unknown member, an unknown business model or a null context leaves the cells alone.
        scopes.put("Entity", new HashSet<>(Arrays.asList("E09")));
        EpbsOperationResult<Object> failed = service.clearModelData(context);
        assertFalse(failed.isSuccess());
        assertEquals("维度Entity中编码为E09的成员不存在", failed.getMsg());
        context.setBizModelId(99L);
        assertEquals("业务模型99不存在", service.clearModelData(context).getMsg());
        assertFalse(service.clearModelData(null).isSuccess());
        assertEquals(2, TestDb.rows("select fkey from t_olap_cell").size());
    }

    @Test
    void dataSetInfoAndTheDataIntegrationCalls() {
        Map<String, Object> info = service.getDataSetInfoById(21L).getData();
        assertEquals("DS1 数据集一", info.get("number") + " " + info.get("name"));
        EpbsOperationResult<Map<String, Object>> unknown = service.getDataSetInfoById(99L);
        assertFalse(unknown.isSuccess());
        assertNull(unknown.getData());
        assertEquals("参数为空", service.getDataSetInfoById(null).getMsg());

        // submitDITask dispatches to EtlTaskMsService.submitDITask of epm/epdm, and CALLS records
        // the task map as the first argument.
        Map<String, Object> task = Collections.singletonMap("taskId", 170031L);
        service.submitDITask(task);
        Object[] call = DispatchServiceHelper.CALLS.get(DispatchServiceHelper.CALLS.size() - 1);
        assertEquals("[epm, epdm, EtlTaskMsService, submitDITask]", Arrays.asList(call).subList(0, 4).toString());
        assertEquals(task, ((Object[]) call[4])[0]);
        // publishDIMessage returns no data.
        assertNull(service.publishDIMessage("{}").getData());
    }

    @Test
    void executeErpRunsTheNamedServiceOfAnEbApp() {
        // A reimbursement control record with biz id 170051 gives the ERP query service something
        // to find.
        Database.update("insert into t_eb_bgcontrolrecord (fid, fmodelid, fbizmodelid, fbizentity, fbizid, fbillno, ftype, famount, fentity)"
                + " values (170041, 1, 31, 'er_dailyreimbursebill', '170051', 'BX-17', '1', 100, 1003)", null);
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "er_dailyreimbursebill");
        params.put("bizIds", Arrays.asList("170051"));
        Map<String, Object> data = new HashMap<>();
        // For opKey appMservice and app type EB, className names the service class to run, and
        // params are passed to it.
        data.put("className", "kd.epm.eb.business.erp.service.QueryControlRecordErpService");
        data.put("params", params);
        EpbsAppContext<Map<String, Object>> context = new EpbsAppContext<>();
        context.setOpKey("appMservice");
        context.setAppType(AppTypeEnum.EB);
        context.setData(data);
        EpbsOperationResult<?> result = service.executeErp(context);
        assertTrue(result.isSuccess());
        assertTrue(result.getData().toString().contains("\"billNo\":\"BX-17\""));

        // A class that is not such a service gives a failed result, an opKey with no service gives
        // a message, and a class that cannot be found throws.
        data.put("className", "java.lang.String");
        assertFalse(service.executeErp(context).isSuccess());
        context.setOpKey("query");
        assertEquals("no service for query of eb", service.executeErp(context).getMsg());
        context.setOpKey("appMservice");
        data.put("className", "kd.epm.eb.NoSuchService");
        assertThrows(RuntimeException.class, () -> service.executeErp(context));
    }
}
