/*
 * Drives the member OpenAPI controller, the member F7 service and the property value service
 * against TestDb, which is reset before each test. Query tests cover filtering by member numbers,
 * views, data sets, period types and data permission. The write helper routes addnew, update,
 * updateName, move and delete through the controller for M1/Entity, and adds view EV1 when the job
 * ends in "@EV1". The tree helper flattens a query into longnumber:level:name tokens so a whole
 * hierarchy compares as one string. Permission and quote rows inserted mid-test reach only later
 * calls in the same test.
 */
package kd.epm.eb.service.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.impl.Database;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.member.MemberF7ServiceImpl;
import kd.epm.eb.service.entity.MsResult;
import kd.epm.eb.service.openapi.controller.MemberController;
import kd.epm.eb.service.openapi.impl.PropertyValueServiceImpl;

class MemberApiTest {
    /**
     * A Base64 AES key, used both as the kd.eb.aes.key property and by decrypt to open the
     * service's sealed parameter.
     */
    private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    /**
     * Arguments are taken in key and value pairs, and keys are cast to String. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * A single controller is shared by all tests; its results depend only on TestDb.
     */
    private static final MemberController API = new MemberController();

    /**
     * Returns one field per returned member, in result order, so an assert checks both membership
     * and order.
     */
    private static List<Object> query(Map<String, Object> params, String key) {
        return API.query(params).getData().stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    /**
     * Asserts that the call failed and hands back the message, so tests compare the text in one
     * expression.
     */
    private static String fail(CustomApiResult<?> result) {
        assertFalse(result.isStatus());
        return result.getMessage();
    }

    @Test
    void queryFiltersByNumbersViewsDatasetsAndPermissionWithPeriodTypesAndProperties() {
        List<Map<String, Object>> all = API.query(params("modelNumber", "M1", "dimNumber", "Entity")).getData();
        // Members come back root first, then depth first: E01 and its children, then E02. Property
        // values are flattened into keys of the form prop.<property>.<value>.name, and the parent
        // into parent.number.
        assertEquals(Arrays.asList("Entity", "E01", "E0101", "E0102", "E02"), all.stream().map(m -> m.get("number")).collect(Collectors.toList()));
        assertEquals("东部", all.get(1).get("prop.Region.East.name"));
        assertEquals("E01", all.get(2).get("parent.number"));
        // members may be a comma-separated string; restricted to view EV1, E0101 and E0102 resolve
        // to ids 1003 and 1004.
        assertEquals(Arrays.asList(1003L, 1004L), query(params("modelNumber", "M1", "dimNumber", "Entity", "viewNumber", "EV1",
                "members", "E0101,E0102"), "id"));
        // members may also be a list, and each period's type comes back as a string, here "1", "3"
        // and "4" for the year, quarter and month numbers.
        assertEquals(Arrays.asList("1", "3", "4"), query(params("modelNumber", "M1", "dimNumber", "BudgetPeriod",
                "members", Arrays.asList("FY2026", "FY2026.Q1", "FY2026.M01")), "type"));
        assertEquals(4, query(params("modelNumber", "M1", "dimNumber", "Account", "datasetNumber", "DS1"), "id").size());

        // Entity under permission control: user 1 manages E01 and, the entry extending, its descendants
        Database.update("INSERT INTO t_eb_permcontroldim (fid, fpermcontroldim, fmodelid) VALUES (60201, 'Entity!Account', 1)", new Object[0]);
        // With Entity under permission control, user 1 gets an entry on 1002 (E01) with value 24
        // and one on 1005 (E02) with value 1. Only E01 and its children are returned: neither the
        // root nor E02.
        Database.update("INSERT INTO t_eb_dimmembdataperm (fid, fmodelid, fdimnums, fuserid) VALUES (60211, 1, 'ENT', 1)", new Object[0]);
        Database.update("INSERT INTO t_eb_dimmembdatapermentry (fentryid, fid, fmemberid, fperm) VALUES (60212, 60211, 1002, 24), "
                + "(60213, 60211, 1005, 1)", new Object[0]);
        assertEquals(Arrays.asList("E01", "E0101", "E0102"), query(params("modelNumber", "M1", "dimNumber", "Entity"), "number"));

        // Asking for E02, which the user cannot see, fails with the filter error by default.
        // queryDataThrowEx false turns the same case into an empty list.
        assertEquals("维度成员过滤条件不正确。", fail(API.query(params("modelNumber", "M1", "dimNumber", "Entity", "members", "E02"))));
        assertTrue(query(params("modelNumber", "M1", "dimNumber", "Entity", "members", "E02", "queryDataThrowEx", false), "id").isEmpty());
        assertEquals("参数dimNumber为空", fail(API.query(params("modelNumber", "M1"))));
        assertEquals("编码为EV9的视图不存在", fail(API.query(params("modelNumber", "M1", "dimNumber", "Entity", "viewNumber", "EV9"))));
    }

    @SuppressWarnings("unchecked")
    @Test
    void queryByDatasetTakesTheBusinessModelViewsAndBatchCollectsMessages() {
        // The model's report type is switched and view member 2014 is removed before the data set
        // query. The expected results show E0102 dropped from the members DS1 returns.
        Database.update("UPDATE t_eb_model SET freporttype = '4' WHERE fid = 1", new Object[0]);
        Database.update("DELETE FROM t_eb_viewmember WHERE fid = 2014", new Object[0]);
        List<Map<String, Object>> members = API.queryByDataset(params("modelNumber", "M1", "datasetNumber", "DS1",
                "dimNumber", "Entity", "memberNumber", "E01", "range", "40")).getData();
        assertEquals(Arrays.asList("E01", "E0101"), members.stream().map(m -> m.get("number")).collect(Collectors.toList()));
        assertEquals("编码为E0102的维度成员不存在", fail(API.queryByDataset(params("modelNumber", "M1",
                "datasetNumber", "DS1", "dimNumber", "Entity", "memberNumber", "E0102"))));

        // isShortNumber lets dimensions be named ENT and ACC. Each member spec gets its own list
        // in result, and the invalid range 9 yields a message entry in that list rather than
        // failing the batch.
        Map<String, Object> batch = API.batchQueryByDataset(params("modelNumber", "M1", "datasetNumber", "DS1", "isCheckMain", "1",
                "isShortNumber", "1", "members", Arrays.asList(params("dimNumber", "ENT", "memberNumber", "E01", "range", "20"),
                        params("dimNumber", "ACC", "memberNumber", "A01", "range", "9")))).getData();
        List<List<Map<String, Object>>> result = (List<List<Map<String, Object>>>) batch.get("result");
        assertEquals("E0101", result.get(0).get(0).get("number"));
        assertEquals("range参数9不符合参数要求", result.get(1).get(0).get("message"));
        String message = (String) batch.get("message");
        // With isCheckMain, the batch message lists the required dimensions left out of the query
        // and ACC, which found no members. Lines are joined by \r\n, and only the start is
        // compared since more may follow.
        assertTrue(message.startsWith("编码为BP,VER,DT,CT,AT,CUR,MET的维度为必要维度，此次查询未包含\r\n编码为ACC的维度为必要维度，此次查询未查询到成员"), message);
        // An unknown data set is reported in the data's message field, not through a failed
        // status.
        assertEquals("编码为DS9的数据集不存在", API.batchQueryByDataset(params("modelNumber", "M1", "datasetNumber", "DS9")).getData().get("message"));

        // a read on E0101 alone: the dimension's members are E0101, though it is no direct child
        Database.update("INSERT INTO t_eb_permcontroldim (fid, fpermcontroldim, fmodelid) VALUES (60201, 'Entity!Account', 1)", new Object[0]);
        // A permission entry tied to control range 31 with a read on E0101 alone makes the
        // dimension query return only E0101, skipping E01 above it.
        Database.update("INSERT INTO t_eb_dimmembdataperm (fid, fmodelid, fdimnums, fuserid, fbizctrlrangeid) VALUES (60211, 1, 'ENT', 1, 31)",
                new Object[0]);
        Database.update("INSERT INTO t_eb_dimmembdatapermentry (fentryid, fid, fmemberid, fperm) VALUES (60212, 60211, 1003, 1)", new Object[0]);
        result = (List<List<Map<String, Object>>>) API.batchQueryByDataset(params("modelNumber", "M1", "datasetNumber", "DS1",
                "members", Arrays.asList(params("dimNumber", "Entity")))).getData().get("result");
        assertEquals(Arrays.asList("E0101"), result.get(0).stream().map(m -> m.get("number")).collect(Collectors.toList()));
    }

    @Test
    void hierarchyListsMemberPaths() {
        // The first row is the NUMBER, PARENT header. Range "ALL" from E01 includes E01 itself,
        // with Entity as its parent.
        List<String[]> rows = API.hierarchy(params("modelNumber", "M1", "dimNumber", "Entity", "memberNumber", "E01", "range", "ALL")).getData();
        assertEquals("[NUMBER, PARENT]|[E01, Entity]|[E0101, E01]|[E0102, E01]",
                rows.stream().map(Arrays::toString).collect(Collectors.joining("|")));
        // Without a member, the whole dimension is listed: the header plus Entity, E01, E0101,
        // E0102 and E02 makes 6 rows.
        assertEquals(6, API.hierarchy(params("modelNumber", "M1", "dimNumber", "Entity")).getData().size());
        assertEquals("编码为M9的体系不存在", fail(API.hierarchy(params("modelNumber", "M9", "dimNumber", "Entity"))));
    }

    @Test
    void f7ServiceEncryptsTheSelectorParameter() throws Exception {
        // Selected items carry an id and an optional scope. 1002 asks for scope 40; 1003 gives
        // none and ends up with 10 in selectScopes.
        String selected = "[{\"dataMap\":{\"id\":\"1002\",\"scope\":\"40\"}},{\"dataMap\":{\"id\":\"1003\"}}]";
        // The key property is not set yet, so opening the selector fails with the missing-key
        // message.
        KdAssert.message("The AES key setting kd.eb.aes.key is missing.", () -> new MemberF7ServiceImpl().openSingleF7(
                params("databaseNumber", "M1", "dimensionNumber", "Entity")));
        // The property is set inside try/finally so it is cleared even when an assert fails; a
        // leftover key would change the first assert in a later run in the same JVM.
        System.setProperty("kd.eb.aes.key", KEY);
        try {
            Map<String, String> single = new MemberF7ServiceImpl().openSingleF7(params("databaseNumber", "M1",
                    "dimensionNumber", "Entity", "canSelectRoot", "false", "selected", selected));
            assertEquals("eb_memberf7_view", single.get("formId"));
            // paramValue is Base64 ciphertext; decrypt recovers the JSON the selector form
            // receives.
            JSONObject f7 = JSON.parseObject(decrypt(single.get("paramValue")));
            assertEquals("Entity", f7.getString("dimensionNumber"));
            assertEquals(false, f7.getBoolean("canSelectRoot"));
            // The selected ids arrive as numbers, in input order, whether or not the item had a
            // scope.
            assertEquals("[1002,1003]", f7.getString("selectIds"));

            Map<String, String> multi = new MemberF7ServiceImpl().openMultiF7(params("databaseNumber", "M1",
                    "dimensionNumber", "Entity", "selected", selected));
            f7 = JSON.parseObject(decrypt(multi.get("paramValue")));
            assertEquals("eb_memberf8", multi.get("formId"));
            assertEquals(true, f7.getBoolean("multiSelect"));
            assertEquals(40, f7.getJSONObject("selectScopes").getIntValue("1002"));
            assertEquals(10, f7.getJSONObject("selectScopes").getIntValue("1003"));
            KdAssert.message("参数dimNumber为空", () -> new MemberF7ServiceImpl().openMultiF7(params("databaseNumber", "M1")));
        } finally {
            System.clearProperty("kd.eb.aes.key");
        }
    }

    /**
     * members is the entry list itself. Any job other than the four named ones, including "delete"
     * and "delete@EV1", falls to the default delete.
     */
    private static Map<String, Object> write(String job, Object... entries) {
        Map<String, Object> params = params("modelNumber", "M1", "dimNumber", "Entity", "members", Arrays.asList(entries));
        if (job.endsWith("@EV1")) {
            params.put("viewNumber", "EV1");
        }
        switch (job.replace("@EV1", "")) {
            case "addnew":
                return API.addnew(params).getData();
            case "update":
                return API.update(params).getData();
            case "updateName":
                return API.updateName(params).getData();
            case "move":
                return API.move(params).getData();
            default:
                return API.delete(params).getData();
        }
    }

    /**
     * Region's East name is appended only for members that return a prop.Region key, so clearing
     * the property removes the suffix.
     */
    private static String tree(Map<String, Object> params) {
        return API.query(params).getData().stream().map(m -> m.get("longnumber") + ":" + m.get("level") + ":" + m.get("name")
                + (m.containsKey("prop.Region.name") ? ":" + m.get("prop.Region.East.name") : "")).collect(Collectors.joining(" "));
    }

    @Test
    void addUpdateRenameAndMoveShowInTheNextQuery() {
        // Of five entries, two succeed. E0104 has no name, E0101 already exists, and E0105's
        // parent E02 is not in view EV1, as the tree below shows.
        Map<String, Object> added = write("addnew@EV1", params("number", "E0103", "name", "南京", "parentNumber", "E01", "prop.Region", "East"),
                params("number", "E03", "name", "华南"), params("number", "E0104", "parentNumber", "E01"),
                params("number", "E0101", "name", "重复"), params("number", "E0105", "name", "苏州", "parentNumber", "E02"));
        assertEquals("[E0103, E03]", added.get("success").toString());
        assertEquals("{E0104=参数name为空, E0101=编码为E0101的维度成员已存在, E0105=编码为E02的维度成员不存在}", added.get("fail").toString());
        // E03, given no parentNumber, lands under the root at level 2. E0103 carries the Region
        // value East, shown as its name.
        assertEquals("Entity:1:组织 Entity!E01:2:华东:东部 Entity!E01!E0101:3:上海 Entity!E01!E0102:3:杭州 Entity!E01!E0103:3:南京:东部 Entity!E03:2:华南",
                tree(params("modelNumber", "M1", "dimNumber", "Entity", "viewNumber", "EV1")));

        // update sets shownumber and simplename, and an empty prop.Region clears the property; no
        // entry fails.
        assertEquals("{}", write("update", params("number", "E0103", "shownumber", "NJ", "simplename", "宁", "prop.Region", "")).get("fail").toString());
        // Entries are handled one by one: E0103 is renamed while E01, lacking a name, fails.
        assertEquals("{E01=参数name为空}", write("updateName", params("number", "E0103", "name", "南京市"), params("number", "E01")).get("fail").toString());
        // Moves apply in list order. E01 goes under E03 first, so E0101 is then a descendant of
        // E03, and E03 cannot move under it.
        assertEquals("{E03=编码为E03的维度成员不能移动到E0101下}", write("move", params("number", "E01", "parentNumber", "E03"),
                params("number", "E03", "parentNumber", "E0101")).get("fail").toString());
        // Queried without a view, the moved subtree sits one level deeper under E03. E0103 no
        // longer shows a Region name after the clear.
        assertEquals("Entity:1:组织 Entity!E02:2:华北 Entity!E03:2:华南 Entity!E03!E01:3:华东:东部 Entity!E03!E01!E0101:4:上海 "
                + "Entity!E03!E01!E0102:4:杭州 Entity!E03!E01!E0103:4:南京市", tree(params("modelNumber", "M1", "dimNumber", "Entity")));
        // The join checks that the show number and simple name reached both the view member row
        // and the t_eb_structofent_l row.
        assertEquals("NJ,宁,南京市", TestDb.rows("select v.fshownumber, v.fsimplename, v.fname from t_eb_viewmember v"
                + " join t_eb_structofent_l l on l.fid = v.fmemberid and l.fsimplename = '宁' where v.fnumber = 'E0103'").stream()
                .map(r -> r[0] + "," + r[1] + "," + r[2]).collect(Collectors.joining()));
        // Leaf flags follow the move: E03 becomes '0' now that it has E01 under it, and E02 stays
        // '1'. flevel < 4 leaves out E01's children, now at level 4.
        assertEquals("[Entity, 0][E02, 1][E03, 0][E01, 0]", TestDb.rows("select fnumber, fisleaf from t_eb_structofent"
                + " where flevel < 4 order by flongnumber").stream().map(Arrays::toString).collect(Collectors.joining()));

        // With the user set to 2, the same kind of move is refused for lack of permission. The
        // property is cleared in finally so later tests run as the default user again.
        System.setProperty("kd.user.id", "2");
        try {
            assertEquals("当前用户没有操作的权限。", fail(API.move(params("modelNumber", "M1", "dimNumber", "Entity",
                    "members", Arrays.asList(params("number", "E01", "parentNumber", "E02"))))));
        } finally {
            System.clearProperty("kd.user.id");
        }
    }

    @Test
    void deleteRemovesFreeMembersAndRefusesTheRest() {
        // E02 (1005) is quoted by template T1, and E0102 (1004) gets a property value row. The
        // property value row must be gone after the delete.
        Database.update("INSERT INTO t_eb_member_quote (fid, fmodelnumber, fdimensionnumber, fmembernumber, fquotenumber, fresource,"
                + " fmodelid, fdimensionid, fmemberid, fviewid) VALUES (70011, 'M1', 'Entity', 'E02', 'T1', '01', 1, 101, 1005, 0)", new Object[0]);
        Database.update("INSERT INTO t_eb_memberpropvalue (fid, fmemberid, fpropvalueid) VALUES (70012, 1004, 60111)", new Object[0]);
        // Each entry is refused for its own reason: E0102 is still in a view, E02 is quoted, E01
        // has children, Entity is the root, and E09 does not exist.
        Map<String, Object> refused = write("delete", params("number", "E0102"), params("number", "E02"), params("number", "E01"),
                params("number", "Entity"), params("number", "E09"));
        assertEquals("{E0102=编码为E0102的维度成员已被视图引用，不能删除, E02=成员E02已被引用：模板 T1, E01=编码为E01的维度成员有下级成员，不能删除, "
                + "Entity=编码为Entity的维度成员是根成员，不能删除, E09=编码为E09的维度成员不存在}", refused.get("fail").toString());

        // Deleting in EV1 first removes the view reference that blocked E0102, so the plain delete
        // on the next line succeeds.
        assertEquals("[E0102]", write("delete@EV1", params("number", "E0102")).get("success").toString());
        assertEquals("[E0102]", write("delete", params("number", "E0102")).get("success").toString());
        // The delete leaves nothing behind for 1004: no structure row, no _l row, no view member
        // and no property value link.
        assertEquals(0, TestDb.rows("select fid from t_eb_structofent where fid = 1004 union all select fid from t_eb_structofent_l"
                + " where fid = 1004 union all select fid from t_eb_viewmember where fmemberid = 1004 union all"
                + " select fid from t_eb_memberpropvalue where fmemberid = 1004").size());
        // E01's remaining child E0101 keeps its long number.
        assertEquals("Entity!E01!E0101", TestDb.rows("select flongnumber from t_eb_structofent where fparentid = 1002").get(0)[0]);
    }

    @Test
    void propertyValuesAreAddedAndRenamedWithinTheirProperty() {
        // add and update return plain text; the V3 variants return an MsResult with a message and
        // a code.
        PropertyValueServiceImpl service = new PropertyValueServiceImpl();
        Map<String, Object> west = params("modelNumber", "M1", "dimensionNumber", "Entity", "propertyNumber", "Region", "number", "West", "name", "西部");
        assertEquals("add success", service.add(west));
        west.put("name", "西区");
        assertEquals("update success", service.update(west));
        // West gets fdseq 2 after East's 1, and the rename keeps the row in place. Only the new
        // value has fcreater set, to 1.
        assertEquals("[East, 东部, 1, null][West, 西区, 2, 1]", TestDb.rows("select fnumber, fname, fdseq, fcreater from t_eb_custompropertyvalue"
                + " where fpropertyid = 60101 order by fdseq").stream().map(Arrays::toString).collect(Collectors.joining()));

        west.put("number", "W-1");
        // addV3 rejects a number with a hyphen before any other check.
        assertEquals("属性值编码只能包含半角数字和半角字母，请重新输入。", service.addV3(west).getMessage());
        west.put("number", "North");
        // North carries the name 西区, which West already uses, so the add fails on the name.
        // updateV3 fails because North does not exist yet.
        assertEquals("name is already exists", service.addV3(west).getMessage());
        assertEquals("number is not exists", service.updateV3(west).getMessage());
        west.put("name", "北部");
        // With a fresh name, the same number is accepted.
        assertTrue(service.addV3(west).isSuccess());
        west.put("dimensionNumber", "BudgetPeriod");
        MsResult unsupported = service.addV3(west);
        // BudgetPeriod does not support properties; the refusal carries code 500.
        assertEquals("this dimension not support property|500", unsupported.getMessage() + "|" + unsupported.getCode());
    }

    /**
     * The first 12 bytes are the GCM IV, and the rest is the ciphertext followed by a 128-bit tag.
     * doFinal throws if the tag does not verify, so a wrong key fails the test.
     */
    private static String decrypt(String sealed) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(KEY), "AES"),
                new GCMParameterSpec(128, bytes, 0, 12));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    /** Asserts the message of the KDBizException a call throws. */
    static final class KdAssert {
        /**
         * call::run adapts the Runnable to JUnit's Executable. The assert checks both the
         * exception type and its message.
         */
        static void message(String expected, Runnable call) {
            assertEquals(expected, assertThrows(kd.bos.exception.KDBizException.class, call::run).getMessage());
        }
    }
}
