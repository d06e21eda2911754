// Stand-in for the planning base platform's base of the common micro-service: an ERP request that
// the module does not serve itself is not served here either.
package kd.epm.epbs.business.mservice;

import java.util.Map;

import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {

    @Override
    public EpbsOperationResult executeErp(EpbsAppContext<Map<String, Object>> context) {
        return new EpbsOperationResult<>(false, "no service for " + context.getOpKey() + " of "
                + (context.getAppType() == null ? null : context.getAppType().getAppNum()), null);
    }
}
