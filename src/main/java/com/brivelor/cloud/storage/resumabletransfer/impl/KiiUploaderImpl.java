/*
 * Drives one resumable upload of a local file into a holder. Each public operation (transfer,
 * suspend, terminate, info) has a blocking form and an Async form. The Async form runs the same
 * work on a new thread and posts onStart and a completion callback to the main looper. The real
 * work is delegated to a UPState object (UPNoEntry, UPOnGoing or UPSuspended). That state is
 * resolved from the RTransferUploadInfoStore the first time an operation runs, and it works
 * through this class's package-private accessors for the upload ID, byte counters, chunk size,
 * logic and progress posting. A per-holder semaphore from UploaderSemaphore lets only one transfer
 * run at a time. cancelSemaphore and cancelByTermination record whether a pending cancel is a
 * suspend or a terminate.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferProgressCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Final uploader bound to one source file and one holder for its whole life; only the upload ID,
 * holder URI, counters and state change after construction.
 */
public final class KiiUploaderImpl extends KiiUploader {
    
    /** Default chunk size. 512*1024 byte. */
    static final int DEFAULT_CHUNK_SIZE = 512 * 1024;
    
    /** The holder URI.*/
    private Uri holderUri;

    /** The key.*/
    private String key;

    /** The initiator URI.*/
    private Uri initiatorUri;

    /** Application context.*/
    private Context context;
    
    /** File body holder. */
    private FileHolderInternal fileHolderInternal;
    
    /** File source. */
    private File sourceFile;

    /**
     * Modification time of sourceFile, taken in the constructor and taken again when a transfer
     * starts from UPNoEntry; hasFileChangeFromInitiation compares the file against it and
     * totalInBytes.
     */
    private long sourceLastModified;

    /** Chunk hash generator.*/
    private HashGenerator hashGenerator;

    /** Chunk size. */
    private int chunkSize;

    /** Upload ID. */
    private String uploadId;
    
    /** Callback specified on start. */
    private KiiRTransferCallback callback;
    
    /**
     * Set by startCancel: true when the cancel comes from terminate, false when it comes from
     * suspend; read through cancelledByTermination.
     */
    private boolean cancelByTermination;

    /**
     * Progress listener of the current transfer, replaced on every doTransfer; for transferAsync
     * it is the same object as callback.
     */
    private KiiRTransferProgressCallback prgCallback;
    
    /**
     * Bytes counted as uploaded; restored from the store when a suspended upload resumes, reset to
     * 0 on entering UPNoEntry and after a successful terminate.
     */
    private long completedInBytes ;
    /**
     * Length of sourceFile, read in the constructor and read again when a transfer starts fresh or
     * the file is found changed; hasAllChunkSent measures completion against it.
     */
    private long totalInBytes ;

    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever worker thread
     * posts it.
     */
    private Handler mainHandler;

    /**
     * One permit: startCancel waits up to five seconds to take it and cancelDone gives it back.
     */
    private Semaphore cancelSemaphore;
    
    /** State. */
    private UPState state;

    /**
     * Built fresh from logicFactory at the start of every doTransfer; null until the first
     * transfer.
     */
    private UploaderLogic logic;
    
    private UploaderLogicFactory<? extends UploaderLogic> logicFactory;

    private UploadFutureExecutor uploadFutureManager;
    
    private RTransferUploadInfoStore transferStore;
    
    /**
     * Needs a current KiiUser, because the initiator URI is derived from it here. The file's size
     * and modification time are taken now, and state stays null until the first operation consults
     * the store.
     */
    public KiiUploaderImpl(
            Context context,
            FileHolderInternal holder,
            File sourceFile, 
            UploaderLogicFactory<? extends UploaderLogic> logicFactory,
            RTransferUploadInfoStore transferStore,
            HashGenerator generator) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.uploadFutureManager = new UploadFutureExecutor();
        this.cancelSemaphore = new Semaphore(1);
        // Holds the application context rather than the passed one, so no Activity is kept alive
        // by the uploader.
        this.context = context.getApplicationContext();
        this.fileHolderInternal = holder;
        this.sourceFile = sourceFile;
        
        this.totalInBytes = sourceFile.length();
        this.sourceLastModified = sourceFile.lastModified();
        this.hashGenerator = generator;
        this.chunkSize = DEFAULT_CHUNK_SIZE;
        this.initiatorUri = RTransferCommonLogic.initiatorUri(KiiUser.getCurrentUser());
        this.logic = null;
        this.logicFactory = logicFactory;
        this.transferStore = transferStore;
    }
    
    // /////////////////////
    /// Field accessors
    
    
    /**
     * Gets initiator URI.
     * @return initiator URI.
     */
    Uri getInitiatorUri() {
        return initiatorUri;
    }
    
    /**
     * Entering UPNoEntry zeroes completedInBytes, since a new upload restarts from byte 0.
     */
    synchronized void setState(UPState state) {
        if(state instanceof UPNoEntry) {
            // discard uploaded content
            setCompletedInBytes(0);
        }
        this.state = state;
    }
    
    synchronized UPState getState() {
        return state;
    }
    
    String getUploadId() {
        return uploadId;
    }
    
    void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
    
    private void postToMainThread(Runnable r) {
        getMainHandler().post(r);
    }
    
    private synchronized Handler getMainHandler() {
        return mainHandler;
    }
    
    void setProgressCallback(KiiRTransferProgressCallback prgCallback) {
        this.prgCallback = prgCallback;
    }
    
    KiiRTransferProgressCallback getProgressCallback() {
        return this.prgCallback;
    }
    
    KiiRTransferCallback getCallback() {
        return this.callback;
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
    
    synchronized UploadFutureExecutor getUploadFutureExecutor() {
        return this.uploadFutureManager;
    }

    @Override
    public File getSourceFile() {
        return this.sourceFile;
    }

    @Override
    public FileHolder getFileHolder() {
        return fileHolderInternal.getFileHolder();
    }
    
    FileHolderInternal getFileHolderInternal() {
        return fileHolderInternal;
    }

    @Override
    public void transfer(KiiRTransferProgressCallback progress)
            throws AlreadyStartedException, SuspendedException,
            TerminatedException, StateStoreAccessException {
        doTransfer(progress);
    }

    /**
     * Uses callback both as the completion callback and as the progress callback. onStart and
     * onTransferCompleted are posted from the same worker thread to the same handler, so they
     * arrive in that order. The second one gets the exception from doTransfer, or null on success.
     */
    @Override
    public void transferAsync(final KiiRTransferCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                // The AtomicReference is a final holder the try block fills and the posted
                // runnable reads later.
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                // Set on the worker thread before doTransfer, so getCallback returns it while the
                // state runs the transfer.
                KiiUploaderImpl.this.callback = callback;
                try {
                    doTransfer(callback);
                } catch(Exception e) {
                    ex.set(e);
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onTransferCompleted(KiiUploaderImpl.this, ex.get());
                        }
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public void suspend() throws NoEntryException, StateStoreAccessException {
        doSuspend();
    }

    /**
     * Same pattern as transferAsync, reporting through onSuspendCompleted; no progress callback is
     * set here.
     */
    @Override
    public void suspendAsync(final KiiRTransferCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try{
                    doSuspend();
                } catch(Exception e) {
                    ex.set(e);
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onSuspendCompleted(KiiUploaderImpl.this, ex.get());
                        }
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public void terminate() throws NoEntryException, StateStoreAccessException {
        doTerminate();
    }

    /**
     * Same pattern as transferAsync, reporting through onTerminateCompleted.
     */
    @Override
    public void terminateAsync(final KiiRTransferCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try {
                    doTerminate();
                } catch(Exception e) {
                    ex.set(e);
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onTerminateCompleted(KiiUploaderImpl.this, ex.get());
                        }
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public KiiRTransferInfo info() throws StateStoreAccessException {
        try {
            // StoreException from the store is turned into the public StateStoreAccessException.
            return getTransferStore().findByUploader(this);
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to access storage");
        }
    }

    @Override
    public void infoAsync(final KiiRTransferCallback callback) {
        // The result only reaches the caller through onInfoCompleted, so a missing callback is
        // rejected at once on the caller's thread.
        if(callback == null) {
            throw new IllegalArgumentException("Can't get the result without callback.");
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                final AtomicReference<KiiRTransferInfo> infoRef = new AtomicReference<KiiRTransferInfo>();
                try {
                    KiiRTransferInfo info = info();
                    infoRef.set(info);
                } catch (StateStoreAccessException e) {
                    // On failure infoRef stays null, so onInfoCompleted gets either the info or
                    // the exception.
                    ex.set(e);
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onInfoCompleted(KiiUploaderImpl.this, infoRef.get(), ex.get());
                        }
                    }
                });
            
            }
        });
        t.start();
    }
    
    /**
     * Order: fail as terminated if the file is gone; take the holder's permit without waiting; on
     * first use derive the state from the stored record; unless starting fresh, check the file
     * against the record; build a new logic and hand off to state.transfer. The finally block
     * releases the permit only when this call took it.
     */
    private void doTransfer(KiiRTransferProgressCallback progress)
            throws AlreadyStartedException, TerminatedException, SuspendedException,
            StateStoreAccessException {
        Semaphore sem = null;
        try {
            if(!getSourceFile().exists()) {
                throw new TerminatedException("File does not exist.");
            }
            
            UPState state;
            UploaderInfoImpl info;
            // Same lock as the synchronized doingTransfer, so that method's brief
            // acquire-and-release on this uploader cannot make the tryAcquire below fail.
            synchronized (this) {
                sem = UploaderSemaphore.getSemaphore(this);
                info = getTransferStore().findByUploader(this);
                Log.v("UploaderImpl", "sem acquire: " + sem.hashCode());
                // Does not wait: a second concurrent transfer fails at once with
                // AlreadyStartedException.
                if(!sem.tryAcquire()) {
                    sem = null; // not taken here, so not released in finally
                    throw new AlreadyStartedException("Transfer already started from another thread.");
                }
            }
            setProgressCallback(progress);
            state = getState();
            Log.v("UploaderImpl", state == null ? "null" : state.getClass().getName());
            // State is null only before the first operation on this instance; after that the
            // in-memory state takes precedence over the store.
            if(state == null) {
                state = determinStateFromInfo(info);
                setState(state);
                // Resuming takes the upload ID and byte count from the record. For example, a
                // record showing 1048576 of 3000000 bytes sets completedInBytes to 1048576, and
                // hasAllChunkSent stays false until 3000000.
                if(state instanceof UPSuspended) {
                    setUploadId(info.getUploadId());
                    setCompletedInBytes(info.getCompletedSizeInBytes());
                }
            }
            
            File sourceFile = getSourceFile();
            
            // When resuming or ongoing, the file must still match the record. If it does not, the
            // record is removed and the state goes back to UPNoEntry (zeroing the counter), so the
            // next transfer starts over.
            if(!(state instanceof UPNoEntry)) {
                if(hasFileChangedFromStoredInfo(info)) {
                    // check if file has been changed.
                    setTotalInBytes(sourceFile.length());
                    getTransferStore().remove(this);
                    state = new UPNoEntry();
                    setState(state);
                    throw new TerminatedException("File body has been changed.");
                }
            } else {
                // Fresh upload: the size and modification time are taken again, so
                // hasFileChangeFromInitiation compares against the file as it was when this upload
                // began.
                setTotalInBytes(sourceFile.length());
                this.sourceLastModified = sourceFile.lastModified();
            }
            
            logic = logicFactory.newLogic();
            state.transfer(this);
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to access storage");
        } catch (InvalidHolderException e) {
            throw new TerminatedException("Holder is not exists in the cloud.", e);
        } finally {
            if(sem != null) {
                Log.v("UploaderImpl", "sem release");
                sem.release();
            }
        }
    }
    
    /**
     * Only NOENTRY and ONGOING get their own states; every other status, SUSPENDED included,
     * becomes UPSuspended.
     */
    private UPState determinStateFromInfo(UploaderInfoImpl info) throws StoreException {
        UPState state;
        if(info.status == KiiRTransferStatus.NOENTRY) {
            state = new UPNoEntry();
        } else if(info.status == KiiRTransferStatus.ONGOING) {
            state = new UPOnGoing();
        } else {
            state = new UPSuspended();
        }
        return state;
    }
    
    /**
     * True when any of path, length or modification time differs from the record; for example, a
     * file at the same path with the same size but touched again counts as changed.
     */
    private boolean hasFileChangedFromStoredInfo(UploaderInfoImpl info) {
        return 
            !(sourceFile.getAbsolutePath().equals(info.getSourceFilePath())
              && sourceFile.length() == info.getTotalSizeInBytes()
              && sourceFile.lastModified() == info.getFileModifiedTime());
    }
    
    /**
     * Marks a non-terminating cancel first. If no operation has run on this instance yet, it picks
     * UPSuspended when a record is stored and UPNoEntry otherwise, then lets that state perform
     * the suspend.
     */
    private void doSuspend() throws StateStoreAccessException, NoEntryException {
        try {
            startCancel(false);
        } catch(InterruptedException e) {
            // The public signature declares only store and no-entry exceptions, so an interrupt
            // while waiting is wrapped as unchecked.
            throw new RuntimeException("Unexpected error", e);
        }
        UPState state = getState();
        if(state == null) {
            // try to determine initial state
            try {
                if(getTransferStore().isStored(this)) {
                    state = new UPSuspended();
                } else {
                    state = new UPNoEntry();
                }
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            setState(state);
        }
        state.suspend(this);
    }
    
    /**
     * Same state resolution as doSuspend, but marks the cancel as a termination.
     */
    private void doTerminate() throws StateStoreAccessException, NoEntryException {
        try {
            startCancel(true);
        } catch(InterruptedException e) {
            throw new RuntimeException("Unexpected error", e);
        }
        UPState state = getState();
        if(state == null) {
            // try to determine initial state
            try {
                if(getTransferStore().isStored(this)) {
                    state = new UPSuspended();
                } else {
                    state = new UPNoEntry();
                }
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            setState(state);
        }
        state.terminate(this);
        // Runs only when state.terminate returns normally; if it throws, the counter keeps its
        // value.
        setCompletedInBytes(0);
    }

    /**
     * The counters are read on the calling thread before posting, so the callback sees the values
     * at the time of the call even if they advance before the runnable runs; nothing is posted
     * without a progress callback.
     */
    void executeProgressCallbackOnMainThread() {
        final long completdInBytes = getCompletedInBytes();
        final long totalInBytes = getTotalInBytes();
        final KiiRTransferProgressCallback pCallback = getProgressCallback();
        if(pCallback != null) {
            this.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    pCallback.onProgress(KiiUploaderImpl.this, completdInBytes, totalInBytes);
                }
            });
        }
    }

    boolean hasAllChunkSent() {
        // Uses >=, so a zero-length file counts as fully sent from the start (0 >= 0).
        return getCompletedInBytes() >= getTotalInBytes();
    }
    
    Context getContext() {
        return context;
    }
    
    HashGenerator getHashGenerator() {
        return hashGenerator;
    }
    
    /**
     * Probes the holder semaphore: a free permit is taken and returned at once and the result is
     * false; a permit held by a running doTransfer gives true.
     */
    synchronized boolean doingTransfer() {
        try {
            if(UploaderSemaphore.getSemaphore(this).tryAcquire()){
                UploaderSemaphore.getSemaphore(this).release();
                return false;
            }
        } catch (InvalidHolderException e) {
            throw new IllegalStateException("Holder is not exist in the cloud", e);
        }
        return true;
    }
    
    void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }
    
    int getChunkSize() {
        return this.chunkSize;
    }
    
    /**
     * @exception InterruptedException if interrupted while waiting
     */
    void startCancel(boolean terminate) throws InterruptedException {
        cancelSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        cancelByTermination = terminate;
    }
    
    /**
     * Returns the cancel permit, so the next startCancel does not have to wait out its timeout.
     */
    void cancelDone() {
        cancelSemaphore.release();
    }
    
    boolean cancelledByTermination() {
        return cancelByTermination;
    }
    
    /**
     * Compares against the in-memory snapshot, not the store; for example, appending one byte
     * changes the length and gives true.
     */
    boolean hasFileChangeFromInitiation() {
        final long cachedSize = totalInBytes;
        final long cachedModified = sourceLastModified;
        final long currentSize = sourceFile.length();
        final long currentModified = sourceFile.lastModified();
        return cachedSize != currentSize
               || cachedModified != currentModified;
    }
    
    synchronized Uri getHolderUri() {
        return holderUri;
    }
    
    synchronized void setHolderUri(Uri holderUri) {
        this.holderUri = holderUri;
    }
    
    void setKey(String key) {
        this.key = key;
    }
    
    UploaderLogic getLogic() {
        return logic;
    }
    
    RTransferUploadInfoStore getTransferStore() {
        return transferStore;
    }
}
