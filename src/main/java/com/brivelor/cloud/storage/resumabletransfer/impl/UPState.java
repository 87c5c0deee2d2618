package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * There is one implementation per upload state. Each call may replace the uploader's state
 * through setState and reports its outcome by exception.
 */
public interface UPState {
    /**
     * Starts or resumes the upload. In the suspended state the call blocks until the task ends,
     * fails or is cancelled.
     */
    public void transfer(final KiiUploaderImpl uploader) throws AlreadyStartedException, TerminatedException, SuspendedException;
    /**
     * Throws NoEntryException when there is no running task left to suspend.
     */
    public void suspend(final KiiUploaderImpl uploader) throws NoEntryException;
    /**
     * Deletes the stored entry. Throws StateStoreAccessException when the store can't be changed.
     */
    public void terminate(final KiiUploaderImpl uploader) throws NoEntryException, StateStoreAccessException;
    /**
     * Called from the upload task with the error that stopped it. Every implementation ends by
     * throwing.
     */
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException;
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause) throws SuspendedException, TerminatedException;
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException;
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause) throws SuspendedException, TerminatedException;
}
