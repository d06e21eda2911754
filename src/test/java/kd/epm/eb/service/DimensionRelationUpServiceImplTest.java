/*
 * Tests the dimension relation upgrade. According to the assertions, it moves the two dimension
 * columns of relations without entry rows into numbered entries, sets faffectrange to 1 on the
 * relations it moved, and rewrites member pairs into fdimension1 and fdimension2. Before each
 * test, seed adds three relations, one entry and three member rows on top of the shared seed.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;

class DimensionRelationUpServiceImplTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        // Relation 50303 already has an entry and must be left alone; 50302 names dimension 59998,
        // which the model lacks until the second test adds it.
        for (String sql : new String[]{
            "INSERT INTO t_eb_dimensionrelation (fid, fmodelid, fdimension1, fdimensionview1, fdimension2, fdimensionview2) VALUES"
                + " (50301, 1, 101, 0, 110, 0), (50302, 1, 102, 0, 59998, 0), (50303, 1, 104, 0, 105, 0)",
            "INSERT INTO t_eb_dimensionrelation_e (fentryid, fid, fseq, fdimension, fdimview) VALUES (50311, 50303, 1, 104, 0)",
            "INSERT INTO t_eb_dimmemberrelation (fid, frelationid, fcustomdimnumber2, fentity, fcustomdim2, fdimension1) VALUES"
                + " (50321, 50301, 'Product', 1003, 1902, 0), (50322, 50301, 'Entity', 1903, 1004, 0), (50323, 50301, 'Product', 0, 0, 7)"}) {
            Database.update(sql, null);
        }
    }

    private static boolean run() {
        return new DimensionRelationUpServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess();
    }

    @Test
    void movesDimensionsOfRelationsWithoutEntriesIntoEntriesAndPairsTheMembers() {
        assertTrue(run());
        List<Object[]> entries = TestDb.rows("select fid, fseq, fdimension, fdimview from t_eb_dimensionrelation_e order by fid, fseq");
        assertEquals(3, entries.size());
        // the Entity entry takes the model's Entity view made from the dimension; Product has none
        assertArrayEquals(new Object[]{50301L, 1, 101L, 2001L}, entries.get(0));
        assertArrayEquals(new Object[]{50301L, 2, 110L, 0L}, entries.get(1));
        // Relation 50303's one seeded entry is the third row, so its dimensions were not copied
        // again.
        assertEquals(50303L, entries.get(2)[0]);
        assertEquals("1", TestDb.rows("select faffectrange from t_eb_dimensionrelation where fid = 50301").get(0)[0]);
        // 50302 names a dimension the model lacks
        assertEquals("0", TestDb.rows("select faffectrange from t_eb_dimensionrelation where fid = 50302").get(0)[0]);
        // In 50321, fentity 1003 comes first and fcustomdim2 1902 second. In 50322,
        // fcustomdimnumber2 is Entity, so fcustomdim2 1004 comes first and fentity 1903 second.
        // Row 50323 keeps its fdimension1 of 7, with 0 second.
        List<Object[]> pairs = TestDb.rows("select fdimension1, fdimension2 from t_eb_dimmemberrelation order by fid");
        assertArrayEquals(new Object[]{1003L, 1902L}, pairs.get(0));
        assertArrayEquals(new Object[]{1004L, 1903L}, pairs.get(1));
        assertArrayEquals(new Object[]{7L, 0L}, pairs.get(2));
    }

    @Test
    void seesADimensionAddedSinceTheLastRunAndSkipsAnUnknownModel() {
        assertTrue(run());
        // After dimension 59998 is added, a second run must give 50302 its two entries, so a
        // relation skipped earlier is picked up later. Relation 50304 points at model 59999, which
        // is not known; it gets no entries, and the run still succeeds.
        Database.update("INSERT INTO t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fissysdimension)"
            + " VALUES (59998, 'Channel', '渠道', 'CH', 1, 'epm_userdefinedmembertree', '0')", null);
        Database.update("INSERT INTO t_eb_dimensionrelation (fid, fmodelid, fdimension1, fdimension2) VALUES (50304, 59999, 101, 102)", null);
        assertTrue(run());
        assertEquals(2, TestDb.rows("select fid from t_eb_dimensionrelation_e where fid = 50302").size());
        assertEquals("1", TestDb.rows("select faffectrange from t_eb_dimensionrelation where fid = 50302").get(0)[0]);
        assertEquals(0, TestDb.rows("select fid from t_eb_dimensionrelation_e where fid = 50304").size());
    }
}
