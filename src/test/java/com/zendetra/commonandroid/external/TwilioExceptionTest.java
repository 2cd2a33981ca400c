/*
 * Checks that an exception's message, body and predicates follow from its code and from the
 * factory that made it.
 */
package com.zendetra.commonandroid.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwilioExceptionTest {

    @Test
    public void messageAndPredicatesFollowTheCode() {
        TwilioException network = TwilioException.network("host");
        // The message is "Request failed: " and the code, followed by the body in brackets; here
        // the code is -5.
        assertEquals("Request failed: -5 [Unable to connect to host]", network.getMessage());
        assertEquals("Unable to connect to host", network.getBody());
        assertTrue(network.isConnectionError());
        assertFalse(network.isUnknownError());

        TwilioException unknown = TwilioException.unkown("boom");
        // With an empty body no brackets follow the code, and the given text goes to the cause
        // instead.
        assertEquals("Request failed: -10", unknown.getMessage());
        assertEquals("", unknown.getBody());
        assertEquals("boom", unknown.getCause().getMessage());
        assertTrue(unknown.isUnknownError());

        assertFalse(TwilioException.error("slow", TwilioException.RATE_LIMITS_ERROR).isConnectionError());
        assertTrue(TwilioException.error("gone", TwilioException.DEVICE_DELETED_ERROR).isDeviceDeleted());
    }
}
