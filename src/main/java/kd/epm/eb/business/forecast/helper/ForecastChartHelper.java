/*
 * Turns period numbers into chart labels; both methods parse with the one PERIOD pattern, which
 * must match the whole number.
 */
package kd.epm.eb.business.forecast.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The time axis of forecast charts.
 */
public class ForecastChartHelper {
    /** A period number: FY and the year, then .Q and the quarter or .M and the month. */
    private static final Pattern PERIOD = Pattern.compile("FY(\\d{4})(?:\\.([QM])(\\d{1,2}))?");

    /** The labels of periods by their type: 2026 (Y), 2026-Q1 (Q), 2026-01 (M); another number stays as it is. */
    public static List<String> formatTime(List<String> indexList, String periodType) {
        List<String> labels = new ArrayList<>();
        for (String index : indexList) {
            Matcher m = PERIOD.matcher(index);
            // && binds first, so a number stays unchanged when it doesn't match, or when its Q or
            // M part differs from periodType (e.g. FY2026.Q1 with M). group is only read after
            // matches() has succeeded.
            if (!m.matches() || m.group(2) != null && !m.group(2).equals(periodType)) {
                labels.add(index);
            } else {
                // FY2026 gives 2026 whatever periodType is; FY2026.M3 with M gives 2026-03, and
                // FY2026.Q1 with Q gives 2026-Q1.
                labels.add(m.group(2) == null ? m.group(1) : m.group(1) + ("Q".equals(periodType) ? "-Q" + m.group(3)
                        : String.format("-%02d", Integer.parseInt(m.group(3)))));
            }
        }
        return labels;
    }

    /** The type of a period number: Q, M, else Y. */
    public static String periodType(String number) {
        Matcher m = PERIOD.matcher(number);
        return m.matches() && m.group(2) != null ? m.group(2) : "Y";
    }
}
