/*
 * Checks that the exception message names the error code constant, its enum value and the
 * unrecognized value, here 103 and 999.
 */
package com.elvovia.ad.internal.error;

import static org.junit.Assert.assertEquals;

import com.elvovia.ad.internal.ErrorCode;

import org.junit.Test;

public class UnknownErrorCodeExceptionTest {

    @Test
    public void messageNamesTheConstantAndBothValues() {
        assertEquals("DetailedErrorCode name FILE_READER_READ_NEGATIVE_LENGTH: DetailedErrorCode enum value: 103,"
                        + " unknown enum value 999",
                new UnknownErrorCodeException(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, 999).getMessage());
    }
}
