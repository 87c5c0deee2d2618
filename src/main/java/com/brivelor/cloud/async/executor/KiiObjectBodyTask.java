/*
 * Transfers an object's body to or from a local File, chosen by the type given at construction.
 * run() dispatches to the matching method, which checks the arguments array, makes the blocking
 * transfer with a progress listener and keeps any exception. Progress, start and completion each
 * go to the callback only if one was given, and cancel does nothing. None of these callbacks
 * carries the task id.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectBodyCallback;
import com.brivelor.cloud.storage.engine._HttpProgressCallback;

import java.io.File;

public class KiiObjectBodyTask implements KiiTask, Runnable {
    KiiObjectBodyCallback callback;
    ObjectBodyTaskType type;
    KiiObject target;
    /**
     * Checked only when run() executes, so a bad array surfaces as the task's exception, not at
     * construction.
     */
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
            case UPLOAD_BODY:
                doUploadBody();
                break;
            case DOWNLOAD_BODY:
                doDownloadBody();
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    /** arguments: the local File, then its content type (a String, application/octet-stream if none). */
    private void doUploadBody() {
        try {
            assertFileArgument();
            // Falls back when the second argument is missing or not a String: {file} and {file, 7}
            // both upload as application/octet-stream, while {file, "image/png"} uses image/png.
            String contentType = arguments.length > 1 && arguments[1] instanceof String
                    ? (String) arguments[1] : "application/octet-stream";
            target.uploadBody((File) arguments[0], contentType, progress());
        } catch (Exception e) {
            this.e = e;
        }
    }

    /** arguments: the local File the body is written to. */
    private void doDownloadBody() {
        try {
            assertFileArgument();
            target.downloadBody((File) arguments[0], progress());
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void assertFileArgument() {
        // Extra arguments are tolerated, and only the first must be a File. The exception thrown
        // here is caught by the calling method and stored in e.
        if (arguments == null || arguments.length < 1 || !(arguments[0] instanceof File)) {
            throw new RuntimeException("Unexpected error.");
        }
    }

    /**
     * Each call builds a new listener that forwards byte counts to updateTransferProgress, so
     * progress is reported against this task's target.
     */
    private _HttpProgressCallback progress() {
        return new _HttpProgressCallback() {
            @Override
            public void onProgress(long currentSizeInBytes, long totalSizeInBytes) {
                updateTransferProgress(currentSizeInBytes, totalSizeInBytes);
            }
        };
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
        if (callback != null) {
            switch (type) {
                // Both directions use the same callback methods, so a callback shared by uploads
                // and downloads cannot tell them apart from the arguments alone.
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

    public void executeCancelCallback() {
        // do nothing.
    }

    public void updateTransferProgress(long completedSizeInBytes,
            long totalSizeInBytes) {
        // The callback can be null, in which case each progress update is dropped silently.
        if (callback != null) {
            callback.onTransferProgress(target, completedSizeInBytes,
                    totalSizeInBytes);
        }
    }
}
