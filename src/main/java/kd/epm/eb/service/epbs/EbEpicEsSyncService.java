/*
 * Stubs the search sync service: both methods always return an empty list, whatever model id or
 * index name is passed, so callers receive no indices or documents.
 */
package kd.epm.eb.service.epbs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.es.EsIndexConfig;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.mservice.IEpicEsSyncService;

/**
 * ES 对接桩实现：索引与文档均返回空列表。
 */
@SDKMsService(alias = "EpicEsSyncService")
public class EbEpicEsSyncService implements IEpicEsSyncService {

    @Override
    public List<EsIndexConfig> getEsIndices() {
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> getDocuments(long modelId, String indexName) {
        return Collections.emptyList();
    }
}
