package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Hands out one shared uploader per holder uri and source path pair, over the cloud's upload
 * logic, the SQLite transfer store and the light-weight file hash.
 */
public class KiiUploaderFactory {

    /** Weak values too: each uploader holds its own key, so an unused uploader's entry goes. */
    static WeakHashMap<String, WeakReference<KiiUploaderImpl>> map =
            new WeakHashMap<String, WeakReference<KiiUploaderImpl>>();

    /**
     * A holder that is not saved yet (or deleted) has no uri. Its uploader is not shared: the
     * upload saves the holder first (or ends as terminated).
     */
    public synchronized static KiiUploaderImpl newUploader(Context context,
                                                           FileHolder holder,
                                                           File source) {
        // The method is synchronized, so two callers with the same pair get the same uploader.
        KiiCloudFileHolder accessor = new KiiCloudFileHolder(holder);
        Uri holderUri;
        try {
            holderUri = accessor.getHolderUri();
        } catch (InvalidHolderException e) {
            holderUri = null;
        }
        String key = holderUri + source.getAbsolutePath();
        // Without a uri the cache is skipped, so unsaved holders never share an uploader.
        WeakReference<KiiUploaderImpl> cached = holderUri == null ? null : map.get(key);
        // The referent may already be collected; in that case a new uploader replaces the entry.
        KiiUploaderImpl uploader = cached == null ? null : cached.get();
        if (uploader == null) {
            uploader = new KiiUploaderImpl(context, accessor, source,
                    new KiiCloudUploaderLogicFactory(),
                    KiiCloudRTransferInfoStore.getInstance(), new LWHashGenerator());
            uploader.setHolderUri(holderUri);
            // The uploader keeps this key string, which keeps its weak map entry alive.
            uploader.setKey(key);
            if (holderUri != null) {
                map.put(key, new WeakReference<KiiUploaderImpl>(uploader));
            }
        }
        return uploader;
    }

    /**
     * Uploaders already handed out stay usable; only later lookups start from an empty cache.
     */
    public static void discardMap() {
        map = new WeakHashMap<String, WeakReference<KiiUploaderImpl>>();
    }
}
