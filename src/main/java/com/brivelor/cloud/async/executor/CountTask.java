/*
 * Counts the objects in a bucket that match a query, then hands the bucket, query, count and any
 * error to a callback. run() stores the outcome in fields, and executeCompletionCallback() reads
 * them later, so it must follow run(). The start and cancel hooks do nothing.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.callback.CountCallBack;
import com.brivelor.cloud.storage.query.KiiQuery;

public class CountTask implements KiiTask, Runnable {
    KiiBucket bucket;
    KiiQuery query;
    CountCallBack callback;
    /**
     * Stays 0 when the count throws, so the callback must check the exception before trusting it.
     */
    int count;
    int taskId;
    Exception e;

    public CountTask(KiiBucket bucket, KiiQuery query, CountCallBack callback) {
        this.bucket = bucket;
        this.query = query;
        this.callback = callback;
    }

    public void run() {
        doCount();
    }

    private void doCount() {
        try {
            this.count = bucket.count(query);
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
        // The callback is optional; with none, the result is dropped.
        if (callback != null) {
            callback.onCountCompleted(bucket, query, count, e);
        }
    }

    public void executeStartCallback() {
        // no op
    }

    public void executeCancelCallback() {
        // no op
    }
}
