/*
 * Performs one group operation on a KiiGroup, selected by the type given at construction, and
 * reports it to a group callback keyed by task id. run() dispatches to a do-method that makes the
 * blocking call and keeps either its result (owner or member list) or the exception.
 * executeCompletionCallback() then switches on the same type and passes those fields on. Every
 * callback hook is called without a null check.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiGroupCallBack;

import java.util.List;

public class KiiGroupTask implements KiiTask, Runnable {
    KiiGroupCallBack callback;
    TaskType type;
    KiiGroup target;
    /**
     * Read only by CHANGE_NAME; other types ignore it, so null is harmless for them.
     */
    String name;
    /**
     * Set only by a successful GET_OWNER; in every other case it reaches the callback as null.
     */
    KiiUser owner;
    /**
     * Set only by a successful LIST_MEMBERS; otherwise it is null when the callback receives it.
     */
    List<KiiUser> members;
    Exception e;
    int taskId;

    public enum TaskType {
        SAVE, CHANGE_NAME, GET_OWNER, LIST_MEMBERS, REFRESH, DELETE
    }

    public KiiGroupTask(TaskType type, KiiGroup target,
            KiiGroupCallBack callback, String name) {
        this.type = type;
        this.callback = callback;
        this.name = name;
        this.target = target;
    }

    public void run() {
        switch (type) {
            case SAVE:
                doSave();
                break;
            case CHANGE_NAME:
                doChangeName();
                break;
            case GET_OWNER:
                doGetOwner();
                break;
            case LIST_MEMBERS:
                doListMembers();
                break;
            case REFRESH:
                doRefresh();
                break;
            case DELETE:
                doDelete();
                break;
            default:
                // Thrown rather than stored; if this task is wrapped in a KiiFutureTask, its
                // setException hook records it as this task's exception.
                throw new RuntimeException("Unknown type");
        }
    }

    private void doSave() {
        try {
            target.save();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doChangeName() {
        try {
            // Passes the stored name unchanged, so a null name goes straight to changeName.
            target.changeName(name);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doGetOwner() {
        try {
            owner = target.getOwner();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doListMembers() {
        try {
            members = target.listMembers();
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
        switch (type) {
            case SAVE:
                callback.onSaveCompleted(taskId, target, e);
                break;
            case CHANGE_NAME:
                callback.onChangeNameCompleted(taskId, target, e);
                break;
            case GET_OWNER:
                callback.onGetOwnerCompleted(taskId, target, owner, e);
                break;
            case LIST_MEMBERS:
                callback.onListMembersCompleted(taskId, members, target, e);
                break;
            case REFRESH:
                callback.onRefreshCompleted(taskId, target, e);
                break;
            case DELETE:
                // DELETE reports only the id and the exception, unlike the other types, which also
                // pass the group.
                callback.onDeleteCompleted(taskId, e);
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
