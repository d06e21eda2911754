// Stand-in for the planning base platform's service helpers: the text of an exception.
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonServiceHelper {
    public static String getStackTraceStr(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
