/*
 * Base type for services called from the ERP side: a subclass implements execute, reads its inputs
 * from the params map, and returns its outcome and data as an EpbsOperationResult.
 */
package kd.epm.eb.business.erp.service;

import java.util.Map;

import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * A service of the planning application that the ERP side runs through the planning base platform
 * (EpbsBizMsServiceImpl.executeErp, by class name): it takes the request's params.
 */
public abstract class AbstractEbExecuteErpService {

    public abstract EpbsOperationResult<?> execute(Map<String, Object> params);
}
