/*
 * Builds the shared pools once, as static fields set when the class loads; the private constructor
 * keeps the class from being instantiated. Each pool numbers its own threads from 1, so the first
 * rule-case thread is named "epm-rulecase-1".
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.ThreadPool;

/**
 * The application's shared thread pools for background work. Idle threads end after a short
 * keep-alive, so a process whose background work is done can exit.
 */
public final class EpmThreadPools {
    /** General background work: report submission, offsets. */
    public static final ThreadPool CommPools = newPool("epm-comm", 8);
    /** The consumers that run rule execution cases. */
    public static final ExecutorService ruleCaseExecConsumerThreadPool = newPool("epm-rulecase", 4);

    private EpmThreadPools() {
    }

    private static ThreadPool newPool(String name, int size) {
        // Each pool gets its own counter, so one pool's thread numbers do not skip because of the
        // other pool's threads.
        AtomicInteger seq = new AtomicInteger();
        ThreadPool pool = new ThreadPool(size, 2, r -> new Thread(r, name + "-" + seq.incrementAndGet()));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
