// Stand-in for the planning base platform's SPI of the EPIC sync: the model, dimension and semantic
// data, and whether models changed since their last sync.
package kd.epm.epbs.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IEpicSyncService extends IEpmModelService, IEpmDimensionService, ISemanticService {
    Map<Long, Boolean> batchHasDataChanges(List<Long> modelIds, Map<Long, Date> sinceTimeMap);
}
