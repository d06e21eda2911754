/*
 * Tests the version copy API. copyExecuteV1 returns a record id at once and the copy runs in the
 * background, so finalProgress polls getVersionExecuteProgress until the status leaves "0". The
 * test then checks the copied OLAP cells, the record and its entity rows, and the audit row. It
 * also covers the rejection paths: an unknown target version, an empty model number, a missing
 * record and a data lock.
 */
package kd.epm.eb.service.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.impl.Database;
import kd.bos.entity.api.ApiResult;
import kd.epm.eb.service.TestDb;

class VersionCopyApiServiceImplTest {
    /**
     * A single instance serves both the submit and the progress helpers.
     */
    private final VersionCopyApiServiceImpl service = new VersionCopyApiServiceImpl();

    /** Cells of DS1 under V1 for E0101 and E0102 in two periods (100, 200 and 300, 400). */
    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        List<Object[]> cells = new ArrayList<>();
        int value = 100;
        for (String entity : new String[]{"E0101", "E0102"}) {
            for (String period : new String[]{"FY2026.M01", "FY2026.M02"}) {
                cells.add(new Object[]{key(entity, period, "V1"), value});
                value += 100;
            }
        }
        Database.batch("insert into t_olap_cell (fcube, fkey, fvalue) values ('C21', ?, ?)", cells);
    }

    private static String key(String entity, String period, String version) {
        // Only BudgetPeriod, Entity and Version vary between keys, and Version is the last
        // segment. The queries therefore find target cells with like '%Version:V2'.
        return "Account:A0101|AuditTrail:EntityInput|BudgetPeriod:" + period + "|ChangeType:CurrentPeriod|Currency:CNY"
                + "|DataType:Budget|Entity:" + entity + "|Metric:Money|Product:P01|Version:" + version;
    }

    private ApiResult copy(String target, String more) {
        // The body is built by concatenation, so `more` must be empty or start with a comma to
        // keep the JSON valid.
        return service.copyExecuteV1(JSON.parseObject("{\"modelNumber\":\"M1\",\"businessModelNumber\":\"BM1\",\"srcVersion\":\"V1\","
                + "\"targetVersion\":\"" + target + "\"" + more + "}"));
    }

    /** The progress of a submitted copy once its record has left EXECUTING (waits at most 10 s). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> finalProgress(String recordId) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        ApiResult progress = service.getVersionExecuteProgress("M1", recordId);
        // Polling continues while the call fails (record not visible yet) or status is "0". The
        // failure test comes first, so the data of a failed answer is never cast. After the
        // deadline, the last data is returned as it stands.
        while ((!progress.getSuccess() || "0".equals(((Map<String, Object>) progress.getData()).get("status")))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            progress = service.getVersionExecuteProgress("M1", recordId);
        }
        return (Map<String, Object>) progress.getData();
    }

    @SuppressWarnings("unchecked")
    private static String recordId(ApiResult submitted) {
        // toString reads the id whatever number or text type the map holds. The record query
        // parses it back with Long.valueOf.
        return ((Map<String, Object>) submitted.getData()).get("recordId").toString();
    }

    @Test
    void copiesTheEntitysCellsOntoTheTargetVersionInTheBackground() throws Exception {
        // The filters keep both entities but only Budget and FY2026.M01. Two cells are expected:
        // E0101 with 100 and E0102 with 300, while the M02 values 200 and 400 stay behind.
        ApiResult submitted = copy("V2", ",\"entityNumbers\":[\"E0101\",\"E0102\"],\"datatypeNumbers\":[\"Budget\"],\"priodNumbers\":[\"FY2026.M01\"]");
        assertTrue(submitted.getSuccess());
        assertEquals("版本复制执行提交成功。", submitted.getMessage());
        Map<String, Object> progress = finalProgress(recordId(submitted));
        assertEquals("1", progress.get("status"));
        assertEquals(100, progress.get("progress"));
        assertEquals("执行成功", progress.get("msg"));

        List<Object[]> copied = TestDb.rows("select fkey, fvalue from t_olap_cell where fkey like '%Version:V2' order by fkey");
        assertEquals(2, copied.size());
        assertEquals(key("E0101", "FY2026.M01", "V2"), copied.get(0)[0]);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 100 and 100.00 would differ.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) copied.get(0)[1]));
        assertEquals(key("E0102", "FY2026.M01", "V2"), copied.get(1)[0]);
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) copied.get(1)[1]));
        // one entity row per entity
        List<Object[]> records = TestDb.rows("select r.fstatus, r.fmsg, e.fentity from t_eb_versioncopyrecord r join t_eb_copyrecordentity e"
                + " on e.fid = r.fid where r.fid = ? order by e.fentity", Long.valueOf(recordId(submitted)));
        // Each row is rendered with Arrays.toString and the rows are concatenated. The expectation
        // is status 1 and the success message for both entity ids.
        assertEquals("[1, 版本复制成功。, 1003][1, 版本复制成功。, 1004]", records.stream().map(Arrays::toString).collect(Collectors.joining()));
        // One successful copy should leave exactly one VersionCopy audit row for cube C21.
        assertEquals(1, TestDb.rows("select fid from t_eb_olapdataaudit where fevent = 'VersionCopy' and fcubenumber = 'C21'").size());
    }

    @Test
    void rejectsABadRequestAndFailsTheRecordOfACopyThatBreaks() throws Exception {
        // An unknown target member is rejected at submission with a message, and no data is
        // written.
        ApiResult unknown = copy("V9", ",\"entityNumbers\":[\"E0101\"]");
        assertFalse(unknown.getSuccess());
        assertEquals("维度成员V9不存在。", unknown.getMessage());
        assertEquals("传入的体系编码为空,请检查。", service.getVersionExecuteProgress("", "1").getMessage());
        assertEquals("暂无相关记录。", service.getVersionExecuteProgress("M1", "1").getMessage());
        assertEquals(0, TestDb.rows("select fkey from t_olap_cell where fkey like '%Version:V2'").size());

        // different source and target trails and no entity: accepted, then the copy breaks on the missing entities
        Map<String, Object> progress = finalProgress(recordId(copy("V2", ",\"srcTrial\":[\"AuditTrail\"],\"tarTrial\":[\"EntityInput\"]")));
        assertEquals("2", progress.get("status"));
        assertTrue(progress.get("msg").toString().startsWith("版本复制执行失败："));
        assertEquals(0, TestDb.rows("select fkey from t_olap_cell where fkey like '%Version:V2'").size());

        // The lock row covers model 1, data set 21, version 1303 and entity 1004. A copy naming
        // both entities is then expected to be refused with the lock message.
        Database.update("insert into t_eb_datalock (fid, fmodelid, fdatasetid, fversionid, fentityid) values (110001, 1, 21, 1303, 1004)", new Object[0]);
        assertEquals("方案范围内数据已被锁定，不允许进行复制。", copy("V2", ",\"entityNumbers\":[\"E0101\",\"E0102\"]").getMessage());
    }
}
