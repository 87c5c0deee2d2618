package com.brivelor.cloud.storage.exception.app;

import com.brivelor.cloud.storage.exception.CloudExecutionException;

/**
 * The server refused a request with an error status (4xx, 5xx). The body is the server's answer,
 * null when it sent none that could be read.
 */
public class AppException extends CloudExecutionException {
    private static final long serialVersionUID = 1L;
    private final String body;

    public AppException(String message, Throwable cause, String body) {
        super(message, cause);
        this.body = body;
    }

    /**
     * The raw answer text, null when unreadable; details the subclasses don't carry can be read
     * from it.
     */
    public String getBody() {
        return body;
    }
}
