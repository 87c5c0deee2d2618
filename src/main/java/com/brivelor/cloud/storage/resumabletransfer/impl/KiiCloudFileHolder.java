/*
 * Adapts a FileHolder to FileHolderInternal by checking its runtime type. KiiFile and KiiObject
 * are handled through KiiInternalUtil.toUri2 or their own save calls, and any other type makes
 * each method throw RuntimeException. An IllegalStateException from toUri2 is turned into
 * InvalidHolderException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.KiiInternalUtil;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.IOException;

public class KiiCloudFileHolder implements FileHolderInternal {

    FileHolder holder;

    /**
     * Any FileHolder is accepted here; an unsupported type fails only when a method is called.
     */
    KiiCloudFileHolder(FileHolder holder) {
        this.holder = holder;
    }

    public Uri getHolderUri() throws InvalidHolderException {
        try {
            Uri uri;
            if (holder instanceof KiiFile) {
                uri = KiiInternalUtil.toUri2((KiiFile) holder);
            } else if (holder instanceof KiiObject) {
                uri = KiiInternalUtil.toUri2((KiiObject) holder);
            } else {
                throw new RuntimeException("Unexpected error.");
            }
            return uri;

        } catch (IllegalStateException e) {
            // Only IllegalStateException is converted; other runtime exceptions from toUri2 pass
            // through unchanged.
            throw new InvalidHolderException("The holder has deleted.");
        }
    }

    public boolean holderExists() throws InvalidHolderException {
        try {
            if (holder instanceof KiiFile) {
                KiiFile kf = (KiiFile) holder;
                Uri uri = KiiInternalUtil.toUri2(kf);
                // A null URI means false; no other check is made.
                return (uri != null);
            } else if (holder instanceof KiiObject) {
                KiiObject ko = (KiiObject) holder;
                Uri uri = KiiInternalUtil.toUri2(ko);
                return (uri != null);
            } else {
                throw new RuntimeException("Unexpected error.");
            }
         } catch (IllegalStateException e) {
             throw new InvalidHolderException("The holder has deleted.");
         }
    }


    public void saveHolder() throws AppException, IOException {
        if (holder instanceof KiiFile) {
            KiiFile kf = (KiiFile) holder;
            // For a KiiFile only saveMetaData is called, while a KiiObject goes through save.
            kf.saveMetaData();
        } else if (holder instanceof KiiObject) {
            KiiObject ko = (KiiObject) holder;
            ko.save();
        } else {
            throw new RuntimeException("Unexpected error.");
        }

    }

    public FileHolder getFileHolder() {
        return holder;
    }

}
