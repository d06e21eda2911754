/*
 * Adapts the ERP params to QueryControlRecordImpl.queryBgControlRecord and wraps the records it
 * returns in a successful result with no message.
 */
package kd.epm.eb.business.erp.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.service.control.QueryControlRecordImpl;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The budget-control records of ERP bills: params "entityNumber" (the bill's entity) and "bizIds"
 * (the bills' ids); the data is the records as JSON.
 */
public class QueryControlRecordErpService extends AbstractEbExecuteErpService {

    @Override
    public EpbsOperationResult<String> execute(Map<String, Object> params) {
        // bizIds must be a List; each element goes through String.valueOf, so an id sent as the
        // number 1001 becomes "1001".
        List<String> bizIds = ((List<?>) params.get("bizIds")).stream().map(String::valueOf).collect(Collectors.toList());
        return new EpbsOperationResult<>(true, null, new QueryControlRecordImpl().queryBgControlRecord((String) params.get("entityNumber"), bizIds));
    }
}
