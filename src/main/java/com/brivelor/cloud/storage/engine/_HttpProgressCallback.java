package com.brivelor.cloud.storage.engine;

/**
 * Http data transferred progress callback method.
 */
public interface _HttpProgressCallback {
    /**
     * Called while the data transfer.
     *
     * @param currentSizeInBytes
     *            currently transferred data size in bytes.
     * @param totalSizeInBytes
     *            total data size in bytes
     */
    public void onProgress(final long currentSizeInBytes,
            final long totalSizeInBytes);

}
