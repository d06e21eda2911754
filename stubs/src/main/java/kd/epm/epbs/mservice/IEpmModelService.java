// Stand-in for the planning base platform's SPI: a model's business domains and business models.
package kd.epm.epbs.mservice;

import java.util.List;

import kd.epm.epbs.business.model.dimension.EpmBizModel;
import kd.epm.epbs.business.model.dimension.EpmBusinessDomain;

public interface IEpmModelService {
    List<EpmBusinessDomain> getBusinessDomainList(long modelId);

    List<EpmBizModel> getBizModelList(long modelId);
}
