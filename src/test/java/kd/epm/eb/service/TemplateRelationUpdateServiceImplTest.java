/*
 * Tests that the template relation upgrade adds one relation row for each seeded template that
 * lacks one, and that a second run adds none.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class TemplateRelationUpdateServiceImplTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    @Test
    void insertsOneRelationRowPerTemplateMissingItAndNothingOnASecondRun() {
        UpgradeResult result = new TemplateRelationUpdateServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertTrue(result.isSuccess());
        List<Object[]> rows = TestDb.rows("select fid, fbasedataid, fpkid from t_eb_templaterelation order by fid");
        // In fid order, template 11 gets rows for 501 and 502 with different fpkid values, so each
        // new row needs a key of its own; the third row has fpkid 900.
        assertEquals(3, rows.size());
        assertEquals(11L, rows.get(0)[0]);
        assertEquals(501L, rows.get(0)[1]);
        assertEquals(502L, rows.get(1)[1]);
        assertEquals(900L, rows.get(2)[2]);
        assertNotEquals(rows.get(0)[2], rows.get(1)[2]);

        assertTrue(new TemplateRelationUpdateServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        assertEquals(3, TestDb.rows("select fid from t_eb_templaterelation").size());
    }
}
