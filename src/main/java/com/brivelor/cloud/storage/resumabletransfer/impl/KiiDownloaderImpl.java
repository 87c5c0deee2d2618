/*
 * Drives a resumable download of a file holder's body into a local file by handing each step to
 * the current DNState object, which can replace itself through setState. The blocking calls do
 * their work on the caller's thread; the async variants run the same code on a fresh thread and
 * post start, completion and per-chunk progress callbacks to the main looper. A semaphore obtained
 * from DownloaderSemaphore for this downloader lets only one transfer run, and a separate
 * one-permit cancel semaphore pairs startCancel with cancelDone. The progress, ETag and
 * destination-file fields are read and written by the states and by ResumableTransferApi.download.
 * The state is null until the first transfer or cancel, which rebuilds it from what
 * RTransferDownloadInfoStore holds for this downloader.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferProgressCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Downloader that moves a resumable download through DNState objects, the twin of
 * KiiUploaderImpl. Only one transfer per destination file runs at a time, enforced by the
 * semaphore from DownloaderSemaphore. The async variants run on a new thread and report back
 * through the main looper.
 */
public final class KiiDownloaderImpl extends KiiDownloader {

    /**
     * Read by ResumableTransferApi to build the body path for HEAD and ranged GET requests; its
     * getter and setter hold this object's lock.
     */
    private Uri holderUri;
    private String key;
    /**
     * Identifies who started the download, taken once from the current user or the anonymous URI.
     */
    private Uri initiatorUri;
    private Context context;
    private FileHolderInternal fileHolderInternal;
    private File destFile;

    /** ETag of the body the received chunks belong to. */
    private String etag;

    /** Modification time and size of the destination file after the last chunk. */
    private long lastModified;
    private long destFileSize;

    /**
     * Written by startCancel; true when the pending cancel is a terminate, read back through
     * cancelledByTermination.
     */
    private boolean cancelByTermination;

    /**
     * Replaced at the start of every doTransfer, so an async transfer reports progress to the same
     * callback it reports completion to; null means no progress posts.
     */
    private KiiRTransferProgressCallback prgCallback;

    /**
     * Offset of the next byte to fetch; ResumableTransferApi.download uses it as the start of the
     * Range header, and hasAllChunkReceived compares it with totalInBytes.
     */
    private long completedInBytes;
    private long totalInBytes;

    /**
     * Bound to the main looper, so every posted callback runs on the UI thread whatever thread
     * posts it.
     */
    private Handler mainHandler;

    /**
     * One permit, taken by startCancel and given back by cancelDone.
     */
    private Semaphore cancelSemaphore;

    /**
     * Null until doTransfer or doCancel derives the first state from the store.
     */
    private DNState state;

    private DownloadFutureExecutor downloadFutureManager;

    private RTransferDownloadInfoStore transferStore;

    KiiDownloaderImpl(Context context, FileHolderInternal holder, File destFile,
            RTransferDownloadInfoStore transferStore) {
        // Built on the main looper rather than the constructing thread's, so construction off the
        // UI thread still delivers callbacks on it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.downloadFutureManager = new DownloadFutureExecutor();
        this.cancelSemaphore = new Semaphore(1);
        this.context = context.getApplicationContext();
        this.fileHolderInternal = holder;
        this.destFile = destFile;
        // Fixed from the user current at construction.
        this.initiatorUri = RTransferCommonLogic.initiatorUri(KiiUser.getCurrentUser());
        this.transferStore = transferStore;
    }

    Uri getInitiatorUri() {
        return initiatorUri;
    }

    /**
     * Entering DNNoEntry also zeroes progress, so a new download starts from the first byte.
     */
    synchronized void setState(DNState state) {
        if (state instanceof DNNoEntry) {
            setCompletedInBytes(0);
        }
        this.state = state;
    }

    synchronized DNState getState() {
        return state;
    }

    String getEtag() {
        return etag;
    }

    void setEtag(String etag) {
        this.etag = etag;
    }

    long getLastModified() {
        return lastModified;
    }

    void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    long getDestFileSize() {
        return destFileSize;
    }

    void setDestFileSize(long destFileSize) {
        this.destFileSize = destFileSize;
    }

    /**
     * Runnables run later, in the order posted.
     */
    private void postToMainThread(Runnable r) {
        mainHandler.post(r);
    }

    long getCompletedInBytes() {
        return completedInBytes;
    }

    long getTotalInBytes() {
        return totalInBytes;
    }

    void setCompletedInBytes(long done) {
        this.completedInBytes = done;
    }

    void setTotalInBytes(long total) {
        this.totalInBytes = total;
    }

    synchronized DownloadFutureExecutor getDownloadFutureExecutor() {
        return this.downloadFutureManager;
    }

    @Override
    public File getDestFile() {
        return destFile;
    }

    @Override
    public FileHolder getFileHolder() {
        return fileHolderInternal.getFileHolder();
    }

    @Override
    public void transfer(KiiRTransferProgressCallback progress)
            throws AlreadyStartedException, SuspendedException,
            TerminatedException, StateStoreAccessException {
        // Blocks until the state's transfer returns or throws; progress still arrives on the main
        // thread.
        doTransfer(progress);
    }

    @Override
    public void transferAsync(KiiRTransferCallback callback) {
        async(callback, 0);
    }

    @Override
    public void suspend() throws NoEntryException, StateStoreAccessException {
        doCancel(false);
    }

    @Override
    public void suspendAsync(KiiRTransferCallback callback) {
        async(callback, 1);
    }

    @Override
    public void terminate() throws NoEntryException, StateStoreAccessException {
        doCancel(true);
    }

    @Override
    public void terminateAsync(KiiRTransferCallback callback) {
        async(callback, 2);
    }

    @Override
    public KiiRTransferInfo info() throws StateStoreAccessException {
        // Reads the store, not the in-memory fields, so it shows what was last saved; the
        // StoreException cause is not kept.
        try {
            return getTransferStore().findByDownloader(this);
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to access storage");
        }
    }

    @Override
    public void infoAsync(KiiRTransferCallback callback) {
        // The result reaches the caller only through the callback, so unlike the other async calls
        // a null callback is refused.
        if (callback == null) {
            throw new IllegalArgumentException("Can't get the result without callback.");
        }
        async(callback, 3);
    }

    /**
     * Runs transfer (0), suspend (1), terminate (2) or info (3) on a new thread. onStart and the
     * matching completion call are posted to the main handler, in that order.
     */
    private void async(final KiiRTransferCallback callback, final int call) {
        // Each async call gets its own thread; nothing queues or limits them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted before the work starts, so through the handler's ordering onStart always
                // runs before the matching completion callback.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                Exception ex = null;
                KiiRTransferInfo info = null;
                // Every exception, runtime ones included, is caught here and handed to the
                // completion callback instead of ending the thread.
                try {
                    if (call == 0) {
                        doTransfer(callback);
                    } else if (call == 3) {
                        info = info();
                    } else {
                        // Codes 1 and 2 share doCancel; only code 2 terminates.
                        doCancel(call == 2);
                    }
                } catch (Exception e) {
                    ex = e;
                }
                final Exception e = ex;
                final KiiRTransferInfo result = info;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no callback the work is still done; only the reports are skipped.
                        if (callback == null) {
                            return;
                        }
                        KiiDownloaderImpl downloader = KiiDownloaderImpl.this;
                        if (call == 0) {
                            callback.onTransferCompleted(downloader, e);
                        } else if (call == 1) {
                            callback.onSuspendCompleted(downloader, e);
                        } else if (call == 2) {
                            callback.onTerminateCompleted(downloader, e);
                        } else {
                            // result stays null when info threw.
                            callback.onInfoCompleted(downloader, result, e);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The per-file permit is taken without blocking, and the state is restored from the store on
     * the first call. A suspended entry brings back its total size, progress and ETag, so the
     * download goes on where it stopped.
     */
    private void doTransfer(KiiRTransferProgressCallback progress)
            throws AlreadyStartedException, TerminatedException, SuspendedException,
            StateStoreAccessException {
        Semaphore sem = null;
        try {
            DownloaderInfoImpl info;
            // Looking up the semaphore, reading the store and trying the permit happen under this
            // object's lock, the lock doingTransfer also takes.
            synchronized (this) {
                sem = DownloaderSemaphore.getSemaphore(this);
                info = getTransferStore().findByDownloader(this);
                // tryAcquire does not wait: a second caller fails at once, and sem is nulled so
                // the finally block leaves the running transfer's permit alone.
                if (!sem.tryAcquire()) {
                    sem = null;
                    throw new AlreadyStartedException("Transfer already started from another thread.");
                }
            }
            setProgressCallback(progress);
            DNState state = getState();
            // Only the first call on this instance finds no state; later calls reuse whatever
            // state the last run left.
            if (state == null) {
                if (info.status == KiiRTransferStatus.NOENTRY) {
                    state = new DNNoEntry();
                } else {
                    // Restoring completed size and ETag lets the next ranged GET resume there with
                    // If-Match; e.g. a stored completed size of 4096 makes the next Range start at
                    // bytes=4096-.
                    state = new DNSuspended();
                    setTotalInBytes(info.getTotalSizeInBytes());
                    setCompletedInBytes(info.getCompletedSizeInBytes());
                    setEtag(info.getEtag());
                }
                // DNSuspended keeps the restored progress, since only DNNoEntry zeroes it.
                setState(state);
            }
            Log.v("DownloaderImpl", state.getClass().getName());
            // The state performs the download and may switch to another state before returning or
            // throwing.
            state.transfer(this);
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to access storage");
        } finally {
            if (sem != null) {
                sem.release();
            }
        }
    }

    /**
     * Suspend or terminate. If no state is known yet, a stored entry means DNSuspended, otherwise
     * DNNoEntry. Progress is zeroed after terminate whatever state results.
     */
    private void doCancel(boolean terminate) throws StateStoreAccessException, NoEntryException {
        try {
            // Records whether this is a terminate before the state acts; an interrupt while
            // waiting is turned into an unchecked exception.
            startCancel(terminate);
        } catch (InterruptedException e) {
            throw new RuntimeException("Unexpected error", e);
        }
        DNState state = getState();
        if (state == null) {
            try {
                // A stored entry means a download can be resumed, so it is treated as suspended;
                // otherwise there is nothing to cancel.
                state = getTransferStore().isStored(this) ? new DNSuspended() : new DNNoEntry();
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            setState(state);
        }
        if (terminate) {
            state.terminate(this);
            setCompletedInBytes(0);
        } else {
            // A suspend leaves progress as it is, so a later transfer resumes from it.
            state.suspend(this);
        }
    }

    void setProgressCallback(KiiRTransferProgressCallback prgCallback) {
        this.prgCallback = prgCallback;
    }

    /**
     * The values are read on the calling thread, so the callback sees the numbers from this
     * moment.
     */
    void executeProgressCallbackOnMainThread() {
        // Copies taken now so the posted callback reports these numbers even if the fields change
        // before it runs.
        final long completed = getCompletedInBytes();
        final long total = getTotalInBytes();
        // Copied too, so a later setProgressCallback does not change which callback this post
        // reaches.
        final KiiRTransferProgressCallback pCallback = prgCallback;
        if (pCallback != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    pCallback.onProgress(KiiDownloaderImpl.this, completed, total);
                }
            });
        }
    }

    /**
     * Uses >= so a completed count past the total also counts as done; with both still 0 it
     * returns true.
     */
    boolean hasAllChunkReceived() {
        return getCompletedInBytes() >= getTotalInBytes();
    }

    Context getContext() {
        return context;
    }

    /**
     * If the permit can be taken, no transfer holds it; it is returned at once and the answer is
     * false.
     */
    synchronized boolean doingTransfer() {
        Semaphore sem = DownloaderSemaphore.getSemaphore(this);
        // Because doTransfer acquires inside the same lock, this brief acquire and release cannot
        // overlap this downloader's own start.
        if (sem.tryAcquire()) {
            sem.release();
            return false;
        }
        return true;
    }

    void startCancel(boolean terminate) throws InterruptedException {
        // Waits at most 5000 ms for the cancel permit; cancelDone returns it.
        cancelSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        cancelByTermination = terminate;
    }

    /**
     * Pairs with startCancel, freeing the permit for the next cancel.
     */
    void cancelDone() {
        cancelSemaphore.release();
    }

    boolean cancelledByTermination() {
        return cancelByTermination;
    }

    /**
     * Synchronized so a value set by another thread is seen here.
     */
    synchronized Uri getHolderUri() {
        return holderUri;
    }

    synchronized void setHolderUri(Uri holderUri) {
        this.holderUri = holderUri;
    }

    void setKey(String key) {
        this.key = key;
    }

    RTransferDownloadInfoStore getTransferStore() {
        return transferStore;
    }
}
