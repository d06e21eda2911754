/*
 * Renders a throwable's printStackTrace output into a string, so the text holds the message, every
 * frame and each Caused by section.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of a throwable for logs and upgrade results.
 */
public class ThrowableHelper {

    /** The throwable with its message and stack trace, causes included. */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
