/*
 * Holds a data clean's outcome as two final values set once by the constructor;
 * IntegrationDataClear's results have suss true with a null message, or suss false with the
 * failure text.
 */
package kd.epm.eb.business.dataclean;

/**
 * The outcome of a data clean: success, or the message of why it failed.
 */
public class DataCleanResult {
    private final boolean suss;
    private final String errorMessage;

    public DataCleanResult(boolean suss, String errorMessage) {
        this.suss = suss;
        this.errorMessage = errorMessage;
    }

    public boolean isSuss() {
        return suss;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
