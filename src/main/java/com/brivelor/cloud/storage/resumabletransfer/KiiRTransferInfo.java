package com.brivelor.cloud.storage.resumabletransfer;

/**
 * A resumable transfer's progress as its store keeps it.
 */
public abstract class KiiRTransferInfo {

    /**
     * The downloader resumes a stored ONGOING entry the same way as SUSPENDED.
     */
    public abstract KiiRTransferStatus getStatus();

    /**
     * The downloader resumes from this count, so a resume starts at this offset.
     */
    public abstract long getCompletedSizeInBytes();

    public abstract long getTotalSizeInBytes();
}
