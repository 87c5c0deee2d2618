/*
 * Upload state in effect while the task runs: a new transfer call is refused, while suspend and
 * terminate cancel the running future through the uploader's executor before switching state. When
 * cancelFuture finds the task already finished, both acknowledge the cancel with cancelDone and
 * report NoEntryException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * State while the upload task runs. Suspend and terminate work by cancelling its future.
 */
public class UPOnGoing implements UPState {

    public void transfer(KiiUploaderImpl uploader)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException {
        // A repeated transfer call is rejected without touching the state, so the running task
        // keeps going.
        throw new AlreadyStartedException("Transfer has already started.");
    }

    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        try {
            // Throws AlreadyDoneException when the task has already finished.
            uploader.getUploadFutureExecutor().cancelFuture();
            // The state switches only after the cancel succeeded. If the task had already
            // finished, the exception skips this line and the state is left as it was.
            uploader.setState(new UPSuspended());
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            // The task finished before the cancel could reach it, so the cancel request is
            // acknowledged here before reporting that nothing was running.
            uploader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    public void terminate(KiiUploaderImpl uploader)
            throws NoEntryException, StateStoreAccessException {
        try {
            uploader.getUploadFutureExecutor().cancelFuture();
            // The stored entry is removed only after the task is cancelled, so a running task is
            // stopped before its progress record goes.
            uploader.getTransferStore().remove(uploader);
            uploader.setState(new UPNoEntry());
        } catch (StoreException e) {
            // The task is already cancelled but its entry is still stored, so the state falls back
            // to suspended. From there terminate can be retried, since UPSuspended.terminate
            // removes the entry.
            uploader.setState(new UPSuspended());
            throw new StateStoreAccessException(
                    "Failed to change status on database");
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            uploader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    // Abort callbacks go to the state object captured when the task was built, which is UPNoEntry
    // or UPSuspended, never this one.

    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException {
        throw new IllegalStateException("Unexpected state.");
    }

    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        throw new IllegalStateException("Unexpected state.");
    }

    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

    public void abortCommit(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        throw new IllegalStateException("Unexpected state.");
    }

}
