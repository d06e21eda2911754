/*
 * Reads boolean switches from JVM system properties.
 */
package kd.epm.eb.common.utils.param;

/**
 * The application's switches, set as system properties of the same name ("true" turns one on).
 */
public class BgParamUtils {

    public static boolean loadBooleanParam(String key) {
        // An unset property gives false. The text compares without case, so "TRUE" also turns a
        // switch on.
        return Boolean.parseBoolean(System.getProperty(key));
    }
}
