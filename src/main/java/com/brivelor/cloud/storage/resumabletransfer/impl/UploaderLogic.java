package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * The upload steps of one transfer run against the server. Errors go to the given state's abort
 * methods.
 */
public interface UploaderLogic {
    /**
     * UPSuspended.transfer calls this after the task's future is cancelled.
     */
    void setCancelled();
    void startUpload(KiiUploaderImpl uploader, UPState state) throws TerminatedException;
    void chunkUpload(KiiUploaderImpl uploader, UPState state) throws SuspendedException, TerminatedException;
    /**
     * Returns false when the server's upload doesn't match the file. The stored entry is then
     * already removed.
     */
    boolean resumable(KiiUploaderImpl uploader, UPState state) throws TerminatedException, SuspendedException;
    void commitUpload(KiiUploaderImpl uploader, UPState state) throws SuspendedException, TerminatedException;
    boolean isRecoverble(Throwable cause);
}
