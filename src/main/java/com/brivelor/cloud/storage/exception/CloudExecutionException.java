package com.brivelor.cloud.storage.exception;

/**
 * The cloud took a request and refused it. The screens show its message to the user; a failure to
 * reach the cloud at all comes as an IOException instead.
 */
public class CloudExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * message is what the screens show, so it should read plainly to users.
     */
    public CloudExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
