/*
 * Holds one outcome as a success flag with either a value or an error, and callers test success
 * before reading either field. Every factory ends in the private constructor, so the field that
 * does not apply is null. A success may still carry a null value, as Result<Void> does.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

/**
 * Either a value (success) or an error.
 */
public final class Result<T> {
    public final boolean success;
    public final T value;
    public final ErrorInfo error;

    private Result(boolean success, T value, ErrorInfo error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(true, value, null);
    }

    public static <T> Result<T> of(T value) {
        return success(value);
    }

    public static <T> Result<T> error(ErrorInfo error) {
        return new Result<>(false, null, error);
    }

    /**
     * Wraps the bare code in a new ErrorInfo so both error paths end in the same form.
     */
    public static <T> Result<T> error(ErrorCode code) {
        return error(new ErrorInfo(code));
    }

    public static <T> Result<T> failure(ErrorInfo error) {
        return error(error);
    }
}
