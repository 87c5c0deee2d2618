/*
 * Deletes a file bucket, passing the trashed flag from construction to the delete call, and
 * reports the result to a bucket callback by task id. run() records any exception.
 * executeCompletionCallback() later hands on the id and that exception, so null means success.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiFileBucket;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;

public class KiiFileBucketTask implements KiiTask, Runnable {
    KiiFileBucket target;
    KiiBucketCallBack<KiiFileBucket> callback;
    boolean trashed;
    int taskId;
    Exception e;

    public KiiFileBucketTask(KiiFileBucket target,
            KiiBucketCallBack<KiiFileBucket> callback, boolean trashed) {
        this.callback = callback;
        this.target = target;
        // The flag is stored as given and read only by doDelete().
        this.trashed = trashed;
    }

    public void run() {
        doDelete();
    }

    private void doDelete() {
        try {
            target.delete(trashed);
        } catch (Exception e) {
            this.e = e;
        }
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setExeption(Exception e) {
        this.e = e;
    }

    public Exception getException() {
        return e;
    }

    public void executeCompletionCallback() {
        // The bucket itself is not returned; callers that need it must keep their own reference.
        callback.onDeleteCompleted(taskId, e);
    }

    public void executeStartCallback() {
        callback.onTaskStart(taskId);
    }

    public void executeCancelCallback() {
        callback.onTaskCancel(taskId);
    }
}
