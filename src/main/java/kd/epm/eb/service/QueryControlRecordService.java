/*
 * Three queries, each answering with a JSON string: by member values in a model and business
 * model, the same query paged, or by an entity's business ids.
 */
package kd.epm.eb.service;

import java.util.List;
import java.util.Map;

/**
 * The micro-service that reads budget-control records, as JSON.
 */
public interface QueryControlRecordService {

    String queryBgControlRecord(Map<String, Object> valueList, Long modelId, Long bussinessModeId);

    String queryBgControlRecord(Map<String, Object> valueList, Long modelId, Long bussinessModeId, Integer pageNum, Integer pageSize);

    String queryBgControlRecord(String entityNumber, List<String> bizIds);
}
