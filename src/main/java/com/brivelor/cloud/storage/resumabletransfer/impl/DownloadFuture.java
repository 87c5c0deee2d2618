/*
 * A FutureTask with no added behaviour, giving the download task its own type.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class DownloadFuture extends FutureTask<Void> {

    public DownloadFuture(Callable<Void> callable) {
        super(callable);
    }

}
