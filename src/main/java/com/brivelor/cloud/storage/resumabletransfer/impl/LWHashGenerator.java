/*
 * Fingerprints a file by its modification time and length, without reading its content.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;

public class LWHashGenerator implements HashGenerator{

    @Override
    public String getHash(File sourceFile) {
        long lastModifed = sourceFile.lastModified();
        long size = sourceFile.length();
        // For example, modification time 1000 and 42 bytes give "1000:42".
        return lastModifed + ":" + size;
    }

}
