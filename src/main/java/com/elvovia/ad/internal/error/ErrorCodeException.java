package com.elvovia.ad.internal.error;

import com.elvovia.ad.internal.ErrorCode;

// An exception that carries the ErrorCode it stands for.
public class ErrorCodeException extends Exception {
    public final ErrorCode errorCode;

    /**
     * errorCode travels with the exception; message and cause go to Exception.
     */
    public ErrorCodeException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
