/*
 * Carries one download transfer's status, completed and total bytes, destination path, destination
 * file modification time and ETag.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

public class DownloaderInfoImpl extends KiiRTransferInfo {
    /**
     * These fields are package-private and, within this class, set only by the constructor.
     */
    KiiRTransferStatus status;
    long completedSizeInBytes;
    long totalSizeInBytes;
    long destFileModifiedTime;
    String destFilePath;
    String etag;

    /**
     * destFilePath comes before destFileModifiedTime here, the reverse of the field order, so
     * callers must pass them in this order.
     */
    DownloaderInfoImpl(KiiRTransferStatus status, long completedSizeInBytes,
            long totalSizeInBytes, String destFilePath, long destFileModifiedTime,
            String etag) {
        super();
        this.status = status;
        this.completedSizeInBytes = completedSizeInBytes;
        this.totalSizeInBytes = totalSizeInBytes;
        this.destFileModifiedTime = destFileModifiedTime;
        this.destFilePath = destFilePath;
        this.etag = etag;
    }

    public KiiRTransferStatus getStatus() {
        return status;
    }

    public long getCompletedSizeInBytes() {
        return completedSizeInBytes;
    }

    public long getTotalSizeInBytes() {
        return totalSizeInBytes;
    }

    public long getDestFileModifiedTime() {
        return destFileModifiedTime;
    }

    public String getDestFilePath() {
        return destFilePath;
    }

    /**
     * Package-private, unlike the other getters, so only this package can read the ETag.
     */
    String getEtag() {
        return etag;
    }

}
