/*
 * Gives a data set's cube number by passing its id to ShrekOlapUtils.getCubeNumber.
 */
package kd.epm.eb.olap.service;

import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * Helpers of the cube calculations.
 */
public class AlgoCalcUtils {

    public static String getCubeNumber(Long datasetId) {
        return ShrekOlapUtils.getCubeNumber(datasetId);
    }
}
