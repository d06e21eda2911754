/*
 * Checks MemberQuoteServiceImpl against a TestDb that is reset before each test and then seeded
 * with four quote rows, saved through the service itself. The quote helper builds a MemberQuoteDao
 * with model 1 and business model 31 fixed. The check helper turns alternating option strings into
 * the options map for checkQuoteResultV2, always on model 1 and dimension 101, and returns the
 * result's string form. Each test then compares quote-check messages, resource and member lookups,
 * deletion and combination filtering.
 */
package kd.epm.eb.service.memberQuote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.service.TestDb;

class MemberQuoteServiceImplTest {
    /**
     * JUnit's default lifecycle creates a new test instance per test method, so each test gets its
     * own service; shared state lives only in TestDb.
     */
    private final MemberQuoteServiceImpl service = new MemberQuoteServiceImpl();

    /**
     * The business model is always 31, so filterQuote calls on 31 see every seeded quote. The seed
     * uses resource 1 for template T1, 4 for report RPT1 and 5 for DATA1, and the expected
     * messages name them the same way.
     */
    private static MemberQuoteDao quote(long dimensionId, long memberId, long viewId, int resource, long resourceId, String number) {
        MemberQuoteDao quote = new MemberQuoteDao();
        quote.setModelId(1L);
        quote.setDimensionId(dimensionId);
        quote.setMemberId(memberId);
        quote.setViewId(viewId);
        quote.setBizModelId(31L);
        quote.setResource(resource);
        quote.setResourceId(resourceId);
        quote.setQuoteNumber(number);
        return quote;
    }

    /**
     * Options are read in pairs of key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException at options[i + 1]. Values stay strings: check(1002, 1,
     * "checkChild", "true") passes {checkChild="true"}, unlike the Boolean and Long values passed
     * directly at the checkQuoteResult call.
     */
    private String check(long memberId, int type, String... options) {
        Map<String, Object> opt = new HashMap<>();
        for (int i = 0; i < options.length; i += 2) {
            opt.put(options[i], options[i + 1]);
        }
        return service.checkQuoteResultV2(1L, 101L, memberId, type, opt).toString();
    }

    @BeforeEach
    void seed() throws Exception {
        // The reset must come first, so every test sees exactly these four rows; the row count of
        // 3 asserted later depends on it.
        TestDb.reset();
        // template T1 quotes E0101 and P01, report RPT1 E0102 in the view EV1, DATA1 holds data on E0101 there
        service.save(Arrays.asList(quote(101, 1003, 0, 1, 80101, "T1"), quote(110, 1902, 0, 1, 80101, "T1"),
                quote(101, 1004, 2001, 4, 80102, "RPT1"), quote(101, 1003, 2001, 5, 80103, "DATA1")));
    }

    @Test
    void aSavedQuoteIsReportedUntilDeleted() {
        // The first row for resource 80101, ordered by member, is member 1003. It carries model,
        // dimension and member numbers, resource "01" and creator 1, none of which the quote
        // helper set.
        assertEquals(Arrays.asList("M1", "Entity", "E0101", "01", 1L), Arrays.asList(TestDb.rows("select fmodelnumber, fdimensionnumber,"
                + " fmembernumber, fresource, fcreatorid from t_eb_member_quote where fresourceid = 80101 order by fmemberid").get(0)));
        // Member 1002 has no quote of its own. With checkChild, the message lists its quoted
        // children: E0101 by T1 and DATA1, and E0102 by RPT1. Without the option, the next line
        // gets false and an empty message.
        assertEquals("(true,成员E0101已被引用：模板 T1、数据 DATA1；成员E0102已被引用：报表 RPT1)", check(1002, 1, "checkChild", "true"));
        assertEquals("(false,)", check(1002, 1));
        // the view member row 2012 (E01) of EV1, its children quoted in that view, reports left out
        assertEquals("(true,成员E0101已被引用：数据 DATA1)", service.checkQuoteResult(1L, 101L, 2012L, MemberTypeEnum.VIEW_MEMBER,
                Map.of("viewId", 2001L, "checkChild", true, "onlyCurrView", true, "checkReport", false)).toString());
        // dataCheck "false" drops DATA1, but T1 is still reported even though it was saved with
        // view 0. Without onlyCurrView, a viewId does not narrow the check to that view.
        assertEquals("(true,成员E0101已被引用：模板 T1)", check(1003, 1, "viewId", "2001", "dataCheck", "false"));

        // Of the three resources, only the template 80101 comes back. The report 80102 on 1004 and
        // the data 80103 on 1003 are not returned.
        assertEquals(Collections.singleton(80101L), service.queryQuote(1L, 101L, Set.of(1003L, 1004L), 1));
        // Only 1003 has a data quote in view 2001, through DATA1; 1004 is quoted there only by the
        // report.
        assertEquals(Collections.singleton(1003L), service.queryDataQuote(1L, 101L, 2001L, Set.of(1003L, 1004L)));
        assertEquals(true, service.delete(1, Collections.singleton(80101L)));
        // Once resource 80101 is deleted, 1003 keeps only its DATA1 quote, which dataCheck "false"
        // leaves out, so the result is false.
        assertEquals("(false,)", check(1003, 1, "dataCheck", "false"));
    }

    @Test
    void filtersResourcesByMemberCombinations() {
        Set<Long> t1 = Collections.singleton(80101L);
        List<Map<Long, Long>> entityAndProduct = List.of(Map.of(101L, 1003L, 110L, 1902L));
        List<Map<Long, Long>> entityAndAccount = List.of(Map.of(101L, 1003L, 102L, 1103L));
        // T1 quotes entity 1003 and product 1902, so the first combination matches. Adding account
        // 1103, which T1 does not quote, makes strict filterQuote drop T1.
        assertEquals(t1, service.filterQuote(1L, 31L, t1, null, entityAndProduct));
        assertEquals(Collections.emptySet(), service.filterQuote(1L, 31L, t1, null, entityAndAccount));
        // the template quotes no account: any account does
        assertEquals(t1, service.filterQuoteNew(1L, 31L, t1, null, entityAndAccount));
        // a saved quote replaces the resource's quotes: T1 now quotes a period variable, which stands for FY2026.M01
        service.save(Collections.singletonList(quote(103, 80999, 0, 1, 80101, "T1")));
        // The fourth argument maps the quoted member 80999 to 1204, so the combination of
        // dimension 103 with member 1204 matches T1.
        assertEquals(t1, service.filterQuote(1L, 31L, t1, Map.of(80999L, 1204L), List.of(Map.of(103L, 1204L))));
        assertEquals(Collections.emptySet(), service.filterQuote(1L, 31L, t1, null, entityAndProduct));
        // Resource kind 9 is refused with KDBizException, and nothing from that save is stored, so
        // the count below stays 3.
        assertThrows(KDBizException.class, () -> service.save(Collections.singletonList(quote(101, 1003, 0, 9, 80104, "X"))));
        assertEquals(3, TestDb.rows("select fid from t_eb_member_quote").size());
    }
}
