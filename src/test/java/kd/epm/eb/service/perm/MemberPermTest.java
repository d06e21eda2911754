/*
 * Tests batch import, query, deletion and upgrade cleanup of dimension member permissions in model
 * M1. seed marks Entity and Account as control dimensions and adds a combined group
 * Entity#Account. It also adds record 90021, a management entry for user 1 on member 1001, which
 * ROWS excludes so each test sees only what it stored. Imports go through PermissionController
 * with JSON parsed by the batch service. Its permMap maps a dimension key to user and group
 * entries, each a list of rows of member settings. Per-key problems land in errorMap and
 * request-level problems in baseErrorMsg, while the tables show which rows were kept.
 */
package kd.epm.eb.service.perm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.member.MemberPermServiceImpl;
import kd.epm.eb.service.openapi.controller.PermissionController;

class MemberPermTest {
    /**
     * Ordering by record, entry seq and index keeps the row order stable for the array asserts.
     */
    private static final String ROWS = "select m.fdimnums, m.fuserid, m.fpermgroup, e.fmemberid, e.fviewid, e.fperm from t_eb_dimmembdataperm m"
            + " join t_eb_dimmembdatapermentry e on e.fid = m.fid where m.fid <> 90021 order by m.fid, e.fseq, e.findex";
    private final PermissionController controller = new PermissionController();
    private final MemberPermBatchServiceImpl batch = new MemberPermBatchServiceImpl();

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        // Entity and Account are under control, and together; user 1 manages Entity in part
        for (String sql : new String[]{"INSERT INTO t_eb_permcontroldim (fid, fpermcontroldim, fmodelid) VALUES (90011, 'Entity!Account', 1)",
            "INSERT INTO t_eb_permdimgroup (fid, fmodelid, fdimnums) VALUES (90012, 1, 'Entity#Account')",
            "INSERT INTO t_eb_dimmembdataperm (fid, fmodelid, fdimnums, fuserid, fpermgroup) VALUES (90021, 1, 'ENT', 1, 'M')",
            "INSERT INTO t_eb_dimmembdatapermentry (fentryid, fid, fseq, fmemberid, fperm) VALUES (90022, 90021, 0, 1001, 24)"}) {
            Database.update(sql, null);
        }
    }

    private Map<String, Object> save(String permMap) {
        // Every call imports data permissions (permGroupEnum D) for modelId 1; only the permMap
        // varies.
        return controller.memberPermBatchSaveDataPerm(batch.parseObj("{\"modelId\":1,\"permGroupEnum\":\"D\",\"permMap\":" + permMap + "}")).getData();
    }

    /**
     * pairs alternate key and value, so each key must be followed by its value.
     */
    private static Map<String, Object> params(String... pairs) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", "M1");
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    @Test
    void savesQueriesAndDeletesReadPermissions() {
        // User guest gets two rows: E01 with read and include, and E02 with read and write.
        Map<String, Object> result = save("{\"Entity\":{\"user\":{\"guest\":[[{\"number\":\"E01\",\"read\":true,\"include\":true}],"
                + "[{\"number\":\"E02\",\"read\":true,\"write\":true}]]}}}");
        assertEquals(true, result.get("successSave"));
        List<Object[]> rows = TestDb.rows(ROWS);
        assertEquals(2, rows.size());
        // guest is stored as user 2 and Entity as ENT, with E01 as member 1002 and E02 as member
        // 1005.
        assertArrayEquals(new Object[]{"ENT", 2L, "D", 1002L, 0L, 9}, rows.get(0));
        assertArrayEquals(new Object[]{"ENT", 2L, "D", 1005L, 0L, 3}, rows.get(1));

        // the read on E01 extends to its children, for the member filter as for the query
        System.setProperty("kd.user.id", "2");
        try {
            // Include on E01 carries the read to its children, so ids 1003 and 1004 appear between
            // 1002 and 1005.
            assertEquals("[1002, 1003, 1004, 1005]", DimMembPermHelper.getReadPermMembIds("Entity", 1L, 0L, 0L, true).toString());
        } finally {
            System.clearProperty("kd.user.id");
        }
        List<Map<String, Object>> perms = controller.queryMemberPerm(params("dimNumber", "Entity", "userNumber", "guest")).getData();
        assertEquals("[E01, E0101, E0102, E02]", perms.stream().map(m -> m.get("number")).collect(Collectors.toList()).toString());
        // Only E02 was granted write, and it is the last of the four members.
        assertEquals(true, perms.get(3).get("write"));
        List<Map<String, Object>> records = controller.queryMemberPermRecord(params("userNumber", "guest")).getData();
        assertEquals(2, records.size());
        assertEquals("guest", records.get(0).get("number"));
        // The REST variant groups by dimension, then user type, then user, and rebuilds each saved
        // row with every flag spelled out, using false where none was given.
        Map<String, Object> grouped = new MemberPermServiceImpl().queryMemberPermRecordRest(params("dimNumber", "Entity"));
        assertEquals("{Entity={user={guest=[[{number=E01, member=true, read=true, write=false, give=false, include=true}],"
                + " [{number=E02, member=true, read=true, write=true, give=false, include=false}]]}}}", grouped.toString());

        Map<String, Object> del = params("userNumber", "guest");
        // delMemberNumbers maps a dimension to rows, each a list of member numbers, as in the
        // import format.
        del.put("delMemberNumbers", Collections.singletonMap("Entity", Collections.singletonList(Collections.singletonList("E02"))));
        assertEquals(1, controller.deleteMemberPerm(del).getData().get("delCount"));
        // The REST delete takes the same structure as a JSON string. After both deletes, guest has
        // no record left.
        assertEquals(true, new MemberPermServiceImpl().deleteMemberPermRest(params("userNumber", "guest", "delMemberNumbers", "{\"Entity\":[[\"E01\"]]}")).get("status"));
        assertTrue(TestDb.rows("select fid from t_eb_dimmembdataperm where fuserid = 2").isEmpty());

        // An unknown user number comes back as a message on the result rather than as an
        // exception.
        CustomApiResult<List<Map<String, Object>>> unknown = controller.queryMemberPerm(params("dimNumber", "Entity", "userNumber", "nobody"));
        assertEquals("编码为nobody的用户不存在", unknown.getMessage());
    }

    @Test
    void rejectsBadRowsAndSavesNothingOfThem() {
        // Each row is one case: an unknown user, a give on E01#A01 that its child E0101#A0101
        // contradicts, a repeated row, an unknown member, a parent and child with the same flags,
        // and a key, Product, that is not among the model's permission dimensions.
        Map<String, Object> result = save("{\"Entity#Account\":{\"user\":{\"nobody\":[[{\"number\":\"E01\",\"read\":true},{\"number\":\"A01\"}]],"
                + "\"guest\":[[{\"number\":\"E01\",\"read\":true,\"give\":true},{\"number\":\"A01\"}],[{\"number\":\"E0101\",\"give\":false},{\"number\":\"A0101\"}]]},"
                + "\"group\":{\"G1\":[[{\"number\":\"E02\",\"read\":true},{\"number\":\"A02\"}],[{\"number\":\"E02\",\"read\":true},{\"number\":\"A02\"}],"
                + "[{\"number\":\"E09\",\"read\":true},{\"number\":\"A02\"}],"
                + "[{\"number\":\"E01\",\"read\":true},{\"number\":\"A01\"}],[{\"number\":\"E0101\",\"read\":true},{\"number\":\"A0101\"}]]}},\"Product\":{}}");
        // Request-level problems, the skipped user and the Product key, go to baseErrorMsg rather
        // than errorMap.
        assertEquals("[用户nobody不存在，已跳过对应数据, 授权维度Product不在对应体系的授权维度中]", result.get("baseErrorMsg").toString());
        // Each clash is reported from both sides, so the parent and the child of one pair each get
        // a message.
        assertEquals("{Entity#Account={user={guest=[维度组合E01!1#A01!1与下级维度组合E0101!1#A0101!1的授权权限逻辑不一致, "
                + "维度组合E0101!1#A0101!1与上级维度组合E01!1#A01!1的授权权限逻辑不一致]}, "
                + "group={G1=[维度成员E0101!1#A0101!1与维度成员E01!1#A01!1权限设置一致且成员间存在上下级关系，请检查。, 维度Entity#Account存在E02!1#A02!1重复数据, "
                + "维度Entity成员E09为空或者不存在, 维度成员E01!1#A01!1与维度成员E0101!1#A0101!1权限设置一致且成员间存在上下级关系，请检查。]}}}",
                result.get("errorMap").toString());
        // only the read of E01#A01 is saved, without the give that clashes with its child
        List<Object[]> rows = TestDb.rows(ROWS);
        // Only guest's read on E01#A01 survives, stored under ENT#ACC as one entry per member of
        // the combination.
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{"ENT#ACC", 2L, "D", 1002L, 0L, 1}, rows.get(0));
        assertArrayEquals(new Object[]{"ENT#ACC", 2L, "D", 1102L, 0L, 1}, rows.get(1));
        // a row related to that stored one with the same flags, given by read alone, is a repeat too
        assertEquals("{Entity#Account={user={guest=[维度成员E0102!1#A0101!1与维度成员E01!1#A01!1权限设置一致且成员间存在上下级关系，请检查。]}}}",
                save("{\"Entity#Account\":{\"user\":{\"guest\":[[{\"number\":\"E0102\",\"read\":true},{\"number\":\"A0101\"}]]}}}").get("errorMap").toString());

        // an error in a later key fails the batch, with its message
        Map<String, Object> failed = save("{\"Entity\":{\"user\":{\"guest\":[[{\"number\":\"E02\",\"read\":true}]]}},"
                + "\"Entity#Account\":{\"user\":{\"guest\":null}}}");
        // Rows given as null throw inside the later key, and the batch then reports successSave
        // false with the exception named in baseErrorMsg.
        assertEquals(false, failed.get("successSave"));
        assertTrue(failed.get("baseErrorMsg").toString().contains("NullPointerException"), failed.toString());

        // a management group, and a user without the import permission, save nothing
        Map<String, Object> wrong = controller.memberPermBatchSaveDataPerm(batch.parseObj("{\"modelId\":1,\"permGroupEnum\":\"M\",\"permMap\":{\"Entity\":{}}}")).getData();
        // The data-permission service refuses permGroupEnum M before looking at permMap.
        assertEquals("[导入管理权限时未正确设置permGroupEnum为D]", wrong.get("baseErrorMsg").toString());
        // Once the user's permission detail and management record 90021 are both removed, the
        // current user has no rights on the model, so even an empty permMap is refused.
        Database.update("DELETE FROM t_perm_userpermdetail WHERE fid = 'P90001'", null);
        Database.update("DELETE FROM t_eb_dimmembdataperm WHERE fid = 90021", null);
        assertEquals("[当前用户没有当前导入体系的操作权限]", save("{\"Entity\":{}}").get("baseErrorMsg").toString());
    }

    @Test
    void savesManagementPermissionsForTheModelsManager() {
        // A management import: E01 with include, E0101 with view EV1, and an unknown E09 under
        // group G1.
        String request = "{\"modelId\":1,\"permGroupEnum\":\"M\",\"permMap\":{\"Entity\":{\"user\":{\"guest\":[[{\"number\":\"E01\",\"include\":true}],"
                + "[{\"number\":\"E0101\",\"viewNumber\":\"EV1\"}]]},\"group\":{\"G1\":[[{\"number\":\"E09\"}]]}}}}";
        ManagerPermBatchServiceImpl manager = new ManagerPermBatchServiceImpl();
        // The manager service refuses this request until the model's creator is set.
        assertFalse((Boolean) manager.batchSaveDataPerm(manager.parseObj(request)).get("successSave"));
        // Making user 1 the creator of model 1 lets the same request through. E09 alone lands in
        // errorMap, and the rest is saved.
        Database.update("UPDATE t_eb_model SET fcreatorid = 1 WHERE fid = 1", null);
        Map<String, Object> result = controller.managerPermBatchSaveDataPerm(manager.parseObj(request)).getData();
        assertEquals(true, result.get("successSave"));
        assertEquals("{Entity={group={G1=[维度Entity成员E09为空或者不存在]}}}", result.get("errorMap").toString());
        List<Object[]> rows = TestDb.rows(ROWS);
        assertArrayEquals(new Object[]{"ENT", 2L, "M", 1002L, 0L, 24}, rows.get(0));
        // The view number is stored on the E0101 entry as fviewid 2001, while entries without one
        // keep 0.
        assertArrayEquals(new Object[]{"ENT", 2L, "M", 1003L, 2001L, 16}, rows.get(1));
    }

    @Test
    void upgradeKeepsTheLatestOfDuplicateRecordsAndBacksUpTheOthers() {
        // Records 90031 and 90032 share model, dimension, user, range and group D and differ only
        // in fmodifytime. Record 90033 is in group M.
        Database.update("INSERT INTO t_eb_dimmembdataperm (fid, fmodelid, fdimnums, fuserid, fbizctrlrangeid, fpermgroup, fmodifytime) VALUES"
                + " (90031, 1, 'ENT', 2, 0, 'D', '2026-02-01 10:00:00'), (90032, 1, 'ENT', 2, 0, 'D', '2026-01-01 10:00:00'),"
                + " (90033, 1, 'ENT', 2, 0, 'M', '2026-01-01 10:00:00')", null);
        Database.update("INSERT INTO t_eb_dimmembdatapermentry (fentryid, fid, fseq, fmemberid, fperm) VALUES"
                + " (90041, 90031, 0, 1005, 3), (90042, 90032, 0, 1002, 1), (90043, 90033, 0, 1001, 16)", null);
        // The upgrade keeps the more recently modified D record, 90031, and also keeps 90033,
        // whose group differs.
        assertTrue(new DelRepMemberPermService().afterExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        assertEquals("[90021, 90031, 90033]", TestDb.rows("select fid from t_eb_dimmembdataperm order by fid").stream()
                .map(r -> r[0]).collect(Collectors.toList()).toString());
        // The older record's entries go with it, and copies of the record and its entry are
        // written to the _bak tables.
        assertTrue(TestDb.rows("select fid from t_eb_dimmembdatapermentry where fid = 90032").isEmpty());
        assertArrayEquals(new Object[]{90032L, "D"}, TestDb.rows("select fid, fpermgroup from t_eb_dimmembdataperm_bak").get(0));
        assertArrayEquals(new Object[]{90042L, 1002L}, TestDb.rows("select fentryid, fmemberid from t_eb_dimmembdatapermentry_bak").get(0));
    }
}
