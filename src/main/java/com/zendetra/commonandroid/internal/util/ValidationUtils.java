/*
 * Holds static argument checks that turn a null into the library's exception with
 * INVALID_ARGUMENT_ERROR.
 */
package com.zendetra.commonandroid.internal.util;

import com.zendetra.commonandroid.external.TwilioException;

/**
 * Checks on arguments that callers hand in.
 */
public class ValidationUtils {

    private ValidationUtils() {

    }

    /**
     * Throws INVALID_ARGUMENT_ERROR with the given message when the object is null.
     */
    public static void throwIfNull(Object object, String message) {
        // Only null is rejected; an empty string passes.
        if (object == null)
            throw new TwilioException(message, TwilioException.INVALID_ARGUMENT_ERROR);
    }
}
