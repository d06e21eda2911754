/*
 * Holds forecasting enums; Status pairs each prediction state with its text, e.g. SUCCESS gives
 * "success" from getValue.
 */
package kd.epm.eb.business.forecast;

/**
 * Constants of the forecasting.
 */
public class ForecastConstants {

    /** The state of a prediction. */
    public enum Status {
        SUCCESS("success");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
