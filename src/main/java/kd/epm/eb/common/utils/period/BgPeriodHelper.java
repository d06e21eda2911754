/*
 * Tells which kind of budget period a number names by matching it against a fixed pattern per
 * kind, tried in declaration order.
 */
package kd.epm.eb.common.utils.period;

import java.util.regex.Pattern;

/**
 * Budget periods, numbered FY2026 (a year), FY2026.H1 (a half year), FY2026.Q1 (a quarter) and
 * FY2026.M01 (a month).
 */
public class BgPeriodHelper {

    /** The kinds of budget period and the pattern of their numbers. */
    public enum PeriodType {
        /**
         * The int type grows with finer periods, from 1 for a year to 4 for a month.
         */
        YEAR(1, "FY\\d{4}"),
        HALFYEAR(2, "FY\\d{4}\\.H[12]"),
        QUARTER(3, "FY\\d{4}\\.Q[1-4]"),
        /**
         * A month must have two digits from 01 to 12, so the suffixes M1 and M13 match nothing.
         */
        MONTH(4, "FY\\d{4}\\.M(0[1-9]|1[0-2])");

        private final int type;
        private final Pattern pattern;

        PeriodType(int type, String pattern) {
            this.type = type;
            // Each pattern is compiled once per constant and reused by every parse.
            this.pattern = Pattern.compile(pattern);
        }

        public int getType() {
            return type;
        }
    }

    /** The kind of period a number names, or null when it names none. */
    public static PeriodType parse(String number) {
        if (number != null) {
            for (PeriodType type : PeriodType.values()) {
                // matches() requires the whole number to fit, so any trailing text means no match.
                // No number fits two patterns, so the order of the checks never changes the
                // result.
                if (type.pattern.matcher(number).matches()) {
                    return type;
                }
            }
        }
        return null;
    }
}
