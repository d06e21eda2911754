/*
 * An immutable holder that the constructors fill once; the getters only read the values back.
 */
package kd.epm.eb.service.entity;

import java.io.Serializable;

/**
 * The result of a micro-service call: success, data, message and an error code.
 */
public class MsResult implements Serializable {
    private final boolean success;
    private final Object data;
    private final String message;
    private final String code;

    /**
     * Gives a result with no data and an empty code, for calls that only report success or failure
     * with a message.
     */
    public MsResult(boolean success, String message) {
        this(success, null, message, "");
    }

    public MsResult(boolean success, Object data, String message, String code) {
        this.success = success;
        this.data = data;
        this.message = message;
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
