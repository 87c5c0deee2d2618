package com.brivelor.cloud.async.executor;

// The parent of tasks that cannot be cancelled
public abstract class KiiUncancelabeTask implements Runnable, KiiTask {
    /**
     * Subclasses must still supply run() and executeCompletionCallback(). The exception stays null
     * until setExeption is called.
     */
    private int taskId;
    private Exception exception = null;

    @Override
    // Get the task id
    public int getTaskId() {
        return this.taskId;
    }

    @Override
    // Set the task id
    public void setTaskId(int id) {
        this.taskId = id;
    }

    @Override
    // Set the exception occurred during execution
    public void setExeption(Exception e) {
        this.exception = e;
    }

    @Override
    // Get the exception occurred during execution
    public Exception getException() {
        return exception;
    }

    @Override
    // Do nothing here
    public void executeStartCallback() {
    }

    @Override
    // Do nothing here
    public void executeCancelCallback() {
    }

}
