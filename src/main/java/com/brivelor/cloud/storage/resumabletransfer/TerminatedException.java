package com.brivelor.cloud.storage.resumabletransfer;

/**
 * The transfer stopped for good; it starts again from the beginning.
 */
public class TerminatedException extends Exception {
    private static final long serialVersionUID = 1L;

    public TerminatedException(String message) {
        super(message);
    }

    /**
     * Wraps a cause judged not recoverable, or a failure before the upload id was known.
     */
    public TerminatedException(Throwable cause) {
        super(cause);
    }

    public TerminatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
