/*
 * Exercises KiiUser sign-up, log-in, password, phone, e-mail, lookup, update, delete and group
 * calls against the local cloud server. Each call runs as a KiiUserTask on the shared
 * KiiTaskExecutor, either through KiiUser's async methods or through the run helper. A Rec
 * callback records which completion method fired, its results, and whether it ran on the main
 * thread. await polls TaskMap until the task id is gone, then idles the main looper so the posted
 * callback runs before the assertions. user registers a fresh user, who becomes current, so later
 * tasks with a null target act on that user.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.async.executor.KiiUserTask;
import com.brivelor.cloud.async.executor.KiiUserTask.TaskType;
import com.brivelor.cloud.async.executor.TaskMap;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;

import java.util.List;

import host.CloudServer;
import host.LocalServer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KiiUser against the local cloud server, called as the sign-in screens and KiiUserTask call it. */
@RunWith(RobolectricTestRunner.class)
public class KiiUserTest {

    /** What a user task reported, and whether on the main thread. */
    static class Rec extends KiiUserCallBack {
        String what;
        KiiUser user;
        /**
         * Only the two group callbacks fill this field; every other callback leaves it null.
         */
        List<KiiGroup> groups;
        Exception e;
        /**
         * Set from the calling looper; run and several tests assert it to prove that callbacks are
         * posted to the main thread.
         */
        boolean onMain;

        /**
         * Every field is overwritten, so a Rec holds only the last callback it received.
         */
        void put(String what, KiiUser user, List<KiiGroup> groups, Exception e) {
            this.what = what;
            this.user = user;
            this.groups = groups;
            this.e = e;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override public void onLoginCompleted(int t, KiiUser u, Exception e) { put("login", u, null, e); }
        @Override public void onRegisterCompleted(int t, KiiUser u, Exception e) { put("register", u, null, e); }
        @Override public void onChangePasswordCompleted(int t, Exception e) { put("changePassword", null, null, e); }
        @Override public void onUpdateCompleted(int t, KiiUser u, Exception e) { put("update", u, null, e); }
        @Override public void onDeleteCompleted(int t, Exception e) { put("delete", null, null, e); }
        @Override public void onRefreshCompleted(int t, Exception e) { put("refresh", null, null, e); }
        @Override public void onResetPasswordCompleted(int t, Exception e) { put("resetPassword", null, null, e); }
        @Override public void onVerifyPhoneCompleted(int t, Exception e) { put("verifyPhone", null, null, e); }
        @Override public void onChangePhoneCompleted(int t, Exception e) { put("changePhone", null, null, e); }
        @Override public void onChangeEmailCompleted(int t, Exception e) { put("changeEmail", null, null, e); }
        @Override public void onRequestResendPhoneVerificationCodeCompleted(int t, Exception e) { put("resendPhone", null, null, e); }
        @Override public void onRequestResendEmailVerificationCodeCompleted(int t, Exception e) { put("resendEmail", null, null, e); }
        @Override public void onMemberOfGroupsCompleted(int t, KiiUser u, List<KiiGroup> g, Exception e) { put("memberOf", u, g, e); }
        @Override public void onOwnerOfGroupsCompleted(int t, KiiUser u, List<KiiGroup> g, Exception e) { put("ownerOf", u, g, e); }
        /**
         * The found user is recorded, not the target passed in, so Rec.user is the lookup result.
         */
        @Override public void onFindCompleted(int t, KiiUser target, KiiUser found, Exception e) { put("find", found, null, e); }
    }

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Kii.initialize("jitt", "jitt-key", Kii.Site.CN);
    }

    /** Waits for the task on the executor, then runs the main looper, where its callback comes. */
    private static void await(int taskId) throws InterruptedException {
        while (TaskMap.getInstance().contains(taskId)) Thread.sleep(5);
        // Without idling, the callback stays queued on the main looper and Rec stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a task as KiiUser's async calls do; the given callback must answer, on the main thread. */
    private static Rec run(String callback, TaskType type, KiiUser target, Object... args) throws Exception {
        Rec r = new Rec();
        KiiUserTask task = new KiiUserTask(type, target, r, args);
        KiiTaskExecutor.getInstance().execute(task);
        // The id is read after execute, which places the task in TaskMap under this id.
        await(task.getTaskId());
        // A mismatch here means a different completion method fired than the task type implies.
        assertEquals(callback, r.what);
        assertTrue(r.onMain);
        return r;
    }

    private static String name() {
        // The nanoTime suffix keeps each user name unique on the shared server.
        return "walker" + System.nanoTime();
    }

    /** A registered user, now the current one, with password "secret" and e-mail name@example.com. */
    private static KiiUser user(String name) throws Exception {
        KiiUser user = KiiUser.builderWithName(name).withEmail(name + "@example.com").build();
        user.register("secret");
        return user;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        String name = name();
        Rec reg = new Rec();
        await(KiiUser.builderWithName(name).withEmail(name + "@example.com").build().register(reg, "secret"));
        assertEquals("register", reg.what);
        assertNull(reg.e);
        assertTrue(reg.onMain);
        assertNotNull(reg.user.getAccessToken());

        Rec login = new Rec();
        await(KiiUser.logIn(login, name, "secret"));
        assertEquals("login", login.what);
        assertNull(login.e);
        assertTrue(login.onMain);
        assertEquals(reg.user.getID(), login.user.getID());
        // Initializing again must keep the signed-in user, as the same-instance check below shows.
        Kii.initialize("jitt", "jitt-key", Kii.Site.CN); // again, as each sign-in screen does
        assertSame(login.user, KiiUser.getCurrentUser());
        assertEquals("kiicloud://users/" + reg.user.getID(), login.user.toUri().toString());
    }

    @Test
    public void wrongPasswordAndEmptyNameAreRefused() throws Exception {
        String name = name();
        user(name);
        Rec login = new Rec();
        await(KiiUser.logIn(login, name, "wrong"));
        // The cast fails the test if the error is of any other type.
        assertEquals(BadRequestException.Reason.INVALID_GRANT, ((BadRequestException) login.e).getReason());
        assertNull(login.user);

        Rec reg = new Rec();
        await(KiiUser.builderWithName("").withEmail("x@example.com").build().register(reg, "secret"));
        assertEquals(BadRequestException.Reason.INVALID_INPUT_DATA, ((BadRequestException) reg.e).getReason());
    }

    @Test
    public void logInWithToken() throws Exception {
        KiiUser user = user(name());
        Rec login = new Rec();
        await(KiiUser.loginWithToken(login, user.getAccessToken()));
        assertNull(login.e);
        assertEquals(user.getID(), login.user.getID());
        assertEquals(user.getAccessToken(), KiiUser.getCurrentUser().getAccessToken());

        Rec bad = new Rec();
        // String.valueOf on a null String picks the Object overload and returns the four-letter
        // text null, a token the server must refuse.
        await(KiiUser.loginWithToken(bad, String.valueOf((String) null)));
        assertTrue(bad.e instanceof UnauthorizedException);
    }

    @Test
    public void changeAndResetPassword() throws Exception {
        String name = name();
        KiiUser user = user(name);
        // The arguments are the new password, then the old one; afterwards the old password fails
        // and the new one logs in.
        assertNull(run("changePassword", TaskType.CHANGE_PASSWORD, user, "newer", "secret").e);
        assertTrue(run("login", TaskType.LOGIN, null, name, "secret").e instanceof BadRequestException);
        assertEquals(user.getID(), run("login", TaskType.LOGIN, null, name, "newer").user.getID());
        // This fails because the old password is now newer, not secret.
        assertTrue(run("changePassword", TaskType.CHANGE_PASSWORD, user, "x", "secret").e instanceof BadRequestException);

        // The reset looks the account up by e-mail; an unknown address yields NotFoundException.
        assertNull(run("resetPassword", TaskType.RESET_PASSWORD, null, name + "@example.com").e);
        assertTrue(run("resetPassword", TaskType.RESET_PASSWORD, null, "nobody@example.com").e instanceof NotFoundException);
    }

    @Test
    public void phoneChangeVerificationAndLogIn() throws Exception {
        KiiUser user = user(name());
        // Takes up to nine digits from the clock; for example, 1234567890123 mod 1000000000 gives
        // 567890123, so runs seldom reuse a number.
        String phone = Long.toString(System.nanoTime() % 1000000000L);
        // Resending fails while the current user has no phone, and succeeds once CHANGE_PHONE has
        // set one.
        assertTrue(run("resendPhone", TaskType.REQUEST_RESEND_PHONE_VERIFICATION_CODE, null).e instanceof BadRequestException);
        assertNull(run("changePhone", TaskType.CHANGE_PHONE, null, phone).e);
        assertNull(run("resendPhone", TaskType.REQUEST_RESEND_PHONE_VERIFICATION_CODE, null).e);
        // Only the reply to a wrong code is checked, and its reason must be
        // INVALID_VERIFICATION_CODE.
        Exception wrongCode = run("verifyPhone", TaskType.VERIFY_PHONE, user, "wrong").e;
        assertEquals(BadRequestException.Reason.INVALID_VERIFICATION_CODE, ((BadRequestException) wrongCode).getReason());

        // Logs in with the local number, the password and a country code, and must return the same
        // user.
        assertEquals(user.getID(), run("login", TaskType.LOGIN_WITH_LOCALPHONE, null, phone, "secret", "PT").user.getID());
        assertEquals(user.getID(), run("find", TaskType.FIND_BY_PHONE, null, phone).user.getID());
    }

    @Test
    public void emailChangeAndFindUsers() throws Exception {
        String name = name();
        KiiUser user = user(name);
        assertNull(run("changeEmail", TaskType.CHANGE_EMAIL, null, name + "@new.example.com").e);
        assertNull(run("resendEmail", TaskType.REQUEST_RESEND_EMAIL_VERIFICATION, null).e);
        // After the change, only the new address finds the user; the old address gives
        // NotFoundException.
        assertEquals(user.getID(), run("find", TaskType.FIND_BY_EMAIL, null, name + "@new.example.com").user.getID());
        assertTrue(run("find", TaskType.FIND_BY_EMAIL, null, name + "@example.com").e instanceof NotFoundException);
        assertEquals(user.getID(), run("find", TaskType.FIND_BY_NAME, null, name).user.getID());
    }

    @Test
    public void updateRefreshAndDelete() throws Exception {
        String name = name();
        KiiUser user = user(name);
        // UPDATE hands back the same instance it was given.
        Rec update = run("update", TaskType.UPDATE, user);
        assertNull(update.e);
        assertSame(user, update.user);
        // find returns a separate KiiUser; refreshing and deleting it act on the same account, as
        // the ID checks show.
        KiiUser found = run("find", TaskType.FIND_BY_NAME, null, name).user;
        assertNull(run("refresh", TaskType.REFRESH, found).e);
        assertEquals(user.getID(), found.getID());

        assertNull(run("delete", TaskType.DELETE, found).e);
        // Deleting the account also clears the current user.
        assertNull(KiiUser.getCurrentUser());
        assertTrue(run("login", TaskType.LOGIN, null, name, "secret").e instanceof BadRequestException);
    }

    @Test
    public void groupsTheUserIsMemberAndOwnerOf() throws Exception {
        KiiUser member = user(name());
        KiiUser owner = user(name());
        // The group is created by a raw HTTP request. owner was registered last, so it is the
        // current user when this request is signed, and the ownerOf check below expects owner to
        // own the group.
        HttpPost post = new HttpPost(LocalServer.BASE + CloudServer.PATH + "apps/jitt/groups");
        post.setEntity(new StringEntity("{\"name\":\"walkers\",\"members\":[\"" + member.getID() + "\"]}"));
        KiiCloudEngine.setAuthBearer(post);
        KiiCloudEngine.httpRequest(post);

        List<KiiGroup> memberOf = run("memberOf", TaskType.MEMBER_OF_GROUPS, member).groups;
        assertEquals(1, memberOf.size());
        assertEquals("walkers", memberOf.get(0).getGroupName());
        assertEquals(memberOf.get(0).getID(), run("ownerOf", TaskType.OWNER_OF_GROUPS, owner).groups.get(0).getID());
        // member belongs to the group but owns no group, so its ownerOf list is empty.
        assertTrue(run("ownerOf", TaskType.OWNER_OF_GROUPS, member).groups.isEmpty());
    }
}
