package com.brivelor.cloud.storage.resumabletransfer;

/**
 * A transfer's async calls report here, on the main thread; e is null on success. Override the
 * calls you need.
 */
public abstract class KiiRTransferCallback implements KiiRTransferProgressCallback {

    /**
     * Every method defaults to doing nothing; override only what the async call used reports.
     */
    public void onStart(KiiRTransfer transfer) {
    }

    /**
     * Being a progress callback too, this can also be passed to the blocking transfer.
     */
    @Override
    public void onProgress(KiiRTransfer transfer, long completedInBytes, long totalSizeInBytes) {
    }

    public void onTransferCompleted(KiiRTransfer transfer, Exception e) {
    }

    public void onSuspendCompleted(KiiRTransfer transfer, Exception e) {
    }

    public void onTerminateCompleted(KiiRTransfer transfer, Exception e) {
    }

    public void onInfoCompleted(KiiRTransfer transfer, KiiRTransferInfo info, Exception e) {
    }
}
