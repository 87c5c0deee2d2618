/*
 * Defines the per-state behaviour of a downloader. Each method acts on the KiiDownloaderImpl it is
 * given, may replace its state with setState, and reports the outcome by throwing. The two abort
 * methods are callbacks from DownloaderCommonLogic, which passes in the state that started the
 * run.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public interface DNState {
    public void transfer(final KiiDownloaderImpl downloader) throws AlreadyStartedException, TerminatedException, SuspendedException;
    public void suspend(final KiiDownloaderImpl downloader) throws NoEntryException;
    public void terminate(final KiiDownloaderImpl downloader) throws NoEntryException, StateStoreAccessException;
    public void abortChunkDownloading(KiiDownloaderImpl downloader, Throwable cause) throws SuspendedException, TerminatedException;
    public void abortResumableCheck(KiiDownloaderImpl downloader, Throwable cause) throws TerminatedException, SuspendedException;
}
