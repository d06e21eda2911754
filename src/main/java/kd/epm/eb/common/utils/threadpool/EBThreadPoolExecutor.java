/*
 * A thread pool that clamps its keep-alive, applies it to core threads as well, and gives its
 * threads numbered names.
 */
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application's thread pool for background jobs. Its threads, core ones too, end once idle for
 * the keep-alive time, at most {@value #MAX_IDLE_SECONDS} s as in the application's shared pools, so a
 * process whose background work is done can exit.
 */
public class EBThreadPoolExecutor extends ThreadPoolExecutor {
    private static final long MAX_IDLE_SECONDS = 2;
    /**
     * Shared by every pool of this class, so thread names stay unique in the process: eb-pool-1,
     * eb-pool-2, and so on.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        // The keep-alive is converted to whole seconds and clamped to the range 1 to
        // MAX_IDLE_SECONDS. 60 s gives 2, and 500 ms gives 0, which becomes 1.
        super(corePoolSize, maximumPoolSize, Math.max(1, Math.min(unit.toSeconds(keepAliveTime), MAX_IDLE_SECONDS)), TimeUnit.SECONDS,
                workQueue, r -> new Thread(r, "eb-pool-" + SEQ.incrementAndGet()));
        // allowCoreThreadTimeOut(true) throws for a keep-alive of zero, which the lower bound of 1
        // above rules out.
        allowCoreThreadTimeOut(true);
    }
}
