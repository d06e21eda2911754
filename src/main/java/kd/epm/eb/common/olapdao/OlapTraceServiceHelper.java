/*
 * Keeps a trace operation string per thread in a static ThreadLocal; a value set on one thread is
 * read only on that thread until it is replaced.
 */
package kd.epm.eb.common.olapdao;

/**
 * The operation the cube commands of the current thread are traced under.
 */
public class OlapTraceServiceHelper {
    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    public static void setTraceOpInfo(String opInfo) {
        TRACE_OP_INFO.set(opInfo);
    }

    public static String getTraceOpInfo() {
        return TRACE_OP_INFO.get();
    }
}
