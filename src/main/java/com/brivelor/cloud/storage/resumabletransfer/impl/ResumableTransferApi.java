package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud calls of resumable transfers. A holder's body is at &lt;holder&gt;/body of the app's
 * cloud, &lt;holder&gt; being the holder URI after kiicloud:// (e.g. buckets/b/objects/id): HEAD
 * tells its length and ETag, GET with a Range header gives one chunk. An upload is a session at
 * &lt;holder&gt;/body/uploads/&lt;upload id&gt; that keeps the file's hash, takes the chunks in
 * order and becomes the body on commit.
 */
class ResumableTransferApi {

    static long getBodyLengthInBytes(KiiDownloaderImpl downloader) throws AppException, IOException {
        // Parses the HEAD Content-Length, which is the body's full size in bytes.
        return Long.parseLong(head(downloader).contentLength);
    }

    static String getBodyEtag(KiiDownloaderImpl downloader) throws AppException, IOException {
        return head(downloader).eTag;
    }

    /**
     * Writes the chunk at the completed offset into the destination file and returns the file's
     * new length. Later chunks must come from the body the first ones came from: a changed body
     * answers 412.
     */
    static long download(KiiDownloaderImpl downloader, DownloaderCommonLogic logic)
            throws AppException, IOException, FileModifiedException {
        long from = downloader.getCompletedInBytes();
        HttpGet req = Kii.newRequest(new HttpGet(), body(downloader.getHolderUri()));
        // For example, from 0 with 1000-byte chunks this asks for bytes=0-999; the last chunk may
        // come back shorter.
        req.setHeader("Range", "bytes=" + from + "-" + (from + KiiUploaderImpl.DEFAULT_CHUNK_SIZE - 1));
        // The first chunk fixes the ETag; later chunks send it, so a changed body is refused.
        if (from > 0 && downloader.getEtag() != null) {
            req.setHeader("If-Match", downloader.getEtag());
        }
        ApiResponse res = KiiCloudEngine.downloadFileByChunkRequest(
                downloader.getDestFile().getAbsolutePath(), req, from, logic);
        // Kept after every chunk, so a suspend stores the ETag of the body being received.
        downloader.setEtag(res.eTag);
        // The file's length, not the size of the answer, becomes the next offset.
        return downloader.getDestFile().length();
    }

    /** Opens an upload session that keeps the source file's hash. */
    static void startUpload(KiiUploaderImpl uploader) throws AppException, IOException {
        HttpPost req = Kii.newRequest(new HttpPost(), body(uploader.getHolderUri()) + "/uploads");
        String hash = uploader.getHashGenerator().getHash(uploader.getSourceFile());
        // quote escapes the hash into a JSON string literal.
        StringEntity entity = new StringEntity("{\"hash\":" + JSONObject.quote(hash) + "}", "UTF-8");
        entity.setContentType("application/json");
        req.setEntity(entity);
        uploader.setUploadId(json(KiiCloudEngine.httpRequest(req)).optString("uploadID"));
    }

    /** Sends the chunk at the completed offset; returns how many bytes the server now holds. */
    static long upload(KiiUploaderImpl uploader) throws AppException, IOException {
        long from = uploader.getCompletedInBytes();
        long total = uploader.getTotalInBytes();
        // For example, with 2500 bytes in total, 2000 done and a chunk size of 1000, this sends a
        // 500-byte chunk as bytes 2000-2499/2500.
        byte[] chunk = new byte[(int) Math.min(uploader.getChunkSize(), total - from)];
        RandomAccessFile f = new RandomAccessFile(uploader.getSourceFile(), "r");
        try {
            f.seek(from);
            f.readFully(chunk);
        } finally {
            f.close();
        }
        HttpPut req = Kii.newRequest(new HttpPut(), uploads(uploader));
        req.setHeader("Content-Range", "bytes " + from + "-" + (from + chunk.length - 1) + "/" + total);
        ByteArrayEntity entity = new ByteArrayEntity(chunk);
        entity.setContentType("application/octet-stream");
        req.setEntity(entity);
        // The server's count, not from plus the chunk length, becomes the next offset.
        return json(KiiCloudEngine.httpRequest(req)).optLong("completed");
    }

    /** The hash the session keeps, in double quotes as an ETag. */
    static String getHash(KiiUploaderImpl uploader) throws AppException, IOException {
        return KiiCloudEngine.httpRequest(Kii.newRequest(new HttpGet(), uploads(uploader))).eTag;
    }

    /** The bytes sent become the holder's body. */
    static void commit(KiiUploaderImpl uploader) throws AppException, IOException {
        KiiCloudEngine.httpRequest(Kii.newRequest(new HttpPost(), uploads(uploader) + "/commit"));
    }

    private static ApiResponse head(KiiDownloaderImpl downloader) throws AppException, IOException {
        return KiiCloudEngine.httpRequest(Kii.newRequest(new HttpHead(), body(downloader.getHolderUri())));
    }

    private static String body(Uri holderUri) {
        return holderUri.getEncodedAuthority() + holderUri.getEncodedPath() + "/body";
    }

    private static String uploads(KiiUploaderImpl uploader) {
        // Encoded so the upload id stays a single path segment.
        return body(uploader.getHolderUri()) + "/uploads/" + Uri.encode(uploader.getUploadId());
    }

    private static JSONObject json(ApiResponse res) throws IOException {
        try {
            return new JSONObject(res.body);
        } catch (JSONException e) {
            // The raw body goes into the message to show what came back.
            throw new IOException("Not a JSON answer: " + res.body, e);
        }
    }
}
