package com.elvovia.ad.internal.error;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

// A player's error, as its error callback receives it.
public final class PlayerError extends ErrorInfo {
    /**
     * Passes code, message and cause to ErrorInfo unchanged.
     */
    public PlayerError(ErrorCode code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
