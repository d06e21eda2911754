/*
 * Each operation exists in two forms over the same parameter map, one returning a String and one
 * an MsResult.
 */
package kd.epm.eb.service.openapi.member;

import java.util.Map;

import kd.epm.eb.service.entity.MsResult;

/**
 * Adds and renames the values of a custom property of a dimension (modelNumber, dimensionNumber,
 * propertyNumber, number, name); the V3 forms report errors in their result.
 */
public interface PropertyValueService {

    String add(Map<String, Object> params);

    String update(Map<String, Object> params);

    MsResult addV3(Map<String, Object> params);

    MsResult updateV3(Map<String, Object> params);
}
