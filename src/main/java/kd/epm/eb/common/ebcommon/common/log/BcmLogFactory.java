/*
 * Builds a new WatchLogger around the platform log of the given class on each call, so timings are
 * never shared between instances.
 */
package kd.epm.eb.common.ebcommon.common.log;

import kd.bos.logging.LogFactory;

/**
 * Loggers of the application.
 */
public class BcmLogFactory {

    /** A logger that times steps; watch false leaves the timings out. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> type) {
        return new WatchLogger(watch, LogFactory.getLog(type));
    }
}
