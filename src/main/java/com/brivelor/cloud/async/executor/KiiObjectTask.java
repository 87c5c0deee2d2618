/*
 * Runs one save, delete, refresh or body-delete call on a KiiObject as a background task and
 * reports the outcome to a KiiObjectCallBack. run dispatches on type and stores any exception in e
 * instead of throwing it. The start, completion and cancel hooks each forward taskId to the
 * matching callback method, so callers see the id that was set through setTaskId. Which completion
 * method fires depends on type, and a null callback suppresses every notice.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

public class KiiObjectTask implements KiiTask, Runnable {

    public enum TaskType {
        SAVE, SAVE_ALLFIELDS, DELETE, REFRESH, DELETE_BODY,
    }

    KiiObjectCallBack callback;
    KiiObject target;
    int taskId;
    TaskType type;
    Exception e;
    /**
     * Optional extra values; only SAVE and SAVE_ALLFIELDS read arguments[0], as an overwrite flag.
     */
    Object[] arguments;

    public KiiObjectTask(TaskType type, KiiObject target, KiiObjectCallBack callback, Object... arguments) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.arguments = arguments;
    }

    @Override
    public void run() {
        switch (type) {
        case SAVE:
            doSave();
            break;
        case SAVE_ALLFIELDS:
            doSaveAll();
            break;
        case DELETE:
            doDelete();
            break;
        case REFRESH:
            doRefresh();
            break;
        case DELETE_BODY:
            doDeleteBody();
            break;
        default:
            throw new RuntimeException("Unknown type.");
        }
    }

    private void doSave() {
        try {
            // With arguments {true} the call is save(true), and with a null or empty array it is
            // the no-flag save().
            if (arguments != null && arguments.length > 0) {
                if (arguments[0] instanceof Boolean) {
                    boolean overWrite = (Boolean) arguments[0];
                    target.save(overWrite);
                }
            } else {
                target.save();
            }
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doSaveAll() {
        try {
            // SAVE_ALLFIELDS has no default flag: a missing or non-Boolean first argument becomes
            // a RuntimeException, which the catch below delivers to the callback as e.
            if (arguments == null || arguments.length <= 0) {
                throw new RuntimeException("Unexpected error");
            }
            if (!(arguments[0] instanceof Boolean)) {
                throw new RuntimeException("Unexpected error");
            }
            boolean overWrite = (Boolean)arguments[0];
            target.saveAllFields(overWrite);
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

    private void doDeleteBody() {
        try {
            target.deleteBody();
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

    @Override
    public int getTaskId() {
        return this.taskId;
    }

    @Override
    public void setTaskId(int id) {
        this.taskId = id;
    }

    @Override
    public void setExeption(Exception e) {
        this.e = e;
    }

    @Override
    public Exception getException() {
        return e;
    }

    @Override
    public void executeCompletionCallback() {
        if (callback != null) {
            switch (type) {
            // SAVE and SAVE_ALLFIELDS share onSaveCompleted, so the callback receives the same
            // arguments for both; DELETE reports only the id and the error, without the target.
            case SAVE:
            case SAVE_ALLFIELDS:
                callback.onSaveCompleted(taskId, target, e);
                break;
            case DELETE:
                callback.onDeleteCompleted(taskId, e);
                break;
            case REFRESH:
                callback.onRefreshCompleted(taskId, target, e);
                break;
            case DELETE_BODY:
                callback.onDeleteBodyCompleted(taskId, target, e);
                break;
            default:
                throw new RuntimeException("Unknown type.");
            }
        }
    }

    @Override
    public void executeStartCallback() {
        // Forwards the id so the caller can match this start notice to the task it submitted.
        if (callback != null) {
            callback.onTaskStart(taskId);
        }
    }

    @Override
    public void executeCancelCallback() {
        if (callback != null) {
            callback.onTaskCancel(taskId);
        }
    }

}
