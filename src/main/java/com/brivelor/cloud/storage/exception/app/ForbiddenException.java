package com.brivelor.cloud.storage.exception.app;

/**
 * Status 403, the user may not do this.
 */
public class ForbiddenException extends AppException {
    private static final long serialVersionUID = 1L;

    /**
     * There is no reason field; the body may give details.
     */
    public ForbiddenException(String message, Throwable cause, String body) {
        super(message, cause, body);
    }
}
