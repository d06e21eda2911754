/*
 * Checks an adjustment bill's lifecycle. Bills are built as JSON and saved through saveRest, then
 * submitted, audited, unaudited, unsubmitted and deleted, and each step is checked through the
 * bill status, its detail rows and the cells of cube C21. Every test starts from a reset database
 * loaded from adjustbill.sql. The kd.user.id system property picks the acting user, and with it
 * cleared the calls run as the user recorded as "administrator". The helpers save, cube, rows and
 * error turn service results into plain strings that the assertions compare whole.
 */
package kd.epm.eb.service.openapi.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.alibaba.fastjson.JSON;

import kd.bos.db.impl.Database;
import kd.bos.exception.KDBizException;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.openapi.adjust.service.AdjustBillOperateServiceImpl;

class AdjustBillOperateServiceImplTest {
    /**
     * JUnit builds a new test instance for each test method by default, so each test gets its own
     * service object.
     */
    private final AdjustBillOperateServiceImpl service = new AdjustBillOperateServiceImpl();

    @BeforeEach
    void seed() throws Exception {
        // The reset has to come before the script, so that each test sees only the seeded rows and
        // nothing left by an earlier test.
        TestDb.reset();
        Database.runScript("classpath:/adjustbill.sql");
    }

    @AfterEach
    void user() {
        // This runs even when a test fails between setting and clearing the user, so the next test
        // never starts as user 2.
        System.clearProperty("kd.user.id");
    }

    /**
     * Both number and product are ready-made JSON fragments, such as ",\"billNumber\":\"X\"" or
     * the empty string, so an empty product leaves a row with eight members instead of nine.
     */
    private String save(String number, String type, String entity, int adjust, String product) {
        String members = "{\"Entity\":\"" + entity + "\",\"Account\":\"A0101\",\"BudgetPeriod\":\"FY2026.M01\",\"Version\":\"V1\","
                + "\"DataType\":\"Budget\",\"ChangeType\":\"CurrentPeriod\",\"Currency\":\"CNY\",\"Metric\":\"Money\"" + product + "}";
        String row = "{\"members\":" + members + ",\"adjustData\":" + adjust + "}";
        // An unnamed bill for E0101 gets a second row, made from the first by text replacement.
        // With adjust -300 that gives E0101 -300 and E0102 200. With any other adjust, the copied
        // row keeps the same amount.
        String json = "{\"modelNumber\":\"M1\",\"bizModelNumber\":\"BM1\",\"billType\":\"" + type + "\"" + number
                + ",\"entries\":[" + row + ("E0101".equals(entity) && number.isEmpty() ? "," + row.replace("E0101", "E0102").replace("-300", "200") : "") + "]}";
        return (String) service.saveRest(JSON.parseObject(json)).get("billNumber");
    }

    /**
     * Because the number is never empty here, these bills always have the single E0101 row with
     * product P01.
     */
    private String save(String number, String type, int adjust) {
        return save(",\"billNumber\":\"" + number + "\"", type, "E0101", adjust, ",\"Product\":\"P01\"");
    }

    /** The cube's cells by audit trail and entity. */
    private static Map<String, String> cube() {
        Map<String, String> cells = new TreeMap<>();
        for (Object[] row : TestDb.rows("select fkey, fvalue from t_olap_cell where fcube = 'C21'")) {
            String key = (String) row[0];
            // A key such as "...AuditTrail:EntityInput|...|Entity:E0101|..." becomes "EntityInput
            // E0101", and a value of 1000.00 prints as "1000". The TreeMap sorts the keys so that
            // toString is stable to compare.
            cells.put(key.replaceAll(".*AuditTrail:(\\w+).*Entity:(\\w+).*", "$1 $2"), ((BigDecimal) row[1]).stripTrailingZeros().toPlainString());
        }
        return cells;
    }

    private static String error(Executable call) {
        // This fails the test unless the call throws exactly a KDBizException, and it hands back
        // that exception's message.
        return assertThrows(KDBizException.class, call).getMessage();
    }

    /**
     * This gives, for each detail row in fseq order, the budget data, final data, submit value and
     * fbailorg, all joined into one space-separated line. Two rows therefore read as eight values.
     */
    private static String rows(String number) {
        StringBuilder text = new StringBuilder();
        for (Object[] r : TestDb.rows("select d.fbudgetdata, d.ffinaldata, d.fsubmitvalue, d.fbailorg from t_eb_adjdetail d"
                + " join t_eb_adjustbill b on b.fid = d.fid where b.fbillnumber = ? order by d.fseq", number)) {
            for (Object v : r) {
                text.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
        }
        return text.toString().trim();
    }

    @Test
    void billMovesFromSaveToPassAndBackWithTheCube() {
        // There is no number and the entity is E0101, so this is the two-row bill: E0101 -300 and
        // E0102 200.
        String number = save("", "1", "E0101", -300, ",\"Product\":\"P01\"");
        assertTrue(number.startsWith("ADJ-"));
        List<Map<String, Object>> bills = service.queryRest(JSON.parseObject("{\"modelNumber\":\"M1\",\"billStatus\":\"A\"}"));
        assertEquals(1, bills.size());
        assertEquals("administrator", bills.get(0).get("applier"));
        // The second entry is the E0102 row that save derived from the first.
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) bills.get(0).get("entries")).get(1);
        // There are nine members: the eight fixed ones plus Product.
        assertEquals(9, ((Map<?, ?>) entry.get("members")).size());
        assertEquals("E0102", ((Map<?, ?>) entry.get("members")).get("Entity"));
        // compareTo is used so that the scale of the returned BigDecimal doesn't matter.
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) entry.get("adjustData")));

        assertEquals("B", service.submitBill(number).getBillStatus());
        // Row one reads 1000 - 300 = 700 with a submit value of -300. Row two reads 500 + 200 =
        // 700 with a submit value of 0, since only the decrease is occupied.
        assertEquals("1000 700 -300 1002 500 700 0 1002", rows(number));
        assertEquals("{BudgetOccupation E0101=-300, EntityInput E0101=1000, EntityInput E0102=500}", cube().toString());
        // A bill already in status B can't be submitted a second time.
        assertEquals("单据非暂存状态，不能提交。", error(() -> service.submitBill(number)));

        // Auditing writes both adjustments under AdjustInput and releases the occupation of E0101
        // back to 0.
        assertEquals("C", service.auditBillRest(JSON.parseObject("{\"billNumber\":\"" + number + "\"}")).get("billStatus"));
        assertEquals("{AdjustInput E0101=-300, AdjustInput E0102=200, BudgetOccupation E0101=0, EntityInput E0101=1000, "
                + "EntityInput E0102=500}", cube().toString());
        assertEquals("单据非暂存状态，不能删除。", error(() -> service.deleteBill(number)));
        System.setProperty("kd.user.id", "2");
        // User 2 is not the auditor, and the user is cleared straight after so that the unaudit
        // below runs as the default user.
        assertEquals("只有审核人可以反审核单据。", error(() -> service.unauditBill(number)));
        System.clearProperty("kd.user.id");

        assertEquals("A", service.unauditBill(number).getBillStatus());
        // Unauditing sets the AdjustInput cells to 0 rather than removing them.
        assertEquals("{AdjustInput E0101=0, AdjustInput E0102=0, BudgetOccupation E0101=0, EntityInput E0101=1000, "
                + "EntityInput E0102=500}", cube().toString());
        service.submitBill(number);
        assertEquals("A", service.unsubmitBill(number).getBillStatus());
        assertEquals("0", cube().get("BudgetOccupation E0101"));
        // Unsubmitting gives the submit value back to 0 as well as the occupation cell.
        assertEquals("1000 700 0 1002 500 700 0 1002", rows(number));
        assertEquals(true, service.deleteBillRest(JSON.parseObject("{\"billNumber\":\"" + number + "\"}")).get("success"));
        // Deleting a bill in status A also removes its detail rows.
        assertEquals(0, TestDb.rows("select fentryid from t_eb_adjdetail where fentity is not null").size());

        // with occupation switched off, neither submit nor unsubmit touches it
        Database.update("update t_eb_param_setting set fparams = '{\"audittrail_adjust\":\"AdjustInput\"}'", null);
        String off = save("", "1", "E0101", -300, ",\"Product\":\"P01\"");
        service.submitBill(off);
        service.unsubmitBill(off);
        // The cell keeps the 0 left from earlier; a write here would have made it -300.
        assertEquals("0", cube().get("BudgetOccupation E0101"));
    }

    @Test
    void overallBillsKeepTheBalanceTheRowsAndThePermissions() {
        // With report type '8' on model 1, Product becomes a required member of every row, as the
        // next assertion shows.
        Database.update("update t_eb_model set freporttype = '8' where fid = 1", null);
        // The empty product fragment leaves row 1 without Product.
        assertEquals("第1行分录的产品必须录入。", error(() -> save(",\"billNumber\":\"X\"", "1", "E0101", -10, "")));
        save("A", "1", -800);
        save("B", "1", -300);
        save("C", "1", -1200);
        // D is bill type "2" with only an increase of 100, so it can't balance.
        save("D", "2", 100);
        System.setProperty("kd.user.id", "2");
        assertEquals("当前用户没有操作的权限。", error(() -> service.submitBill("A")));
        System.clearProperty("kd.user.id");

        // A occupies 800 of E0101's 1000, which leaves 200 available.
        service.submitBill("A");
        // B's decrease of 300 is more than the remaining 200.
        assertEquals("第1行分录的可用预算余额小于0，请重新调整。", error(() -> service.submitBill("B")));
        // C's -1200 would take E0101's 1000 below zero.
        assertEquals("第1行分录的调整后值小于0。", error(() -> service.submitBill("C")));
        assertEquals("调剂单的调增金额与调减金额须相等。", error(() -> service.submitBill("D")));
        assertEquals("{BudgetOccupation E0101=-800, EntityInput E0101=1000, EntityInput E0102=500}", cube().toString());
        assertEquals(1, TestDb.rows("select fid from t_eb_adjustbill where fbillstatus = 'B'").size());

        service.auditBill("A");
        assertEquals(120001L, TestDb.rows("select faudittrail from t_eb_adjustbill where fbillnumber = 'A'").get(0)[0]);
        assertEquals("{AdjustInput E0101=-800, BudgetOccupation E0101=0, EntityInput E0101=1000, EntityInput E0102=500}", cube().toString());
        // Final data is 1000 - 800 = 200, and the submit value keeps -800 after the audit.
        assertEquals("1000 200 -800 1002", rows("A"));
    }
}
