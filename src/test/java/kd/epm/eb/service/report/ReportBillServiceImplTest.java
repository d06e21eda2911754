/*
 * Tests ReportBillServiceImpl's two JSON string endpoints. submitReports validates a request
 * naming model, scheme, organization, period, data type, version and templates. It returns at once
 * with a batch number and submits each template's report in the background. querySubmitResults
 * then reads the per-template records stored under that batch. Bad requests are rejected
 * synchronously with a message, no batch number and no submit records.
 */
package kd.epm.eb.service.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.TestDb;

class ReportBillServiceImplTest {
    private final ReportBillServiceImpl service = new ReportBillServiceImpl();

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    private JSONObject submit(String scheme, String org, String templates) {
        // The request is built by concatenation, so templates must already be a JSON array
        // literal.
        return JSON.parseObject(service.submitReports("{\"modelNumber\":\"M1\",\"schemeNumber\":\"" + scheme
                + "\",\"submitOrgNumber\":\"" + org + "\",\"periodNumber\":\"FY2026\",\"dataTypeNumber\":\"Budget\","
                + "\"versionNumber\":\"V1\",\"templateNumbers\":" + templates + "}"));
    }

    @Test
    void submitsTheReportsOfTheOrgInTheBackgroundAndReportsEachTemplate() throws Exception {
        JSONObject res = submit("RS1", "E0101", "[\"T1\",\"T2\",\"T3\",\"T9\"]");
        assertTrue(res.getBooleanValue("status"));
        assertEquals("接口调用成功。", res.getString("message"));
        String batchNo = res.getString("batchNo");
        // The batch number is fourteen digits, a #, then eight word characters.
        assertTrue(batchNo.matches("\\d{14}#\\w{8}"));
        // Submission runs in the background, so the test polls for up to ten seconds until there
        // is one record per template, four here, before querying.
        long deadline = System.currentTimeMillis() + 10000;
        while (TestDb.rows("select fid from t_eb_rptsubmitrecord where fbatchno = ?", batchNo).size() < 4
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        JSONObject result = JSON.parseObject(service.querySubmitResults(batchNo));
        assertTrue(result.getBooleanValue("status"));
        // T1 and T2 are submitted. T3's report is refused because of its state, and T9 is not a
        // template, yet each failure still gets its own result entry.
        assertEquals(2, result.getIntValue("successCount"));
        assertEquals(2, result.getIntValue("failCount"));
        JSONArray items = result.getJSONArray("submitResults");
        assertEquals(4, items.size());
        String[][] expected = {
            {"T1", "true", "RP-0001", "B", "提交成功。"}, {"T2", "true", "RP-0002", "B", "提交成功。"},
            {"T3", "false", "RP-0003", "B", "报表“RP-0003”不在编制中，不能提交。"}, {"T9", "false", null, null, "模板“T9”不存在。"}};
        for (int i = 0; i < 4; i++) {
            JSONObject item = items.getJSONObject(i);
            assertArrayEquals(expected[i], new String[]{item.getString("templateNumber"), item.getString("submitStatus"),
                item.getString("billNumber"), item.getString("reportState"), item.getString("submitMessage")});
            assertEquals("E0101", item.getString("submitOrgNumber"));
        }
        // All three existing reports end in status B, but only the two submitted ones record a
        // submitter and a submit time.
        assertEquals(3, TestDb.rows("select fid from t_eb_reportprocess where fstatus = 'B'").size());
        assertEquals(2, TestDb.rows("select fid from t_eb_reportprocess where fsubmitter = 1 and fsubmittime is not null").size());
    }

    @Test
    void rejectsABadRequestWithoutABatch() {
        // An empty string and a request without a submit organization both fail before any
        // template check.
        String[][] cases = {
            {"", "请求参数不能为空。"},
            {"{\"modelNumber\":\"M1\",\"schemeNumber\":\"RS1\"}", "提交组织编码不能为空。"}};
        for (String[] c : cases) {
            JSONObject res = JSON.parseObject(service.submitReports(c[0]));
            assertFalse(res.getBooleanValue("status"));
            assertEquals(c[1], res.getString("message"));
            assertNull(res.getString("batchNo"));
        }
        assertEquals("模板编码集合不能为空。", submit("RS1", "E0101", "[]").getString("message"));
        assertEquals("编制方案“RS9”不存在。", submit("RS9", "E0101", "[\"T1\"]").getString("message"));
        // E01 is not a detail organization and E02 is unknown. RS2 exists but has no release
        // record.
        assertEquals("提交组织“E01”为非明细组织。", submit("RS1", "E01", "[\"T1\"]").getString("message"));
        assertEquals("提交组织“E02”不存在。", submit("RS1", "E02", "[\"T1\"]").getString("message"));
        assertEquals("方案的下达记录不存在。", submit("RS2", "E0101", "[\"T1\"]").getString("message"));
        // None of the rejected calls created a submit record.
        assertEquals(0, TestDb.rows("select fid from t_eb_rptsubmitrecord").size());

        assertEquals("批次号不能为空。", JSON.parseObject(service.querySubmitResults("")).getString("message"));
        // A batch number with no records gets its own message, distinct from an empty batch
        // number.
        assertEquals("批次号查询不到任何记录。", JSON.parseObject(service.querySubmitResults("x#y")).getString("message"));
    }
}
