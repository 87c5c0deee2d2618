package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.query.KiiQuery;

/**
 * A count's result, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class CountCallBack {

    /**
     * The default does nothing, so a count not overridden is dropped.
     */
    public void onCountCompleted(KiiBucket bucket, KiiQuery query, int count, Exception e) {
    }
}
