package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Upload state: suspended. The upload was started and its upload id and progress are in the
 * store. transfer() resumes it.
 */
public class UPSuspended implements UPState {

    /**
     * Resumes from the stored progress. If the server's upload no longer matches the file, the
     * transfer is terminated instead.
     */
    public void transfer(final KiiUploaderImpl uploader)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException {
        // Captured once, so the cancel path below calls setCancelled() on the same logic the task
        // uses.
        final UploaderLogic logic = uploader.getLogic();
        // Set before the task is queued, so a suspend() or terminate() that arrives meanwhile goes
        // through UPOnGoing and cancels this future.
        uploader.setState(new UPOnGoing());
        UploadFuture future = new UploadFuture(new Callable<Void>() {

            // The logic gets UPSuspended.this, so errors in the task go to this object's abort
            // methods, not the uploader's current state.
            public Void call() throws Exception {
                // With nothing sent yet there is nothing to check.
                if (uploader.getCompletedInBytes() > 0) {
                    // resumable() has already removed the stored entry on a mismatch.
                    if (!logic.resumable(uploader, UPSuspended.this)) {
                        uploader.setState(new UPNoEntry());
                        throw new TerminatedException("The upload in the cloud does not match the file");
                    }
                }
                logic.chunkUpload(uploader, UPSuspended.this);
                logic.commitUpload(uploader, UPSuspended.this);
                return null;
            }
        });
        try {
            uploader.getUploadFutureExecutor().executeFuture(future);
            // Blocks the caller until the task completes, throws or is cancelled.
            future.get();
            // Success leaves no stored entry (commitUpload removed it).
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // An interrupt of the waiting caller is reported as suspension.
            throw new SuspendedException("Transfer has suspended.", e);
        } catch (ExecutionException e) {
            // The abort methods end by throwing from inside the task. TerminatedException and
            // SuspendedException reach the caller unwrapped.
            Throwable cause = e.getCause();
            if (cause instanceof TerminatedException) {
                throw (TerminatedException) cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException) cause;
            } else {
                // Any other error from the task is wrapped unchecked.
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
            // cancelFuture() from UPOnGoing.suspend or terminate ends up here.
            // cancelledByTermination() tells the two apart.
            logic.setCancelled();
            if (!uploader.cancelledByTermination()) {
                uploader.setState(new UPSuspended());
                throw new SuspendedException("transfer is suspended");
            } else {
                try {
                    // If the entry can't be removed, the upload stays suspended, so the stored
                    // progress is still usable.
                    uploader.getTransferStore().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("transfer has terminated");
                } catch (StoreException e1) {
                    uploader.setState(new UPSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            }
        } finally {
            // Runs on every exit: success, rethrow and cancel.
            uploader.cancelDone();
        }
    }

    /**
     * Nothing runs in this state; only the cancel is acknowledged.
     */
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        uploader.cancelDone();
    }

    public void terminate(KiiUploaderImpl uploader)
            throws NoEntryException, StateStoreAccessException {
        // No task runs in this state, so terminating only deletes the stored entry.
        try {
            uploader.getTransferStore().remove(uploader);
            // On a store failure the state stays suspended.
            uploader.setState(new UPNoEntry());
        } catch (StoreException e) {
            throw new StateStoreAccessException(
                    "Failed to delete entry in database");
        } finally {
            uploader.cancelDone();
        }
    }

    /**
     * A suspended upload already has its upload id, so reaching this is a logic error.
     */
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException {
        throw new IllegalStateException("Unexpected state.");
    }

    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        // Shares UPNoEntry's abort handling, as do the resume and commit aborts below.
        UPNoEntry.abort(uploader, cause);
    }

    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        UPNoEntry.abort(uploader, cause);
    }

    public void abortCommit(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        UPNoEntry.abort(uploader, cause);
    }

}
