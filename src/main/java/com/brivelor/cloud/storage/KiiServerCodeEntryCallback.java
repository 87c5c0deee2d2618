package com.brivelor.cloud.storage;

/**
 * A server code run's result, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiServerCodeEntryCallback {

    /**
     * Overrides must match this exact name, or they are never called.
     */
    public void onExceuted(KiiServerCodeEntry entry, KiiServerCodeEntryArgument argument, KiiServerCodeExecResult result, Exception e) {
    }
}
