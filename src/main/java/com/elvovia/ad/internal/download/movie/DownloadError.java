package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.internal.ErrorInfo;

/**
 * Why a movie download failed, as its requesters receive it.
 */
public final class DownloadError extends ErrorInfo {
    /**
     * Copies code, message and cause from error, which must not be null.
     */
    public DownloadError(ErrorInfo error) {
        super(error.code, error.message, error.cause);
    }
}
