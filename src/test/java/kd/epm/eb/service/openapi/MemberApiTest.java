package kd.epm.eb.service.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.member.MemberF7ServiceImpl;
import kd.epm.eb.service.openapi.impl.MemberQueryImpl;

class MemberApiTest {
    private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static MemberQueryImpl impl() {
        return MemberQueryImpl.get(new LogStats("test:"));
    }

    private static List<Object> query(Map<String, Object> params, String key) {
        return impl().query(params).stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    @Test
    void queryFiltersByNumbersViewsDatasetsAndPermissionWithPeriodTypesAndProperties() {
        List<Map<String, Object>> all = impl().query(params("modelNumber", "M1", "dimNumber", "Entity"));
        assertEquals(Arrays.asList("Entity", "E01", "E0101", "E0102", "E02"), all.stream().map(m -> m.get("number")).collect(Collectors.toList()));
        assertEquals("东部", all.get(1).get("prop.Region.East.name"));
        assertEquals("E01", all.get(2).get("parent.number"));
        assertEquals(Arrays.asList(1003L, 1004L), query(params("modelNumber", "M1", "dimNumber", "Entity", "viewNumber", "EV1",
                "members", "E0101,E0102"), "id"));
        assertEquals(Arrays.asList("1", "3", "4"), query(params("modelNumber", "M1", "dimNumber", "BudgetPeriod",
                "members", Arrays.asList("FY2026", "FY2026.Q1", "FY2026.M01")), "type"));
        assertEquals(4, query(params("modelNumber", "M1", "dimNumber", "Account", "datasetNumber", "DS1"), "id").size());

        // Entity under permission control: user 1 manages E01 and, the entry extending, its descendants
        Database.update("INSERT INTO t_eb_permcontroldim (fid, fpermcontroldim, fmodelid) VALUES (60201, 'Entity!Account', 1)", new Object[0]);
        Database.update("INSERT INTO t_eb_dimmembdataperm (fid, fmodelid, fdimnums, fuserid) VALUES (60211, 1, 'ENT', 1)", new Object[0]);
        Database.update("INSERT INTO t_eb_dimmembdatapermentry (fentryid, fid, fmemberid, fperm) VALUES (60212, 60211, 1002, 24), "
                + "(60213, 60211, 1005, 1)", new Object[0]);
        assertEquals(Arrays.asList("E01", "E0101", "E0102"), query(params("modelNumber", "M1", "dimNumber", "Entity"), "number"));

        KdAssert.message("维度成员过滤条件不正确。", () -> impl().query(params("modelNumber", "M1", "dimNumber", "Entity", "members", "E02")));
        assertTrue(impl().query(params("modelNumber", "M1", "dimNumber", "Entity", "members", "E02", "queryDataThrowEx", false)).isEmpty());
        KdAssert.message("参数dimNumber为空", () -> impl().query(params("modelNumber", "M1")));
        KdAssert.message("编码为EV9的视图不存在", () -> impl().query(params("modelNumber", "M1", "dimNumber", "Entity", "viewNumber", "EV9")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void queryByDatasetTakesTheBusinessModelViewsAndBatchCollectsMessages() {
        Database.update("UPDATE t_eb_model SET freporttype = '4' WHERE fid = 1", new Object[0]);
        Database.update("DELETE FROM t_eb_viewmember WHERE fid = 2014", new Object[0]);
        List<Map<String, Object>> members = impl().queryByDataset(params("modelNumber", "M1", "datasetNumber", "DS1",
                "dimNumber", "Entity", "memberNumber", "E01", "range", "40"));
        assertEquals(Arrays.asList("E01", "E0101"), members.stream().map(m -> m.get("number")).collect(Collectors.toList()));
        KdAssert.message("编码为E0102的维度成员不存在", () -> impl().queryByDataset(params("modelNumber", "M1",
                "datasetNumber", "DS1", "dimNumber", "Entity", "memberNumber", "E0102")));

        Map<String, Object> batch = impl().batchQueryByDataset(params("modelNumber", "M1", "datasetNumber", "DS1", "isCheckMain", "1",
                "isShortNumber", "1", "members", Arrays.asList(params("dimNumber", "ENT", "memberNumber", "E01", "range", "20"),
                        params("dimNumber", "ACC", "memberNumber", "A01", "range", "9"))));
        List<List<Map<String, Object>>> result = (List<List<Map<String, Object>>>) batch.get("result");
        assertEquals("E0101", result.get(0).get(0).get("number"));
        assertEquals("range参数9不符合参数要求", result.get(1).get(0).get("message"));
        String message = (String) batch.get("message");
        assertTrue(message.startsWith("编码为BP,VER,DT,CT,AT,CUR,MET的维度为必要维度，此次查询未包含\r\n编码为ACC的维度为必要维度，此次查询未查询到成员"), message);
        assertEquals("编码为DS9的数据集不存在", impl().batchQueryByDataset(params("modelNumber", "M1", "datasetNumber", "DS9")).get("message"));
    }

    @Test
    void hierarchyListsMemberPaths() {
        List<String[]> rows = impl().hierarchy(params("modelNumber", "M1", "dimNumber", "Entity", "memberNumber", "E01", "range", "ALL"));
        assertEquals("[NUMBER, PARENT]|[E01, Entity]|[E0101, E01]|[E0102, E01]",
                rows.stream().map(Arrays::toString).collect(Collectors.joining("|")));
        assertEquals(6, impl().hierarchy(params("modelNumber", "M1", "dimNumber", "Entity")).size());
        KdAssert.message("编码为M9的体系不存在", () -> impl().hierarchy(params("modelNumber", "M9", "dimNumber", "Entity")));
    }

    @Test
    void f7ServiceEncryptsTheSelectorParameter() throws Exception {
        String selected = "[{\"dataMap\":{\"id\":\"1002\",\"scope\":\"40\"}},{\"dataMap\":{\"id\":\"1003\"}}]";
        KdAssert.message("The AES key setting kd.eb.aes.key is missing.", () -> new MemberF7ServiceImpl().openSingleF7(
                params("databaseNumber", "M1", "dimensionNumber", "Entity")));
        System.setProperty("kd.eb.aes.key", KEY);
        try {
            Map<String, String> single = new MemberF7ServiceImpl().openSingleF7(params("databaseNumber", "M1",
                    "dimensionNumber", "Entity", "canSelectRoot", "false", "selected", selected));
            assertEquals("eb_memberf7_view", single.get("formId"));
            JSONObject f7 = JSON.parseObject(decrypt(single.get("paramValue")));
            assertEquals("Entity", f7.getString("dimensionNumber"));
            assertEquals(false, f7.getBoolean("canSelectRoot"));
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

    private static String decrypt(String sealed) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(KEY), "AES"),
                new GCMParameterSpec(128, bytes, 0, 12));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    /** Asserts the message of the KDBizException a call throws. */
    static final class KdAssert {
        static void message(String expected, Runnable call) {
            assertEquals(expected, assertThrows(kd.bos.exception.KDBizException.class, call::run).getMessage());
        }
    }
}
