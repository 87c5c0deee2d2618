/*
 * Holder whose URI is fixed at construction: either given directly, or built from the source
 * file's file URI with the current user's URI added as one more path segment. It always reports
 * that it exists, saving does nothing, and getFileHolder returns null.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.io.IOException;

class PhotoColleFileHolder implements FileHolderInternal {

    private final Uri holderUri;

    String dataId = null;

    PhotoColleFileHolder(Uri holderUri) {
        // A null URI is rejected here, so getHolderUri never returns null.
        if (holderUri == null) {
            throw new IllegalArgumentException("holderUri is null.");
        }
        this.holderUri = holderUri;
    }

    PhotoColleFileHolder(File source) {
        this(PhotoColleFileHolder.generateHolderUri(source));
    }

    @Override
    public Uri getHolderUri() throws InvalidHolderException {
        return holderUri;
    }

    @Override
    public boolean holderExists() throws InvalidHolderException {
        return true;
    }

    @Override
    public void saveHolder() throws AppException, IOException {
    }

    @Override
    public FileHolder getFileHolder() {
        return null;
    }

    /**
     * Requires a current KiiUser; the assert on sourceFile is checked only when assertions are
     * enabled.
     */
    private static Uri generateHolderUri(File sourceFile) {
        assert sourceFile != null;
        Uri.Builder builder = Uri.fromFile(sourceFile).buildUpon();
        // appendPath encodes the user URI string, so its slashes and colon stay inside a single
        // segment.
        builder.appendPath(KiiUser.getCurrentUser().toUri().toString());
        return builder.build();
    }

}
