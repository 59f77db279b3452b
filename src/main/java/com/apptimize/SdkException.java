package com.apptimize;

/**
 * A base Exception class for exceptions with SDK-specific meanings.
 */
public class SdkException extends Exception {
    private static final long serialVersionUID = -2067110583615592536L;

    public SdkException(String message) {
        super(message);
    }
}
