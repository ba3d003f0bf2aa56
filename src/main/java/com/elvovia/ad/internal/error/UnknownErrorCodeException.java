/*
 * Error for a numeric code that matches no ErrorCode constant; it keeps the predefined fallback
 * code and records both values in the message.
 */
package com.elvovia.ad.internal.error;

import com.elvovia.ad.internal.ErrorCode;

// Error code whose numeric value has no matching constant.
public final class UnknownErrorCodeException extends ErrorCodeException {

    /**
     * Example: a fallback named X with value 1 and actual value 42 give "DetailedErrorCode name X:
     * DetailedErrorCode enum value: 1, unknown enum value 42"; the third super argument is null.
     */
    public UnknownErrorCodeException(ErrorCode predefinedErrorCode, int actualValue) {
        super(
                predefinedErrorCode,
                String.format(
                        "DetailedErrorCode name %s: DetailedErrorCode enum value: %d, unknown enum value %d",
                        predefinedErrorCode.name(),
                        predefinedErrorCode.value,
                        actualValue
                ),
                null
        );
    }
}
