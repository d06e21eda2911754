// Stand-in for the planning base platform's SPI of the search-index sync: indices and documents.
package kd.epm.epbs.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.es.EsIndexConfig;

public interface IEpicEsSyncService {
    List<EsIndexConfig> getEsIndices();

    List<Map<String, Object>> getDocuments(long modelId, String indexName);
}
