package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.IOException;

/**
 * Wraps the object whose body is transferred, so transfer code calls one interface whatever the
 * holder type.
 */
interface FileHolderInternal {
    /**
     * Returns uri of the holder. Make sure the holder has upload on the cloud before the call of
     * this method.
     * 
     * @return null if holder does not have a URI.
     * @throws InvalidHolderException if the holder object has been deleted.
     */
    Uri getHolderUri() throws InvalidHolderException;

    /**
     * Returns exists of the holder. For FileHolder, make sure the holder has upload on the cloud before the call of
     * this method.
     * @throws InvalidHolderException if the holder object has been deleted.
     */
    boolean holderExists() throws InvalidHolderException;

    /**
     * Saves the holder to the cloud.
     */
    void saveHolder() throws AppException, IOException;

    /**
     * Returns fileholder.
     */
    FileHolder getFileHolder();
}
