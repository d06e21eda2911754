// Stand-in for the planning base platform's SPI of a business module's common micro-service: the
// models a user may use, and the ERP requests it hands on to the module.
package kd.epm.epbs.business.mservice;

import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface EpbsBizCommonMsService {
    Set<Long> queryModelPerm(EpbsContext context);

    EpbsOperationResult executeErp(EpbsAppContext<Map<String, Object>> context);
}
