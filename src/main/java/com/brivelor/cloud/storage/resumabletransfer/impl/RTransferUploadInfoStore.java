/*
 * Keeps an upload's entry across restarts; UPNoEntry.abort calls remove before terminating and
 * stays suspended if that throws StoreException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Keeps an upload's progress across restarts.
 */
public interface RTransferUploadInfoStore {
    void save(KiiUploaderImpl uploader) throws StoreException;
    void remove(KiiUploaderImpl uploader) throws StoreException;
    boolean isStored(KiiUploaderImpl uploader) throws StoreException;
    UploaderInfoImpl findByUploader(KiiUploaderImpl uploader) throws StoreException;
}
