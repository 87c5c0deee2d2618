package com.brivelor.cloud.storage.resumabletransfer;

/**
 * The store that keeps a transfer's state across restarts could not be read or written.
 */
public class StateStoreAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown where a StoreException reaches the public transfer methods.
     */
    public StateStoreAccessException(String message) {
        super(message);
    }
}
