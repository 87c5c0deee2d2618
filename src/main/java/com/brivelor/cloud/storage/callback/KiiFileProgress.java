package com.brivelor.cloud.storage.callback;

/**
 * How far a file transfer has got.
 */
public class KiiFileProgress {
    /** 102 while downloading. */
    public final int status;
    public final long total;
    public final long completed;

    /**
     * Values are kept as given; nothing checks that completed stays within total.
     */
    public KiiFileProgress(int status, long total, long completed) {
        this.status = status;
        this.total = total;
        this.completed = completed;
    }
}
