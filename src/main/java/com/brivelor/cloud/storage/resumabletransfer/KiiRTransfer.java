package com.brivelor.cloud.storage.resumabletransfer;

import com.brivelor.cloud.storage.FileHolder;

/**
 * A chunked transfer of a holder's body that survives a restart: an upload or a download. The
 * blocking calls must run off the main thread; the async ones answer on the main thread.
 */
public interface KiiRTransfer {

    /**
     * The object or file whose body this transfer moves.
     */
    FileHolder getFileHolder();

    /** Starts or resumes the transfer and returns when it is done. */
    void transfer(KiiRTransferProgressCallback progress) throws AlreadyStartedException,
            SuspendedException, TerminatedException, StateStoreAccessException;

    /**
     * Reports start, progress and completion through the callback instead of throwing.
     */
    void transferAsync(KiiRTransferCallback callback);

    /** Stops the transfer and keeps its progress for a later transfer. */
    void suspend() throws NoEntryException, StateStoreAccessException;

    /**
     * The outcome comes to onSuspendCompleted.
     */
    void suspendAsync(KiiRTransferCallback callback);

    /** Stops the transfer and drops its progress. */
    void terminate() throws NoEntryException, StateStoreAccessException;

    /**
     * The outcome comes to onTerminateCompleted.
     */
    void terminateAsync(KiiRTransferCallback callback);

    /**
     * Reads the kept state, so it can fail like the other state store calls.
     */
    KiiRTransferInfo info() throws StateStoreAccessException;

    void infoAsync(KiiRTransferCallback callback);
}
