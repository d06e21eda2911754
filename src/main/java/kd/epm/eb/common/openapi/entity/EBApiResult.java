package kd.epm.eb.common.openapi.entity;

import kd.bos.entity.api.ApiResult;

/**
 * The result of the application's service APIs: the platform's result, made by its success and fail.
 */
public class EBApiResult extends ApiResult {
}
