package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiFile;

/**
 * A file task's results and download progress, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiFileCallBack {

    public void onDeleteCompleted(int token, Exception e) {
    }

    public void onRefreshCompleted(int token, KiiFile file, Exception e) {
    }

    public void onSaveCompleted(int token, KiiFile file, Exception e) {
    }

    public void onMoveTrashCompleted(int token, KiiFile file, Exception e) {
    }

    public void onRestoreTrashCompleted(int token, KiiFile file, Exception e) {
    }

    /**
     * url is the published address; the default ignores it.
     */
    public void onUrlPublishCompleted(int token, String url, KiiFile file, Exception e) {
    }

    public void onDownloadBodyCompleted(int token, Exception e) {
    }

    /**
     * The default ignores progress; KiiFileProgress holds status and byte counts.
     */
    public void onProgressUpdate(int token, KiiFileProgress progress) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
