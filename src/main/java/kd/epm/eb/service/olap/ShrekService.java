/*
 * Declares reading cube cells as Object[] rows and saving them in full or incrementally; the V3
 * saves answer with an MsResult, while the older ones return nothing.
 */
package kd.epm.eb.service.olap;

import java.util.List;
import java.util.Map;

import kd.epm.eb.service.entity.MsResult;

/**
 * The micro-service of the cube data API: cells of a model's data set queried and saved.
 */
public interface ShrekService {

    List<Object[]> queryData(Map<String, Object> params);

    void saveData(Map<String, Object> params);

    void saveIncrementData(Map<String, Object> params);

    MsResult saveDataV3(Map<String, Object> params);

    MsResult saveIncrementDataV3(Map<String, Object> params);
}
