/*
 * Derives a data set's cube name from its id alone, so both overloads give the same name for the
 * same data set; data set 1001 becomes cube "C1001".
 */
package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;

/**
 * Names on the OLAP server: each data set of a model has its own cube.
 */
public class ShrekOlapUtils {

    public static String getCubeNumber(Dataset dataset) {
        return getCubeNumber(dataset.getId());
    }

    /** The cube of a data set, "C" and its id. */
    public static String getCubeNumber(Long datasetId) {
        return "C" + datasetId;
    }
}
