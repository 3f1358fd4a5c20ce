// Stand-in for the Digits SDK: the failure handed to AuthCallback.failure, with its error code (no registry serves it).
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    private final int errorCode;

    public DigitsException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
