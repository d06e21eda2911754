// Stand-in for the host platform's thread pool: a fixed pool whose tasks can run under the request
// context of the thread that hands them in.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class ThreadPool extends ThreadPoolExecutor {

    public ThreadPool(int size, long keepAliveSeconds, ThreadFactory threadFactory) {
        super(size, size, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
    }

    /** Runs the task on a pool thread, with the given request context as that thread's context. */
    public void execute(Runnable task, RequestContext context) {
        execute(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
