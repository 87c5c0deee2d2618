package com.brivelor.cloud.storage.resumabletransfer;

import java.io.File;

/**
 * Downloads a holder's body into a file.
 */
public abstract class KiiDownloader implements KiiRTransfer {

    /**
     * The local file the holder's body is written into.
     */
    public abstract File getDestFile();
}
