/*
 * Persists the progress of resumable uploads and downloads as rows in one SQLite table, so that a
 * transfer can be found and rebuilt later. Rows are told apart by holder URI, direction (0 for
 * uploads, 1 for downloads) and local file path, and some lookups also match the initiator URI.
 * Every public method first calls init, which binds the shared database on the first call that
 * supplies a context. Each save method runs isStored before it chooses between update and insert.
 * SQLite disk-full and disk I/O errors are rethrown as StoreException, so callers handle a single
 * checked failure type.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KiiCloudRTransferInfoStore implements RTransferUploadInfoStore, RTransferDownloadInfoStore {

  /**
   * Created when the class loads, so every caller shares this one store and its db field.
   */
  private static KiiCloudRTransferInfoStore INSTANCE = new KiiCloudRTransferInfoStore();
  private static final String TAG = "KiiCloudRTransferInfoStore";

  public static KiiCloudRTransferInfoStore getInstance() {
    return INSTANCE;
  }


  /**
   * Null until the first init call, then set once and never cleared here.
   */
  private RTransferInfoStoreDB db;

  /**
   * Synchronized so that transfer threads calling at the same time bind and initialize the
   * database only once. Later calls stop at the null check, and their context is ignored.
   */
  private synchronized void init(Context ctx) {
    if (db == null) {
      db = RTransferInfoStoreDB.getInstance();
      db.init(ctx);
    }
  }

  /**
   * Upsert for an upload. An existing row for the same holder URI and source path only has its
   * completed size rewritten; otherwise a full row is inserted.
   */
  @Override
  public void save(KiiUploaderImpl uploader) throws StoreException {
    try {
      init(uploader.getContext());

      if (isStored(uploader)) {
        update(uploader);
      } else {
        insert(uploader);
      }
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Writes the complete upload row with direction 0. Total size and modified time are read from
   * the source file at this moment, so they describe the file as it was when the row was first
   * written.
   */
  private void insert(KiiUploaderImpl uploader) throws StoreException {
    ContentValues cv = new ContentValues();
    cv.put("holder_uri", uploader.getHolderUri().toString());
    cv.put("completed_size", uploader.getCompletedInBytes());
    cv.put("direction", 0);
    cv.put("file_modified_time", uploader.getSourceFile().lastModified());
    cv.put("source_file_path", uploader.getSourceFile().getAbsolutePath());
    // The total comes from the file length on disk, not from the uploader's own total.
    cv.put("total_size", uploader.getSourceFile().length());
    cv.put("upload_id", uploader.getUploadId());
    cv.put("initiator_uri", uploader.getInitiatorUri().toString());
    long rowid = db.insert(cv);
    // A row id of -1 means the insert failed, and it is surfaced as StoreException instead of
    // being ignored.
    if (rowid == -1L) {
      throw new StoreException("insert returns -1");
    }
  }

  /**
   * Only completed_size changes here, so the upload id, total size and modified time keep their
   * values from the insert. A match count below one is treated as a failure.
   */
  private void update(KiiUploaderImpl uploader) throws StoreException {
    ContentValues cv = new ContentValues();
    Uri uri = uploader.getHolderUri();
    String path = uploader.getSourceFile().getAbsolutePath();
    cv.put("completed_size", uploader.getCompletedInBytes());
    int num = db.update(
        cv,
        "holder_uri=? AND source_file_path=?",
        new String[]{
            uri.toString(),
            path
        });
    if (num < 1) {
      throw new StoreException("update returns less than 1");
    }
  }

  /**
   * Deletes every row with this holder URI and source path. Finding no row is not an error; the
   * count is only logged.
   */
  @Override
  public void remove(KiiUploaderImpl uploader) throws StoreException {
    init(uploader.getContext());
    try {
      String queryStr = "holder_uri=? AND source_file_path=?";
      String uri = uploader.getHolderUri().toString();
      String queryParam[] = new String[]{
          uri,
          uploader.getSourceFile().getAbsolutePath()
      };
      Log.v(TAG, "queryStr: " + queryStr);
      Log.v(TAG, "queryParam: " + Arrays.toString(queryParam));
      int count = db.delete(queryStr, queryParam);
      Log.v(TAG, "removed count: " + count);
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Returns false without querying when the uploader has no holder URI yet. Otherwise it returns
   * true if at least one row matches the URI, direction 0 and the source path. The finally block
   * closes the cursor even when the query throws.
   */
  @Override
  public boolean isStored(KiiUploaderImpl uploader) throws StoreException {
    Cursor c = null;
    init(uploader.getContext());
    boolean rc = false;
    Uri uri = uploader.getHolderUri();
    if (uri != null) {
      try {
        c = db.query(
            "holder_uri=? AND direction=? AND source_file_path=?",
            new String[]{
                uri.toString(),
                String.valueOf(0),
                uploader.getSourceFile().getAbsolutePath()
            });
        rc = c.moveToNext();
      } catch (SQLiteDiskIOException e) {
        throw new StoreException(e);
      } catch (SQLiteFullException e) {
        throw new StoreException(e);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return rc;
  }

  /**
   * Builds an upload snapshot. When there is no holder URI, or no row matches the URI, source path
   * and initiator URI, the status is NOENTRY with zero completed bytes, and the size and modified
   * time come from the live uploader and file. When a row matches, the snapshot uses the stored
   * sizes, modified time, path and upload id, and the status is ONGOING while the uploader is
   * transferring and SUSPENDED otherwise.
   */
  @Override
  public UploaderInfoImpl findByUploader(KiiUploaderImpl uploader) throws StoreException {
    init(uploader.getContext());
    Cursor c = null;
    Uri uri = uploader.getHolderUri();
    UploaderInfoImpl info;
    if (uri == null) {
      info = new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
              uploader.getTotalInBytes(), uploader.getSourceFile().lastModified(),
              uploader.getSourceFile().getAbsolutePath(), null);
    } else {

      try {
        String filepath = uploader.getSourceFile().getAbsolutePath();
        c = db.query(
            "holder_uri=? AND source_file_path=? AND initiator_uri=?",
            new String[]{
                uri.toString(),
                filepath,
                uploader.getInitiatorUri().toString()
            });

        // Only the first matching row is read; the count is logged for diagnosis.
        if (c.moveToNext()) {
          Log.v(TAG, "findByUploader c.getCount(): " + c.getCount());
          long complSize = c.getLong(c.getColumnIndex("completed_size"));
          long totalSize = c.getLong(c.getColumnIndex("total_size"));
          long fileModified = c.getLong(c.getColumnIndex("file_modified_time"));
          String sourceFilePath = c.getString(c.getColumnIndex("source_file_path"));
          String uploadId = c.getString(c.getColumnIndex("upload_id"));

          KiiRTransferStatus status;
          if (uploader.doingTransfer()) {
            status = KiiRTransferStatus.ONGOING;
          } else {
            status = KiiRTransferStatus.SUSPENDED;
          }
          info = new UploaderInfoImpl(status, complSize, totalSize, fileModified, sourceFilePath, uploadId);
        } else {
          info = new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
                  uploader.getTotalInBytes(), uploader.getSourceFile().lastModified(),
                  uploader.getSourceFile().getAbsolutePath(), null);
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return info;
  }

  /**
   * Rebuilds an uploader for each upload row whose holder URI starts with the given URI and whose
   * initiator matches. Each uploader gets its stored completed size and upload id back so it can
   * continue where it stopped. An empty cursor yields an empty list.
   */
  public List<KiiUploader> findUploadEntriesByBucketUriAndInitiatorUri(Context context, Uri uri, Uri initiatorUri) throws StoreException {
    init(context);
    Cursor c = null;
    List<KiiUploader> list = new ArrayList<KiiUploader>();
    try {
      c = RTransferInfoStoreDB.getInstance().query(
          "holder_uri LIKE ? AND direction=? AND initiator_uri=?",
          new String[]{
              uri.toString() + "%",
              String.valueOf(0),
              initiatorUri.toString()
          });
      // moveToFirst followed by a do/while visits each row exactly once and skips the loop
      // entirely for a null or empty cursor.
      if (c != null && c.moveToFirst()) {
        do {
          long complSize = c.getLong(c.getColumnIndex("completed_size"));
          String sourceFilePath = c.getString(c.getColumnIndex("source_file_path"));
          String holderUri = c.getString(c.getColumnIndex("holder_uri"));
          String uploadId = c.getString(c.getColumnIndex("upload_id"));

          Uri holderUriObj = Uri.parse(holderUri);

          // The factory may return an uploader object that already exists, and the setters below
          // then overwrite its progress with the stored values.
          KiiUploaderImpl uploader = KiiUploaderFactory.newUploader(context, Utils.createHolderByUri(holderUriObj), new File(sourceFilePath));
          uploader.setCompletedInBytes(complSize);
          uploader.setUploadId(uploadId);

          list.add(uploader);
        } while (c.moveToNext());
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return list;
  }

  /**
   * Download counterpart of the upload listing. It matches direction 1 and restores the completed
   * size and etag onto each downloader. An InvalidHolderException for any row is wrapped in an
   * unchecked RuntimeException, which ends the whole listing instead of skipping that row.
   */
  public List<KiiDownloader> findDownloadEntriesByBucketUriAndInitiatorUri(Context context, Uri uri, Uri initiatorUri) throws StoreException {
    init(context);
    Cursor c = null;
    List<KiiDownloader> list = new ArrayList<KiiDownloader>();
    try {
      c = RTransferInfoStoreDB.getInstance().query(
          "holder_uri LIKE ? AND direction=? AND initiator_uri=?",
          new String[]{
              uri.toString() + "%",
              String.valueOf(1),
              initiatorUri.toString()
          });
      if (c != null && c.moveToFirst()) {
        do {
          long complSize = c.getLong(c.getColumnIndex("completed_size"));
          String destFilePath = c.getString(c.getColumnIndex("dest_file_path"));
          String holderUri = c.getString(c.getColumnIndex("holder_uri"));

          Uri holderUriObj = Uri.parse(holderUri);
          String etag = c.getString(c.getColumnIndex("etag"));
          try {
            KiiDownloaderImpl downloader = KiiDownloaderFactory.newDownloader(context,
                Utils.createHolderByUri(holderUriObj), new File(destFilePath));
            downloader.setCompletedInBytes(complSize);
            downloader.setEtag(etag);
            list.add(downloader);
          } catch (InvalidHolderException e) {
            throw new RuntimeException("Unexpected error", e);
          }
        } while (c.moveToNext());
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return list;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////
  // /////////////////////////////////////////////////////////////////////////////////////////
  // ////////////////// DOWNLOADER METHOD
  // /////////////////////////////////////////////////////////////////////////////////////////
  // /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void save(KiiDownloaderImpl downloader) throws StoreException {
    // Download upsert. Here update returns its count, and fewer than one updated row after a
    // positive isStored becomes a StoreException.
    try {
      init(downloader.getContext());
      if (isStored(downloader)) {
        int num = update(downloader);
        if (num < 1) {
          throw new StoreException("update returns less than 1");
        }
      } else {
        insert(downloader);
      }
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Updates without calling isStored first. It returns true when at least one download row matched
   * and false when none did, and it never inserts a row.
   */
  @Override
  public boolean updateIfExists(KiiDownloaderImpl downloader) throws StoreException {
    try {
      init(downloader.getContext());
      int num = update(downloader);
      Log.v(TAG, "updated row: " + num);
      return num > 0;
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Writes the complete download row with direction 1. Modified time and total size come from the
   * downloader's own fields, not from the file, and the etag is stored so it can be restored onto
   * rebuilt downloaders.
   */
  private void insert(KiiDownloaderImpl downloader) throws StoreException {
    ContentValues cv = new ContentValues();
    cv.put("holder_uri", downloader.getHolderUri().toString());
    cv.put("completed_size", downloader.getCompletedInBytes());
    cv.put("direction", 1);
    cv.put("file_modified_time", downloader.getLastModified());
    cv.put("total_size", downloader.getTotalInBytes());
    cv.put("etag", downloader.getEtag());
    cv.put("dest_file_path", downloader.getDestFile().getAbsolutePath());
    cv.put("initiator_uri", downloader.getInitiatorUri().toString());
    long rowid = db.insert(cv);
    if (rowid == -1L) {
      throw new StoreException("insert returns -1");
    }
  }

  // return updated rows
  private int update(KiiDownloaderImpl downloader) throws StoreException {
    // Rewrites completed size, etag and modified time on rows matching the holder URI, direction 1
    // and destination path. The count is returned unchecked, so save and updateIfExists can apply
    // their own rules to it.
    ContentValues cv = new ContentValues();
    cv.put("completed_size", downloader.getCompletedInBytes());
    cv.put("etag", downloader.getEtag());
    cv.put("file_modified_time", downloader.getLastModified());
    String uri = downloader.getHolderUri().toString();
    String queryStr = "holder_uri=? AND direction=? AND dest_file_path=?";
    String queryParam[] = new String[]{
        uri,
        String.valueOf(1),
        downloader.getDestFile().getAbsolutePath()
    };
    return db.update(cv, queryStr, queryParam);
  }

  /**
   * Deletes the matching download rows; a count of zero is only logged.
   */
  @Override
  public void remove(KiiDownloaderImpl downloader) throws StoreException {
    init(downloader.getContext());
    try {
      String uri = downloader.getHolderUri().toString();
      String queryStr = "holder_uri=? AND direction=? AND dest_file_path=?";
      String queryParam[] = new String[]{
          uri,
          String.valueOf(1),
          downloader.getDestFile().getAbsolutePath()
      };
      int count = db.delete(queryStr, queryParam);
      Log.v(TAG, "removed(dn): " + count);
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Same flow as the upload isStored, but it matches direction 1 and the destination path.
   */
  @Override
  public boolean isStored(KiiDownloaderImpl downloader) throws StoreException {
    Cursor c = null;
    init(downloader.getContext());
    boolean rc = false;
    Uri uri = downloader.getHolderUri();
    if (uri != null) {
      try {
        String queryStr = "holder_uri=? AND direction=? AND dest_file_path=?";
        String queryParam[] = new String[]{
            uri.toString(),
            String.valueOf(1),
            downloader.getDestFile().getAbsolutePath()
        };
        c = db.query(queryStr, queryParam);
        rc = c.moveToNext();
      } catch (SQLiteDiskIOException e) {
        throw new StoreException(e);
      } catch (SQLiteFullException e) {
        throw new StoreException(e);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return rc;
  }

  /**
   * Same outcome rules as findByUploader, matching on direction 1, destination path and initiator
   * URI. DownloaderInfoImpl takes the path before the modified time, the reverse of the
   * UploaderInfoImpl argument order.
   */
  @Override
  public DownloaderInfoImpl findByDownloader(KiiDownloaderImpl downloader) throws StoreException {
    init(downloader.getContext());
    Cursor c = null;

    Uri uri = downloader.getHolderUri();
    DownloaderInfoImpl info;
    if (uri == null) {
      info = new DownloaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
              downloader.getTotalInBytes(), downloader.getDestFile().getAbsolutePath(),
              downloader.getDestFile().lastModified(), null);
    } else {
      try {
        String filepath = downloader.getDestFile().getAbsolutePath();
        c = db.query(
            "holder_uri=? AND direction=? AND dest_file_path=? AND initiator_uri=?",
            new String[]{
                uri.toString(),
                String.valueOf(1),
                filepath,
                downloader.getInitiatorUri().toString()
            });
        Log.v(TAG, "found row: " + c.getCount());
        if (c.moveToNext()) {
          long complSize = c.getLong(c.getColumnIndex("completed_size"));
          long totalSize = c.getLong(c.getColumnIndex("total_size"));
          String destFilePath = c.getString(c.getColumnIndex("dest_file_path"));
          String etag = c.getString(c.getColumnIndex("etag"));
          long lastModified = c.getLong(c.getColumnIndex("file_modified_time"));

          KiiRTransferStatus status;
          if (downloader.doingTransfer()) {
            status = KiiRTransferStatus.ONGOING;
          } else {
            status = KiiRTransferStatus.SUSPENDED;
          }
          info = new DownloaderInfoImpl(status, complSize, totalSize, destFilePath, lastModified, etag);
        } else {
          info = new DownloaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
                  downloader.getTotalInBytes(), downloader.getDestFile().getAbsolutePath(),
                  downloader.getDestFile().lastModified(), null);
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return info;
  }

}
