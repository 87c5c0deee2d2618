package com.brivelor.cloud.storage.exception.system;

import com.brivelor.cloud.storage.exception.CloudExecutionException;

/**
 * A fault of the cloud itself rather than of the request, told by the server's errorCode.
 */
public class SystemException extends CloudExecutionException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        INTERNAL_SERVER_ERROR
    }

    public SystemException(String message, Throwable cause, Reason reason) {
        super(message, cause);
    }
}
