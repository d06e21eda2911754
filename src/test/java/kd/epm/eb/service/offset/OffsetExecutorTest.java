/*
 * Runs the offset executor end to end on model M13. The seed builds six dimensions, data set DS13
 * of BM13, entity view EV13 (where G1 is a merge node over leaves S1 and S2) and five OLAP cells.
 * Tests send a JSON request through the OpenAPI controller or the micro-service, then poll the API
 * execution record until the background run has logged. Finally they read the eliminations, which
 * are the cells stored under Entity:G1.
 */
package kd.epm.eb.service.offset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.impl.Database;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.offset.mservice.OffsetExecutorMServiceImpl;
import kd.epm.eb.service.offset.openapi.controller.OffsetExecutorController;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorRequestDto;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorResponseDto;

class OffsetExecutorTest {
    /**
     * The format arguments are account, period, entity, internal company, version and value, in
     * that order. The cube is always C130030 and the data type is always Budget, and the key lists
     * dimensions alphabetically, the same order eliminations sorts on.
     */
    private static final String CELL = "INSERT INTO t_olap_cell (fcube, fkey, fvalue) VALUES ('C130030', 'Account:%s|BudgetPeriod:%s|"
            + "DataType:Budget|Entity:%s|InternalCompany:%s|Version:%s', %s)";
    // model M13: data set DS13 of BM13 with InternalCompany; in view EV13 the merge node G1 over S1 and S2
    private static final String[] MODEL = {
        "INSERT INTO t_eb_model (fid, fnumber, fshownumber, fname) VALUES (130000, 'M13', 'M13', 'M13')",
        "INSERT INTO t_eb_dimension (fid, fnumber, fmodelid, fmembermodel, fdseq) VALUES (130001, 'Entity', 130000, "
            + "'epm_entitymembertree', 1), (130002, 'InternalCompany', 130000, 'epm_icmembertree', 2), (130003, 'Account', 130000, "
            + "'epm_accountmembertree', 3), (130004, 'BudgetPeriod', 130000, 'epm_bperiodmembertree', 4), (130005, 'DataType', "
            + "130000, 'epm_datatypemembertree', 5), (130006, 'Version', 130000, 'epm_versionmembertree', 6)",
        "INSERT INTO t_eb_businessmodel (fid, fnumber, fmodelid) VALUES (130010, 'BM13', 130000)",
        "INSERT INTO t_eb_dataset (fid, fnumber, fmodelid, fbusinessmodelid) VALUES (130030, 'DS13', 130000, 130010)",
        "INSERT INTO t_eb_datasetdim (fentryid, fid, fseq, fdimensionid) SELECT fid + 30, 130030, fdseq, fid FROM t_eb_dimension "
            + "WHERE fmodelid = 130000",
        "INSERT INTO t_eb_dimensionview (fid, fnumber, fmodelid, fdimensionid) VALUES (130020, 'EV13', 130000, 130001)",
        "INSERT INTO t_eb_viewmember (fid, fviewid, fmemberid, fmodelid, fnumber, fparentid, flevel, fisleaf, fdseq, fmergernode) "
            + "VALUES (130021, 130020, 130101, 130000, 'Entity', 0, 1, '0', 1, '0'), (130022, 130020, 130102, 130000, 'G1', 130021, "
            + "2, '0', 2, '1'), (130023, 130020, 130103, 130000, 'S1', 130022, 3, '1', 3, '0'), (130024, 130020, 130104, 130000, "
            + "'S2', 130022, 3, '1', 4, '0')",
        "INSERT INTO t_eb_structofic (fid, fnumber, fparentid, fdseq, fmodelid) VALUES (130201, 'S1', 0, 1, 130000), "
            + "(130202, 'S2', 0, 2, 130000)",
        "INSERT INTO t_eb_structofbperiod (fid, fnumber, fparentid, fdseq, fmodelid, fstartdate, fenddate) VALUES (130301, 'P01', "
            + "0, 1, 130000, '2026-01-01', '2026-01-31'), (130302, 'P02', 0, 2, 130000, '2026-02-01', '2026-02-28')",
        // S1 sells 100 to S2, S2 buys 80 from S1 in P01; S1's external sale, P02 and V2 are apart
        String.format(CELL, "A1", "P01", "S1", "S2", "V1", 100), String.format(CELL, "A2", "P01", "S2", "S1", "V1", 80),
        String.format(CELL, "A1", "P01", "S1", "ICNone", "V1", 500), String.format(CELL, "A1", "P02", "S1", "S2", "V1", 70),
        String.format(CELL, "A1", "P01", "S1", "S2", "V2", 9)};

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        // The statements run in array order. The data set dimension insert selects the dimension
        // rows inserted earlier, giving entry ids fid + 30, for example 130031 for Entity, and
        // fseq taken from fdseq.
        for (String sql : MODEL) {
            Database.update(sql, new Object[0]);
        }
    }

    /**
     * Model, business model, data type and version V1 are fixed; only the period range and org
     * list vary. The V2 cell worth 9 therefore never counts.
     */
    private static String request(String start, String end, String orgs) {
        return "{\"modelNumber\":\"M13\",\"bizModelNumber\":\"BM13\",\"dataTypeNumber\":\"Budget\",\"versionNumber\":\"V1\","
                + "\"startPeriodNumber\":\"" + start + "\",\"endPeriodNumber\":\"" + end + "\",\"orgMemberList\":[" + orgs + "]}";
    }

    /**
     * The request goes through SerializationUtils into the DTO, so field names in the JSON must
     * match the DTO.
     */
    private static CustomApiResult<OffsetExecutorResponseDto> execute(String start, String end, String orgs) {
        return new OffsetExecutorController().execute(SerializationUtils.fromJsonString(request(start, end, orgs),
                OffsetExecutorRequestDto.class));
    }

    /**
     * range is written as a bare JSON number and passed on unchanged.
     */
    private static String org(String view, String org, int range) {
        return "{\"viewNumber\":\"" + view + "\",\"orgNumber\":\"" + org + "\",\"range\":" + range + "}";
    }

    /** The offset log of the run recorded under the serial number, once the background run has recorded it. */
    private static Object[] awaitLog(String serialNo) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds. The response only carries the serial number,
        // and the record appears only once the background run writes it. If it never appears, the
        // assert below fails with size 0 instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        List<Object[]> records;
        while ((records = TestDb.rows("select fbizid from t_eb_apiexecrecord where fserialno = ? and fbizentity = "
                + "'eb_offsetexecute' and foperation = 'execute'", serialNo)).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, records.size());
        // The record's fbizid is the fid of the offset log row. The row gives status, cell count,
        // org numbers and view id.
        return TestDb.rows("select fstatus, fcellcount, forgnumbers, fview from t_eb_offsetexecute where fid = ?", records.get(0)[0]).get(0);
    }

    private static List<Object[]> eliminations() {
        // The value is cast to int so asserts can compare it with Integer literals such as -100.
        return TestDb.rows("select fkey, cast(fvalue as int) from t_olap_cell where fkey like '%Entity:G1%' order by fkey");
    }

    @Test
    void controllerEliminatesTheTradingOfTheMergeNodesChildrenInTheBackground() throws Exception {
        // The org list mixes the valid EV13/G1 with an unknown view EV9 and an unknown org S9. The
        // run still starts; the bad entries come back in errorViewNumbers and errorOrgNumbers.
        CustomApiResult<OffsetExecutorResponseDto> res = execute("P01", "P01",
                org("EV13", "G1", 40) + "," + org("EV9", "G1", 10) + "," + org("EV13", "S9", 10));
        assertTrue(res.isStatus());
        // The serial number is 14 digits, '#', then 8 word characters, and it is the key awaitLog
        // searches by.
        assertTrue(res.getData().getSerialNo().matches("\\d{14}#\\w{8}"));
        assertEquals("EV9", res.getData().getErrorViewNumbers());
        assertEquals("S9", res.getData().getErrorOrgNumbers());

        // Two cells are counted: the P01, V1 trades 100 and 80 between S1 and S2. The 500 against
        // ICNone, the P02 cell and the V2 cell are outside the run.
        assertArrayEquals(new Object[]{"1", 2, "G1", 130020L}, awaitLog(res.getData().getSerialNo()));
        List<Object[]> cells = eliminations();
        assertEquals(2, cells.size());
        // Each trade is copied to Entity G1 with its account and partner kept and its value
        // negated: 100 becomes -100 and 80 becomes -80. The two are not netted against each other.
        assertArrayEquals(new Object[]{"Account:A1|BudgetPeriod:P01|DataType:Budget|Entity:G1|InternalCompany:S2|Version:V1", -100}, cells.get(0));
        assertArrayEquals(new Object[]{"Account:A2|BudgetPeriod:P01|DataType:Budget|Entity:G1|InternalCompany:S1|Version:V1", -80}, cells.get(1));
    }

    @Test
    void microServiceRunsTheSameFromAMap() throws Exception {
        // The micro-service takes the same request as a plain Map. Widening the range to P01
        // through P02 adds the P02 cell worth 70, so the log counts 3.
        Map<String, Object> res = new OffsetExecutorMServiceImpl().execute(SerializationUtils.fromJsonString(
                request("P01", "P02", org("EV13", "G1", 10)), Map.class));
        assertEquals(Boolean.TRUE, res.get("status"));
        assertArrayEquals(new Object[]{"1", 3, "G1", 130020L}, awaitLog((String) ((Map<?, ?>) res.get("data")).get("serialNo")));
        // Sorted by key, the A1 cell for P02 falls between the A1 cell for P01 and the A2 cell, so
        // index 1 holds -70.
        assertEquals(-70, eliminations().get(1)[1]);

        // An empty map fails validation. The error code is an empty string, not "BizException" as
        // through the controller, and the message names the missing model number.
        res = new OffsetExecutorMServiceImpl().execute(new HashMap<>());
        assertEquals(Boolean.FALSE, res.get("status"));
        assertEquals("", res.get("errorCode"));
        assertEquals("体系编码不能为空。", res.get("message"));
    }

    @Test
    void rejectsAnUnknownViewAReversedRangeAndOrgsWithoutAMergeNode() {
        // The cases are: an unknown view; a start period later than the end; and an org list
        // (Entity at range 10, leaf S1 at range 40) with no merge node in range.
        String[][] cases = {{"P01", "P02", org("EV9", "G1", 40), "组织视图不存在。"},
            {"P02", "P01", org("EV13", "G1", 40), "开始期间不允许晚于结束期间。"},
            {"P01", "P02", org("EV13", "Entity", 10) + "," + org("EV13", "S1", 40), "所选合并范围中无合并节点。"}};
        for (String[] c : cases) {
            CustomApiResult<OffsetExecutorResponseDto> res = execute(c[0], c[1], c[2]);
            assertFalse(res.isStatus());
            assertEquals("BizException", res.getErrorCode());
            assertEquals(c[3], res.getMessage());
        }
        // All three refusals happen before the run is recorded, so there is no log row and no G1
        // cell.
        assertTrue(TestDb.rows("select fid from t_eb_offsetexecute").isEmpty());
        assertTrue(eliminations().isEmpty());
    }
}
