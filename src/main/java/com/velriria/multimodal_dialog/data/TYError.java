package com.velriria.multimodal_dialog.data;

/**
 * An SDK error: a numeric code (see Constant.TYErrorKey) and an optional message.
 */
public class TYError {
    private final int code;
    private final String message;

    public TYError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "TYError{code=" + code + ", message=" + message + "}";
    }
}
