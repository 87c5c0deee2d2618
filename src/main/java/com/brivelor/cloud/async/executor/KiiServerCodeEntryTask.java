/*
 * Executes a server code entry with its argument as a background task and passes the entry, the
 * argument, the result and any exception to a callback. EXECUTE is the only type. run stores
 * either exeResult or e, and executeCompletionCallback reads both afterwards. The start and cancel
 * hooks do nothing.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiServerCodeEntry;
import com.brivelor.cloud.storage.KiiServerCodeEntryArgument;
import com.brivelor.cloud.storage.KiiServerCodeEntryCallback;
import com.brivelor.cloud.storage.KiiServerCodeExecResult;

public class KiiServerCodeEntryTask implements KiiTask, Runnable {

    public enum TaskType {
        EXECUTE
    }

    private KiiServerCodeEntryCallback callback;
    private KiiServerCodeEntry entry;
    private KiiServerCodeEntryArgument argument;
    private TaskType type;
    private int taskId;
    private Exception e;
    /**
     * Stays null until execute returns, and stays null if execute throws, in which case e is set.
     */
    private KiiServerCodeExecResult exeResult;

    public KiiServerCodeEntryTask(TaskType type, KiiServerCodeEntryCallback callback,
            KiiServerCodeEntry entry, KiiServerCodeEntryArgument argument) {
        this.type = type;
        this.callback = callback;
        this.entry = entry;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (type) {
        case EXECUTE:
            doExecute();
            // return is used instead of break; either way run ends after this one case.
            return;
        default:
            throw new RuntimeException("Unknown type");
        }
    }

    private void doExecute() {
        try {
            this.exeResult = this.entry.execute(this.argument);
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
        switch (type) {
        case EXECUTE:
            // The null check sits inside the case, so an unknown type still throws even when no
            // callback is set.
            if (callback != null) {
                callback.onExceuted(entry, argument, exeResult, e);
            }
            return;
        default:
            throw new RuntimeException("Unknown type");
        }
    }

    @Override
    public void executeStartCallback() {
    }

    @Override
    public void executeCancelCallback() {
    }
}
