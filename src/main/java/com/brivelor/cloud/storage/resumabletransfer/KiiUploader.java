package com.brivelor.cloud.storage.resumabletransfer;

import java.io.File;

/**
 * Uploads a file into a holder's body.
 */
public abstract class KiiUploader implements KiiRTransfer {

    /**
     * Bytes are read from this file chunk by chunk, starting at the completed offset.
     */
    public abstract File getSourceFile();
}
