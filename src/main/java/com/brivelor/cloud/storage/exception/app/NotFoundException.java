package com.brivelor.cloud.storage.exception.app;

/**
 * Status 404. The reason is the server's errorCode, __UNKNOWN__ when it names none of these.
 */
public class NotFoundException extends AppException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /**
         * One value per kind of missing resource; any other errorCode gives __UNKNOWN__.
         */
        __UNKNOWN__, USER_NOT_FOUND, BUCKET_NOT_FOUND, OBJECT_NOT_FOUND, OBJECT_BODY_NOT_FOUND
    }

    private final Reason reason;

    public NotFoundException(String message, Throwable cause, Reason reason, String body) {
        super(message, cause, body);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
