// Stand-in for the host platform's trace ids: a hexadecimal trace id as a number.
package kd.bos.trace.util;

public final class TraceIdUtil {
    private TraceIdUtil() {
    }

    public static long hexToId(String hex) {
        return hex == null || hex.isEmpty() ? 0L : Long.parseUnsignedLong(hex, 16);
    }
}
