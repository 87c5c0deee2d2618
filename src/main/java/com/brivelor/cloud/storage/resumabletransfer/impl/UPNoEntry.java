package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Upload state: not registered in the store. The upload has not started yet: it gets an upload id,
 * sends every chunk and commits.
 */
public class UPNoEntry implements UPState {

    /**
     * Runs the whole upload on the executor's single thread and blocks the caller until it ends.
     * How it ends decides the next state.
     */
    public void transfer(final KiiUploaderImpl uploader)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException {
        final UploaderLogic logic = uploader.getLogic();
        // Switched before the task starts, so a suspend or terminate that arrives meanwhile goes
        // through UPOnGoing and cancels the future.
        uploader.setState(new UPOnGoing());
        UploadFuture future = new UploadFuture(new Callable<Void>() {

            public Void call() throws Exception {
                // A holder not saved yet is saved first, so the body has a place in the cloud.
                FileHolderInternal holder = uploader.getFileHolderInternal();
                try {
                    if (!holder.holderExists()) {
                        holder.saveHolder();
                    }
                    uploader.setHolderUri(holder.getHolderUri());
                } catch (AppException e) {
                    // abortGettingUploadId always throws, so startUpload is not reached after a
                    // failure here.
                    abortGettingUploadId(uploader, e);
                } catch (IOException e) {
                    abortGettingUploadId(uploader, e);
                } catch (InvalidHolderException e) {
                    abortGettingUploadId(uploader, e);
                }
                // The order matters: the chunks need the upload id, and commit needs every chunk.
                logic.startUpload(uploader, UPNoEntry.this);
                logic.chunkUpload(uploader, UPNoEntry.this);
                logic.commitUpload(uploader, UPNoEntry.this);
                return null;
            }
        });
        try {
            uploader.getUploadFutureExecutor().executeFuture(future);
            // Blocks until the task ends or the future is cancelled.
            future.get();
            // Success returns to no entry, so a later transfer starts a new upload.
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a suspend.
            throw new SuspendedException("Transfer suspended", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Only Suspended and TerminatedException are expected from the task; anything else
            // becomes unchecked.
            if (cause instanceof TerminatedException) {
                throw (TerminatedException) cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException) cause;
            } else {
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
            logic.setCancelled();
            // A cancel from suspend keeps the stored entry for a later resume. A cancel from
            // terminate deletes it.
            if (!uploader.cancelledByTermination()) {
                uploader.setState(new UPSuspended());
                throw new SuspendedException("transfer is suspended");
            } else {
                try {
                    uploader.getTransferStore().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("transfer has terminated");
                } catch (StoreException e1) {
                    uploader.setState(new UPSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            }
        } finally {
            // Gives back the permit a cancel took, on every way out of transfer.
            uploader.cancelDone();
        }
    }

    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        // Gives back the permit startCancel took before reporting that there is nothing to cancel.
        uploader.cancelDone();
        throw new NoEntryException("No entry.");
    }

    public void terminate(KiiUploaderImpl uploader)
            throws NoEntryException, StateStoreAccessException {
        uploader.cancelDone();
        throw new NoEntryException("No entry.");
    }

    /**
     * Nothing is stored before the upload id is known, so the upload just ends.
     */
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException {
        uploader.setState(new UPNoEntry());
        // Thrown inside the task, this reaches transfer as the ExecutionException's cause.
        throw new TerminatedException(cause);
    }

    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        abort(uploader, cause);
    }

    /**
     * The resumable check runs only from UPSuspended, so reaching it here is a logic error.
     */
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

    public void abortCommit(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        abort(uploader, cause);
    }

    /**
     * Recoverable causes keep the entry for a later resume. Other causes delete it and terminate;
     * if the delete fails, the transfer stays suspended. UPSuspended aborts the same way.
     */
    static void abort(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        if (uploader.getLogic().isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                // Removed before the state changes, so a failed removal leaves the upload in
                // UPSuspended.
                uploader.getTransferStore().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (StoreException e) {
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }
        }
    }

}
