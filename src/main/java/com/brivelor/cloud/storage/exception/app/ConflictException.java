package com.brivelor.cloud.storage.exception.app;

/**
 * Status 409. The reason is the server's errorCode, __UNKNOWN__ when it names none of these.
 */
public class ConflictException extends AppException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /**
         * Only USER_ALREADY_EXISTS is told apart; every other conflict comes as __UNKNOWN__.
         */
        __UNKNOWN__, USER_ALREADY_EXISTS
    }

    private final Reason reason;

    public ConflictException(String message, Throwable cause, Reason reason, String body) {
        super(message, cause, body);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
