/*
 * Runs one upload through its remote steps. startUpload obtains an upload id and records the row,
 * chunkUpload sends chunks and saves progress after each one, resumable compares the server's hash
 * with a local hash, and commitUpload finishes the upload and removes the row. A volatile
 * cancelled flag, set by setCancelled, is checked around remote calls so that no progress is
 * stored once cancellation has been seen. Each failure is passed to the matching UPState abort
 * method.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.exception.system.SystemException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.IOException;

public class KiiCloudUploaderLogic implements UploaderLogic {

  public static final String TAG = "CommonLogic";
  /**
   * Volatile so that a cancel set on another thread is seen by the running loop without locking.
   */
  private volatile boolean cancelled = false;

  @Override
  public void setCancelled() {
    cancelled = true;
  }

  @Override
  public void startUpload(KiiUploaderImpl uploader, UPState state)
      throws TerminatedException {
    if (!cancelled) {
      try {

        ResumableTransferApi.startUpload(uploader);
        // Checked again after the remote call, so an upload id that arrives after cancellation is
        // not stored.
        if(!cancelled) {
          uploader.getTransferStore().save(uploader);
        }

      } catch (AppException e) {
        state.abortGettingUploadId(uploader, e);
      } catch (IOException e) {
        state.abortGettingUploadId(uploader, e);
      } catch (StoreException e) {
        state.abortGettingUploadId(uploader, e);
      }
    }
  }

  @Override
  public void chunkUpload(KiiUploaderImpl uploader, UPState step)
      throws SuspendedException, TerminatedException {
    // The loop ends when every chunk has been sent or cancellation is seen. If an abort method
    // returns instead of throwing, the same step is tried again.
    while (!uploader.hasAllChunkSent() && !cancelled) {
      try {
        // Checked before each chunk, so a file edited after initiation is not sent in mixed parts;
        // the exception goes to abortChunkUploading like any other failure.
        if (uploader.hasFileChangeFromInitiation()) {
          throw new FileModifiedException("File body has been changed.");
        }
        // The returned completed byte count is stored as progress and saved before the progress
        // callback runs on the main thread.
        long completedInBytes = ResumableTransferApi.upload(uploader);
        if (!cancelled) {
          uploader.setCompletedInBytes(completedInBytes);
          uploader.getTransferStore().save(uploader);
          uploader.executeProgressCallbackOnMainThread();
        } else {
          break;
        }
      } catch (AppException e) {
        step.abortChunkUploading(uploader, e);
      } catch (IOException e) {
        step.abortChunkUploading(uploader, e);
      } catch (StoreException e) {
        step.abortChunkUploading(uploader, e);
      } catch (FileModifiedException e) {
        step.abortChunkUploading(uploader, e);
      }
    }
  }

  @Override
  public boolean resumable(KiiUploaderImpl uploader, UPState state)
      throws TerminatedException, SuspendedException {
    try {
      String hash = ResumableTransferApi.getHash(uploader);

      // The remote hash is compared in quoted form, so the local hash is wrapped in double quotes
      // to match. On a mismatch the stored row is removed and false is returned.
      String currHash = "\"" + uploader.getHashGenerator().getHash(uploader.getSourceFile()) + "\"";
      Log.v(TAG, "currHash: " + currHash);

      boolean resumable = hash.equals(currHash);
      if (!resumable) {
        uploader.getTransferStore().remove(uploader);
      }

      return resumable;

    } catch (AppException e) {
      state.abortResumableCheck(uploader, e);
    } catch (IOException e) {
      state.abortResumableCheck(uploader, e);
    } catch (StoreException e) {
      state.abortResumableCheck(uploader, e);
    }
    // JUST FOR COMPILATION
    throw new RuntimeException("Should not reach here");
  }

  @Override
  public void commitUpload(KiiUploaderImpl uploader, UPState state)
      throws SuspendedException, TerminatedException {
    if (!cancelled) {
      try {

        ResumableTransferApi.commit(uploader);
        // The row is removed only after the commit call returns. If the commit throws, the row
        // stays in the store.
        uploader.getTransferStore().remove(uploader);

      } catch (AppException e) {
        state.abortCommit(uploader, e);
      } catch (IOException e) {
        state.abortCommit(uploader, e);
      } catch (StoreException e) {
        state.abortCommit(uploader, e);
      }
    }
  }

  /**
   * IOException and SystemException count as recoverable. An UndefinedException is recoverable
   * unless its status is 416 or 412, so status 500 gives true. Any other Throwable, including
   * null, gives false.
   */
  @Override
  public boolean isRecoverble(Throwable cause) {
    boolean rc = true;
    if (cause instanceof IOException) {
      rc = true;
    } else if (cause instanceof UndefinedException) {
      int status = ((UndefinedException) cause).getStatus();
      if (status == 416 || status == 412) {
        rc = false;
      }
    } else if (cause instanceof SystemException) {
      rc = true;
    } else {
      rc = false;
    }
    return rc;
  }

}
