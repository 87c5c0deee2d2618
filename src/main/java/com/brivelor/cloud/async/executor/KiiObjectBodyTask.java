package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectBodyCallback;

/**
 * Carries an object body transfer in either direction. Every hook tolerates a null callback.
 */
public class KiiObjectBodyTask implements KiiTask, Runnable {
    KiiObjectBodyCallback callback;
    ObjectBodyTaskType type;
    KiiObject target;
    Object[] arguments;
    Exception e;
    int taskId;

    public enum ObjectBodyTaskType {
        UPLOAD_BODY, DOWNLOAD_BODY
    }

    public KiiObjectBodyTask(ObjectBodyTaskType type, KiiObject target,
            KiiObjectBodyCallback callback, Object... arguments) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.arguments = arguments;
    }

    public void run() {
        switch (type) {
            default:
                throw new RuntimeException("Unknown type.");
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
        // With a null callback the task still completes, and its notifications are skipped.
        if (callback != null) {
            switch (type) {
                // Upload and download report through the same onTransferCompleted.
                case DOWNLOAD_BODY:
                    callback.onTransferCompleted(target, e);
                    break;
                case UPLOAD_BODY:
                    callback.onTransferCompleted(target, e);
                    break;
                default:
                    throw new RuntimeException("Unknown type.");
            }
        }
    }

    public void executeStartCallback() {
        if (callback != null) {
            switch (type) {
                case DOWNLOAD_BODY:
                    callback.onTransferStart(target);
                    break;
                case UPLOAD_BODY:
                    callback.onTransferStart(target);
                    break;
                default:
                    throw new RuntimeException("Unknown type.");
            }
        }
    }

    /**
     * Cancellation is not reported to the transfer callback.
     */
    public void executeCancelCallback() {
        // do nothing.
    }

    /**
     * Sizes are forwarded as given, in bytes. Nothing is computed or checked here.
     */
    public void updateTransferProgress(long completedSizeInBytes,
            long totalSizeInBytes) {
        if (callback != null) {
            callback.onTransferProgress(target, completedSizeInBytes,
                    totalSizeInBytes);
        }
    }
}
