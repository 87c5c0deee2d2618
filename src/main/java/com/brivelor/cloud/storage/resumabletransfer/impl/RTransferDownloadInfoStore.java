package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Keeps a download's progress across restarts.
 */
public interface RTransferDownloadInfoStore {
    void save(KiiDownloaderImpl downloader) throws StoreException;
    /** Returns false when there is no entry to update. */
    boolean updateIfExists(KiiDownloaderImpl downloader) throws StoreException;
    void remove(KiiDownloaderImpl downloader) throws StoreException;
    /**
     * True when an entry exists; doCancel uses this to choose DNSuspended over DNNoEntry.
     */
    boolean isStored(KiiDownloaderImpl downloader) throws StoreException;
    DownloaderInfoImpl findByDownloader(KiiDownloaderImpl downloader) throws StoreException;
}
