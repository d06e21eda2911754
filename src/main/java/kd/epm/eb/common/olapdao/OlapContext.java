/*
 * Keeps one SaveDataContext per thread in a static ThreadLocal: code on a thread sets a context
 * and later reads it back on that same thread. Other threads never see it, and setting null clears
 * it.
 */
package kd.epm.eb.common.olapdao;

/**
 * The cube-write context of the current thread.
 */
public class OlapContext {
    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    /** The context set last on this thread, or null. */
    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }
}
