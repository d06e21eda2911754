/*
 * Exercises saving and querying cells of data set DS1 in model M1 through two paths.
 * ShrekDataController wraps outcomes in CustomApiResult with an error code. ShrekServiceImpl's
 * plain methods throw KDBizException, while its V3 methods return an MsResult with code 500. A
 * cell is a map of ten dimension members plus a value, and the increment flag decides whether a
 * save replaces the stored value or adds to it. Controller saves leave audit rows, while service
 * saves made with no save-data context leave none. setUp clears that context so no earlier state
 * turns auditing on.
 */
package kd.epm.eb.service.openapi.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.entity.MsResult;
import kd.epm.eb.service.openapi.controller.ShrekDataController;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShrekDataTest {
    /**
     * DIMS fixes the column order. Query rows list members in this order and hold the value at
     * index DIMS.length, which value() reads.
     */
    private static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "ChangeType",
            "AuditTrail", "Currency", "Metric", "Product"};

    @BeforeEach
    void setUp() throws Exception {
        TestDb.reset();
        OlapContext.setSaveDataContext(null);
    }

    /** A cell of DS1: entity, account and period given, the other dimensions on their first leaf. */
    private static Map<String, Object> cell(String entity, String account, String period, Object value) {
        // Members line up with DIMS by index; everything after the period is fixed, so two cells
        // differ only by entity, account or period.
        Object[] members = {entity, account, period, "V1", "Budget", "CurrentPeriod", "EntityInput", "CNY", "Money", "P01"};
        // A LinkedHashMap keeps the dimension keys in DIMS order, followed by value.
        Map<String, Object> cell = new LinkedHashMap<>();
        for (int i = 0; i < DIMS.length; i++) {
            cell.put(DIMS[i], members[i]);
        }
        cell.put("value", value);
        return cell;
    }

    @SafeVarargs
    private static Map<String, Object> params(Object increment, Map<String, Object>... cells) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", "M1");
        params.put("datasetNumber", "DS1");
        // Calling params with no cells yields an empty list, which saveIncrementDataV3 reports as
        // a 500 error.
        params.put("cells", new ArrayList<>(Arrays.asList(cells)));
        // Leaving increment out entirely gives a full, replacing save.
        if (increment != null) {
            params.put("increment", increment);
        }
        return params;
    }

    /**
     * members maps a dimension to one member number or a list of them. Dimensions left out do not
     * narrow the results, as the three-row query shows.
     */
    private static Map<String, Object> query(Map<String, Object> members) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", "M1");
        params.put("datasetNumber", "DS1");
        params.put("members", members);
        return params;
    }

    /**
     * Asserts the query matched exactly one cell and returns its value from the last column.
     */
    private static Object value(List<Object[]> rows) {
        assertEquals(1, rows.size());
        return rows.get(0)[DIMS.length];
    }

    @Test
    void controllerSavesReplacingOrAddingAndQueriesTheCellsBack() {
        ShrekDataController controller = new ShrekDataController();
        // Three cells in one save. The value "20.5" arrives as a String and is read back as a
        // BigDecimal.
        CustomApiResult<Map<String, Object>> saved = controller.save(params(null, cell("E0101", "A0101", "FY2026.M01", 100),
                cell("E0101", "A0102", "FY2026.M01", "20.5"), cell("E0102", "A0101", "FY2026.M02", 7)));
        assertTrue(saved.isStatus());

        Map<String, Object> members = new HashMap<>();
        members.put("Entity", Arrays.asList("E0101", "E0102"));
        members.put("Metric", "Money");
        List<Object[]> rows = (List<Object[]>) (List<?>) controller.query(query(members)).getData();
        // Three rows come back, because both entities are asked for and every saved cell has
        // Metric Money.
        assertEquals(3, rows.size());
        assertArrayEquals(new Object[]{"E0101", "A0101", "FY2026.M01", "V1", "Budget", "CurrentPeriod", "EntityInput", "CNY",
                "Money", "P01", new BigDecimal("100")}, rows.get(0));
        // Adding Account narrows the same query to the single A0102 cell.
        members.put("Account", "A0102");
        assertEquals(new BigDecimal("20.5"), value((List<Object[]>) (List<?>) controller.query(query(members)).getData()));

        // "true" (a String) and true add; any other value saves in full
        members.put("Account", "A0101");
        members.put("Entity", "E0101");
        // Trace: 100 is stored, "true" adds 5 to give 105, and true adds 1.5 to give 106.5. Then
        // "yes" is not an increment flag, so 3 replaces the value outright.
        controller.save(params("true", cell("E0101", "A0101", "FY2026.M01", 5)));
        controller.save(params(true, cell("E0101", "A0101", "FY2026.M01", 1.5)));
        assertEquals(new BigDecimal("106.5"), value((List<Object[]>) (List<?>) controller.query(query(members)).getData()));
        controller.save(params("yes", cell("E0101", "A0101", "FY2026.M01", 3)));
        assertEquals(new BigDecimal("3"), value((List<Object[]>) (List<?>) controller.query(query(members)).getData()));

        // Cube C21 still holds three cells, because every later save hit an existing key.
        assertEquals(3L, ((Number) TestDb.rows("select count(*) from t_olap_cell where fcube = 'C21'").get(0)[0]).longValue());
        List<Object[]> audits = TestDb.rows("select fmodelnumber, fcubenumber, fevent, fopinfo from t_eb_olapdataaudit");
        // Four controller saves have succeeded at this point, each leaving one audit row; the
        // failing save comes after this count.
        assertEquals(4, audits.size());
        assertArrayEquals(new Object[]{"M1", "C21", "API", "shrek/save"}, audits.get(0));

        // E09 is not a member of Entity, so the controller returns status false with code
        // save-error instead of throwing.
        CustomApiResult<Map<String, Object>> failed = controller.save(params(null, cell("E09", "A0101", "FY2026.M01", 1)));
        assertFalse(failed.isStatus());
        assertEquals("save-error", failed.getErrorCode());
        assertEquals("维度Entity中编码为E09的成员不存在", failed.getMessage());
        // Querying a dimension the data set lacks fails with code query-error.
        CustomApiResult<?> badQuery = controller.query(query(new HashMap<>(Map.of("Region", "R1"))));
        assertEquals("query-error", badQuery.getErrorCode());
        assertEquals("数据集DS1没有维度Region", badQuery.getMessage());
    }

    @Test
    void serviceSavesAndV3ReportsErrorsAs500() {
        ShrekServiceImpl service = ShrekServiceImpl.get();
        // Trace on one cell: a full save of 10, an increment of 2 gives 12, and a V3 increment of
        // 3 gives 15. A V3 full save of 4 then replaces it.
        service.saveData(params(null, cell("E0101", "A0101", "FY2026.M01", 10)));
        service.saveIncrementData(params(null, cell("E0101", "A0101", "FY2026.M01", 2)));
        MsResult ok = service.saveIncrementDataV3(params(null, cell("E0101", "A0101", "FY2026.M01", 3)));
        assertTrue(ok.isSuccess());
        Map<String, Object> members = new HashMap<>(Map.of("Entity", "E0101"));
        assertEquals(new BigDecimal("15"), value(service.queryData(query(members))));
        assertTrue(service.saveDataV3(params(null, cell("E0101", "A0101", "FY2026.M01", 4))).isSuccess());
        assertEquals(new BigDecimal("4"), value(service.queryData(query(members))));
        // without a save-data context nothing is audited
        assertTrue(TestDb.rows("select fid from t_eb_olapdataaudit").isEmpty());

        // E01 exists but is not a detail member, so the save is refused; V3 reports this as code
        // 500 rather than throwing.
        MsResult parent = service.saveDataV3(params(null, cell("E01", "A0101", "FY2026.M01", 1)));
        assertFalse(parent.isSuccess());
        assertEquals("500", parent.getCode());
        assertEquals("维度Entity的成员E01不是明细成员", parent.getMessage());
        MsResult empty = service.saveIncrementDataV3(params(null));
        assertEquals("500", empty.getCode());
        assertEquals("参数cells为空", empty.getMessage());

        Map<String, Object> noDataset = query(null);
        noDataset.put("datasetNumber", "DS9");
        // The plain service methods throw KDBizException, both for an unknown data set and for a
        // missing modelNumber.
        assertEquals("编码为DS9的数据集不存在", assertThrows(KDBizException.class, () -> service.queryData(noDataset)).getMessage());
        noDataset.remove("modelNumber");
        assertEquals("参数modelNumber为空", assertThrows(KDBizException.class, () -> service.saveData(noDataset)).getMessage());
        // The failed calls left the cell at 4.
        assertEquals(new BigDecimal("4"), value(service.queryData(query(members))));
    }
}
