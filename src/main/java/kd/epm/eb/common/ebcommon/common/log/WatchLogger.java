/*
 * Times steps per thread: each instance keeps one start time per thread, which infoEnd reads but
 * never clears, so later infoEnd calls measure from the same start.
 */
package kd.epm.eb.common.ebcommon.common.log;

import kd.bos.logging.Log;

/**
 * A logger that times steps: {@link #startWatch()} starts the step of the current thread and
 * {@link #infoEnd(String)} logs it with the milliseconds it took.
 */
public class WatchLogger {
    private final ThreadLocal<Long> start = new ThreadLocal<>();
    private final boolean watch;
    private final Log log;

    public WatchLogger(boolean watch, Log log) {
        this.watch = watch;
        this.log = log;
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    public void infoEnd(String message) {
        Long begin = start.get();
        // Nothing is logged when watch is off or this thread never called startWatch; a start 250
        // ms earlier logs the message followed by " cost 250ms".
        if (watch && begin != null) {
            log.info(message + " cost " + (System.currentTimeMillis() - begin) + "ms");
        }
    }

    public void error(String message) {
        log.error(message);
    }
}
