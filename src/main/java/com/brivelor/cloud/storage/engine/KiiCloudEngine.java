/*
 * Sends HTTP requests through the single client built by _HttpClientFactory and turns the replies
 * into ApiResponse objects or typed exceptions. httpRequest reads the whole body through
 * httpResponseParser. downloadFileRequest streams a successful body into a file and reports
 * progress. downloadFileByChunkRequest writes a body into a partial file at a given offset. Every
 * status of 300 or more goes to httpResponseParser, and every one of those branches throws. None
 * of the request methods add the Authorization header themselves, so setAuthBearer has to be
 * called on the request before it is passed in.
 */
package com.brivelor.cloud.storage.engine;

import android.text.TextUtils;

import com.brivelor.cloud.async.executor.KiiFileTask;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage._KiiUserInternalBridge;
import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.exception.RedirectionException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.exception.system.SystemException;
import com.brivelor.cloud.storage.resumabletransfer.impl.DownloaderCommonLogic;
import com.brivelor.cloud.storage.resumabletransfer.impl.FileModifiedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to handle Kii Cloud API.
 */
public class KiiCloudEngine {
    /**
     * Key read from a JSON error body to choose the exception reason.
     */
    private static final String FLD_ERROR_CODE = "errorCode";
    private static final String TAG = "KiiCloudEngine";
    private static _HttpClientFactory clientFactory = new _HttpClientFactory();
    /**
     * Static, so every chunked download in the process shares it, and only one write loop runs at
     * a time.
     */
    private static Object lock = new Object();


    /**
     * Set Authorization data to the request header.
     *
     * @param req request
     */
    public static void setAuthBearer(HttpUriRequest req) {
        String token = getAccessToken();
        // Token is null when there is no current user; isEmpty treats null and "" alike, so no
        // "Bearer null" header is ever sent.
        if (!TextUtils.isEmpty(token)) {
            req.setHeader("Authorization", "Bearer " + token);
        }
    }

    /**
     * Synchronized on the class, the same monitor as updateAccessToken, so a read through here
     * can't interleave with an update through there.
     */
    public static synchronized String getAccessToken() {
        return KiiUser.getCurrentUser() == null ? null :  KiiUser.getCurrentUser().getAccessToken();
    }

    public static synchronized void updateAccessToken(String accessToken) {
        _KiiUserInternalBridge.updateKiiUserAccessToken(accessToken);
    }


    /**
     * Download a large file.
     * @param task use to show download progress.
     * @param targetFilePath target file path.
     * @param req HttpUriRequest instance.
     * @return
     * @throws IOException
     * @throws BadRequestException
     * @throws UnauthorizedException
     * @throws ForbiddenException
     * @throws ConflictException
     * @throws NotFoundException
     * @throws UndefinedException
     */
    public static ApiResponse downloadFileRequest(
            final KiiFileTask task,
            final String targetFilePath,
            HttpUriRequest req)
            throws IOException, BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException, SystemException {

        File file = new File(targetFilePath);
        return downloadFileRequest(req, file, new _HttpProgressCallback() {
            @Override
            public void onProgress(long currentSizeInBytes, long totalSizeInBytes) {
                // With a null task the callback does nothing, but the download still runs.
                if (task != null) {
                    // 102: download progress state
                    KiiFileProgress fileProgress = new KiiFileProgress(
                            102,
                            totalSizeInBytes,
                            currentSizeInBytes
                    );
                    task.updateProgress(fileProgress);
                }

            }
        });
    }

    /**
     * Download a large file.
     * @param req HttpUriRequest instance.
     * @param targetFile target outout file.
     * @param callback use to show download progress.
     * @return
     * @throws IOException
     * @throws BadRequestException
     * @throws UnauthorizedException
     * @throws ForbiddenException
     * @throws ConflictException
     * @throws NotFoundException
     * @throws UndefinedException
     */
    public static ApiResponse downloadFileRequest(HttpUriRequest req, File targetFile, _HttpProgressCallback callback)
            throws IOException, BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException, SystemException {

        logRequest(req);

        ApiResponse res = new ApiResponse();
        // The same pooled client is returned on every call, so connections are reused across
        // requests.
        HttpClient client = clientFactory.createClient();
        HttpResponse resp = client.execute(req);

        int httpStatus = resp.getStatusLine().getStatusCode();
        // httpResponseParser throws for every status of 300 or more, so this branch never yields a
        // value.
        if (httpStatus >= 300) {
            // error handling
            res = httpResponseParser(resp);
        } else {

            res.status = httpStatus;

            res.headers = resp.getAllHeaders();
            Header[] hds = resp.getHeaders("ETag");
            if (hds != null && (hds.length > 0)) {
                res.eTag = hds[0].getValue();
                Log.v(TAG, "Etag: " + res.eTag);
            }

            // find out content Length
            hds = resp.getHeaders("Content-Length");
            if (hds != null && (hds.length > 0)) {
                res.contentLength = hds[0].getValue();
                Log.v(TAG, "Content-Length: " + res.contentLength);
            } else {//for HTTP chunk
                // With no Content-Length header, for example on a chunked reply, the entity
                // reports -1 when the length is unknown. That makes total_length -1, which skips
                // the completeness check below.
                res.contentLength = Long.toString(resp.getEntity().getContentLength());
            }

            // find out content type
            hds = resp.getHeaders("Content-Type");
            if (hds != null && (hds.length > 0)) {
                res.contentType = hds[0].getValue();
                Log.v(TAG, "Content-Type: " + res.contentType);
            }



            // Example: a header of "4096" gives 4096, which is passed as the total to every
            // progress call.
            long total_length = Long.valueOf(res.contentLength);

            Log.i(TAG, "content length:" + total_length);

            Log.i(TAG, "saving file to:" + targetFile.getAbsolutePath());
            OutputStream out = null;
            InputStream instream = null;
            HttpEntity entity = resp.getEntity();
            try {
                if (entity != null) {
                    instream = new BufferedInputStream(entity.getContent());
                    // FileOutputStream truncates an existing file, so this method always starts
                    // from byte 0 and never resumes.
                    out = new BufferedOutputStream(new FileOutputStream(targetFile));

                    byte[] tmp = new byte[2048];
                    long current_length = 0;

                    int count = 0;
                    // Example: a 5000-byte body read in 2048-byte pieces reports progress at 2048,
                    // 4096 and 5000, each against a total of 5000.
                    while ((count = instream.read(tmp)) != -1) {
                        out.write(tmp, 0, count);
                        current_length += count;
                        if (callback != null) {
                            callback.onProgress(current_length, total_length);
                        }
                    }

                    //check content length if exist
                    if (total_length > 0) {
                        // Example: 3000 of 5000 bytes arrive before the stream ends. The
                        // IOException is thrown, and the file keeps those 3000 bytes.
                        if (total_length != current_length) {
                            throw new IOException("Can't get whole content");
                        }
                    }
                }
            } finally {
                if (instream != null) {
                    instream.close();
                }
                if (out != null) {
                    out.close();
                }

                if (entity != null) {
                    // Consuming the entity releases the connection back to the shared pool, even
                    // after an error.
                    entity.consumeContent();
                }
            }
        }

        // On success body stays null; only the status, headers, eTag, length and type are filled.
        return res;
    }

    /**
     * Download a large file, resumable file transfer on the fly.
     *
     * @param savePath
     * @param req
     * @param completedInBytes currently completed bytes
     * @param logic
     * @return
     * @throws IOException
     * @throws BadRequestException
     * @throws UnauthorizedException
     * @throws ForbiddenException
     * @throws ConflictException
     * @throws NotFoundException
     * @throws UndefinedException
     */
    public static ApiResponse downloadFileByChunkRequest(final String savePath,
            HttpUriRequest req, long completedInBytes, DownloaderCommonLogic logic) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException, SystemException, FileModifiedException {
        logRequest(req);
        ApiResponse res = new ApiResponse();
        HttpClient client = clientFactory.createClient();
        HttpResponse resp = client.execute(req);

        int httpStatus = resp.getStatusLine().getStatusCode();
        if (httpStatus >= 300) {
            // error handling
            res = httpResponseParser(resp);

        } else {
            // Unlike downloadFileRequest, only the status and eTag are filled here. Headers and
            // length stay unset.
            res.status = httpStatus;

            Header[] hds = resp.getHeaders("ETag");
            if (hds != null && (hds.length > 0)) {
                res.eTag = hds[0].getValue();
            }

            Log.i(TAG, "saving file to:" + savePath);

            InputStream instream = null;
            RandomAccessFile raf = null;

            HttpEntity entity = resp.getEntity();
            try {

                if (entity != null) {
                    instream = new BufferedInputStream(entity.getContent());
                    File f = new File(savePath);
                    // An offset of 0 means a fresh start, so a stale file is deleted first;
                    // otherwise bytes beyond the new data would remain.
                    if(completedInBytes==0 && f.exists()){
                        boolean suc = f.delete();
                        if(!suc){
                            throw new IOException("failed to access file");
                        }
                    }

                    // Mode "rw" creates the file if it is absent and keeps the bytes already
                    // there.
                    raf = new RandomAccessFile(savePath, "rw");
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    long lastLen = completedInBytes;
                    // Example: with completedInBytes 1048576, writing starts at byte 1048576,
                    // right after the saved part. The file's length must equal this offset, or the
                    // first check below throws.
                    raf.seek(completedInBytes);
                    synchronized(lock){
                    // Cancellation is checked after each read, so a buffer read when cancelled is
                    // not written. The loop then ends without an error and the method returns
                    // normally with the success status, so the caller must check logic itself.
                    while ( ((len = instream.read(buffer)) != -1) && !logic.cancelled()) {
                        Log.v(TAG, "tid:"+ Thread.currentThread().getId());
                        Log.v(TAG, "lastLen: " + lastLen);
                        Log.v(TAG, "filelen: " + f.length());
                        //let's see if dest file has been modified
                        if(lastLen != f.length()){
                            throw new FileModifiedException("dest file has modified");
                        }
                        raf.write(buffer,0,len);
                        // Read back from disk instead of adding len, so the next check compares
                        // like with like.
                        lastLen = f.length();
                    }
                  }
                }

            }finally {
                if (instream != null) {
                    instream.close();
                }
                if (raf != null) {
                    raf.close();
                }

                if (entity != null) {
                    entity.consumeContent();
                }
            }

        }

        return res;
    }


    /**
     * Send http request to Kii Cloud.
     *
     * @param req HttpUriRequest instance.
     * @return ApiResponse data.
     * @throws IOException
     * @throws BadRequestException
     * @throws UnauthorizedException
     * @throws ForbiddenException
     * @throws ConflictException
     * @throws NotFoundException
     * @throws UndefinedException
     */
    public static ApiResponse httpRequest(HttpUriRequest req) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException, SystemException {
        logRequest(req);
        ApiResponse res = new ApiResponse();
        HttpClient client = clientFactory.createClient();
        HttpResponse resp = null;
        HttpEntity entity = null;
        try {
            resp = client.execute(req);
            // A null response becomes an IOException before any parsing.
            if (resp == null) {
                throw new IOException("failed to get response.");
            }

            entity = resp.getEntity();

            // Reads the body and throws for any status of 300 or more.
            res = httpResponseParser(resp);
        } finally {
            if (entity != null) {
                // Runs even when the parser throws, so the connection always goes back to the
                // pool.
                entity.consumeContent();
            }
        }

        return res;
    }

    /**
     * Returns an ApiResponse only for statuses below 300. Every other status ends in an exception.
     */
    private static ApiResponse httpResponseParser(HttpResponse resp)
            throws IOException, BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException, SystemException {
        ApiResponse res = new ApiResponse();
        int httpStatus = -1;
        StatusLine sl = resp.getStatusLine();

        if (sl == null) {
            // Without a status line no branch can be chosen, so this is reported as an
            // IOException.
            throw new IOException("Can't get staus code");
        }
        httpStatus = sl.getStatusCode();
        Log.i(TAG, "Http status code:" + httpStatus);
        // The body is read before branching, so error replies keep their text for parsing and for
        // the exception.
        final String body = getBody(resp);
        Log.v(TAG, "Client.apiRequest(): Response: " + body);

        // Unlike downloadFileRequest, there is no fallback to the entity length, so contentLength
        // stays null when the header is absent.
        if (httpStatus < 300) {
            res.body = body;
            res.status = httpStatus;

            res.headers = resp.getAllHeaders();
            Header[] hds = resp.getHeaders("ETag");
            if (hds != null && (hds.length > 0)) {
                res.eTag = hds[0].getValue();
                Log.v(TAG, "Etag: " + res.eTag);
            }
            hds = resp.getHeaders("Content-Length");
            if (hds != null && (hds.length > 0)) {
                res.contentLength = hds[0].getValue();
                Log.v(TAG, "Content-Length: " + res.contentLength);
            }

        } else if (httpStatus >= 300 && httpStatus < 400) {
            // error handling
            throw new RedirectionException("Redirected by network.");
        } else {
            // error handling
            Header[] hds = resp.getHeaders("Content-Type");
            // Body is null for a 204 reply or a reply with no entity. Such replies, and ones with
            // a non-JSON Content-Type, are mapped by status alone.
            if (parsable(hds) && body != null) {
                httpExceptionParser(httpStatus, body);
            } else {
                throwExceptionByStatus(httpStatus);
            }
        }
        return res;
    }

    private static String getBody(HttpResponse resp) throws IOException {
        String body = null;
        // no body condition: 204
        if (resp.getStatusLine().getStatusCode() == 204) {
            // Returns before touching the entity, since a 204 reply carries no content.
            return null;
        }
        // resolve body
        InputStream st = null;
        HttpEntity entity = null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            entity = resp.getEntity();
            if (entity == null) {
                body = null;
            } else {
                st = new BufferedInputStream(entity.getContent(), 8192);
                byte[] buff = new byte[8192];
                int len = 0;
                // Reads until end of stream, buffering the whole body in memory.
                while ((len = st.read(buff)) > 0) {
                    out.write(buff, 0, len);
                }

                // The charset comes from the Content-Type; Content-Encoding names a compression.
                String encoding = EntityUtils.getContentCharSet(entity);
                long contentLength = entity.getContentLength();
                // An unknown length (-1) or a length of 0 skips the check. Example: a declared 100
                // with 80 bytes read throws an IOException.
                if ((contentLength > 0) && contentLength != out.size()) {
                    throw new IOException("Can't get whole content");
                }
                if (encoding != null) {
                    body = out.toString(encoding);
                } else {
                    // With no charset in the Content-Type, the platform's default charset decodes
                    // the bytes.
                    body = out.toString();
                }
            }

        } finally {
            // Close errors are swallowed, so they can't replace the body or an exception already
            // thrown.
            try {
                if (st != null) {
                    st.close();
                }
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
        return body;
    }

    private static boolean parsable(Header[] hds) {
        boolean result = false;

        if (hds != null && hds.length >= 1) {
            // Only the first Content-Type header is checked. It is lowercased, so
            // "Application/JSON; charset=UTF-8" still matches.
            String contentType = hds[0].getValue().toLowerCase();

            // A prefix match, so parameters after the media type don't stop the match.
            if (contentType.startsWith("application/json")) {
                result = true;
            } else if (contentType.startsWith("application/vnd.")
                    && contentType.contains("xception+json")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A body that is not a JSON object becomes UndefinedException. An errorCode that names a
     * SystemException reason becomes that SystemException, whatever the status. Statuses other
     * than 400, 401, 403, 404 and 409, including the other 5xx, also become UndefinedException
     * with the status and body.
     */
    private static void httpExceptionParser(int status, String body)
            throws BadRequestException, IOException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, SystemException {
        String strErrorCode;
        try {
            // Error code
            JSONObject jsonErrorCode = new JSONObject(body);
            // A missing key gives "", which no Reason constant matches, so valueOf throws
            // IllegalArgumentException and the status switch decides.
            strErrorCode = jsonErrorCode.optString(FLD_ERROR_CODE);
            Log.v("Exception", "Error Code : " + strErrorCode);

            try{
                SystemException.Reason systemReason;
                // The match is by exact constant name and case, and it is checked before the
                // status, so it wins even over 400 or 404.
                systemReason = SystemException.Reason.valueOf(strErrorCode);
                throw new SystemException(systemReason.toString(), null, systemReason, body);
            }catch(IllegalArgumentException e1){
                switch (status) {
                case 400:
                    BadRequestException.Reason reason;
                    try {
                        // Catches any exception, so an unknown or empty code becomes __UNKNOWN__
                        // and is not passed through.
                        reason = BadRequestException.Reason.valueOf(strErrorCode);
                    } catch (Exception e) {
                        reason = BadRequestException.Reason.__UNKNOWN__;
                    }
                    throw new BadRequestException(reason.toString(), null,reason, body);

                case 401:
                    throw new UnauthorizedException("Unauthorized access", null, body);

                case 403:
                    throw new ForbiddenException("Forbidden access", null, body);

                case 404:
                    NotFoundException.Reason notFoundReason;
                    try {
                        // Same fallback as for 400: an unmatched code becomes __UNKNOWN__.
                        notFoundReason = NotFoundException.Reason.valueOf(strErrorCode);
                    } catch (Exception e) {
                        notFoundReason = NotFoundException.Reason.__UNKNOWN__;
                    }
                    throw new NotFoundException(notFoundReason.toString(), null,
                            notFoundReason, body);

                case 409:

                    ConflictException.Reason confReason;
                    try {
                        // Same fallback again: an unmatched code becomes __UNKNOWN__.
                        confReason = ConflictException.Reason.valueOf(strErrorCode);
                    } catch (Exception e) {
                        confReason = ConflictException.Reason.__UNKNOWN__;
                    }

                    throw new ConflictException(confReason.toString(), null,
                            confReason, body);

                default:
                    throw new UndefinedException(status, body);

                }

            }
        } catch (JSONException e) {
            // Example: an HTML error page served as application/json fails to parse and lands
            // here, with its body kept.
            throw new UndefinedException(status, body);
        }
    }

    /**
     * Follows the switch in httpExceptionParser, but with no body and no error code. Every reason
     * is __UNKNOWN__, and no SystemException is possible.
     */
    private static void throwExceptionByStatus(int status)
            throws BadRequestException, IOException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        switch (status) {
        case 400:
            BadRequestException.Reason reason = BadRequestException.Reason.__UNKNOWN__;
            throw new BadRequestException(reason.toString(), null,
                    reason, null);

        case 401:
            throw new UnauthorizedException("Unauthorized access", null,
                    null);

        case 403:
            throw new ForbiddenException("Forbidden access", null,
                    null);

        case 404:
            NotFoundException.Reason notFoundReason = NotFoundException.Reason.__UNKNOWN__;
            throw new NotFoundException(notFoundReason.toString(),
                    null, notFoundReason, null);

        case 409:
            ConflictException.Reason confReason = ConflictException.Reason.__UNKNOWN__;
            throw new ConflictException(confReason.toString(), null,
                    confReason, null);

        default:
            throw new UndefinedException(status, null);

        }
    }

    /**
     * Logs the method, URI and each header at verbose level, before the request is sent.
     */
    private static final void logRequest(HttpUriRequest req){
        Log.v(TAG,
                req.getMethod() + " " + req.getURI());
        for (Header hd : req.getAllHeaders()) {
            // never write the access token to the log
            String value = "Authorization".equalsIgnoreCase(hd.getName()) ? "***" : hd.getValue();
            Log.v(TAG,
                    hd.getName() + ": " + value);
        }
    }
}
