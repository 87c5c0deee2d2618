package com.brivelor.cloud.storage.exception.app;

/**
 * Any error status without an exception of its own (e.g. 412, 416, 5xx).
 */
public class UndefinedException extends AppException {
    private static final long serialVersionUID = 1L;
    private final int status;

    public UndefinedException(int status, String body) {
        // The message is only the status, e.g. "HTTP status 412"; details stay in body.
        super("HTTP status " + status, null, body);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
