package com.brivelor.cloud.storage.utils;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiInternalUtil;

/**
 * Helpers for the SDK's own records.
 */
public class Utils {

    /** The object a URI of KiiInternalUtil.toUri2 names. */
    public static FileHolder createHolderByUri(Uri uri) {
        // Null and unknown URIs are handled by fromUri2.
        return KiiInternalUtil.fromUri2(uri);
    }
}
