package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.query.KiiQueryResult;

/**
 * A query's results (T: KiiObject or KiiFile), on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiQueryCallBack<T> {

    /**
     * result keeps the server's order; T matches the kind of bucket queried.
     */
    public void onQueryCompleted(int token, KiiQueryResult<T> result, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
