package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Told on the main thread after each chunk.
 */
public interface KiiRTransferProgressCallback {

    /**
     * The numbers are read when the chunk ends, not when this call runs.
     */
    void onProgress(KiiRTransfer transfer, long completedInBytes, long totalSizeInBytes);
}
