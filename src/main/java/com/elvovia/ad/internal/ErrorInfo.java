package com.elvovia.ad.internal;

/**
 * An error with its code, and optionally a message and the throwable that caused it.
 */
public class ErrorInfo {
    public final ErrorCode code;
    public final String message;
    public final Throwable cause;

    public ErrorInfo(ErrorCode code) {
        this(code, null, null);
    }

    public ErrorInfo(ErrorCode code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String toString() {
        // A null message or cause prints as "null"; code.value is formatted with %d, so it must be
        // an integer.
        return String.format("ErrorInfo{code=%s(%d), message=%s, cause=%s}", code.name(), code.value, message, cause);
    }
}
