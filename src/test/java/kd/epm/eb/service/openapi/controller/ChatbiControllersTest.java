/*
 * Tests BgmChatbiController and EbCharbiRestfulController over a reset database with five cells in
 * cube C21 and two rules on DS1. Its seed, cell and param methods are also used by
 * ChatBiControllerTest, so changing the seeded values changes what both test classes expect. The
 * tests cover model lists filtered by the current user, member matching, template search and
 * structure, paged view members, tracing a value down through members and through a released rule,
 * and the messages given for bad parameters.
 */
package kd.epm.eb.service.openapi.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.TestDb;

class ChatbiControllersTest {
    private final BgmChatbiController bgm = new BgmChatbiController();

    @BeforeEach
    void seed() throws Exception {
        // The database has to be reset before the cells go in, or cells from an earlier test would
        // add to the sums.
        TestDb.reset();
        List<Object[]> cells = new ArrayList<>();
        cells.add(cell("E0101", "A0101", "FY2026.M01", 100));
        cells.add(cell("E0101", "A0102", "FY2026.M01", 50));
        cells.add(cell("E0102", "A0101", "FY2026.M01", 30));
        cells.add(cell("E0101", "A0101", "FY2026.M02", 20));
        // A02's 125 equals 100 + 50 * 0.5, which is what rule R1 computes from the two cells
        // above.
        cells.add(cell("E0101", "A02", "FY2026.M01", 125));
        Database.batch("INSERT INTO t_olap_cell (fcube, fkey, fvalue) VALUES ('C21', ?, ?)", cells);
        // the released rule R1 of DS1 writes A02; R2 is not released
        Database.update("INSERT INTO t_eb_bizruleset (fid, fnumber, fmodel, fdataset) VALUES (180101, 'RS', 1, 21)", null);
        // R1 has status '1' and is released, while R2 has '0'. Only R1 shows up when A02 is
        // traced.
        Database.update("INSERT INTO t_eb_bizrule (fid, fnumber, fname, fruleset, fformula, fstatus) VALUES (180111, 'R1', '费用',"
                + " 180101, 'Account.A02 = Account.A0101 + Account.A0102 * 0.5', '1'), (180112, 'R2', '', 180101, 'Account.A02 = 1', '0')", null);
    }

    static Object[] cell(String entity, String account, String period, int value) {
        // The key lists dimensions alphabetically with AuditTrail EntityInput and fixed members,
        // so a LIKE on '%A0101%M01%E0101%' finds a cell by that order.
        return new Object[]{"Account:" + account + "|AuditTrail:EntityInput|BudgetPeriod:" + period + "|ChangeType:CurrentPeriod|Currency:CNY"
                + "|DataType:Budget|Entity:" + entity + "|Metric:Money|Product:P01|Version:V1", value};
    }

    static Map<String, Object> param(Object... pairs) {
        // Every request starts with model M1 and dataset DS1. The pairs alternate key and value,
        // and a later key replaces a default.
        Map<String, Object> map = new HashMap<>(Map.of("modelNumber", "M1", "datasetNumber", "DS1"));
        for (int i = 0; i < pairs.length; i += 2) {
            // An odd number of arguments throws ArrayIndexOutOfBoundsException at the last key,
            // since its value is read from the next index.
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void modelsMembersTemplatesAndStructure() {
        assertTrue(Long.parseLong(bgm.globalIdCreate(param()).getData()) > 0);
        assertEquals("{models=[{id=1, number=M1, name=预算体系, app=eb, datasets=[{id=21, number=DS1, name=数据集一}]}]}",
                bgm.modelQuery(param()).getData().toString());
        System.setProperty("kd.user.id", "2");
        try {
            // User 2 is given no models, so the list is empty.
            assertEquals("{models=[]}", bgm.modelQuery(param()).getData().toString());
        } finally {
            // Clearing the user in finally keeps user 2 from leaking into later tests.
            System.clearProperty("kd.user.id");
        }
        // an equal number or name wins over names that only hold the text
        assertEquals("{上海=[{id=1003, number=E0101, name=上海, dimNumber=Entity, dimName=组织, parentNumber=E01, longNumber=Entity!E01!E0101,"
                + " isLeaf=true}], 服务=[{id=1104, number=A0102, name=服务收入, dimNumber=Account, dimName=科目, parentNumber=A01,"
                + " longNumber=Account!A01!A0102, isLeaf=true}]}", bgm.memberMatch(param("members", "上海,服务")).getData().get("matches").toString());
        // T1 is found because its name holds 收入 and its Account rows include A0102.
        assertEquals("{templates=[{id=11, number=T1, name=收入表}]}",
                bgm.templateQuery(param("templateName", "收入", "dimMembers", Map.of("Account", List.of("A0102")))).getData().toString());
        // A single member may be given as a string; no template has A02, so the list is empty.
        assertEquals("{templates=[]}", bgm.templateQuery(param("dimMembers", Map.of("Account", "A02"))).getData().toString());
        assertEquals("{id=11, number=T1, name=收入表, page=[{id=101, number=Entity, name=组织, members=[{number=E01, name=华东}]},"
                + " {id=104, number=Version, name=版本, members=[{number=V1, name=预算版}]}, {id=105, number=DataType, name=数据类型,"
                + " members=[{number=Budget, name=预算数}]}], row=[{id=102, number=Account, name=科目, members=[{number=A01, name=收入},"
                + " {number=A0101, name=产品收入}, {number=A0102, name=服务收入}]}], col=[{id=103, number=BudgetPeriod, name=预算期间,"
                + " members=[{number=FY2026.M01, name=2026年1期}, {number=FY2026.M02, name=2026年2期}, {number=FY2026.M03, name=2026年3期}]}]}",
                bgm.templateStructureQuery(param("templateNumber", "T1")).getData().toString());
        // View EV1 holds four Entity members. Page 2 with size 3 gives only the fourth, E0102, and
        // no next page.
        Map<String, Object> page = new EbCharbiRestfulController().queryDimensionMembers(param("dimNumber", "Entity", "viewNumber", "EV1",
                "pageNum", 2, "pageSize", 3)).getData();
        assertEquals("4 false [E0102]", page.get("total") + " " + page.get("hasNextPage") + " "
                + ((List<?>) page.get("members")).stream().map(m -> ((Map<?, ?>) m).get("number")).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void traceSumsLeavesAndGoesDownANode() {
        Map<String, Object> nodes = bgm.dataTrace(param("dimMembers", Map.of("Entity", List.of("E01", "E02"), "Account", "A01",
                "BudgetPeriod", "FY2026.M01"))).getData();
        Map<String, Object> e01 = ((List<Map<String, Object>>) nodes.get("nodes")).get(0);
        // E01's 180 is the sum of its Entity children, E0101 (150) and E0102 (30).
        assertEquals("Entity:E01|Account:A01|BudgetPeriod:FY2026.M01 180 children Entity", e01.get("id") + " " + e01.get("value") + " "
                + e01.get("compose") + " " + e01.get("dimNumber"));
        List<Map<String, Object>> children = (List<Map<String, Object>>) e01.get("children");
        assertEquals("[150, 30]", children.stream().map(c -> c.get("value")).collect(Collectors.toList()).toString());
        // E02 has no cells, so it traces to 0 rather than failing.
        assertEquals(0, ((Number) ((List<Map<String, Object>>) nodes.get("nodes")).get(1).get("value")).intValue());
        // Going down E0101's node splits it by Account into the stored cells 100 and 50.
        Map<String, Object> e0101 = bgm.dataNodeTrace(param("nodeId", children.get(0).get("id"))).getData();
        assertEquals("Account [100, 50] [stored, stored]", e0101.get("dimNumber") + " "
                + ((List<Map<String, Object>>) e0101.get("children")).stream().map(c -> c.get("value")).collect(Collectors.toList()) + " "
                + ((List<Map<String, Object>>) e0101.get("children")).stream().map(c -> c.get("compose")).collect(Collectors.toList()));
        Map<String, Object> a02 = bgm.dataNodeTrace(param("nodeId", "Entity:E0101|Account:A02|BudgetPeriod:FY2026.M01")).getData();
        // A02 is traced through R1 back to its inputs A0101 100 and A0102 50, and R2 is never used
        // since it isn't released.
        assertEquals("125 rule {number=R1, name=费用, formula=Account.A02 = Account.A0101 + Account.A0102 * 0.5} [100, 50]", a02.get("value")
                + " " + a02.get("compose") + " " + a02.get("rule") + " "
                + ((List<Map<String, Object>>) a02.get("children")).stream().map(c -> c.get("value")).collect(Collectors.toList()));
    }

    @Test
    void mistakesFailWithTheServiceMessage() {
        Map<String, Object> noModel = param();
        // Removing the key takes away the default that param sets, so the model check fails first.
        noModel.remove("modelNumber");
        CustomApiResult<Map<String, Object>> result = bgm.memberMatch(noModel);
        // Errors carry the controller's code and the service message in the result, and nothing is
        // thrown.
        assertEquals("BGM_CHAT_BI_CONTROLLER 参数modelNumber为空", result.getErrorCode() + " " + result.getMessage());
        assertEquals("参数members为空", bgm.memberMatch(param("members", List.of())).getMessage());
        assertEquals("体系编码不存在:M9", bgm.templateQuery(param("modelNumber", "M9")).getMessage());
        assertEquals("模板编码不存在:T9", bgm.templateStructureQuery(param("templateNumber", "T9")).getMessage());
        assertEquals("参数dimMembers为空", bgm.dataTrace(param()).getMessage());
        // A node id whose dimension is not in DS1 is rejected by name.
        assertEquals("数据集DS1没有维度Region", bgm.dataNodeTrace(param("nodeId", "Entity:E01|Region:East")).getMessage());
        assertEquals("维度Account中编码为A09的成员不存在", bgm.dataTrace(param("dimMembers", Map.of("Account", "A09"))).getMessage());
        // Page numbers start at 1, so 0 is rejected.
        assertEquals("分页参数不正确", new EbCharbiRestfulController().queryDimensionMembers(param("dimNumber", "Entity", "pageNum", 0)).getMessage());
    }
}
