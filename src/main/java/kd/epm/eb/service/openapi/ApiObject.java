/*
 * Plain holder with public fields; nothing is set on construction but the empty data set map.
 */
package kd.epm.eb.service.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * What the parameter check of a member API resolved: the model, the dimension (with its number),
 * the view, and the data sets (id to number) the call is limited to.
 */
public class ApiObject {
    public DynamicObject model;
    public DynamicObject dimension;
    public DynamicObject view;
    public String dimNumber;
    /**
     * Keeps insertion order and starts empty, so it is never null unless reassigned.
     */
    public Map<Long, String> datasetIdMap = new LinkedHashMap<>();

    /** The dimension is the account dimension, whose members belong to data sets. */
    public boolean hasAccount() {
        // The constant's number is compared first, so a null dimNumber gives false.
        return SysDimensionEnum.Account.getNumber().equals(dimNumber);
    }
}
