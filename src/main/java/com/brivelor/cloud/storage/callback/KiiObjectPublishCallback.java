package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiObject;

/**
 * A published object body's URL, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiObjectPublishCallback {

    /**
     * url comes first, before object, unlike the file callback.
     */
    public void onPublishCompleted(String url, KiiObject object, Exception e) {
    }
}
