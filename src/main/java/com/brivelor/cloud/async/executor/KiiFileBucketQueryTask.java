/*
 * Queries a file bucket with the query and the trashed flag given at construction, and passes the
 * resulting page or error to a file query callback keyed by task id. run() sets result or e, and
 * executeCompletionCallback() reads both afterwards.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.KiiFileBucket;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

public class KiiFileBucketQueryTask implements KiiTask, Runnable {
    KiiFileBucket target;
    KiiQuery query;
    /**
     * Passed unchanged to KiiFileBucket.query alongside the query, and fixed for the life of the
     * task.
     */
    boolean trashed;
    KiiQueryCallBack<KiiFile> callback;
    KiiQueryResult<KiiFile> result;
    int taskId;
    Exception e;

    public KiiFileBucketQueryTask(KiiFileBucket target,
            KiiQueryCallBack<KiiFile> callback, KiiQuery query, boolean trashed) {
        this.callback = callback;
        this.target = target;
        this.query = query;
        this.trashed = trashed;
    }

    public void run() {
        doQuery();
    }

    private void doQuery() {
        try {
            this.result = target.query(query, trashed);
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
        // No null check is made here; a task built without a callback fails at this point, and at
        // start and cancel too.
        callback.onQueryCompleted(taskId, result, e);
    }

    public void executeStartCallback() {
        callback.onTaskStart(taskId);
    }

    public void executeCancelCallback() {
        callback.onTaskCancel(taskId);
    }
}
