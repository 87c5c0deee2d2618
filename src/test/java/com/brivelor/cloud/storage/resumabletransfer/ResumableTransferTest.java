/*
 * Exercises chunked, resumable upload and download of an object body against the local server,
 * stopping transfers partway through. Each test registers a fresh user, saves an empty object and
 * writes a random source file of two chunks plus 1000 bytes. stopDuring starts a transfer
 * asynchronously and installs a Hold interceptor that parks the transfer's thread on a chosen
 * response. It then suspends or terminates the transfer, releases the thread and idles the main
 * looper until Rec has been told the outcome. Clearing a factory's map and querying
 * KiiCloudRTransferInfoStore rebuilds unfinished transfers, as after a restart.
 */
package com.brivelor.cloud.storage.resumabletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiInternalUtil;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.engine._HttpClientFactory;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiCloudRTransferInfoStore;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiDownloaderFactory;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiUploaderFactory;

import host.LocalServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.jalsavo.jitt.R;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chunked, resumable transfers of an object body against the local cloud server. */
@RunWith(RobolectricTestRunner.class)
public class ResumableTransferTest {

    /**
     * Chunk size of 524288 bytes. The source is 2 * 524288 + 1000 = 1049576 bytes, so completed
     * sizes step through 524288 and 1048576 before reaching the full length.
     */
    private static final int CHUNK = 512 * 1024;

    /**
     * Robolectric's application, used for resources, the cache directory and the transfer store.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private KiiUser user;
    private Uri bucket;
    private KiiObject object;
    /**
     * Random data written in setUp; the server body and downloads are compared with it byte for
     * byte.
     */
    private File source;

    /** What a transfer reported on the main thread. */
    static class Rec extends KiiRTransferCallback {
        /**
         * Completed byte counts from each onProgress call, in call order; tests compare the whole
         * list.
         */
        final List<Long> progress = new ArrayList<>();
        /**
         * Set by onTransferCompleted; stopDuring idles the main looper until it turns true.
         */
        boolean done;
        /**
         * Whatever onTransferCompleted received; tests check its exception type.
         */
        Exception e;

        @Override public void onProgress(KiiRTransfer t, long completed, long total) { progress.add(completed); }
        @Override public void onTransferCompleted(KiiRTransfer t, Exception e) { this.e = e; done = true; }
    }

    /** Holds the answer to the n-th request of a method, on the transfer's thread, until released. */
    static class Hold implements HttpResponseInterceptor {
        /**
         * HTTP method whose responses are counted; responses of other methods never change n.
         */
        final String method;
        /**
         * Counts down once per matching response, and the thread is held when it reaches exactly
         * zero. Later matches drive it negative and pass through.
         */
        int n;
        /**
         * reached tells the test the n-th response has arrived; go is what the held transfer
         * thread waits on.
         */
        final Semaphore reached = new Semaphore(0), go = new Semaphore(0);

        Hold(String method, int n) {
            this.method = method;
            this.n = n;
            // Registering in the constructor makes the count start with the next request the
            // transfer sends.
            client().addResponseInterceptor(this);
        }

        @Override
        public void process(HttpResponse r, HttpContext c) {
            // The request comes from the HttpContext under ExecutionContext.HTTP_REQUEST. Because
            // && short-circuits, n is decremented only for the named method. With Hold("PUT", 2),
            // the first PUT leaves n at 1 and the second reaches 0 and blocks.
            if (((HttpRequest) c.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getMethod().equals(method) && --n == 0) {
                reached.release();
                // Blocks whichever thread is processing the response, the transfer's worker, until
                // stopDuring releases go.
                go.acquireUninterruptibly();
            }
        }
    }

    /**
     * The cast to DefaultHttpClient gives access to the interceptor list that Hold and tearDown
     * change.
     */
    private static DefaultHttpClient client() {
        return (DefaultHttpClient) new _HttpClientFactory().createClient();
    }

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Kii.initialize(ctx.getString(R.string.app_id), ctx.getString(R.string.app_key), Kii.Site.CN);
        // The nanoTime suffix gives each run a new user name, so register does not meet an
        // existing account.
        KiiUser.builderWithName("walker" + System.nanoTime()).build().register("secret");
        user = KiiUser.getCurrentUser();
        // Bucket URI under which the store's entries are looked up in uploads() and in the
        // download test.
        bucket = Uri.parse("kiicloud://users/" + user.getID() + "/buckets/tracks");
        object = user.bucket("tracks").object();
        // Saved so the object exists on the server before a body is uploaded to it.
        object.save();
        byte[] data = new byte[2 * CHUNK + 1000];
        new Random().nextBytes(data);
        source = new File(ctx.getCacheDir(), "track.gpx");
        Files.write(source.toPath(), data);
    }

    @After
    public void tearDown() {
        // Removes any Hold left over when a test failed before stopDuring removed its own, so it
        // cannot block later tests' requests.
        client().removeResponseInterceptorByClass(Hold.class);
    }

    /**
     * Starts the transfer and, while the answer to its n-th request of the method is held, checks
     * it runs, then suspends or terminates it; returns what the transfer reported.
     */
    private Exception stopDuring(KiiRTransfer t, String method, int n, boolean terminate) throws Exception {
        Hold hold = new Hold(method, n);
        Rec rec = new Rec();
        t.transferAsync(rec);
        // False if the transfer never sent n requests of that method within 20 seconds.
        assertTrue(hold.reached.tryAcquire(20, TimeUnit.SECONDS));
        try {
            // A second start, even synchronous with a null callback, must throw
            // AlreadyStartedException while the first run is held.
            t.transfer(null);
            fail("started twice");
        } catch (AlreadyStartedException expected) {
        }
        assertEquals(KiiRTransferStatus.ONGOING, t.info().getStatus());
        if (terminate) {
            t.terminate();
        } else {
            t.suspend();
        }
        // The interceptor is removed before go is released, so no later response of the resumed
        // thread is counted or held.
        client().removeResponseInterceptorByClass(Hold.class);
        hold.go.release();
        // Completion is delivered on the main looper, which Robolectric runs only when idled; the
        // sleep gives the worker time to finish.
        while (!rec.done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return rec.e;
    }

    private static void assertInfo(KiiRTransferInfo info, KiiRTransferStatus status, long completed, long total) {
        assertEquals(status, info.getStatus());
        assertEquals(completed, info.getCompletedSizeInBytes());
        assertEquals(total, info.getTotalSizeInBytes());
    }

    /** Live threads of the transfers' one-task pools. */
    private static long pools() {
        // Executors' default thread factory names threads "pool-N-thread-M", so this counts live
        // executor threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** Waits up to 5 s for the pool threads started since there were {@code before}; how many are left. */
    private static long poolsLeft(long before) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart. The result is clamped at zero when fewer threads
        // are alive than before.
        for (int i = 0; i < 500 && pools() > before; i++) Thread.sleep(10);
        return Math.max(0, pools() - before);
    }

    private List<KiiUploader> uploads() throws Exception {
        // Unfinished uploads the store holds for this bucket and user, rebuilt as uploader
        // objects.
        return KiiCloudRTransferInfoStore.getInstance().findUploadEntriesByBucketUriAndInitiatorUri(ctx, bucket, user.toUri());
    }

    /** The object's body as the server keeps it. */
    private byte[] body() throws Exception {
        File f = new File(ctx.getCacheDir(), "body");
        String path = KiiInternalUtil.toUri2(object).toString().substring("kiicloud://".length());
        KiiCloudEngine.downloadFileRequest(Kii.newRequest(new HttpGet(), path + "/body"), f, null);
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void uploadInChunksSuspendAndResumeAlsoRebuiltFromTheStore() throws Exception {
        KiiUploader up = KiiUploaderFactory.newUploader(ctx, object, source);
        // Held on the second PUT and suspended, the upload keeps one chunk, 524288 bytes, as
        // completed.
        assertTrue(stopDuring(up, "PUT", 2, false) instanceof SuspendedException);
        assertInfo(up.info(), KiiRTransferStatus.SUSPENDED, CHUNK, source.length());
        // The resumed run, suspended the same way, reaches 1048576 bytes.
        assertTrue(stopDuring(up, "PUT", 2, false) instanceof SuspendedException);
        assertInfo(up.info(), KiiRTransferStatus.SUSPENDED, 2 * CHUNK, source.length());

        KiiUploaderFactory.discardMap(); // as after a restart
        // With the map cleared, the uploader must come back from the persisted entry, so it is a
        // new object.
        List<KiiUploader> unfinished = uploads();
        assertEquals(1, unfinished.size());
        KiiUploader rebuilt = unfinished.get(0);
        assertNotSame(up, rebuilt);
        Rec rec = new Rec();
        rebuilt.transfer(rec);
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed upload reports a single progress call, at the full 1049576 bytes.
        assertEquals(List.of(source.length()), rec.progress);
        // A finished upload leaves no entry in the store, and its status becomes NOENTRY.
        assertTrue(uploads().isEmpty());
        assertEquals(KiiRTransferStatus.NOENTRY, rebuilt.info().getStatus());
        assertArrayEquals(Files.readAllBytes(source.toPath()), body());
    }

    @Test
    public void terminateDropsTheUpload() throws Exception {
        KiiUploader up = KiiUploaderFactory.newUploader(ctx, object, source);
        // Terminated on its first PUT, the upload counts 0 bytes completed and its entry is
        // removed.
        assertTrue(stopDuring(up, "PUT", 1, true) instanceof TerminatedException);
        assertInfo(up.info(), KiiRTransferStatus.NOENTRY, 0, source.length());
        assertTrue(uploads().isEmpty());
        try {
            // With the entry gone, a second terminate throws NoEntryException.
            up.terminate();
            fail("nothing to terminate");
        } catch (NoEntryException expected) {
        }
        try {
            // The server keeps no body after terminate and reports OBJECT_BODY_NOT_FOUND.
            body();
            fail("a body after terminate");
        } catch (NotFoundException e) {
            assertEquals(NotFoundException.Reason.OBJECT_BODY_NOT_FOUND, e.getReason());
        }
    }

    @Test
    public void downloadInChunksSuspendAndResumeRebuiltFromTheStore() throws Exception {
        // Baseline count of executor threads; the checks below require the download's threads to
        // end.
        long threads = pools();
        KiiObject unsaved = user.bucket("tracks").object(); // the upload saves it first
        // A synchronous upload with a null callback, so the body exists before the download
        // starts.
        KiiUploaderFactory.newUploader(ctx, unsaved, source).transfer(null);
        File dest = new File(ctx.getCacheDir(), "copy.gpx");
        KiiDownloader down = KiiDownloaderFactory.newDownloader(ctx, unsaved, dest);
        assertTrue(stopDuring(down, "GET", 2, false) instanceof SuspendedException);
        // Suspended while its second GET is held, the download has written exactly one chunk to
        // dest.
        assertEquals(CHUNK, dest.length());

        KiiDownloaderFactory.discardMap(); // as after a restart
        List<KiiDownloader> unfinished = KiiCloudRTransferInfoStore.getInstance()
                .findDownloadEntriesByBucketUriAndInitiatorUri(ctx, bucket, user.toUri());
        assertEquals(1, unfinished.size());
        KiiDownloader rebuilt = unfinished.get(0);
        assertNotSame(down, rebuilt);
        // The rebuilt downloader starts from the stored state: suspended at one chunk of the full
        // length.
        assertInfo(rebuilt.info(), KiiRTransferStatus.SUSPENDED, CHUNK, source.length());
        // the resumed run suspended in turn keeps its entry, once its task has ended
        assertTrue(stopDuring(rebuilt, "GET", 1, false) instanceof SuspendedException);
        // The suspended run's executor thread must have ended within 5 seconds.
        assertEquals(0, poolsLeft(threads));
        assertInfo(rebuilt.info(), KiiRTransferStatus.SUSPENDED, CHUNK, source.length());
        Rec rec = new Rec();
        rebuilt.transfer(rec);
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed download reports 1048576 and then 1049576, one call per remaining part.
        assertEquals(List.of(2L * CHUNK, source.length()), rec.progress);
        // The resumed file matches the uploaded source byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(dest.toPath()));
        assertEquals(KiiRTransferStatus.NOENTRY, rebuilt.info().getStatus());
        assertEquals(0, poolsLeft(threads));
    }

    @Test
    public void downloadResumedAfterTheBodyChangedIsTerminated() throws Exception {
        KiiUploader up = KiiUploaderFactory.newUploader(ctx, object, source);
        up.transfer(null);
        // The download starts from the first body and is suspended after its first chunk.
        KiiDownloader down = KiiDownloaderFactory.newDownloader(ctx, object, new File(ctx.getCacheDir(), "old.gpx"));
        assertTrue(stopDuring(down, "GET", 2, false) instanceof SuspendedException);
        // Appending one byte makes the next upload a different body.
        Files.write(source.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
        up.transfer(null); // another body, with another ETag
        try {
            // Resuming against a body that changed throws TerminatedException and removes the
            // entry.
            down.transfer(null);
            fail("resumed over another body");
        } catch (TerminatedException expected) {
        }
        assertEquals(KiiRTransferStatus.NOENTRY, down.info().getStatus());
    }

    @Test
    public void transfersNoLongerUsedLeaveTheFactories() throws Exception {
        File dest = new File(ctx.getCacheDir(), "copy.gpx");
        KiiDownloader down = KiiDownloaderFactory.newDownloader(ctx, object, dest);
        // The factory returns the same downloader for the same object and destination file.
        assertSame(down, KiiDownloaderFactory.newDownloader(ctx, object, dest));
        WeakReference<KiiDownloader> downRef = new WeakReference<>(down);
        WeakReference<KiiUploader> upRef = new WeakReference<>(KiiUploaderFactory.newUploader(ctx, object, source));
        down = null;
        // Up to 50 collections 10 ms apart. Both references clear only if neither factory keeps
        // its transfer strongly reachable once the test drops it.
        for (int i = 0; i < 50 && (downRef.get() != null || upRef.get() != null); i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(downRef.get());
        assertNull(upRef.get());
    }
}
