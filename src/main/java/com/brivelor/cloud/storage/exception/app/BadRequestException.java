package com.brivelor.cloud.storage.exception.app;

/**
 * Status 400. The reason is the server's errorCode, __UNKNOWN__ when it names none of these.
 */
public class BadRequestException extends AppException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /**
         * Any errorCode not named here comes as __UNKNOWN__; adding a name lets callers tell it
         * apart.
         */
        __UNKNOWN__, INVALID_INPUT_DATA, INVALID_GRANT, INVALID_VERIFICATION_CODE
    }

    private final Reason reason;

    public BadRequestException(String message, Throwable cause, Reason reason, String body) {
        super(message, cause, body);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
