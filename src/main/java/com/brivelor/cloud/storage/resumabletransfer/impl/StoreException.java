package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * A read or write of the transfer state store failed.
 */
public class StoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public StoreException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying failure; callers turn it into StateStoreAccessException.
     */
    public StoreException(Throwable cause) {
        super(cause);
    }
}
