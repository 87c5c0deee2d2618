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

/**
 * Keeps resume state for uploads and downloads in one table, told apart by the direction column: 0
 * for upload, 1 for download.
 */
public class KiiCloudRTransferInfoStore implements RTransferUploadInfoStore, RTransferDownloadInfoStore {

  private static KiiCloudRTransferInfoStore INSTANCE = new KiiCloudRTransferInfoStore();
  private static final String TAG = "KiiCloudRTransferInfoStore";

  public static KiiCloudRTransferInfoStore getInstance() {
    return INSTANCE;
  }


  private RTransferInfoStoreDB db;

  /**
   * Opens the database on first use only. It is synchronized so concurrent first callers open it
   * once, and the first caller's context is the one passed to the database.
   */
  private synchronized void init(Context ctx) {
    if (db == null) {
      db = RTransferInfoStoreDB.getInstance();
      db.init(ctx);
    }
  }

  @Override
  public void save(KiiUploaderImpl state) throws StoreException {
    try {
      init(state.getContext());

      // Acts as an upsert. The existence check matches holder_uri, direction 0 and source path;
      // the update then matches holder_uri and source path only.
      if (isStored(state)) {
        update(state);
      } else {
        insert(state);
      }
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  /**
   * total_size and file_modified_time come from the source file at this moment. They are what
   * later calls compare against to detect a changed file.
   */
  private void insert(KiiUploaderImpl state) throws StoreException {
    ContentValues cv = new ContentValues();
    cv.put("holder_uri", state.getHolderUri().toString());
    cv.put("completed_size", state.getCompletedInBytes());
    cv.put("direction", 0);
    cv.put("file_modified_time", state.getSourceFile().lastModified());
    cv.put("source_file_path", state.getSourceFile().getAbsolutePath());
    cv.put("total_size", state.getSourceFile().length());
    cv.put("upload_id", state.getUploadId());
    cv.put("initiator_uri", state.getInitiatorUri().toString());
    long rowid = db.insert(cv);
    // A rowid of -1 is treated as a failed insert.
    if (rowid == -1L) {
      throw new StoreException("insert returns -1");
    }
  }

  /**
   * Only completed_size is rewritten; every other column keeps its insert-time value. No matching
   * row is an error, not a silent insert.
   */
  private void update(KiiUploaderImpl state) throws StoreException {
    ContentValues cv = new ContentValues();
    Uri uri = state.getHolderUri();
    String path = state.getSourceFile().getAbsolutePath();
    cv.put("completed_size", state.getCompletedInBytes());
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

  @Override
  public void remove(KiiUploaderImpl state) throws StoreException {
    init(state.getContext());
    try {
      String queryStr = "holder_uri=? AND source_file_path=?";
      String s1 = state.getHolderUri().toString();
      String queryParam[] = new String[]{
          s1,
          state.getSourceFile().getAbsolutePath()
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

  @Override
  public boolean isStored(KiiUploaderImpl state) throws StoreException {
    Cursor c = null;
    init(state.getContext());
    boolean rc = false;
    Uri uri = state.getHolderUri();
    if (uri != null) {
      try {
        c = db.query(
            "holder_uri=? AND direction=? AND source_file_path=?",
            new String[]{
                uri.toString(),
                String.valueOf(0),
                state.getSourceFile().getAbsolutePath()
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

  @Override
  public UploaderInfoImpl findByUploader(KiiUploaderImpl state) throws StoreException {
    init(state.getContext());
    Cursor c = null;
    Uri uri = state.getHolderUri();
    UploaderInfoImpl info;
    if (uri == null) {
      info = new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
              state.getTotalInBytes(), state.getSourceFile().lastModified(),
              state.getSourceFile().getAbsolutePath(), null);
    } else {

      try {
        String filepath = state.getSourceFile().getAbsolutePath();
        c = db.query(
            "holder_uri=? AND source_file_path=? AND initiator_uri=?",
            new String[]{
                uri.toString(),
                filepath,
                state.getInitiatorUri().toString()
            });

        if (c.moveToNext()) {
          Log.v(TAG, "findByUploader c.getCount(): " + c.getCount());
          long complSize = c.getLong(c.getColumnIndex("completed_size"));
          long totalSize = c.getLong(c.getColumnIndex("total_size"));
          long fileModified = c.getLong(c.getColumnIndex("file_modified_time"));
          String sourceFilePath = c.getString(c.getColumnIndex("source_file_path"));
          String uploadId = c.getString(c.getColumnIndex("upload_id"));

          KiiRTransferStatus status;
          // ONGOING or SUSPENDED comes from the in-memory uploader, not from the stored row.
          if (state.doingTransfer()) {
            status = KiiRTransferStatus.ONGOING;
          } else {
            status = KiiRTransferStatus.SUSPENDED;
          }
          info = new UploaderInfoImpl(status, complSize, totalSize, fileModified, sourceFilePath, uploadId);
        } else {
          info = new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
                  state.getTotalInBytes(), state.getSourceFile().lastModified(),
                  state.getSourceFile().getAbsolutePath(), null);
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
   * Rebuilds uploaders for every stored upload whose holder_uri starts with the given uri.
   * Completed bytes and upload id are restored from the row.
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
      if (c != null && c.moveToFirst()) {
        do {
          long complSize = c.getLong(c.getColumnIndex("completed_size"));
          String sourceFilePath = c.getString(c.getColumnIndex("source_file_path"));
          String holderUri = c.getString(c.getColumnIndex("holder_uri"));
          String uploadId = c.getString(c.getColumnIndex("upload_id"));

          Uri holderUriObj = Uri.parse(holderUri);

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
   * Download counterpart of the upload listing. It restores completed bytes and etag, but not
   * total size or modified time.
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
  public void save(KiiDownloaderImpl state) throws StoreException {
    // Unlike the upload save, a download update's row count is returned and checked here. No
    // matching row raises StoreException.
    try {
      init(state.getContext());
      if (isStored(state)) {
        int num = update(state);
        if (num < 1) {
          throw new StoreException("update returns less than 1");
        }
      } else {
        insert(state);
      }
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  @Override
  public boolean updateIfExists(KiiDownloaderImpl state) throws StoreException {
    try {
      init(state.getContext());
      int num = update(state);
      Log.v(TAG, "updated row: " + num);
      return num > 0;
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Unlike the upload insert, total_size and file_modified_time come from the downloader's state
   * rather than from the destination file.
   */
  private void insert(KiiDownloaderImpl state) throws StoreException {
    ContentValues cv = new ContentValues();
    cv.put("holder_uri", state.getHolderUri().toString());
    cv.put("completed_size", state.getCompletedInBytes());
    cv.put("direction", 1);
    cv.put("file_modified_time", state.getLastModified());
    cv.put("total_size", state.getTotalInBytes());
    cv.put("etag", state.getEtag());
    cv.put("dest_file_path", state.getDestFile().getAbsolutePath());
    cv.put("initiator_uri", state.getInitiatorUri().toString());
    long rowid = db.insert(cv);
    if (rowid == -1L) {
      throw new StoreException("insert returns -1");
    }
  }

  // return updated rows
  private int update(KiiDownloaderImpl state) throws StoreException {
    // Besides progress, etag and modified time are refreshed. A resumed download therefore carries
    // the latest values.
    ContentValues cv = new ContentValues();
    cv.put("completed_size", state.getCompletedInBytes());
    cv.put("etag", state.getEtag());
    cv.put("file_modified_time", state.getLastModified());
    String uri = state.getHolderUri().toString();
    String queryStr = "holder_uri=? AND direction=? AND dest_file_path=?";
    String queryParam[] = new String[]{
        uri,
        String.valueOf(1),
        state.getDestFile().getAbsolutePath()
    };
    int num = db.update(cv, queryStr, queryParam);
    return num;
  }

  @Override
  public void remove(KiiDownloaderImpl state) throws StoreException {
    init(state.getContext());
    try {
      String uri = state.getHolderUri().toString();
      String queryStr = "holder_uri=? AND direction=? AND dest_file_path=?";
      String queryParam[] = new String[]{
          uri,
          String.valueOf(1),
          state.getDestFile().getAbsolutePath()
      };
      int count = db.delete(queryStr, queryParam);
      Log.v(TAG, "removed(dn): " + count);
    } catch (SQLiteDiskIOException e) {
      throw new StoreException(e);
    } catch (SQLiteFullException e) {
      throw new StoreException(e);
    }
  }

  @Override
  public boolean isStored(KiiDownloaderImpl state) throws StoreException {
    Cursor c = null;
    init(state.getContext());
    boolean rc = false;
    Uri uri = state.getHolderUri();
    if (uri != null) {
      try {
        String queryStr = "holder_uri=? AND direction=? AND dest_file_path=?";
        String queryParam[] = new String[]{
            uri.toString(),
            String.valueOf(1),
            state.getDestFile().getAbsolutePath()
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

  @Override
  public DownloaderInfoImpl findByDownloader(KiiDownloaderImpl state) throws StoreException {
    init(state.getContext());
    Cursor c = null;

    Uri uri = state.getHolderUri();
    DownloaderInfoImpl info;
    if (uri == null) {
      info = new DownloaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
              state.getTotalInBytes(), state.getDestFile().getAbsolutePath(),
              state.getDestFile().lastModified(), null);
    } else {
      try {
        String filepath = state.getDestFile().getAbsolutePath();
        c = db.query(
            "holder_uri=? AND direction=? AND dest_file_path=? AND initiator_uri=?",
            new String[]{
                uri.toString(),
                String.valueOf(1),
                filepath,
                state.getInitiatorUri().toString()
            });
        Log.v(TAG, "found row: " + c.getCount());
        if (c.moveToNext()) {
          long complSize = c.getLong(c.getColumnIndex("completed_size"));
          long totalSize = c.getLong(c.getColumnIndex("total_size"));
          String destFilePath = c.getString(c.getColumnIndex("dest_file_path"));
          String etag = c.getString(c.getColumnIndex("etag"));
          long lastModified = c.getLong(c.getColumnIndex("file_modified_time"));

          KiiRTransferStatus status;
          if (state.doingTransfer()) {
            status = KiiRTransferStatus.ONGOING;
          } else {
            status = KiiRTransferStatus.SUSPENDED;
          }
          info = new DownloaderInfoImpl(status, complSize, totalSize, destFilePath, lastModified, etag);
        } else {
          info = new DownloaderInfoImpl(KiiRTransferStatus.NOENTRY, 0,
                  state.getTotalInBytes(), state.getDestFile().getAbsolutePath(),
                  state.getDestFile().lastModified(), null);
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
