package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiObject;

/**
 * An object body transfer's progress and result, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiObjectBodyCallback {

    public void onTransferStart(KiiObject object) {
    }

    /**
     * Byte counts, completed first; the default ignores them.
     */
    public void onTransferProgress(KiiObject object, long completedInBytes, long totalInBytes) {
    }

    public void onTransferCompleted(KiiObject object, Exception e) {
    }
}
