/*
 * Resumes a download whose progress is kept in the transfer store. transfer switches to DNOnGoing
 * and runs a worker task. When some bytes are already done, the task first compares the cloud ETag
 * with the recorded one, and it then runs the chunk loop. The caller blocks until the task ends,
 * then gets TerminatedException or SuspendedException for the outcomes the abort callbacks choose.
 * terminate removes the stored entry without cancelling any future, and suspend only calls
 * cancelDone.
 */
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
 * Download state:Suspended
 * Normally means file downloading was started and then. Transfer State was recorded in Database.
 * But the downloader result was not received yet.
 * Downloader has been registered to Database.
 * transfer() -> download resume is executed.
 */
public class DNSuspended implements DNState {

    public void transfer(final KiiDownloaderImpl downloader)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException {
        downloader.setState(new DNOnGoing());
        final DownloadFutureExecutor futureExecutor = downloader
                .getDownloadFutureExecutor();
        final DownloaderCommonLogic logic = new DownloaderCommonLogic();
        DownloadFuture future = new DownloadFuture(new Callable<Void>() {

            public Void call() throws Exception {
                // With no bytes done there is nothing to compare, so the ETag check is skipped.
                // Example: with 524288 bytes done and a cloud ETag that differs from the stored
                // one, the stored entry is removed and progress restarts from zero.
                if (downloader.getCompletedInBytes() > 0) {
                    boolean resumable = logic.resumable(downloader, DNSuspended.this);
                    if (resumable == false) {
                        // Resets progress before the state goes back to DNNoEntry, so a later
                        // transfer from DNNoEntry does not carry the old count.
                        downloader.setCompletedInBytes(0);
                        downloader.setState(new DNNoEntry());
                        throw new TerminatedException("File body changed in the cloud");
                    }
                }
                // Unlike DNNoEntry.transfer, no body-length request is made before the loop.
                logic.chunkDownload(downloader, DNSuspended.this);
                // A cancelled run returns here too; its entry stays for the next resume.
                if (!logic.cancelled()) {
                    downloader.getTransferStore().remove(downloader);
                }
                return null;
            }
        });
        try {
            futureExecutor.executeFuture(future);
            future.get();
            downloader.setState(new DNNoEntry());
        } catch (InterruptedException e) {
            throw new SuspendedException("Transfer has suspended.", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TerminatedException) {
                throw (TerminatedException) cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException) cause;
            } else {
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
            // Stops the still-running worker at its next check; because the flag is set, the
            // worker also skips its own removal of the entry.
            logic.setCancelled();
            if (!downloader.cancelledByTermination()) {
                downloader.setState(new DNSuspended());
                throw new SuspendedException("transfer is suspended");
            } else {
                try {
                    downloader.getTransferStore().remove(downloader);
                    downloader.setState(new DNNoEntry());
                    throw new TerminatedException("transfer has terminated");
                } catch (StoreException e1) {
                    // Falls back to DNSuspended when the entry cannot be deleted, which keeps the
                    // transfer resumable.
                    downloader.setState(new DNSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            }
        } finally {
            downloader.cancelDone();
        }
    }

    /**
     * Does nothing except for cancelling Semaphore.
     * Transfer state is already Suspend, resuming download can not be stopped.
     */
    public void suspend(KiiDownloaderImpl downloader) throws NoEntryException {
        downloader.cancelDone();
    }

    public void terminate(KiiDownloaderImpl downloader)
            throws NoEntryException, StateStoreAccessException {
        // No future is cancelled here; only the stored entry is deleted.
        try {
            downloader.getTransferStore().remove(downloader);
            downloader.setState(new DNNoEntry());
        } catch (StoreException e) {
            // setState is not called on failure, so the current state is kept and terminate can be
            // called again.
            throw new StateStoreAccessException(
                    "Failed to delete entry in database");
        } finally {
            downloader.cancelDone();
        }
    }

    public void abortChunkDownloading(KiiDownloaderImpl downloader,
            Throwable cause) throws SuspendedException,
            TerminatedException {
        // Called from chunkDownload with this state. Example: a SystemException is recoverable and
        // keeps the entry as DNSuspended; a FileModifiedException is not, so the entry is removed
        // and the transfer ends as terminated.
        if (DownloaderCommonLogic.isRecoverble(cause)) {
            downloader.setState(new DNSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                downloader.getTransferStore().remove(downloader);
                downloader.setState(new DNNoEntry());
                throw new TerminatedException(cause);
            } catch (StoreException e) {
                downloader.setState(new DNSuspended());
                throw new SuspendedException(cause);
            }
        }

    }

    public void abortResumableCheck(KiiDownloaderImpl downloader,
            Throwable cause) throws TerminatedException,
            SuspendedException {
        // Called from resumable when the ETag request or the store access fails; the outcomes
        // match those of abortChunkDownloading.
        if (DownloaderCommonLogic.isRecoverble(cause)) {
            downloader.setState(new DNSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                downloader.getTransferStore().remove(downloader);
                downloader.setState(new DNNoEntry());
                throw new TerminatedException(cause);
            } catch (StoreException e) {
                downloader.setState(new DNSuspended());
                throw new SuspendedException(cause);
            }
        }

    }

}
