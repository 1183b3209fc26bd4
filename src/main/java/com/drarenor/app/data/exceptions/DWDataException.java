package com.drarenor.app.data.exceptions;

/**
 * A data layer error with its code, e.g. 13013 (tenant sid missing) or 13014 (management field tag
 * missing).
 */
public class DWDataException extends RuntimeException {

    private final String code;

    public DWDataException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
