package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UploadFutureExecutor {

    /**
     * Replaced by a new single-thread pool on each executeFuture.
     */
    ExecutorService executor = null;
    /**
     * Initial task that does nothing. It is replaced on each executeFuture.
     */
    UploadFuture uploadFuture = new UploadFuture(new Callable<Void>() {
        public Void call() throws Exception {
            return null;
        }
    });

    UploadFutureExecutor() {
    }

    // synchronized, so a cancelFuture() running meanwhile can't miss the new future.
    public synchronized void executeFuture(UploadFuture future) {
        // A fresh pool per task, so awaitTermination in cancelFuture waits for this task's thread
        // only.
        executor = Executors.newFixedThreadPool(1);
        uploadFuture = future;
        executor.execute(uploadFuture);
        // the thread ends with the task
        executor.shutdown();
    }

    // synchronized, so an executeFuture() running meanwhile can't slip past the cancel.
    public synchronized void cancelFuture() throws AlreadyDoneException {
        try {
            // cancel(true) interrupts the running thread. It returns false once the task has
            // completed or was already cancelled.
            if (uploadFuture.cancel(true) == false) {
                throw new AlreadyDoneException();
            }
        } finally {
            try {
                // Runs whether or not the cancel took effect. It waits at most 2000 ms (2 s) for
                // the task's thread to end, and an interrupt here is swallowed.
                executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Inner class, so it is created through an executor instance. Only cancelFuture throws it.
     */
    public class AlreadyDoneException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
