package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Makes a new logic for each transfer run.
 */
public interface UploaderLogicFactory<T extends UploaderLogic> {
    /**
     * The type bound lets callers keep the concrete logic type.
     */
    T newLogic();
}
