// Stand-in for the planning base platform's SPI: a model's dimensions with their views, and members.
package kd.epm.epbs.mservice;

import java.util.Date;
import java.util.List;

import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmMember;

public interface IEpmDimensionService {
    List<EpmDimension> getDimensionsWithViews(long modelId);

    List<Long> getMemberIds(long modelId, long dimId, int page, int size);

    List<EpmMember> getChangedMembers(long modelId, long dimId, Date sinceTime, int page, int size);
}
