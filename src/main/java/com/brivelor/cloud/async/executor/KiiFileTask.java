/*
 * Runs one file operation on a KiiFile, chosen by the type fixed at construction. run() dispatches
 * to a do-method that makes the blocking call and stores the exception, plus the URL for PUBLISH.
 * executeCompletionCallback() switches on the same type to call the matching callback method.
 * Extra inputs travel in the untyped arguments array and are checked only when run. During
 * DOWNLOAD the file reports progress back through updateProgress, which forwards it to the
 * callback under this task's id.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.callback.KiiFileCallBack;
import com.brivelor.cloud.storage.callback.KiiFileProgress;

public class KiiFileTask implements KiiTask, Runnable {
    KiiFileCallBack callback;
    TaskType type;
    KiiFile target;
    /**
     * Only PUBLISH and DOWNLOAD read these: PUBLISH takes nothing or one Long, and DOWNLOAD takes
     * exactly one String path. Varargs gives an empty array when none were passed.
     */
    Object[] arguments;
    String publishedUrl; // publish only
    /**
     * Holds the failure caught in run(), or whatever setExeption last stored; subclasses can also
     * reach it.
     */
    protected Exception e;
    int taskId;

    public enum TaskType {
        SAVE, SAVE_METADATA, DELETE, REFRESH, MOVE_TO_TRASH, RESTORE_FROM_TRASH, PUBLISH, DOWNLOAD
    }

    public KiiFileTask(TaskType type,
            KiiFile target, KiiFileCallBack callback, Object... arguments) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.arguments = arguments;
    }

    public void run() {
        switch (type) {
            case DELETE:
                doDelete();
                break;
            case REFRESH:
                doRefresh();
                break;
            case SAVE_METADATA:
                doSaveMetaData();
                break;
            case MOVE_TO_TRASH:
                doMoveToTrash();
                break;
            case RESTORE_FROM_TRASH:
                doRestoreFromTrash();
                break;
            case PUBLISH:
                doPublish();
                break;
            case DOWNLOAD:
                doDownload();
                break;
            case SAVE:
                doSave();
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    private void doSave() {
        try {
            target.save();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doDownload() {
        try {
            // The one argument is the path the body is written to; progress goes to this task.
            if (arguments == null || arguments.length != 1 || !(arguments[0] instanceof String)) {
                // Bad arguments are thrown inside the try, so they end up in e and the callback
                // sees a failure instead of the exception escaping run().
                throw new RuntimeException("Unexpected error.");
            }
            target.downloadFileBody(this, (String) arguments[0]);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doSaveMetaData() {
        try {
            target.saveMetaData();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doDelete() {
        try {
            target.delete();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doRefresh() {
        try {
            target.refresh();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doMoveToTrash() {
        try {
            target.moveToTrash();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doRestoreFromTrash() {
        try {
            target.restoreFromTrash();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doPublish() {
        try {
            // With no arguments the parameterless publish() is used. Any argument at all goes
            // through assertPublishArguments, so {5L} reaches publish(long), while {5} (an
            // Integer) or {5L, 6L} throws and is stored in e.
            if (arguments == null || arguments.length < 1) {
                this.publishedUrl = target.publish();
            } else if (arguments.length > 0) {
                assertPublishArguments(arguments);
                // The preceding check guarantees a Long, so this cast unboxes it rather than
                // throwing ClassCastException.
                this.publishedUrl = target.publish((long) arguments[0]);
            }
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void assertPublishArguments(Object... arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new RuntimeException("Unexpected error.");
        }
        if (!(arguments[0] instanceof Long)) {
            throw new RuntimeException("Unexpected error.");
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
        switch (type) {
            case DELETE:
                callback.onDeleteCompleted(taskId, e);
                break;
            case REFRESH:
                callback.onRefreshCompleted(taskId, target, e);
                break;
            case SAVE:
            // Both save types report through onSaveCompleted, so the callback cannot tell a full
            // save from a metadata-only save.
            case SAVE_METADATA:
                callback.onSaveCompleted(taskId, target, e);
                break;
            case MOVE_TO_TRASH:
                callback.onMoveTrashCompleted(taskId, target, e);
                break;
            case RESTORE_FROM_TRASH:
                callback.onRestoreTrashCompleted(taskId, target, e);
                break;
            case PUBLISH:
                // publishedUrl is null unless the publish call returned, so check the exception
                // first.
                callback.onUrlPublishCompleted(taskId, publishedUrl, target, e);
                break;
            case DOWNLOAD:
                callback.onDownloadBodyCompleted(taskId, e);
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    public void executeStartCallback() {
        callback.onTaskStart(taskId);
    }

    public void executeCancelCallback() {
        callback.onTaskCancel(taskId);
    }

    public void updateProgress(KiiFileProgress progress){
        // Reached during DOWNLOAD because doDownload passes this task to downloadFileBody; each
        // update is forwarded tagged with the task id, with no null check on the callback.
        callback.onProgressUpdate(taskId, progress);
    }
}
