package com.brivelor.cloud.abtesting;

/**
 * A fetched experiment, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiExperimentCallback {

    /**
     * Empty, so a result the subclass does not handle is dropped silently.
     */
    public void onGetExperimentCompleted(KiiExperiment experiment, Exception e) {
    }
}
