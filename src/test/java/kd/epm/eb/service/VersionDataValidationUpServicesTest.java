/*
 * Runs two upgrade services against the seeded test database and checks what they write: one adds
 * entity rows to version copy records, the other fills the org view of copy schemes and records.
 * Each test starts from TestDb.reset(), so the seeded rows and ids are fresh every time.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;

class VersionDataValidationUpServicesTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    @Test
    void addsTheEntitiesOfOrgCopyRecordsThatHaveNone() {
        // E02 is in no view of BM1, so the record of that business model gets no entity
        Database.update("insert into t_eb_versioncopyrecord (fid, fmodelid, fbusinessmodel, fentitynum, fschemetype)"
                + " values (30305, 1, 31, 'E02', '1')", null);
        // Only 30301 and 30302 gain an entity row, each at sequence 0 with no entity id; record
        // 30305 adds none.
        assertTrue(new VersionDataValidationRecordUpServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        List<Object[]> rows = TestDb.rows("select fid, fentity, fseq, fentityid from t_eb_copyrecordentity order by fid");
        assertEquals(2, rows.size());
        assertEquals(30301L, rows.get(0)[0]);
        assertEquals(1003L, rows.get(0)[1]);
        assertEquals(0, rows.get(0)[2]);
        assertEquals(null, rows.get(0)[3]);
        assertEquals(30302L, rows.get(1)[0]);

        // A second run must add nothing, so the count staying at two shows that records which
        // already have an entity are skipped.
        assertTrue(new VersionDataValidationRecordUpServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        assertEquals(2, TestDb.rows("select fentryid from t_eb_copyrecordentity").size());
    }

    @Test
    void fillsTheOrgViewOfOrgCopySchemesAndRecordsThatLackOne() {
        assertTrue(new VersionDataValidationSchemeOrgViewInfoUpServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        // The whole column is compared as one text in fid order, so any changed, added or missing
        // row fails; 30322 keeps 9999 while the others get 2001 or stay 0.
        assertEquals("[30321, 2001][30322, 9999][30323, 0]", TestDb.text(TestDb.rows("select fid, forgview from t_eb_versioncopyscheme order by fid")));
        assertEquals("[30301, 2001][30302, 2001][30303, 0][30304, 2001]", TestDb.text(TestDb.rows("select fid, forgview from t_eb_versioncopyrecord order by fid")));
    }
}
