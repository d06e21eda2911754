// Stand-in for the planning base platform's SPI of the EPIC sync: the model, dimension and semantic
// data, and whether models changed since their last sync.
package kd.epm.epbs.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.dimension.EpmBizModel;
import kd.epm.epbs.business.model.dimension.EpmBusinessDomain;
import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmMember;

public interface IEpicSyncService {
    List<EpmBusinessDomain> getBusinessDomainList(long modelId);

    List<EpmBizModel> getBizModelList(long modelId);

    List<EpmDimension> getDimensionsWithViews(long modelId);

    List<Long> getMemberIds(long modelId, long dimId, int page, int size);

    List<EpmMember> getChangedMembers(long modelId, long dimId, Date sinceTime, int page, int size);

    List<Map<String, Object>> getTemplateData(long modelId);

    List<Map<String, Object>> getTemplateCatalogData(long modelId);

    Map<Long, Boolean> batchHasDataChanges(List<Long> modelIds, Map<Long, Date> sinceTimeMap);
}
