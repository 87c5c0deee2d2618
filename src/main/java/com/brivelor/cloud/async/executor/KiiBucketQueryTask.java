/*
 * Runs a query against an object bucket and passes the result, or the error, to a query callback
 * keyed by task id. run() fills either result or e, and executeCompletionCallback() must come
 * afterwards to report them. The start and cancel hooks forward only the id.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

public class KiiBucketQueryTask implements KiiTask, Runnable {
    KiiBucket target;
    KiiQuery query;
    KiiQueryCallBack<KiiObject> callback;
    /**
     * Null when the query threw; the callback receives it as it is, alongside the exception.
     */
    KiiQueryResult<KiiObject> result;
    int taskId;
    Exception e;

    public KiiBucketQueryTask(KiiBucket target,
            KiiQueryCallBack<KiiObject> callback, KiiQuery query) {
        this.callback = callback;
        this.target = target;
        this.query = query;
    }

    public void run() {
        doQuery();
    }

    private void doQuery() {
        try {
            this.result = target.query(query);
        } catch (Exception e) {
            this.e = e;
        }
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        // Every callback reports this id, so it must be set before any of them run; until then it
        // is 0.
        this.taskId = taskId;
    }

    public void setExeption(Exception e) {
        this.e = e;
    }

    public Exception getException() {
        return e;
    }

    public void executeCompletionCallback() {
        callback.onQueryCompleted(taskId, result, e);
    }

    public void executeStartCallback() {
        callback.onTaskStart(taskId);
    }

    public void executeCancelCallback() {
        callback.onTaskCancel(taskId);
    }
}
