/*
 * Performs a push installation or uninstallation for one registration id as a background task and
 * reports completion by task id. run calls install or uninstall on the target with regId and
 * stores any exception in e. executeCompletionCallback then passes e to onInstallCompleted or
 * onUninstallCompleted. The start and cancel hooks forward taskId to the callback when one is set.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiPushInstallation;
import com.brivelor.cloud.storage.callback.KiiPushCallBack;

public class KiiPushInstallationTask implements KiiTask, Runnable {

    public enum TaskType {
        INSTALL,
        UNINSTALL
    }
    KiiPushCallBack callback;
    KiiPushInstallation target;

    /**
     * The registration id is passed unchanged to both install and uninstall.
     */
    String regId;
    TaskType type;
    int taskId;
    Exception e;

    /**
     * Unlike the other task constructors here, this one takes type as the last parameter.
     */
    public KiiPushInstallationTask(KiiPushInstallation target,
            String regId, KiiPushCallBack callback, TaskType type) {
        this.callback = callback;
        this.target = target;
        this.regId = regId;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
        case INSTALL:
            doInstall();
            break;
        case UNINSTALL:
            doUninstall();
            break;
        default:
            throw new RuntimeException("Unknown type");
        }
    }

    private void doInstall() {
        try {
            // The exception is kept instead of rethrown, so the completion callback still fires
            // and receives it.
            target.install(regId);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doUninstall() {
        try {
            target.uninstall(regId);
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
        // With a null callback no notice is sent for completion, start or cancel.
        if (callback != null) {
            switch (type) {
            case INSTALL:
                callback.onInstallCompleted(taskId, e);
                break;
            case UNINSTALL:
                callback.onUninstallCompleted(taskId, e);
                break;
            default:
                throw new RuntimeException("Unknown type.");
            }
        }
    }

    @Override
    public void executeStartCallback() {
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
