package com.google.mlkit.common;

/** Stand-in for ML Kit (needs Google Play services and Android-only native code). */
public class MlKitException extends Exception {
    public static final int INVALID_ARGUMENT = 3;
    private final int errorCode;

    public MlKitException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
