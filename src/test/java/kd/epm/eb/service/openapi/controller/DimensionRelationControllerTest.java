/*
 * Tests DimensionRelationController writing, reading and deleting member pairs of relation R1,
 * which links Entity, seen through view EV1, with Product. Each test resets the database and seeds
 * R1 with its two dimension entries, and param defaults to model M1 and relation R1. Writes and
 * deletes return how many pairs changed, while bad members fail the whole call.
 */
package kd.epm.eb.service.openapi.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.TestDb;

class DimensionRelationControllerTest {
    private final DimensionRelationController controller = new DimensionRelationController();

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        Database.update("INSERT INTO t_eb_dimensionrelation (fid, fnumber, fname, fmodelid) VALUES (80001, 'R1', '组织产品', 1)", null);
        // Entity in the view EV1 (which lacks E02), Product in the dimension
        Database.update("INSERT INTO t_eb_dimensionrelation_e (fentryid, fid, fseq, fdimension, fdimview) VALUES"
                + " (80011, 80001, 1, 101, 2001), (80012, 80001, 2, 110, 0)", null);
    }

    private static Map<String, Object> param(Object... pairs) {
        // Every call names model M1 and relation R1 unless a pair overrides them.
        Map<String, Object> map = new HashMap<>(Map.of("modelNumber", "M1", "number", "R1"));
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, String> pair(String entity, String product) {
        return Map.of("Entity", entity, "Product", product);
    }

    @Test
    void writtenPairsComeBackAndGo() {
        assertEquals(3, controller.writeMember(param("members", List.of(pair("E0101", "P01"), pair("E0101", "P02"),
                pair("E0102", "P01"), pair("E0101", "P01")))).getData());
        // A pair already stored is not written again, so the count is 0.
        assertEquals(0, controller.writeMember(param("members", List.of(pair("E0101", "P02")))).getData());
        assertEquals(Arrays.asList(1003L, 1903L), Arrays.asList(TestDb.rows("select fdimension1, fdimension2 from t_eb_dimmemberrelation"
                + " where frelationid = 80001 order by fdimension2 desc").get(0)));
        assertEquals("[{number=R1, name=组织产品, dimensions=[{number=Entity, name=组织, view=EV1}, {number=Product, name=产品, view=null}]}]",
                controller.queryRelation(param()).getData().toString());
        // Asking by an Entity member returns its Product partners, grouped under the other
        // dimension.
        assertEquals("{Product=[P01, P02]}", controller.queryMember(param("dimensionNumber", "Entity", "memberNumber", "E0101")).getData().toString());
        // an unknown member in a later entry: nothing is deleted
        CustomApiResult<Integer> unknown = controller.deleteMemberRelation(param("members", List.of(Map.of("Product", "P01"), Map.of("Product", "P99"))));
        // The whole delete fails on P99, so P01's pairs remain for the next call.
        assertEquals("deleteMemberRelation-error 维度Product没有成员P99。", unknown.getErrorCode() + " " + unknown.getMessage());
        // Giving only Product P01 removes both E0101/P01 and E0102/P01.
        assertEquals(2, controller.deleteMemberRelation(param("members", List.of(Map.of("Product", "P01")))).getData());
        assertEquals("{Entity=[E0101]}", controller.queryMember(param("dimensionNumber", "Product", "memberNumber", "P02")).getData().toString());
    }

    @Test
    void mistakesFailAndWriteNothing() {
        // E02 lies outside view EV1, and the call fails even though its first pair is valid.
        CustomApiResult<Object> outOfView = controller.writeMember(param("members", List.of(pair("E0101", "P01"), pair("E02", "P01"))));
        assertEquals("write-error", outOfView.getErrorCode());
        assertEquals("维度Entity没有成员E02。", outOfView.getMessage());
        List<Map<String, String>> half = List.of(Map.of("Entity", "E0101"));
        assertEquals("缺少维度Product的成员。", controller.writeMember(param("members", half)).getMessage());
        // Neither failed call wrote a pair, not even the valid E0101/P01 from the first one.
        assertEquals(0, TestDb.rows("select fid from t_eb_dimmemberrelation").size());
        assertEquals("维度Account不在维度关系R1中。",
                controller.queryMember(param("dimensionNumber", "Account", "memberNumber", "A01")).getMessage());
        // The missing relation is reported before its members are looked at.
        assertEquals("维度关系R9不存在。", controller.deleteMemberRelation(param("number", "R9", "members", half)).getMessage());
    }
}
