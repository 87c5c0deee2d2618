/*
 * Carries a 401 refusal, passing its message, cause and server body through to AppException.
 */
package com.brivelor.cloud.storage.exception.app;

/**
 * Status 401, no valid access token.
 */
public class UnauthorizedException extends AppException {
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message, Throwable cause, String body) {
        super(message, cause, body);
    }
}
