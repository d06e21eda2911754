package kd.epm.eb.common.openapi.entity;

import kd.bos.entity.api.ApiResult;

/**
 * The application's web-API result: the platform's {@link ApiResult}, with its success and fail
 * factories.
 */
public class EBApiResult extends ApiResult {
}
