package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A typed FutureTask, so the executor can hold the current upload and cancel it with
 * interruption.
 */
public class UploadFuture extends FutureTask<Void> {

    public UploadFuture(Callable<Void> callable) {
        // No behaviour is added. cancel(true) and get() are FutureTask's own.
        super(callable);
    }

}
