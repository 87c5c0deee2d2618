package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadFutureExecutor {

    ExecutorService executor = null;
    /**
     * Initial task that does nothing. It is replaced on each executeFuture.
     */
    DownloadFuture downloadFuture = new DownloadFuture(new Callable<Void>() {
        public Void call() throws Exception {
            return null;
        }
    });

    DownloadFutureExecutor() {
    }

    // synchronized is required, otherwise when the executeFuture() is called while
    // cancelFuture() is being processed, it might result in executing new future task.
    public synchronized void executeFuture(DownloadFuture future) {
        // Each call creates its own one-thread pool for this single task, shut down once the task
        // ends, so cancelFuture's wait ends with it.
        executor = Executors.newFixedThreadPool(1);
        downloadFuture = future;
        executor.execute(downloadFuture);
        executor.shutdown();
    }

    // synchronized is required, otherwise when the cancelFuture() is called while
    // executeFuture() is being processed, it might result to cancel nothing.
    public synchronized void cancelFuture() throws AlreadyDoneException {
        try {
            // cancel(true) interrupts the running thread. It returns false once the task has
            // completed or was already cancelled.
            if (downloadFuture.cancel(true) == false) {
                throw new AlreadyDoneException();
            }
        } finally {
            try {
                // Waits up to 2000 ms. An interrupt during the wait is not propagated.
                executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    public class AlreadyDoneException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
