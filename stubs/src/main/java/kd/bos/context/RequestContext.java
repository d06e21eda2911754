// Stand-in for the host platform's request context: the current user comes from the settings
// kd.user.id and kd.user.name; each thread has its own context.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

public class RequestContext implements Serializable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return Long.getLong("kd.user.id", 1L);
    }

    public String getUserName() {
        return System.getProperty("kd.user.name", "administrator");
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
