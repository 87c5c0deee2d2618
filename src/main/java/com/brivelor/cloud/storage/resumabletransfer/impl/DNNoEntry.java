/*
 * Starts a fresh download for a transfer that has nothing in the transfer store. transfer switches
 * the downloader to DNOnGoing and runs the body-length request and then the chunk loop on the
 * executor's worker thread, and it blocks the caller until that task ends. Failures inside the
 * task come back through abortChunkDownloading, which sets DNSuspended or DNNoEntry and then
 * throws. A cancelFuture call, as made by DNOnGoing.suspend or terminate, shows up here as
 * CancellationException. suspend and terminate fail with NoEntryException because nothing is
 * running or stored.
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
 * Download state:Not registered in Database.
 * Normally means file downloading is not yet started and SQLite is
 * not have the entry yet.
 * state can be changed to DNSuspend
 */
public class DNNoEntry implements DNState {

    public void transfer(final KiiDownloaderImpl downloader)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException {

        final DownloaderCommonLogic logic = new DownloaderCommonLogic();

        // The state changes before the task starts, so DNOnGoing handles calls while the task
        // runs: a second transfer throws AlreadyStartedException, and suspend or terminate cancel
        // this future.
        downloader.setState(new DNOnGoing());
        DownloadFuture future = new DownloadFuture(new Callable<Void>() {

            public Void call() throws Exception {
                // Sets the total length first; if this throws through abortChunkDownloading, the
                // chunk loop never runs.
                logic.getBodyLengthInBytes(downloader, DNNoEntry.this);
                logic.chunkDownload(downloader, DNNoEntry.this);
                return null;
            }
        });
        try {
            downloader.getDownloadFutureExecutor().executeFuture(future);
            // Blocks until the task finishes; exceptions thrown by the task arrive wrapped in
            // ExecutionException.
            future.get();
            downloader.setState(new DNNoEntry());
        } catch (InterruptedException e) {
            throw new SuspendedException("Transfer suspended", e);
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
            // The worker thread may still be running after the cancel; the flag makes
            // chunkDownload return at its next check instead of saving progress or calling
            // abortChunkDownloading.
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
                    downloader.setState(new DNSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            }
        } finally {
            downloader.cancelDone();
        }
    }

    public void suspend(KiiDownloaderImpl downloader)
            throws NoEntryException {
        downloader.cancelDone();
        throw new NoEntryException("No entry.");
    }

    public void terminate(KiiDownloaderImpl downloader)
            throws NoEntryException, StateStoreAccessException {
        downloader.cancelDone();
        throw new NoEntryException("No entry.");

    }

    public void abortChunkDownloading(KiiDownloaderImpl downloader,
            Throwable cause) throws SuspendedException,
            TerminatedException {
        // Example: an IOException is recoverable, so the entry stays and the state becomes
        // DNSuspended; an UndefinedException with status 416 removes the entry and ends with
        // TerminatedException.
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
        // In this code abortResumableCheck is called only from DownloaderCommonLogic.resumable,
        // which this state's transfer never calls.
        throw new IllegalStateException("Unexpected state.");
    }

}
