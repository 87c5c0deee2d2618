package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiObject;

/**
 * An object task's results, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiObjectCallBack {

    public void onSaveCompleted(int token, KiiObject object, Exception e) {
    }

    public void onDeleteCompleted(int token, Exception e) {
    }

    public void onRefreshCompleted(int token, KiiObject object, Exception e) {
    }

    /**
     * Deleting the body passes the object back; deleting the object does not.
     */
    public void onDeleteBodyCompleted(int token, KiiObject object, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
