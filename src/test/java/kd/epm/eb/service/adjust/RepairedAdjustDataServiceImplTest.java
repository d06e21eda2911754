/*
 * Seeds a model with a project dimension and a data set that holds it, then checks that the
 * adjust-data repair strips None members of custom dimensions from the stored dimension JSON and
 * recomputes the hash. The three adjust rows cover the repaired case and two skipped ones: a data
 * set without a project dimension, and a model that does not exist.
 */
package kd.epm.eb.service.adjust;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.TestDb;

class RepairedAdjustDataServiceImplTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        // Model 50000 has report type '7', and its data set DS5 carries both the system Project
        // dimension and the custom Region dimension, which is the combination the repair acts on.
        for (String sql : new String[]{
            "INSERT INTO t_eb_model (fid, fnumber, fshownumber, fname, freporttype) VALUES (50000, 'M5', 'M5', '项目体系', '7')",
            "INSERT INTO t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fissysdimension, fdseq) VALUES"
                + " (50001, 'Project', '项目', 'PRJ', 50000, 'epm_projectmembertree', '1', 1),"
                + " (50002, 'Region', '区域', 'RG', 50000, 'epm_userdefinedmembertree', '0', 2)",
            "INSERT INTO t_eb_dataset (fid, fnumber, fname, fmodelid) VALUES (50201, 'DS5', '项目数据集', 50000)",
            "INSERT INTO t_eb_datasetdim (fentryid, fid, fseq, fdimensionid) VALUES (50211, 50201, 1, 50001), (50212, 50201, 2, 50002)",
            "INSERT INTO t_eb_decomposeadjust (fid, fhashcode, fdimensionjson, fmodel, fdataset) VALUES"
                + " (50601, 0, '{\"Project\":\"PJ01\",\"Region\":\"RGNone\",\"Entity\":\"E01\"}', 50000, 50201),"
                + " (50602, 0, '{\"Product\":\"PRDNone\"}', 1, 21), (50603, 0, '{\"Region\":\"RGNone\"}', 59999, 50201)"}) {
            Database.update(sql, null);
        }
    }

    @Test
    void dropsNoneMembersOfCustomDimensionsWhereTheDataSetHasAProjectDimension() {
        UpgradeResult result = new RepairedAdjustDataServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertTrue(result.isSuccess());
        // The log counts the repaired rows, so only 50601 was touched.
        assertEquals("RepairedAdjustDataService reparid data size : 1", result.getLog());
        Map<String, String> kept = new LinkedHashMap<>();
        kept.put("Project", "PJ01");
        kept.put("Entity", "E01");
        List<Object[]> rows = TestDb.rows("select fdimensionjson, fhashcode from t_eb_decomposeadjust order by fid");
        // The expected hash is the hashCode of a LinkedHashMap of the surviving pairs in JSON
        // order, Project then Entity, once the Region entry holding RGNone is removed.
        assertArrayEquals(new Object[]{"{\"Project\":\"PJ01\",\"Entity\":\"E01\"}", kept.hashCode()}, rows.get(0));
        // data set DS1 has no project dimension; model 59999 does not exist
        assertArrayEquals(new Object[]{"{\"Product\":\"PRDNone\"}", 0}, rows.get(1));
        assertArrayEquals(new Object[]{"{\"Region\":\"RGNone\"}", 0}, rows.get(2));
    }
}
