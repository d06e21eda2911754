/*
 * Each run builds a new service instance and hands it the job's parameter map unchanged, so no
 * instance state of the service lasts from one run to the next.
 */
package kd.epm.eb.service.upgrade.epbs;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The scheduled job that {@link EpbsOlapTraceLogUpgradeServiceImpl} registers: copies the operation
 * log into the planning base platform's trace log, its progress kept in the job parameters.
 */
public class EbOlapTraceLogUpgradeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        new EpbsOlapTraceLogUpgradeServiceImpl().upgradeOlapTraceLog(map);
    }
}
