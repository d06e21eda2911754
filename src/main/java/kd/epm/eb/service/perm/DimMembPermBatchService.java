/*
 * batchSaveDataPerm fixes the order of the steps: baseParamsCheck, then initCache, then
 * doBatchSaveDataPerm.
 */
package kd.epm.eb.service.perm;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.DimPermBatchResponse;

/**
 * The micro-service that saves a batch of member permissions: parse the request, check its base
 * parameters, load the model, then check and save the rows.
 */
public interface DimMembPermBatchService {

    /** The request of a JSON text. */
    default DimPermBatchRequest parseObj(String json) {
        return SerializationUtils.fromJsonString(json, DimPermBatchRequest.class);
    }

    boolean baseParamsCheck(DimPermBatchRequest request, DimPermBatchResponse response);

    void initCache(Long model, Long bizModel);

    DimPermBatchResponse doBatchSaveDataPerm(DimPermBatchRequest request, DimPermBatchResponse response);

    /** Checks and saves the batch; the response as a map (successSave, baseErrorMsg, errorMap). */
    default Map<String, Object> batchSaveDataPerm(DimPermBatchRequest request) {
        DimPermBatchResponse response = new DimPermBatchResponse();
        // The save runs only when the check returns true and has also recorded no base error, so a
        // check that logs an error but returns true still stops here.
        if (baseParamsCheck(request, response) && response.getBaseErrorMsg().isEmpty()) {
            initCache(request.getModelId(), request.getBizModelId());
            doBatchSaveDataPerm(request, response);
        }
        // The map is returned whether or not anything was saved; failures travel inside it.
        return response.toMap();
    }
}
