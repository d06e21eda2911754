/*
 * Exercises the budget control record query in both its forms: by dimension member values within a
 * model and business model, and by business entity plus bill ids. Results come back as JSON text,
 * which bills() reduces to billNo:Entity:Product strings. Invalid input comes back as a plain
 * message string instead of JSON. The seed puts four records in model 1 and business model 31, and
 * one control dimension row for dimension 101.
 */
package kd.epm.eb.service.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.epm.eb.service.TestDb;

class QueryControlRecordImplTest {
    private final QueryControlRecordImpl service = new QueryControlRecordImpl();

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        Database.update("INSERT INTO t_eb_bgcontrolrecord (fid, fmodelid, fbizmodelid, fbizentity, fbizid, fbillno, ftype, famount,"
                + " fcreatorid, fcreatetime, fentity, faccount, fcustomdimnumber1, fcustomdim1) VALUES"
                + " (80201, 1, 31, 'er_dailyreimbursebill', '80301', 'BX-001', '1', 100, 1, '2026-01-05 10:00:00', 1003, 1103, 'Product', 1902),"
                + " (80202, 1, 31, 'er_dailyreimbursebill', '80302', 'BX-002', '2', 250, 2, '2026-01-06 10:00:00', 1003, 1104, 'Product', 1903),"
                + " (80203, 1, 31, 'er_dailyreimbursebill', '80303', 'BX-003', '1', 80, 1, '2026-01-07 10:00:00', 1004, 1103, 'Product', 1902),"
                + " (80204, 1, 31, 'er_dailyloanbill', '80301', 'JK-001', '1', 60, 1, '2026-01-08 10:00:00', 1005, 1105, NULL, 0)", null);
        Database.update("INSERT INTO t_eb_bgcontroldim (fid, fmodel, fbizmodel, fdimension) VALUES (80211, 1, 31, 101)", null);
    }

    /**
     * Parses the returned JSON array and joins billNo, Entity and Product of each record with
     * colons, so a missing key shows as null.
     */
    private static List<String> bills(String json) {
        return ((List<?>) JSONUtils.parse(json, List.class)).stream().map(r -> (Map<?, ?>) r)
                .map(r -> r.get("billNo") + ":" + r.get("Entity") + ":" + r.get("Product")).collect(Collectors.toList());
    }

    @Test
    void recordsByDimensionValuesComeFilteredAndPaged() {
        Map<String, Object> values = new HashMap<>();
        values.put("Entity", Arrays.asList("E0101", "E0102"));
        values.put("Product", "P01");
        // Entity takes a list of numbers and Product a single number; 80202 drops out on product
        // P02 and 80204 on entity, and results come newest first.
        assertEquals(Arrays.asList("BX-003:E0102:P01", "BX-001:E0101:P01"), bills(service.queryBgControlRecord(values, 1L, 31L)));
        values.remove("Product");
        // With Product removed three records match, newest first, so page 2 of size 1 is BX-002.
        assertEquals(Arrays.asList("BX-002:E0101:P02"), bills(service.queryBgControlRecord(values, 1L, 31L, 2, 1)));
        // The record carries amount as a decimal and creator and Account as a name and a number,
        // not as ids.
        Map<?, ?> record = (Map<?, ?>) JSONUtils.parse(service.queryBgControlRecord(values, 1L, 31L, 1, 1), List.class).get(0);
        assertEquals("[BX-003, 80.0, 管理员, 2026-01-07 10:00:00, A0101]", Arrays.asList(record.get("billNo"), record.get("amount"),
                record.get("creator"), record.get("createTime"), record.get("Account")).toString());
        // A page number of 0 is rejected with a message, not an exception.
        assertEquals("分页参数须大于0，请检查。", service.queryBgControlRecord(values, 1L, 31L, 0, 10));
        values.put("Entity", "E09");
        // An unknown member number also returns a message that names the dimension and the member.
        assertEquals("维度Entity没有成员E09，请检查。", service.queryBgControlRecord(values, 1L, 31L));
        Database.update("DROP TABLE t_eb_bgcontrolrecord", null);
        // Once the table is dropped, the database error text is returned as the result.
        assertTrue(service.queryBgControlRecord(new HashMap<>(), 1L, 31L).startsWith("Table \"t_eb_bgcontrolrecord\" not found"));
    }

    @Test
    void aModelOfAnotherAppKeepsOnlyItsControlDimensions() {
        // With report type '6', Product no longer counts as a control dimension: filtering on it
        // is refused, and records carry no Product value.
        Database.update("UPDATE t_eb_model SET freporttype = '6' WHERE fid = 1", null);
        Map<String, Object> values = new HashMap<>();
        values.put("Product", "P01");
        assertEquals("维度Product不是体系的控制维度，请检查。", service.queryBgControlRecord(values, 1L, 31L));
        assertEquals(Arrays.asList("JK-001:E02:null", "BX-003:E0102:null", "BX-002:E0101:null", "BX-001:E0101:null"),
                bills(service.queryBgControlRecord(new HashMap<>(), 1L, 31L)));
    }

    @Test
    void recordsByBillIdsTakeAtMostAHundred() {
        assertEquals(Arrays.asList("BX-003:E0102:P01", "BX-001:E0101:P01"),
                bills(service.queryBgControlRecord("er_dailyreimbursebill", Arrays.asList("80301", "80303", "80399"))));
        // 101 ids, one over the limit, raise KDBizException instead of returning a message.
        List<String> ids = IntStream.rangeClosed(1, 101).mapToObj(String::valueOf).collect(Collectors.toList());
        assertEquals("接口最多查询100条参数，请修改。",
                assertThrows(KDBizException.class, () -> service.queryBgControlRecord("er_dailyreimbursebill", ids)).getMessage());
    }
}
