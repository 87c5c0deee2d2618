package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Where a resumable transfer stands: not stored, running, or stored and waiting to be resumed.
 */
public enum KiiRTransferStatus {
    /**
     * Only NOENTRY makes a downloader start again from the first byte.
     */
    NOENTRY, ONGOING, SUSPENDED
}
