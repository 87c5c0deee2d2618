package com.brivelor.cloud.storage.resumabletransfer;

/**
 * The transfer stopped before the end and can be resumed.
 */
public class SuspendedException extends Exception {
    private static final long serialVersionUID = 1L;

    public SuspendedException(String message) {
        super(message);
    }

    /**
     * The cause is the error judged recoverable; the stored entry stays for a resume.
     */
    public SuspendedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SuspendedException(Throwable cause) {
        super(cause);
    }
}
