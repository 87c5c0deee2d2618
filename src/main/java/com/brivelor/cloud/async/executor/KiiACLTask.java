/*
 * Runs one of two ACL operations on a KiiACL, saving it or listing its entries, chosen by the task
 * type given at construction. run() makes the blocking call and records the entries or the
 * exception. executeCompletionCallback() later picks the matching callback method by the same
 * type, so both switches must cover the same constants. Start, cancel and completion all call the
 * callback without a null check, so one must be supplied.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;
import com.brivelor.cloud.storage.callback.KiiACLCallBack;

import java.util.Set;

public class KiiACLTask implements KiiTask, Runnable {
    KiiACLCallBack callback;
    TaskType type;
    KiiACL target;
    /**
     * Filled only by a successful LISTENTRY; it remains null for SAVE or after a failure.
     */
    Set<KiiACLEntry> entries;
    Exception e;
    int taskId;

    public enum TaskType {
        SAVE, LISTENTRY
    }

    public KiiACLTask(TaskType type, KiiACL target,
            KiiACLCallBack callback) {
        this.type = type;
        this.callback = callback;
        this.target = target;
    }

    public void run() {
        switch (type) {
            case LISTENTRY:
                try {
                    entries = target.listACLEntries();
                } catch (Exception e) {
                    this.e = e;
                }
                break;
            case SAVE:
                try {
                    target.save();
                } catch (Exception e) {
                    this.e = e;
                }
                break;
            default:
                // Thrown out of run() rather than stored; when this task is wrapped in a
                // KiiFutureTask, its setException hook records it as this task's exception.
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
        switch (type) {
            case LISTENTRY:
                callback.onListACLEntriesCompleted(taskId, entries, target, e);
                break;
            case SAVE:
                callback.onSaveCompleted(taskId, target, e);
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
}
