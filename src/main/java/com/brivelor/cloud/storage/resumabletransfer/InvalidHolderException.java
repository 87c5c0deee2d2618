package com.brivelor.cloud.storage.resumabletransfer;

/**
 * The object or file a transfer is bound to has been deleted.
 */
public class InvalidHolderException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The transfer cannot go on once its object or file is gone.
     */
    public InvalidHolderException(String message) {
        super(message);
    }
}
