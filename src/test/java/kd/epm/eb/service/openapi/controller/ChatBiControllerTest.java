/*
 * Exercises ChatBiController over the cube cells and rules seeded by ChatbiControllersTest,
 * reusing its seed, cell and param helpers, so every request names model M1 and dataset DS1 unless
 * a pair overrides them. The tests cover report structure and tracing, a tool session whose cached
 * templates and nodes build up across calls under one sessionId, forwarding to the gateway set in
 * eb.ai.gateway.url, trend prediction, factors and targets, sandbox writes and reads, canvases,
 * and report export into a temporary directory. Failures come back in the result's message or
 * error code rather than as exceptions.
 */
package kd.epm.eb.service.openapi.controller;

import static kd.epm.eb.service.openapi.controller.ChatbiControllersTest.cell;
import static kd.epm.eb.service.openapi.controller.ChatbiControllersTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.ai.gateway.ModelGatewayStandIn;
import kd.bos.db.impl.Database;
import kd.epm.eb.ai.pojo.CellRelationNode;
import kd.epm.eb.ai.pojo.EpmToolSessionCachePojo;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.service.TestDb;

class ChatBiControllerTest {
    /**
     * This is the node id of template T1's cell for A01 in FY2026.M01. The page members Entity,
     * Version and DataType complete the Account and BudgetPeriod that the calls give.
     */
    private static final String T1_E01_A01_M01 = "Entity:E01|Account:A01|BudgetPeriod:FY2026.M01|Version:V1|DataType:Budget";
    private final ChatBiController controller = new ChatBiController();

    /** The cells and rules of ChatbiControllersTest: E0101/A0101 100 and 20 (M02), E0101/A0102 50, E0102/A0101 30, E0101/A02 125. */
    @BeforeEach
    void seed() throws Exception {
        // Each test gets a fresh database with the same five cells and two rules.
        new ChatbiControllersTest().seed();
    }

    private static String values(List<? extends DataQueryOrTraceRsItem> items) {
        // Values print in plain form, so a list reads like "[150, 30]".
        return items.stream().map(i -> i.getValue().toPlainString()).collect(Collectors.toList()).toString();
    }

    @Test
    void structureTraceAndToolSession() {
        ReportStructureRs rs = controller.queryReportStructure(param("templateId", "11")).getData();
        // A dimension with one member prints its whole member map, and a dimension with several
        // prints only the member numbers.
        assertEquals("T1 DS1 [page Entity [{number=E01, name=华东}], page Version [{number=V1, name=预算版}], page DataType [{number=Budget,"
                + " name=预算数}], row Account [A01, A0101, A0102], col BudgetPeriod [FY2026.M01, FY2026.M02, FY2026.M03]]", rs.getTemplateNumber()
                + " " + rs.getDatasetNumber() + " " + rs.getDims().stream().map(d -> d.getArea() + " " + d.getDimNumber() + " " + (d.getMembers()
                .size() == 1 ? d.getMembers().toString() : d.getMembers().stream().map(m -> m.get("number")).collect(Collectors.toList())))
                .collect(Collectors.toList()));
        assertEquals("模板不存在:99", controller.queryReportStructure(param("templateId", "99")).getMessage());
        List<DataQueryOrTraceRsItem> items = controller.queryAndTraceData(param("dimMembers", Map.of("Entity", "E01", "Account", "A01",
                "BudgetPeriod", "FY2026.M01"))).getData();
        // 180 is E0101's 150 (100 + 50) plus E0102's 30, and the cell is composed of its Entity
        // children.
        assertEquals("180 children [150, 30]", items.get(0).getValue() + " " + items.get(0).getCompose() + " " + values(items.get(0).getChildren()));

        // a session: a structure, a cell of T1 (its page members taken in), one level down from it, two cells more
        assertEquals(5, controller.queryTemplateStructureByTemplateId(param("sessionId", "S1", "templateId", "11")).getData().size());
        // Only Account and BudgetPeriod are given; Entity, Version and DataType are taken from
        // T1's page, so the id equals T1_E01_A01_M01.
        CellRelationNode node = controller.getCellRelationNodeByDimAndMemberMap(param("sessionId", "S1", "templateId", "11",
                "dimAndMemberMap", Map.of("Account", "A01", "BudgetPeriod", "FY2026.M01"))).getData();
        assertEquals(T1_E01_A01_M01 + " 180 [150, 30]", node.getId() + " " + node.getValue() + " " + values(node.getChildren()));
        // The first child is E0101's cell, worth 150.
        String child = node.getChildren().get(0).getId();
        CellRelationNode down = controller.getCellRelationNodeByIdAndParentId(param("sessionId", "S1", "id", child, "parentId", node.getId())).getData();
        // One level down from 150, the children follow Account: A0101 100 and A0102 50. The new
        // node keeps the parent id it was reached from.
        assertEquals("150 Account [100, 50] " + T1_E01_A01_M01, down.getValue() + " " + down.getDimNumber() + " " + values(down.getChildren())
                + " " + down.getParentId());
        // The first map takes T1's page Entity E01, and only E0101 has an M02 cell, worth 20. The
        // second map names E0102 itself and reads 30.
        assertEquals("[20, 30]", values(controller.getCellRelationPojoByDimAndMemberMapList(param("sessionId", "S1", "templateId", "11",
                "dimAndMemberMapList", List.of(Map.of("Account", "A0101", "BudgetPeriod", "FY2026.M02"), Map.of("Entity", "E0102", "Account",
                        "A0101", "BudgetPeriod", "FY2026.M01")))).getData().getCellRelationNodeList()));
        // With no template, the cell for A0101 in M01 reads 130, which is E0101's 100 plus E0102's
        // 30. It is stored under session S2, not S1.
        assertEquals("[130]", values(controller.getCellRelationByModelDimAndMemberMapList(param("sessionId", "S2", "modelNumberString", "M1",
                "dimAndMemberMapList", List.of(Map.of("Account", "A0101", "BudgetPeriod", "FY2026.M01")))).getData().getCellRelationNodeList()));
        EpmToolSessionCachePojo session = controller.getEpmToolSessionCachePojo(param("sessionId", "S1")).getData();
        // S1 now holds template 11 and four nodes: the root, its child, and the two list cells.
        // Going down to the child added no second key for it.
        assertEquals("[11] [" + T1_E01_A01_M01 + ", " + child + ", Entity:E01|Account:A0101|BudgetPeriod:FY2026.M02|Version:V1|DataType:Budget,"
                + " Entity:E0102|Account:A0101|BudgetPeriod:FY2026.M01|Version:V1|DataType:Budget]", session.getTemplateStructureMap().keySet()
                + " " + session.getCellRelationNodeMap().keySet());
        // Nodes cached in S1 aren't found from S2.
        assertEquals("会话S2中没有节点" + node.getId(), controller.getCellRelationPojoByIdAndParentId(param("sessionId", "S2", "id", child,
                "parentId", node.getId())).getMessage());
        // Each id maps to either a structure or an error. Integer 12 gives an empty structure, and
        // the string "99" gives not found.
        assertEquals("{12=[]} {99=模板不存在:99}", controller.queryTemplateStructureByTemplateIdList(param("templateIdList", List.of(12, "99")))
                .getData().getTemplateStructureMap() + " " + controller.queryTemplateStructureByTemplateIdList(param("templateIdList",
                List.of(12, "99"))).getData().getErrorMap());
        assertEquals("[T1, T2, T3, T4]", controller.queryTemplateList(param()).getData().stream().map(t -> t.getNumber()).collect(Collectors.toList())
                .toString());
        // Only positivity is checked, as the generated id is not fixed.
        assertTrue(Long.parseLong(controller.genGlobalLongId(param()).getData()) > 0);
    }

    @Test
    void forwardHandsTheRequestToTheGateway() throws Exception {
        // Port 0 lets the server take any free port, which is then read back to build the URL.
        HttpServer gateway = ModelGatewayStandIn.start(0);
        System.setProperty("eb.ai.gateway.url", "http://localhost:" + gateway.getAddress().getPort() + "/");
        try {
            // The data is the request map written as JSON.
            assertEquals("{\"question\":\"收入\"}", controller.forward(Map.of("question", "收入")).getData());
            // With the server stopped, the next call fails with the gateway error code instead of
            // throwing.
            gateway.stop(0);
            assertEquals("ai-gateway-error", controller.forward(Map.of("question", "收入")).getErrorCode());
        } finally {
            // The URL is cleared even if an assertion fails, so the last call sees no gateway set.
            System.clearProperty("eb.ai.gateway.url");
        }
        // With no URL set, the unset error comes back even for an empty request.
        assertEquals("ai-gateway-unset", controller.forward(Map.of()).getErrorCode());
    }

    @Test
    void predictContinuesTheTrend() {
        // the months of FY2025 before FY2026, E0101/A0101 taking 110, 120 ... 220
        Database.update("INSERT INTO t_eb_structofbperiod (fid, fnumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid)"
                + " VALUES (200100, 'FY2025', 'BudgetPeriod!FY2025', 1201, 2, '0', 1, 1, 103)", null);
        List<Object[]> cells = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            // %02d pads the month, giving FY2025.M01 to FY2025.M12.
            String number = String.format("FY2025.M%02d", m);
            // Each month becomes a leaf at level 3 under FY2025, with fid 200100 + m and dseq m.
            Database.update("INSERT INTO t_eb_structofbperiod (fid, fnumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid)"
                    + " VALUES (?, ?, ?, 200100, 3, '1', ?, 1, 103)", new Object[]{200100 + m, number, "BudgetPeriod!FY2025!" + number, m});
            // The values rise by 10 a month: 110 in M01 up to 220 in M12.
            cells.add(cell("E0101", "A0101", number, 100 + 10 * m));
        }
        Database.batch("INSERT INTO t_olap_cell (fcube, fkey, fvalue) VALUES ('C21', ?, ?)", cells);
        JSONObject result = (JSONObject) controller.predict(param("dimMembers", Map.of("Account", List.of("A0101"), "Entity", List.of("E01")),
                "predStartNumber", "FY2026.M01", "predEndNumber", "FY2026.M03", "sampleLen", 12, "factorIds", List.of(200031))).getData();
        Map<?, ?> data = (Map<?, ?>) ((List<?>) result.get("resultData")).get(0);
        PredModel model = (PredModel) data.get("predModel");
        // The trend of +10 continues from 220 to 230, 240 and 250. The x axis has 12 history
        // months plus 3 predicted ones, so 15 entries running from 2025-01 to 2026-03.
        assertEquals("[230.00, 240.00, 250.00] success 15 2025-01 2026-03", model.getPredValueList() + " " + model.getStatus() + " "
                + ((List<?>) data.get("xAxis")).size() + " " + ((List<?>) data.get("xAxis")).get(0) + " " + ((List<?>) data.get("xAxis")).get(14));
        // Two Entity members make two combinations, and the one that fails is counted rather than
        // ending the call.
        result = (JSONObject) controller.predict(param("dimMembers", Map.of("Account", List.of("A0101"), "Entity", List.of("E0101", "E02")), "sampleLen", 3)).getData();
        assertEquals("2 1 1", result.get("totalCombinations") + " " + result.get("successCount") + " " + result.get("failCount"));
        assertEquals("体系编码不存在:M9", controller.predict(param("modelNumber", "M9")).getMessage());
        assertEquals("dimMembers不能为空", controller.predict(param()).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void factorsTargetsSandboxAndCanvases() {
        assertEquals("[{\"id\":200031,\"number\":\"F1\",\"name\":\"收入\",\"dimMembers\":{\"Account\":[\"A01\",\"A0101\",\"A0102\"]}}]",
                controller.queryPredictFactors(param()).getData().toString());
        assertEquals("[{\"id\":200041,\"number\":\"G1\",\"name\":\"产品收入\",\"dimMembers\":{\"Account\":[\"A0101\"],\"Entity\":[\"E0101\",\"E0102\"]}}]",
                controller.queryPredictTarget(param()).getData().toString());
        // The cell is copied into a HashMap so that value and Entity can be changed below; it
        // names all ten dimensions, including AuditTrail.
        Map<String, Object> cell = new HashMap<>((Map<String, Object>) (Map<?, ?>) Map.of("Entity", "E0101", "Account", "A0101", "BudgetPeriod",
                "FY2026.M01", "AuditTrail", "EntityInput", "ChangeType", "CurrentPeriod", "Currency", "CNY", "DataType", "Budget", "Metric", "Money",
                "Product", "P01", "Version", "V1"));
        cell.put("value", 130);
        assertEquals(1, ((Map<?, ?>) controller.writeSandboxData(param("sandboxId", 200021, "cells", List.of(cell))).getData()).get("writeCount"));
        // Reading the sandbox shows the written 130 for E0101/A0101 next to 30 and 50.
        assertEquals("[130, 30, 50]", controller.querySandboxData(param("sandboxId", 200021, "dimMembers", Map.of("Account", List.of("A01"),
                "BudgetPeriod", List.of("FY2026.M01")))).getData().stream().map(c -> c.get("value").toString()).collect(Collectors.toList()).toString());
        // The cube cell still holds 100, so the sandbox write did not reach C21. The LIKE pattern
        // follows the key order Account, BudgetPeriod, Entity.
        assertEquals(100, ((Number) TestDb.rows("select fvalue from t_olap_cell where fcube = 'C21' and fkey like '%A0101%M01%E0101%'").get(0)[0]).intValue());
        assertEquals("沙盘不存在:200022", controller.querySandboxData(param("sandboxId", 200022, "dimMembers", Map.of("Account", List.of("A01"))))
                .getMessage());
        cell.put("Entity", "E01");
        // E01 has children, so a cell naming it can't be written.
        assertEquals("维度Entity的成员E01不是明细成员", controller.writeSandboxData(param("sandboxId", 200021, "cells", List.of(cell))).getMessage());
        assertEquals("[{boxes=[{boxName=基准, boxId=200011, isBase=true}, {boxName=乐观, boxId=200012, isBase=false}], canvasId=200001,"
                + " canvasNumber=CV1, canvasName=收入分析}]", controller.queryCanvasByModel(param()).getData().toString());
    }

    @Test
    void exportWritesTheReportWithCubeValues(@TempDir Path dir) throws Exception {
        // The exported file is written under the temporary directory, which JUnit removes
        // afterwards.
        System.setProperty("eb.export.dir", dir.toString());
        // by id: the sheet is the report's own entity's, or that of the Entity given
        try {
            // The first run uses the report's own entity, 上海, and the second passes Entity E0102,
            // which makes the sheet 杭州's.
            for (Map<String, Object> dimMembers : List.of(new HashMap<String, Object>(), Map.<String, Object>of("Entity", "E0102"))) {
                Object exportId = controller.downloadReport(param("reportProcessId", 140021, "dimMembers", new HashMap<>(dimMembers)))
                        .getData().get("exportId");
                Map<String, Object> status = controller.queryExportStatus(param("exportId", exportId)).getData();
                // Status 2 with progress 100 means the export has finished when it is queried.
                assertEquals("2 导出成功 100 报表导出.xlsx", status.get("status") + " " + status.get("statusName") + " " + status.get("progress")
                        + " " + status.get("fileName"));
                // The status url is a file URI, so it opens straight from disk.
                try (XSSFWorkbook workbook = new XSSFWorkbook(new File(new URI((String) status.get("url"))))) {
                    List<String> lines = new ArrayList<>();
                    for (Row row : workbook.getSheetAt(0)) {
                        List<String> texts = new ArrayList<>();
                        row.forEach(c -> texts.add(c.toString()));
                        // Each sheet row becomes one comma-joined string, and the list's toString
                        // then separates the rows with ", ".
                        lines.add(String.join(",", texts));
                    }
                    // For 上海 the 收入 line is 100 + 50 = 150 in period 1 and 20 in period 2. For 杭州
                    // the only cell is A0101's 30. Numeric cells print with ".0".
                    assertEquals(dimMembers.isEmpty() ? "[组织,上海, 版本,预算版, 数据类型,预算数, 科目,2026年1期,2026年2期,2026年3期,"
                            + " 收入,150.0,20.0,0.0, 产品收入,100.0,20.0,0.0, 服务收入,50.0,0.0,0.0]" : "[组织,杭州, 版本,预算版, 数据类型,预算数,"
                            + " 科目,2026年1期,2026年2期,2026年3期, 收入,30.0,0.0,0.0, 产品收入,30.0,0.0,0.0, 服务收入,0.0,0.0,0.0]", lines.toString());
                }
            }
        } finally {
            System.clearProperty("eb.export.dir");
        }
        assertEquals("报表实例不存在", controller.downloadReport(param("reportProcessId", 149999)).getMessage());
        assertEquals("templateNumber不能为空", controller.downloadReport(param("entityNumber", "E0101")).getMessage());
        assertEquals("编制组织编码不存在:E09", controller.downloadReport(param("templateNumber", "T1", "entityNumber", "E09")).getMessage());
        // Export id 1 was never issued by downloadReport.
        assertEquals("导出任务不存在", controller.queryExportStatus(param("exportId", 1)).getMessage());
    }
}
