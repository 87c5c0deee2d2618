/*
 * Holds the work a download task runs on its worker thread: reading the body length, checking an
 * ETag before resuming, and the chunk loop that saves progress to the transfer store after each
 * chunk. Errors are not settled here but passed to the DNState given by the caller, whose abort
 * methods choose suspension or termination and then throw. Each transfer call creates its own
 * instance, and the cancelled flag is how that call tells its worker to stop.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.exception.system.SystemException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.IOException;

public class DownloaderCommonLogic {
    public static final String TAG = "DownloaderCommonLogic";

    /**
     * The thread that called transfer writes this flag and the worker reads it, so it is volatile;
     * once set it is never cleared.
     */
    private volatile boolean cancelled = false;

    public void setCancelled() {
        cancelled = true;
    }
    /**
     * Returns if the currently downloading is cancelled.
     * 
     * @deprecated cancelled will be always false otherwise the ExecutionException is thrown
     */
    @Deprecated
    public boolean cancelled() {
        return cancelled;
    }

    // Pre Condition: cancelled==false
    public void chunkDownload(KiiDownloaderImpl downloader,
            DNState state) throws SuspendedException,
            TerminatedException {
        try {
         // A run that is already cancelled neither saves an entry nor downloads.
         if (!cancelled) {
            // Saves the entry before any chunk arrives, so the store holds it from the start of
            // the loop.
            downloader.getTransferStore().save(downloader);

            while (!downloader.hasAllChunkReceived()) {
                if (cancelled) {
                    return;
                }
                // The first chunk skips this check. Example: the recorded size is 1048576 but the
                // file now has 1048000 bytes, so the loop stops with FileModifiedException, which
                // isRecoverble treats as non-recoverable.
                if (downloader.getCompletedInBytes() != 0
                        && hasFileChanged(downloader)) {
                    throw new FileModifiedException(
                            "Dest file body has been changed.");
                }
                long completedInBytes = ResumableTransferApi
                        .download(downloader, this);
                // A cancel made during the request stops here, before progress is recorded or
                // saved.
                if (cancelled) {
                    return;
                }
                downloader.setCompletedInBytes(completedInBytes);
                // The time and size recorded here after each chunk are what hasFileChanged
                // compares against on the next pass.
                downloader.setLastModified(downloader.getDestFile()
                        .lastModified());
                downloader.setDestFileSize(downloader.getDestFile().length());
                boolean isUpdated = downloader.getTransferStore()
                        .updateIfExists(
                                downloader);
                // When no stored entry was updated, the count restarts at 0, so hasFileChanged is
                // skipped on the next pass.
                if (!isUpdated) {
                    downloader.setCompletedInBytes(0);
                }

                if (cancelled) {
                    return;
                }
                downloader.executeProgressCallbackOnMainThread();
            }
            // Reached only when every chunk has arrived without a cancel; the finished transfer
            // then leaves the store.
            downloader.getTransferStore().remove(downloader);
        }
        } catch (AppException e) {
            // Errors raised after a cancel are dropped and the method returns normally, leaving
            // the state to the cancelling path.
            if (cancelled == false) {
                state.abortChunkDownloading(downloader, e);
            }
        } catch (IOException e) {
            if (cancelled == false) {
                state.abortChunkDownloading(downloader, e);
            }
        } catch (StoreException e) {
            if (cancelled == false) {
                state.abortChunkDownloading(downloader, e);
            }
        } catch (FileModifiedException e) {
            if (cancelled == false) {
                state.abortChunkDownloading(downloader, e);
            }
        }
    }

    // Pre Condition: cancelled==false
    public boolean resumable(final KiiDownloaderImpl downloader, DNState state)
            throws TerminatedException, SuspendedException {
        try {
            String eTag = ResumableTransferApi.getBodyEtag(downloader);
            String currEtag = downloader.getEtag();

            // If the stored ETag is null, the result is false.
            boolean resumable = eTag.equals(currEtag);
            if (!resumable) {
                // A mismatch removes the stored entry here; DNSuspended then resets progress and
                // terminates.
                downloader.getTransferStore().remove(downloader);
            }

            Log.v(TAG, "resumable: " + resumable);
            return resumable;

        } catch (AppException e) {
            state.abortResumableCheck(downloader, e);
        } catch (IOException e) {
            state.abortResumableCheck(downloader, e);
        } catch (StoreException e) {
            state.abortResumableCheck(downloader, e);
        }
        // DNNoEntry, DNOnGoing and DNSuspended all throw from abortResumableCheck, so this is
        // reached only if an implementation returns normally.
        throw new RuntimeException("Should not reach here");
    }

    /**
     * Unknown causes default to non-recoverable. IOException, StoreException, SystemException and
     * UndefinedException with a status other than 416 or 412 are recoverable, meaning the transfer
     * suspends and can resume.
     */
    public static boolean isRecoverble(Throwable cause) {
        // Every branch below assigns the result, so this starting value never decides it. Example:
        // status 412 gives false, and status 503 gives true.
        boolean recoverable = true;
        if (cause instanceof IOException) {
            // The exception caused by the network disconnection etc. is recoverable.
            recoverable = true;
        } else if (cause instanceof UndefinedException) {
            int status = ((UndefinedException) cause).getStatus();
            if (status == 416) { // Requested Range Not Satisfiable
                recoverable = false;
            } else if (status == 412) { // HTTP Hash mismatched
                recoverable = false;
            } else {
                recoverable = true;
            }
        } else if (cause instanceof SystemException) {
            // A fault of the cloud itself, like the other 5xx answers.
            recoverable = true;
        } else if (cause instanceof StoreException) {
            // Exception caused by SQLite access failer. usually, it is timeout.
            // It is recoverable.
            recoverable = true;
        } else {
            // Non recoverable Error.
            recoverable = false;
        }

        return recoverable;
    }

    public void getBodyLengthInBytes(KiiDownloaderImpl downloader, DNState state) throws SuspendedException,
            TerminatedException {
        try {
            long totalLength = ResumableTransferApi
                    .getBodyLengthInBytes(downloader);
            // A length of zero or less counts as a missing body. Example: a length of 0 raises
            // NotFoundException instead of setting a total of 0.
            if (totalLength <= 0) {
                throw new NotFoundException("Body does not exists in the cloud", null, NotFoundException.Reason.OBJECT_BODY_NOT_FOUND, null);
            }
            downloader.setTotalInBytes(totalLength);
        } catch (AppException e) {
            state.abortChunkDownloading(downloader, e);
        } catch (IOException e) {
            state.abortChunkDownloading(downloader, e);
        }
    }

    private boolean hasFileChanged(KiiDownloaderImpl downloader) {
        Log.v(TAG, "hasFileChanged: ");
        Log.v(TAG, "downloader.getLastModified() "
                + downloader.getLastModified());
        Log.v(TAG, "downloader.getDestFile().lastModified() "
                + downloader.getDestFile().lastModified());
        Log.v(TAG, "downloader.getDestFileSize() "
                + downloader.getDestFileSize());
        Log.v(TAG, "downloader.getDestFile().length() "
                + downloader.getDestFile().length());
        // A different modification time or a different length each count as a change; both must
        // match for the loop to continue.
        return downloader.getLastModified() != downloader.getDestFile()
                .lastModified()
                || downloader.getDestFileSize() != downloader.getDestFile()
                        .length();
    }

}
