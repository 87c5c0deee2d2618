package com.brivelor.cloud.storage.resumabletransfer;

/**
 * The transfer was asked to start while it is already running.
 */
public class AlreadyStartedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by transfer when this transfer is already running.
     */
    public AlreadyStartedException(String message) {
        super(message);
    }
}
