package com.brivelor.cloud.async.executor;

import java.util.concurrent.FutureTask;

/**
 * FutureTask implements Runnable so it can be handled by ThreadPoolExecutor, 
 * but it is also allowed to be cancelled by cancel() method, so KiiFutureTask 
 * are implemented as wrapper class for the underline KiiTask object.
 */
public class KiiFutureTask extends FutureTask<Void> implements KiiTask {
    private KiiTask kiiTask;

    /**
     * task must implement both Runnable and KiiTask, or the cast throws ClassCastException at
     * construction.
     */
    public KiiFutureTask(Runnable task, Void result) {
        super(task, result);
        kiiTask = (KiiTask) task;
    }

    /**
     * FutureTask.run catches what the task's run() throws, so afterExecute never sees it: keep it
     * as the task's exception, or the completion callback would report success.
     */
    @Override
    protected void setException(Throwable t) {
        kiiTask.setExeption(t instanceof Exception ? (Exception) t : new RuntimeException(t));
        super.setException(t);
    }

    /**
     * Every KiiTask method delegates to the wrapped task, so ids, errors and callbacks live there,
     * not in this wrapper.
     */
    @Override
    public int getTaskId() {
        return kiiTask.getTaskId();
    }

    @Override
    public void setTaskId(int taskId) {
        kiiTask.setTaskId(taskId);
    }

    @Override
    public void setExeption(Exception e) {
        kiiTask.setExeption(e);
    }

    @Override
    public Exception getException() {
        return kiiTask.getException();
    }

    @Override
    public void executeCompletionCallback() {
        kiiTask.executeCompletionCallback();
    }

    @Override
    public void executeStartCallback() {
        kiiTask.executeStartCallback();
    }

    @Override
    public void executeCancelCallback() {
        kiiTask.executeCancelCallback();
    }
}
