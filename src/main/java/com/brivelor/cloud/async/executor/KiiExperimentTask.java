/*
 * Fetches an experiment by its ID and delivers it through an experiment callback. run() stores the
 * fetched experiment or the exception in private fields, and executeCompletionCallback() reads
 * them, so it must run after run(). The start and cancel hooks do nothing, and the callback
 * receives no task id.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.abtesting.KiiExperiment;
import com.brivelor.cloud.abtesting.KiiExperimentCallback;

public class KiiExperimentTask implements KiiTask, Runnable {
    private KiiExperimentCallback callback;
    private TaskType type;
    private KiiExperiment exp;
    private Exception e;
    private String experimentID;
    private int taskId;

    public enum TaskType {
        /**
         * The only type; run() and executeCompletionCallback() both switch on it, so a new
         * constant needs a case in each or it reaches the "Unknown type" branch.
         */
        GET_EXPERIMENT,
    }

    public KiiExperimentTask(TaskType type, String experimentID, KiiExperimentCallback callback) {
        this.type = type;
        this.callback = callback;
        this.experimentID = experimentID;
    }

    @Override
    public void run() {
        switch (type) {
            case GET_EXPERIMENT:
                doGetExperiment();
                break;
            default:
                throw new RuntimeException("Unknown type");
        }
    }

    private void doGetExperiment() {
        try {
            // Exceptions are caught here, so exp stays null and e holds the cause when the lookup
            // fails.
            exp = KiiExperiment.getByID(experimentID);
        } catch (Exception e) {
            this.e = e;
        }
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(int taskId) {
        this.taskId = taskId;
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
            case GET_EXPERIMENT:
                // A missing callback is tolerated; the fetched experiment is then simply dropped.
                if (callback != null) {
                    callback.onGetExperimentCompleted(exp, e);
                }
                break;
            default:
                throw new RuntimeException("Unknown type");
        }
    }

    @Override
    public void executeStartCallback() {
        // no op
    }

    @Override
    public void executeCancelCallback() {
        // no op
    }
}
