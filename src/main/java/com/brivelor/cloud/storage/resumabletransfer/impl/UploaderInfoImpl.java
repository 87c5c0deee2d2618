/*
 * Holds one upload's recorded status, byte counts, the source file's modification time and path,
 * and the server's upload id. Package code supplies the values once, and they are read back
 * through getters.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

/**
 * Snapshot of an upload's stored progress. Fields are set only in the constructor.
 */
public class UploaderInfoImpl extends KiiRTransferInfo {
    KiiRTransferStatus status;
    long completedSizeInBytes;
    long totalSizeInBytes;
    long fileModifiedTime;
    String sourceFilePath;
    String uploadId;

    /**
     * Values are stored exactly as given, with no checks, so a null path or upload id stays null.
     */
    UploaderInfoImpl(KiiRTransferStatus status, long completedSizeInBytes,
            long totalSizeInBytes, long fileModifiedTime, String sourceFilePath,
            String uploadId) {
        super();
        this.status = status;
        this.completedSizeInBytes = completedSizeInBytes;
        this.totalSizeInBytes = totalSizeInBytes;
        this.fileModifiedTime = fileModifiedTime;
        this.sourceFilePath = sourceFilePath;
        this.uploadId = uploadId;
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

    public long getFileModifiedTime() {
        return fileModifiedTime;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    /**
     * Package-private, so the upload id is not exposed through the public info type.
     */
    String getUploadId() {
        // Returns the id as passed to the constructor, which may be null.
        return uploadId;
    }

}
