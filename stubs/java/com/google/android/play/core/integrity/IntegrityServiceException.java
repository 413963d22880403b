package com.google.android.play.core.integrity;

/** Stand-in for the Play Integrity API: a failed request and its error code. */
public class IntegrityServiceException extends Exception {
    public static final int API_NOT_AVAILABLE = -1;
    private final int errorCode;

    IntegrityServiceException(int errorCode) {
        super("Integrity API error (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
