package com.zendetra.commonandroid.external;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An exception that can be thrown by Authy when certain operations fail.
 */
@SuppressWarnings("WeakerAccess")
public class TwilioException extends RuntimeException {

    /**
     * Every error code is negative. The unkown factories always use UNKNOWN_ERROR, and network
     * always uses REQUEST_ERROR.
     */
    public final static int KEYPAIR_ERROR = -1;
    public final static int INVALID_ARGUMENT_ERROR = -2;
    public final static int DEVICE_NOT_VALID = -3;
    public final static int DEVICE_DELETED_ERROR = -4;
    public final static int REQUEST_ERROR = -5;
    public final static int APPROVAL_REQUEST_ERROR = -6;
    public final static int STORAGE_ERROR = -7;
    public final static int CRYPTO_ERROR = -8;
    public final static int APP_NOT_FOUND_ERROR = -9;
    public final static int UNKNOWN_ERROR = -10;
    public static final int RATE_LIMITS_ERROR = -11;
    public static final int DAMAGED_TOKEN = -12;

    private int code;
    private String body;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }

    /**
     * Constructs a new TwilioException.
     *
     * @param body    The body of such exception.
     * @param code The error code of such exception.
     */
    public TwilioException(String body, @ErrorCode int code) {
        // The message carries both the code and the body. For example, code -5 with body "x" gives
        // "Request failed: -5 [x]".
        super("Request failed: " + code + " [" + body + "]");
        this.body = body;
        this.code = code;
    }

    /**
     * Constructs a new TwilioException.
     *
     * @param e    The base exception.
     * @param code The error code of such exception.
     */
    public TwilioException(Exception e, @ErrorCode int code) {
        super("Request failed: " + code, e);
        // This constructor sets the body to an empty string rather than null. The cause goes into
        // the chained exception instead.
        this.body = "";
        this.code = code;
    }


    public static TwilioException error(String body, @ErrorCode int errorCode) {
        return new TwilioException(body, errorCode);
    }

    public static TwilioException unkown(Exception e) {
        return new TwilioException(e, UNKNOWN_ERROR);
    }

    public static TwilioException unkown(String message) {
        // The message becomes the cause's message, so it is not used as the body.
        return TwilioException.unkown(new Exception(message));
    }

    public static TwilioException network(String message) {
        return new TwilioException("Unable to connect to " + message, REQUEST_ERROR);
    }

    public String getBody() {
        return body;
    }

    public @ErrorCode int getCode() {
        return code;
    }

    /**
     * Only REQUEST_ERROR counts as a connection error. Codes such as RATE_LIMITS_ERROR do not.
     */
    public boolean isConnectionError() {
        return this.code == REQUEST_ERROR;
    }

    public boolean isDeviceDeleted() {
        return this.code == DEVICE_DELETED_ERROR;
    }

    public boolean isUnknownError() {
        return this.code == UNKNOWN_ERROR;
    }

}
