package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;

/**
 * This interface is to get hash string from the target file, we use use this for
 * uploader and downloader to identify the target file. It is used for retrieving
 * the associated upload/download in the transfer store.
 * 
 */
public interface HashGenerator {
    /**
     * Returns the unique hash string of the file. The string is generated based on the meta data of the file.
     * Any class implementing this interface must be thread safe.
     */
    String getHash(File file);
}
