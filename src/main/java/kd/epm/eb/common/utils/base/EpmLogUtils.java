/*
 * Writes info logs through one logger, in two forms: grouped detail logs gated by a per-group
 * system property, and a collection written one line per entry.
 */
package kd.epm.eb.common.utils.base;

import java.util.Collection;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs that are written only where enabled: the system property "epm.log.GROUP" set to true turns
 * on the detail logs of a group, so their texts are not even built otherwise.
 */
public class EpmLogUtils {
    private static final Log log = LogFactory.getLog(EpmLogUtils.class);

    public static boolean isEnable(String group) {
        // Boolean.getBoolean reads the property "epm.log." + group. It is true only for the text
        // "true" in any case, so an absent property means off.
        return Boolean.getBoolean("epm.log." + group);
    }

    public static void logWhenEnable(String group, String key, Supplier<String> text) {
        // The supplier is called only inside this check, so building the text costs nothing while
        // the group is off.
        if (isEnable(group)) {
            log.info(group + "-" + key + ":" + text.get());
        }
    }

    /** Logs a long list of texts a line each, under one prefix. */
    public static void logLongStringCollection(String prefix, Collection<String> lines) {
        // This method checks no group, so every line is logged whatever the properties say.
        for (String line : lines) {
            log.info(prefix + ":" + line);
        }
    }
}
