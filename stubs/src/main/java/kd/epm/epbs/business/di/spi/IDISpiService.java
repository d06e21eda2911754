// Stand-in for the planning base platform's data-integration SPI that a business module implements:
// the dimensions of a business model and members found by number.
package kd.epm.epbs.business.di.spi;

import java.util.Map;

public interface IDISpiService {
    Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long datasetId);

    Map<String, Object> findMemberByNumber(Long modelId, Long datasetId, String dimensionNumberString, String memberNumberString);
}
