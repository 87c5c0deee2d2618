package com.brivelor.cloud.storage.exception.system;

import com.brivelor.cloud.storage.exception.app.AppException;

/**
 * A fault of the cloud itself rather than of the request, told by the server's errorCode. The
 * body is the server's answer, as for the other error statuses.
 */
public class SystemException extends AppException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /**
         * A subclass of AppException, so a catch for it must come before one for AppException.
         */
        INTERNAL_SERVER_ERROR
    }

    public SystemException(String message, Throwable cause, Reason reason, String body) {
        super(message, cause, body);
    }
}
