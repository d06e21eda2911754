/*
 * Picks a readable message from a throwable or one of its causes.
 */
package kd.epm.eb.common.utils.base;

/**
 * Texts of throwables for results and logs.
 */
public class ThrowableUtils {

    /** The first message along the cause chain, else the throwable's own text. */
    public static String getMessageString(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            // Blank messages are skipped, so a wrapper with an empty message yields its cause's
            // text.
            if (t.getMessage() != null && !t.getMessage().trim().isEmpty()) {
                return t.getMessage();
            }
        }
        // When no message exists anywhere, this returns the throwable's toString, or "null" for a
        // null argument.
        return String.valueOf(e);
    }
}
