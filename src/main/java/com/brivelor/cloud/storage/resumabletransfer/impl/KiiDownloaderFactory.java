/*
 * Keeps one shared downloader for each pair of holder URI and destination path while that
 * downloader is still reachable, so repeated requests for the same transfer reuse the same object
 * and its state. A holder whose URI is null, or whose URI lookup throws IllegalStateException, is
 * rejected with InvalidHolderException. The class-level lock makes each lookup and its insertion
 * atomic, and discardMap replaces the cache with an empty one.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class KiiDownloaderFactory {

    /**
     * Weak keys and values: each downloader holds its own key, so an entry stays while its
     * downloader is in use and vanishes once it is not; the next call then builds a new one.
     */
    static WeakHashMap<String, WeakReference<KiiDownloaderImpl>> map =
            new WeakHashMap<String, WeakReference<KiiDownloaderImpl>>();

    public synchronized static KiiDownloaderImpl newDownloader(Context context,
                                                               FileHolder holder,
                                                               File dest)
            throws InvalidHolderException {
        KiiCloudFileHolder accessor = new KiiCloudFileHolder(holder);

        Uri holderUri;
        try {
            holderUri = accessor.getHolderUri();
        } catch (IllegalStateException e) {
            throw new InvalidHolderException("The holder has not created or deleted.");
        }
        if (holderUri == null) {
            throw new InvalidHolderException("The holder has not created or deleted.");
        }


        // The key is plain concatenation of URI text and absolute path, and the downloader keeps
        // it.
        String key = getKey(holderUri, dest.getAbsolutePath());
        WeakReference<KiiDownloaderImpl> cached = map.get(key);
        KiiDownloaderImpl downloader = cached == null ? null : cached.get();
        if (downloader == null) {
            downloader = new KiiDownloaderImpl(context, accessor, dest,
                    KiiCloudRTransferInfoStore.getInstance());
            downloader.setHolderUri(holderUri);
            downloader.setKey(key);
            // Size and modified time of the destination are read only when the downloader is
            // created, so a reused downloader keeps the values from its creation.
            downloader.setDestFileSize(dest.length());
            downloader.setLastModified(dest.lastModified());
            map.put(key, new WeakReference<KiiDownloaderImpl>(downloader));
        }
        return downloader;
    }

    private static String getKey(Uri uri, String path) {
        return uri.toString() + path;
    }

    public static void discardMap() {
        map = new WeakHashMap<String, WeakReference<KiiDownloaderImpl>>();
    }
}
