/*
 * Stands for a download whose task is running. transfer is refused, while suspend and terminate
 * cancel the task through DownloadFutureExecutor; the transfer call blocked in DNNoEntry or
 * DNSuspended then gets a CancellationException and finishes the state change. The abort callbacks
 * throw IllegalStateException because chunkDownload and resumable receive the state object that
 * started the run, not this one.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public class DNOnGoing implements DNState {

    public void transfer(KiiDownloaderImpl downloader)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException {
        throw new AlreadyStartedException("Transfer has already started.");

    }

    public void suspend(KiiDownloaderImpl downloader)
            throws NoEntryException {
        DownloadFutureExecutor futureExecutor = downloader
                .getDownloadFutureExecutor();
        try {
            // Cancels with interruption and waits up to two seconds for the worker;
            // AlreadyDoneException means the task had already finished, so there is nothing to
            // suspend.
            futureExecutor.cancelFuture();
            downloader.setState(new DNSuspended());
        } catch (DownloadFutureExecutor.AlreadyDoneException e) {
            downloader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    public void terminate(KiiDownloaderImpl downloader)
            throws NoEntryException, StateStoreAccessException {
        DownloadFutureExecutor futureExecutor = downloader
                .getDownloadFutureExecutor();
        try {
            futureExecutor.cancelFuture();
            // Runs only after a successful cancel; if cancelFuture throws, the stored entry is
            // left as it is.
            downloader.getTransferStore().remove(downloader);
            downloader.setState(new DNNoEntry());
        } catch (StoreException e) {
            downloader.setState(new DNSuspended());
            throw new StateStoreAccessException(
                    "Failed to change status on database");
        } catch (DownloadFutureExecutor.AlreadyDoneException e) {
            // On the success paths, cancelDone is left to the finally block of the transfer call.
            downloader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    public void abortChunkDownloading(KiiDownloaderImpl downloader,
            Throwable cause) throws SuspendedException,
            TerminatedException {
        throw new IllegalStateException("Unexpected state.");
    }

    public void abortResumableCheck(KiiDownloaderImpl downloader,
            Throwable cause) throws TerminatedException,
            SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

}
