package com.brivelor.cloud.storage.callback;

/**
 * A bucket task's results (T: KiiBucket or KiiFileBucket), on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiBucketCallBack<T> {

    /**
     * T plays no part here; deletion passes no bucket back.
     */
    public void onDeleteCompleted(int token, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
