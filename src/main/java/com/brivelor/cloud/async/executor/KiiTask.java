package com.brivelor.cloud.async.executor;

// In order to identify the tasks in the queue
public interface KiiTask {
    /**
     * The id is assigned by the executor when the task is queued.
     */
    public int getTaskId();
    public void setTaskId(int id);
    public void setExeption(Exception e);
    public Exception getException();
    public void executeCompletionCallback();
    public void executeStartCallback();
    public void executeCancelCallback();
}
