package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.util.WeakHashMap;

/**
 * Hands out one shared downloader per holder uri and destination path pair.
 */
public class KiiDownloaderFactory {

    /**
     * Weak keys: an entry may vanish once its key string is no longer strongly reachable, and the
     * next call then builds a new downloader.
     */
    static WeakHashMap<String, KiiDownloaderImpl> map =
            new WeakHashMap<String, KiiDownloaderImpl>();

    /**
     * Synchronized so concurrent callers for the same pair get the same instance. A holder without
     * a uri raises InvalidHolderException.
     */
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


        String key = getKey(holderUri, dest.getAbsolutePath());
        KiiDownloaderImpl downloader;
        if (map.containsKey(key)) {
            // A cached downloader is returned as is, keeping the context and file snapshot from
            // the call that created it.
            downloader = map.get(key);
        } else {
            downloader = new KiiDownloaderImpl(context, accessor, dest,
                    KiiCloudRTransferInfoStore.getInstance());
            downloader.setHolderUri(holderUri);
            downloader.setKey(key);
            // Size and modified time of the destination are captured once, at creation.
            downloader.setDestFileSize(dest.length());
            downloader.setLastModified(dest.lastModified());
            map.put(key, downloader);
        }
        return downloader;
    }

    private static String getKey(Uri uri, String path) {
        String key = uri.toString() + path;
        return key;
    }

    /**
     * Downloaders already handed out stay usable; only later lookups start from an empty cache.
     */
    public static void discardMap() {
        map = new WeakHashMap<String, KiiDownloaderImpl>();
    }
}
