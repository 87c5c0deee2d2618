/*
 * Runs the asynchronous cloud task types through KiiTaskExecutor under Robolectric and checks the
 * result and the exception each one reports. One listener per callback interface feeds every
 * completion into got, which records the last call's name, value and exception in shared fields.
 * run starts a task, waits for it to leave TaskMap, then drains the main looper so the posted
 * callback fires, and returns the exception. A test therefore reads call and value only right
 * after its own run. setUp starts LocalServer and initializes the client before each test.
 */
package com.brivelor.cloud.async.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.brivelor.cloud.abtesting.ExperimentNotAppliedException;
import com.brivelor.cloud.abtesting.KiiExperiment;
import com.brivelor.cloud.abtesting.KiiExperimentCallback;
import com.brivelor.cloud.abtesting.VariationSamplerByKiiUser;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.KiiFileBucket;
import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiInternalUtil;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiPushInstallation;
import com.brivelor.cloud.storage.KiiPushMessage;
import com.brivelor.cloud.storage.KiiPushSubscription;
import com.brivelor.cloud.storage.KiiServerCodeEntryArgument;
import com.brivelor.cloud.storage.KiiServerCodeEntryCallback;
import com.brivelor.cloud.storage.KiiServerCodeEntry;
import com.brivelor.cloud.storage.KiiServerCodeExecResult;
import com.brivelor.cloud.storage.KiiSubscribable;
import com.brivelor.cloud.storage.KiiTopic;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.CountCallBack;
import com.brivelor.cloud.storage.callback.KiiACLCallBack;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;
import com.brivelor.cloud.storage.callback.KiiFileCallBack;
import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.callback.KiiGroupCallBack;
import com.brivelor.cloud.storage.callback.KiiObjectBodyCallback;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.callback.KiiObjectPublishCallback;
import com.brivelor.cloud.storage.callback.KiiPushCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.callback.KiiTopicCallBack;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.system.SystemException;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import com.sun.net.httpserver.HttpServer;

import host.LocalServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each task type run through KiiTaskExecutor against the local cloud server, as SDK callers run them. */
@RunWith(RobolectricTestRunner.class)
public class CloudTasksTest {

    /** The last completion callback: its name, main value and exception; transfer progress apart. */
    String call;
    /**
     * Set on every completion. It is null for callbacks that have no result, such as deletes.
     */
    Object value;
    /**
     * Overwritten on every completion, so after run it always holds the current task's exception
     * or null.
     */
    Exception e;
    /**
     * volatile because the progress hooks set it without going through got and its main-looper
     * check, while the test thread reads it.
     */
    volatile long progress;

    void got(String call, Object value, Exception e) {
        // Fails the test if a completion is delivered anywhere but the main looper.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        this.call = call;
        this.value = value;
        this.e = e;
    }

    /**
     * Several listeners record "save", "delete" or "refresh", so call tells callbacks apart only
     * together with the task that was run.
     */
    final KiiObjectCallBack objectCb = new KiiObjectCallBack() {
        @Override public void onSaveCompleted(int t, KiiObject o, Exception e) { got("save", o, e); }
        @Override public void onDeleteCompleted(int t, Exception e) { got("delete", null, e); }
        @Override public void onRefreshCompleted(int t, KiiObject o, Exception e) { got("refresh", o, e); }
        @Override public void onDeleteBodyCompleted(int t, KiiObject o, Exception e) { got("deleteBody", o, e); }
    };
    final KiiObjectBodyCallback bodyCb = new KiiObjectBodyCallback() {
        // Keeps the total, not the bytes done: after uploading "Cross the bridge" it reads 16.
        @Override public void onTransferProgress(KiiObject o, long done, long total) { progress = total; }
        @Override public void onTransferCompleted(KiiObject o, Exception e) { got("transfer", o, e); }
    };
    final KiiObjectPublishCallback publishCb = new KiiObjectPublishCallback() {
        @Override public void onPublishCompleted(String url, KiiObject o, Exception e) { got("publish", url, e); }
    };
    final KiiACLCallBack aclCb = new KiiACLCallBack() {
        @Override public void onListACLEntriesCompleted(int t, Set<KiiACLEntry> s, KiiACL a, Exception e) { got("list", s, e); }
        @Override public void onSaveCompleted(int t, KiiACL a, Exception e) { got("save", a, e); }
    };
    final CountCallBack countCb = new CountCallBack() {
        @Override public void onCountCompleted(KiiBucket b, KiiQuery q, int count, Exception e) { got("count", count, e); }
    };
    final KiiQueryCallBack<KiiObject> queryCb = new KiiQueryCallBack<KiiObject>() {
        @Override public void onQueryCompleted(int t, KiiQueryResult<KiiObject> r, Exception e) { got("query", r, e); }
    };
    final KiiQueryCallBack<KiiFile> fileQueryCb = new KiiQueryCallBack<KiiFile>() {
        @Override public void onQueryCompleted(int t, KiiQueryResult<KiiFile> r, Exception e) { got("query", r, e); }
    };
    final KiiBucketCallBack<KiiBucket> bucketCb = new KiiBucketCallBack<KiiBucket>() {
        @Override public void onDeleteCompleted(int t, Exception e) { got("delete", null, e); }
    };
    final KiiBucketCallBack<KiiFileBucket> fileBucketCb = new KiiBucketCallBack<KiiFileBucket>() {
        @Override public void onDeleteCompleted(int t, Exception e) { got("delete", null, e); }
    };
    final KiiFileCallBack fileCb = new KiiFileCallBack() {
        @Override public void onDeleteCompleted(int t, Exception e) { got("delete", null, e); }
        @Override public void onRefreshCompleted(int t, KiiFile f, Exception e) { got("refresh", f, e); }
        @Override public void onSaveCompleted(int t, KiiFile f, Exception e) { got("save", f, e); }
        @Override public void onMoveTrashCompleted(int t, KiiFile f, Exception e) { got("trash", f, e); }
        @Override public void onRestoreTrashCompleted(int t, KiiFile f, Exception e) { got("restore", f, e); }
        @Override public void onUrlPublishCompleted(int t, String url, KiiFile f, Exception e) { got("publish", url, e); }
        @Override public void onDownloadBodyCompleted(int t, Exception e) { got("download", null, e); }
        // Only a report with status 102 keeps its total, and any other status sets -1. After
        // downloading "a photo" it reads 7, so the last report carried 102.
        @Override public void onProgressUpdate(int t, KiiFileProgress p) { progress = p.status == 102 ? p.total : -1; }
    };
    final KiiGroupCallBack groupCb = new KiiGroupCallBack() {
        @Override public void onSaveCompleted(int t, KiiGroup g, Exception e) { got("save", g, e); }
        @Override public void onChangeNameCompleted(int t, KiiGroup g, Exception e) { got("changeName", g, e); }
        @Override public void onGetOwnerCompleted(int t, KiiGroup g, KiiUser owner, Exception e) { got("owner", owner, e); }
        @Override public void onListMembersCompleted(int t, List<KiiUser> m, KiiGroup g, Exception e) { got("members", m, e); }
        @Override public void onRefreshCompleted(int t, KiiGroup g, Exception e) { got("refresh", g, e); }
        @Override public void onDeleteCompleted(int t, Exception e) { got("delete", null, e); }
    };
    final KiiTopicCallBack topicCb = new KiiTopicCallBack() {
        @Override public void onSaveCompleted(int t, KiiTopic topic, Exception e) { got("save", topic, e); }
        @Override public void onSendMessageCompleted(int t, KiiTopic topic, KiiPushMessage m, Exception e) { got("send", m, e); }
        @Override public void onDeleteCompleted(int t, Exception e) { got("delete", null, e); }
    };
    final KiiPushCallBack pushCb = new KiiPushCallBack() {
        @Override public void onInstallCompleted(int t, Exception e) { got("install", null, e); }
        @Override public void onUninstallCompleted(int t, Exception e) { got("uninstall", null, e); }
        @Override public void onSubscribeBucketCompleted(int t, KiiBucket b, Exception e) { got("subscribeBucket", b, e); }
        @Override public void onUnSubscribeBucketCompleted(int t, KiiBucket b, Exception e) { got("unsubscribeBucket", b, e); }
        @Override public void onSubscribeCompleted(int t, KiiSubscribable s, Exception e) { got("subscribe", s, e); }
        @Override public void onUnSubscribeCompleted(int t, KiiSubscribable s, Exception e) { got("unsubscribe", s, e); }
        // The subscription flag becomes value, so tests compare it with true or false.
        @Override public void onCheckSubscriptionCompleted(int t, KiiSubscribable s, boolean is, Exception e) { got("check", is, e); }
    };
    final KiiServerCodeEntryCallback serverCb = new KiiServerCodeEntryCallback() {
        @Override public void onExceuted(KiiServerCodeEntry entry, KiiServerCodeEntryArgument a, KiiServerCodeExecResult r, Exception e) { got("executed", r, e); }
    };
    final KiiExperimentCallback experimentCb = new KiiExperimentCallback() {
        @Override public void onGetExperimentCompleted(KiiExperiment x, Exception e) { got("experiment", x, e); }
    };

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // Initialized again before every test with the same app id, key and site.
        Kii.initialize("jitt", "jitt-key", Kii.Site.CN);
    }

    /** Runs the task on the executor, then its callbacks on the main looper; the exception reported. */
    Exception run(Runnable task) throws InterruptedException {
        // Cleared so that a name left by an earlier run cannot pass the check below.
        call = null;
        // The task must also be a KiiTask, because the wait casts it to read its id.
        KiiTaskExecutor.getInstance().execute(task);
        while (TaskMap.getInstance().contains(((KiiTask) task).getTaskId())) Thread.sleep(5);
        // idle runs only what is already queued, which is why the loop above first waits for the
        // task to leave TaskMap.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails when no completion callback ran for this task.
        assertTrue(call != null);
        // Because call was set, got ran during this run, and e belongs to this task.
        return e;
    }

    /** A new user, now the current one. */
    static KiiUser user() throws Exception {
        // The nanoTime suffix keeps user names distinct across tests. The method relies on
        // register leaving the new user as the current one.
        KiiUser.builderWithName("walker" + System.nanoTime()).build().register("secret");
        return KiiUser.getCurrentUser();
    }

    static String unique(String name) {
        // Gives each test its own bucket and topic names, so data from other tests never shows up
        // in counts or queries.
        return name + System.nanoTime();
    }

    static File file(String text) throws Exception {
        File f = File.createTempFile("body", ".txt");
        // A temporary file holding the text, used as an upload body.
        Files.writeString(f.toPath(), text);
        return f;
    }

    static String published(String url) throws Exception {
        // Fetches through the client's own HTTP path, so an error status arrives as one of its
        // exceptions. The expired-URL and server-fault checks rely on this.
        return KiiCloudEngine.httpRequest(new HttpGet(url)).body;
    }

    @Test
    public void objectSaveRefreshAndDelete() throws Exception {
        KiiObject o = Kii.bucket(unique("walks")).object();
        o.set("km", 3);
        o.set("name", "river");
        // The first save of a new object, which gives o its server id and state.
        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.SAVE, o, objectCb)));
        assertEquals("save", call);

        // a copy with only the id: save adds its fields, saveAllFields replaces them all
        KiiObject copy = KiiInternalUtil.fromUri2(KiiInternalUtil.toUri2(o));
        // copy holds only the id, so km is its only local field.
        copy.set("km", 5);
        // With true, the save adds km without dropping name, which the refresh after it shows.
        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.SAVE, copy, objectCb, true)));
        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.REFRESH, copy, objectCb)));
        assertEquals("river", copy.getString("name"));
        assertEquals(5, copy.getLong("km"));
        // o still holds the state from its first save. With false, its save is refused once copy
        // has saved after it.
        assertTrue(run(new KiiObjectTask(KiiObjectTask.TaskType.SAVE, o, objectCb, false)) instanceof ConflictException);
        // SAVE_ALLFIELDS with false goes through for copy, which was refreshed just before.
        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.SAVE_ALLFIELDS, copy, objectCb, false)));
        copy.set("name", null);
        // With name set to null and all fields saved, refreshing o afterwards reads a null name.
        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.SAVE_ALLFIELDS, copy, objectCb, true)));
        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.REFRESH, o, objectCb)));
        assertEquals("refresh", call);
        assertNull(o.getString("name"));

        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.DELETE, o, objectCb)));
        assertEquals("delete", call);
        // copy still names the deleted object, so its refresh now ends in NotFoundException.
        assertTrue(run(new KiiObjectTask(KiiObjectTask.TaskType.REFRESH, copy, objectCb)) instanceof NotFoundException);
    }

    @Test
    public void objectBodyTransferPublishAndAcl() throws Exception {
        KiiUser user = user();
        KiiObject o = user.bucket("notes").object();
        // Saved synchronously first, so the object exists before a body is uploaded to it.
        o.save();
        assertNull(run(new KiiObjectBodyTask(KiiObjectBodyTask.ObjectBodyTaskType.UPLOAD_BODY, o, bodyCb,
                file("Cross the bridge"), "text/plain")));
        // 16 is the length of the uploaded text, the total carried by the last progress report.
        assertEquals(16, progress);
        File back = File.createTempFile("back", ".txt");
        // The body downloads into another file, so the comparison reads what came back from the
        // server.
        assertNull(run(new KiiObjectBodyTask(KiiObjectBodyTask.ObjectBodyTaskType.DOWNLOAD_BODY, o, bodyCb, back)));
        assertEquals("Cross the bridge", Files.readString(back.toPath()));

        assertNull(run(new KiiObjectPublishTask(KiiObjectPublishTask.ObjectPublishTaskType.PUBLISH_BODY, o, publishCb)));
        assertEquals("Cross the bridge", published((String) value));
        // The expiring publishes are not asserted for null; fetching each URL checks them instead.
        run(new KiiObjectPublishTask(KiiObjectPublishTask.ObjectPublishTaskType.PUBLISH_BODY_EXPIRES_IN, o, publishCb, 60));
        assertEquals("Cross the bridge", published((String) value));
        // An expiry one millisecond in the past gives a URL that no longer serves.
        run(new KiiObjectPublishTask(KiiObjectPublishTask.ObjectPublishTaskType.PUBLISH_BODY_EXPIRES_AT, o, publishCb,
                System.currentTimeMillis() - 1));
        String expired = (String) value;
        try {
            // published turns the error status into NotFoundException. Reaching the next line
            // means the body was served.
            published(expired);
            throw new AssertionError("expired URL served");
        } catch (NotFoundException expected) {
        }

        KiiACL acl = o.acl();
        acl.putACLEntry(new KiiACLEntry(user.getID(), "READ_EXISTING_OBJECT", true));
        acl.putACLEntry(new KiiACLEntry("anonymous", "READ_EXISTING_OBJECT", true));
        assertNull(run(new KiiACLTask(KiiACLTask.TaskType.SAVE, acl, aclCb)));
        // A false entry for the same subject and action, once saved, removes the earlier grant.
        acl.putACLEntry(new KiiACLEntry("anonymous", "READ_EXISTING_OBJECT", false));
        assertNull(run(new KiiACLTask(KiiACLTask.TaskType.SAVE, acl, aclCb)));
        assertNull(run(new KiiACLTask(KiiACLTask.TaskType.LISTENTRY, acl, aclCb)));
        // Only the user's grant is listed, because the anonymous one was revoked.
        assertEquals(Collections.singleton(new KiiACLEntry(user.getID(), "READ_EXISTING_OBJECT", true)), value);

        assertNull(run(new KiiObjectTask(KiiObjectTask.TaskType.DELETE_BODY, o, objectCb)));
        assertEquals("deleteBody", call);
        Exception gone = run(new KiiObjectBodyTask(KiiObjectBodyTask.ObjectBodyTaskType.DOWNLOAD_BODY, o, bodyCb, back));
        // The cast fails the test with ClassCastException if any other exception came back.
        assertEquals(NotFoundException.Reason.OBJECT_BODY_NOT_FOUND, ((NotFoundException) gone).getReason());
    }

    @Test
    public void bucketCountQueryAndDelete() throws Exception {
        KiiBucket bucket = Kii.bucket(unique("walks"));
        for (String kind : new String[] {"river", "hill"}) {
            KiiObject o = bucket.object();
            o.set("kind", kind);
            // Saved synchronously, so both objects exist before the count and the query run.
            o.save();
        }
        assertNull(run(new CountTask(bucket, new KiiQuery(KiiClause.equals("kind", "hill")), countCb)));
        // Only the hill object matches the clause, so the count is 1.
        assertEquals(1, value);
        assertNull(run(new KiiBucketQueryTask(bucket, queryCb, null)));
        // A null query returns every object, here 2.
        assertEquals(2, ((KiiQueryResult<?>) value).getResult().size());
        assertNull(run(new KiiBucketTask(bucket, bucketCb)));
        // A synchronous count after the delete sees no objects.
        assertEquals(0, bucket.count(null));
    }

    @Test
    public void fileSaveDownloadTrashPublishAndDelete() throws Exception {
        user();
        KiiFileBucket bucket = Kii.fileBucket(unique("photos"));
        // The body is a 7-byte file, and "bridge" becomes the file's title.
        KiiFile file = bucket.file(file("a photo"), "bridge", "image/jpeg");
        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.SAVE, file, fileCb)));
        assertEquals("save", call);
        File back = File.createTempFile("back", ".jpg");
        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.DOWNLOAD, file, fileCb, back.getPath())));
        assertEquals("a photo", Files.readString(back.toPath()));
        // 7 is the length of "a photo", taken from the download's last progress report.
        assertEquals(7, progress);
        // A second file with no body, titled "empty", saved by its metadata alone. It is the file
        // that stays outside the trash later.
        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.SAVE_METADATA, bucket.file(null, "empty", "image/jpeg"), fileCb)));

        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.MOVE_TO_TRASH, file, fileCb)));
        assertEquals("trash", call);
        // true queries the trash, which holds only bridge; false queries the rest, which holds
        // only empty. Neither run's return is asserted.
        run(new KiiFileBucketQueryTask(bucket, fileQueryCb, null, true));
        assertEquals("bridge", ((KiiQueryResult<KiiFile>) value).getResult().get(0).getString("title"));
        run(new KiiFileBucketQueryTask(bucket, fileQueryCb, null, false));
        assertEquals("empty", ((KiiQueryResult<KiiFile>) value).getResult().get(0).getString("title"));
        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.RESTORE_FROM_TRASH, file, fileCb)));
        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.REFRESH, file, fileCb)));
        assertEquals("bridge", file.getString("title"));

        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.PUBLISH, file, fileCb)));
        assertEquals("a photo", published((String) value));
        // An expiry 60000 ms ahead, so the URL still serves.
        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.PUBLISH, file, fileCb, System.currentTimeMillis() + 60000)));
        assertEquals("a photo", published((String) value));

        // file was restored above, so it is trashed again before the trash is emptied.
        run(new KiiFileTask(KiiFileTask.TaskType.MOVE_TO_TRASH, file, fileCb));
        // With true, the bucket task empties the trash, deleting the trashed bridge file while
        // empty stays.
        assertNull(run(new KiiFileBucketTask(bucket, fileBucketCb, true)));
        assertTrue(bucket.query(null, true).getResult().isEmpty());
        assertEquals(1, bucket.query(null, false).getResult().size());
        // bridge went with the trash, so deleting it again ends in NotFoundException.
        assertTrue(run(new KiiFileTask(KiiFileTask.TaskType.DELETE, file, fileCb)) instanceof NotFoundException);
        // The metadata-only file, found by query because the test kept no handle to it.
        KiiFile left = bucket.query(null, false).getResult().get(0);
        assertNull(run(new KiiFileTask(KiiFileTask.TaskType.DELETE, left, fileCb)));
        assertTrue(bucket.query(null, false).getResult().isEmpty());
    }

    @Test
    public void groupOwnerMembersRenameAndDelete() throws Exception {
        KiiUser owner = user();
        KiiGroup group = Kii.group("walkers");
        // Saved by the current user, who the later checks expect as owner and first listed member.
        assertNull(run(new KiiGroupTask(KiiGroupTask.TaskType.SAVE, group, groupCb, null)));
        assertNull(run(new KiiGroupTask(KiiGroupTask.TaskType.CHANGE_NAME, group, groupCb, "hikers")));
        assertEquals("changeName", call);
        assertNull(run(new KiiGroupTask(KiiGroupTask.TaskType.GET_OWNER, group, groupCb, null)));
        assertEquals(owner.getID(), ((KiiUser) value).getID());
        assertNull(run(new KiiGroupTask(KiiGroupTask.TaskType.LIST_MEMBERS, group, groupCb, null)));
        assertEquals(owner.getID(), ((List<KiiUser>) value).get(0).getID());
        // A separate handle to the same group, so its refresh shows the rename reached the server.
        KiiGroup listed = owner.ownerOfGroups().get(0);
        assertNull(run(new KiiGroupTask(KiiGroupTask.TaskType.REFRESH, listed, groupCb, null)));
        assertEquals("hikers", listed.getGroupName());
        assertNull(run(new KiiGroupTask(KiiGroupTask.TaskType.DELETE, group, groupCb, null)));
        assertEquals("delete", call);
        // Deleting the group empties the owner's list of owned groups.
        assertTrue(owner.ownerOfGroups().isEmpty());
    }

    @Test
    public void topicSubscriptionMessageAndInstallation() throws Exception {
        KiiUser user = user();
        KiiTopic topic = Kii.topic(unique("news"));
        KiiPushSubscription subscription = new KiiPushSubscription();
        assertNull(run(new KiiTopicTask(KiiTopicTask.TaskType.SAVE, topic, topicCb, null)));
        assertNull(run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.SUBSCRIBE, subscription, topic, pushCb)));
        assertNull(run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.CHECK_SUBSCTIPTION, subscription, topic, pushCb)));
        // The check reports true while subscribed.
        assertEquals(true, value);
        KiiPushMessage message = new KiiPushMessage(new JSONObject().put("text", "Tour starts at 10"));
        assertNull(run(new KiiTopicTask(KiiTopicTask.TaskType.SENDMESSAGE, topic, topicCb, message)));
        // The callback hands back the very message instance that was sent.
        assertSame(message, value);
        assertNull(run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.UNSUBSCRIBE, subscription, topic, pushCb)));
        // The return is not asserted; value being false shows the unsubscribe took effect.
        run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.CHECK_SUBSCTIPTION, subscription, topic, pushCb));
        assertEquals(false, value);
        assertNull(run(new KiiTopicTask(KiiTopicTask.TaskType.DELETE, topic, topicCb, null)));
        assertEquals("delete", call);

        KiiBucket bucket = user.bucket("walks");
        // The same subscription object, now used for the user's own bucket.
        assertNull(run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.SUBSCRIBE_BUCKET, subscription, bucket, "reg", pushCb)));
        // isSubscribed is checked directly, not through a callback.
        assertTrue(subscription.isSubscribed(bucket));
        assertNull(run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.UNSUBSCRIBE_BUCKET, subscription, bucket, "reg", pushCb)));
        assertEquals("unsubscribeBucket", call);

        // Fresh installation objects install and then uninstall the same registration id.
        assertNull(run(new KiiPushInstallationTask(new KiiPushInstallation(), "reg-1", pushCb, KiiPushInstallationTask.TaskType.INSTALL)));
        assertNull(run(new KiiPushInstallationTask(new KiiPushInstallation(), "reg-1", pushCb, KiiPushInstallationTask.TaskType.UNINSTALL)));
        assertEquals("uninstall", call);
    }

    @Test
    public void serverCodeRunsAsTheCurrentUser() throws Exception {
        KiiUser user = user();
        // Calls the echo entry with km set to 3.
        assertNull(run(new KiiServerCodeEntryTask(KiiServerCodeEntryTask.TaskType.EXECUTE, serverCb,
                Kii.serverCodeEntry("echo"), new KiiServerCodeEntryArgument(new JSONObject().put("km", 3)))));
        JSONObject returned = ((KiiServerCodeExecResult) value).getReturnedValue();
        assertEquals(3, returned.getInt("km"));
        // caller equals the current user's id, which shows the entry ran as that user.
        assertEquals(user.getID(), returned.getString("caller"));
    }

    /** An experiment stored as the console stores it, then fetched by KiiExperimentTask. */
    KiiExperiment experiment(String status, String chosen) throws Exception {
        // A is set to 0 percent and B to 150. status and chosenVariation change per call, and
        // putOpt leaves chosenVariation out when it is null.
        JSONObject x = new JSONObject("{variations:[{name:A,percentage:0},{name:B,percentage:150}]}")
                .put("status", status).putOpt("chosenVariation", chosen);
        assertNull(run(new KiiExperimentTask(KiiExperimentTask.TaskType.GET_EXPERIMENT,
                Kii.request("POST", "experiments", x, null).getString("_id"), experimentCb)));
        return (KiiExperiment) value;
    }

    /**
     * Returns why chooseVariation refused, and fails the test if a variation is chosen.
     */
    static ExperimentNotAppliedException.Reason notApplied(KiiExperiment x) {
        try {
            new VariationSamplerByKiiUser().chooseVariation(x);
            throw new AssertionError("a variation applied");
        } catch (ExperimentNotAppliedException expected) {
            return expected.getReason();
        }
    }

    @Test
    public void variationChosenByExperimentStatus() throws Exception {
        user();
        VariationSamplerByKiiUser sampler = new VariationSamplerByKiiUser();
        // Running, with A at 0 percent: the test expects B.
        assertEquals("B", sampler.chooseVariation(experiment("RUNNING", null)).getName());
        // A terminated experiment gives back its chosen variation.
        assertEquals("A", sampler.chooseVariation(experiment("TERMINATED", "A")).getName());
        // Draft, paused, and terminated without a chosen variation each refuse with their own
        // reason.
        assertEquals(ExperimentNotAppliedException.Reason.EXPERIMENT_DRAFT, notApplied(experiment("DRAFT", null)));
        assertEquals(ExperimentNotAppliedException.Reason.EXPERIMENT_PAUSED, notApplied(experiment("PAUSED", null)));
        assertEquals(ExperimentNotAppliedException.Reason.EXPERIMENT_TERMINATED_WITH_NO_VARIATION,
                notApplied(experiment("TERMINATED", null)));
    }

    @Test
    public void unknownIdsAreNotFound() throws Exception {
        user();
        // An object built from a URI whose id was never saved.
        KiiObject object = KiiInternalUtil.fromUri2(Uri.parse("kiicloud://buckets/walks/objects/nope"));
        assertTrue(run(new KiiObjectTask(KiiObjectTask.TaskType.DELETE, object, objectCb)) instanceof NotFoundException);
        assertTrue(run(new KiiObjectPublishTask(KiiObjectPublishTask.ObjectPublishTaskType.PUBLISH_BODY, object, publishCb)) instanceof NotFoundException);
        // Deleting a bucket that never held anything ends in NotFoundException.
        assertTrue(run(new KiiBucketTask(Kii.bucket(unique("none")), bucketCb)) instanceof NotFoundException);
        KiiGroup group = Kii.group("gone");
        run(new KiiGroupTask(KiiGroupTask.TaskType.SAVE, group, groupCb, null));
        // Saved and then deleted, so the group's id was real but is now gone.
        run(new KiiGroupTask(KiiGroupTask.TaskType.DELETE, group, groupCb, null));
        assertTrue(run(new KiiGroupTask(KiiGroupTask.TaskType.LIST_MEMBERS, group, groupCb, null)) instanceof NotFoundException);
        // A failed listing passes null members.
        assertNull(value);
        assertTrue(run(new KiiTopicTask(KiiTopicTask.TaskType.SENDMESSAGE, Kii.topic(unique("none")), topicCb,
                new KiiPushMessage(new JSONObject()))) instanceof NotFoundException);
        assertTrue(run(new KiiPushInstallationTask(new KiiPushInstallation(), "none", pushCb,
                KiiPushInstallationTask.TaskType.UNINSTALL)) instanceof NotFoundException);
        assertTrue(run(new KiiServerCodeEntryTask(KiiServerCodeEntryTask.TaskType.EXECUTE, serverCb,
                Kii.serverCodeEntry("none"), new KiiServerCodeEntryArgument(null))) instanceof NotFoundException);
        assertTrue(run(new KiiExperimentTask(KiiExperimentTask.TaskType.GET_EXPERIMENT, "none", experimentCb)) instanceof NotFoundException);
        // A failed fetch passes no experiment.
        assertNull(value);
    }

    @Test
    public void otherUsersAreForbiddenAndNoUserIsUnauthorized() throws Exception {
        KiiUser owner = user();
        KiiGroup group = Kii.group("walkers");
        group.save();
        KiiTopic topic = Kii.topic(unique("news"));
        topic.save();
        // The owner installs reg-2, which the second user then tries to uninstall.
        new KiiPushInstallation().install("reg-2");
        KiiPushSubscription subscription = new KiiPushSubscription();

        // Switches the current user to a fresh one who owns none of the above.
        user();
        assertTrue(run(new KiiGroupTask(KiiGroupTask.TaskType.GET_OWNER, group, groupCb, null)) instanceof ForbiddenException);
        assertTrue(run(new KiiTopicTask(KiiTopicTask.TaskType.DELETE, topic, topicCb, null)) instanceof ForbiddenException);
        assertTrue(run(new KiiPushInstallationTask(new KiiPushInstallation(), "reg-2", pushCb,
                KiiPushInstallationTask.TaskType.UNINSTALL)) instanceof ForbiddenException);
        // Subscribing to another user's bucket is forbidden too.
        assertTrue(run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.SUBSCRIBE_BUCKET, subscription,
                owner.bucket("walks"), "reg", pushCb)) instanceof ForbiddenException);

        // The calls below expect UnauthorizedException, which relies on this delete leaving no
        // user logged in.
        KiiUser.getCurrentUser().delete();
        assertTrue(run(new KiiTopicTask(KiiTopicTask.TaskType.SAVE, Kii.topic(unique("news")), topicCb, null)) instanceof UnauthorizedException);
        assertTrue(run(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.CHECK_SUBSCTIPTION, subscription, topic, pushCb)) instanceof UnauthorizedException);
        assertTrue(run(new KiiFileBucketQueryTask(Kii.fileBucket("photos"), fileQueryCb, null, false)) instanceof UnauthorizedException);
        assertTrue(run(new KiiFileBucketTask(Kii.fileBucket("photos"), fileBucketCb, true)) instanceof UnauthorizedException);
        assertTrue(run(new KiiACLTask(KiiACLTask.TaskType.LISTENTRY, owner.bucket("walks").object().acl(), aclCb)) instanceof UnauthorizedException);
    }

    @Test
    public void faultOfTheCloudItselfIsASystemException() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Every request gets a 500 response with a JSON error body.
            byte[] out = "{\"errorCode\":\"INTERNAL_SERVER_ERROR\",\"message\":\"down\"}".getBytes();
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(500, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        try {
            // published goes through the client's HTTP path, which turns this 500 into
            // SystemException.
            published("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            fail("no exception");
        } catch (SystemException e) {
            // getBody keeps the server's JSON, so its message can be read back.
            assertEquals("down", new JSONObject(e.getBody()).getString("message"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }
}
