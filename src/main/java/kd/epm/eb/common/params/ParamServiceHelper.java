/*
 * Reads the application's parameters through System.getProperty, with a fallback value.
 */
package kd.epm.eb.common.params;

/**
 * The application's system parameters, set as system properties of the same name.
 */
public class ParamServiceHelper {

    /** The parameter's value, or the default when it is not set. */
    public static String queryParam(String key, String defaultValue) {
        // System.getProperty returns the default only when the property is absent, and a null key
        // throws NullPointerException.
        return System.getProperty(key, defaultValue);
    }
}
