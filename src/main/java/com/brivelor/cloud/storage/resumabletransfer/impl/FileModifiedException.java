/*
 * Checked exception that chunkDownload raises when the destination file changed between chunks.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

public class FileModifiedException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileModifiedException(String detailMessage) {
        super(detailMessage);
    }
}
