/*
 * Deletes an object bucket and reports completion or failure to a bucket callback by task id.
 * run() performs the delete and keeps any exception. executeCompletionCallback() passes only the
 * id and that exception, so a null exception means the delete returned normally.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;

public class KiiBucketTask implements KiiTask, Runnable {
    KiiBucket target;
    KiiBucketCallBack<KiiBucket> callback;
    int taskId;
    Exception e;

    public KiiBucketTask(KiiBucket target,
            KiiBucketCallBack<KiiBucket> callback) {
        this.callback = callback;
        this.target = target;
    }

    public void run() {
        // Delete is the only operation this task performs, and the target is not passed back to
        // the callback.
        doDelete();
    }

    private void doDelete() {
        try {
            target.delete();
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
        callback.onDeleteCompleted(taskId, e);
    }

    public void executeStartCallback() {
        callback.onTaskStart(taskId);
    }

    public void executeCancelCallback() {
        callback.onTaskCancel(taskId);
    }
}
