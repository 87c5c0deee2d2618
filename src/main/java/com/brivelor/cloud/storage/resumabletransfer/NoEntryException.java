package com.brivelor.cloud.storage.resumabletransfer;

/**
 * There is no transfer in progress or suspended to act on.
 */
public class NoEntryException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by suspend or terminate when there is nothing to cancel.
     */
    public NoEntryException(String message) {
        super(message);
    }
}
