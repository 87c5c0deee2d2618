/*
 * Robolectric tests of onboarding and sign-in: the get-started pager, the tutorial that shows only
 * once, LoginActivity in login and sign-up modes, the China-store login against a server it cannot
 * reach, the pager's connect buttons with the e-mail form, and a social sign-in that ends after
 * its screen is gone. setUp starts the local cloud server before each test, and each test signs up
 * with a new e-mail address. The alert helper types into fields, clicks, and waits until an alert
 * with the expected message is latest. tearDown clears MapActivity's static screen, as
 * PurchasesTest does.
 */
package net.jalsavo.jitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivelor.cloud.storage.KiiUser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.DeviceHost;
import host.DownloadServer;
import host.LocalServer;
import net.jalsavo.jitt.activities.GetStartedActivity;
import net.jalsavo.jitt.activities.LoginActivity;
import net.jalsavo.jitt.activities.MapActivity;
import net.jalsavo.jitt.activities.TutorialActivity;
import net.jalsavo.jitt.fragments.getstarted.LoginFragment;
import net.jalsavo.jitt.kiicloud.SignInWithEmailFragment;

/** The onboarding and sign-in screens against the local cloud server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Application app;
	/** A new e-mail per test: the local server keeps its users for the whole run. */
	private final String email = "ana" + System.nanoTime() + "@example.com";

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LocalServer.start();
	}

	@After
	public void tearDown() throws Exception {
		Field current = MapActivity.class.getDeclaredField("currentFragment");
		current.setAccessible(true);
		current.setInt(null, 0);
	}

	/** Types into the fields, taps the button and waits for the alert with that message. */
	private static void alert(String message, Activity a, int button, Object... fieldsAndTexts) throws Exception {
		// Arguments alternate a view id and the text to type, so ids sit at even positions; an odd
		// count runs past the end.
		for (int i = 0; i < fieldsAndTexts.length; i += 2) ((TextView) a.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
		// The reset makes sure a repeated message, such as a second wrong-password alert, comes
		// from this click and not from an earlier one.
		ShadowAlertDialog.reset();
		a.findViewById(button).performClick();
		String shown = null;
		// Up to 100 rounds of a 100 ms idle and a 50 ms sleep give network threads time to answer;
		// String.valueOf turns a null message into "null", which never matches.
		for (int i = 0; i < 100 && !message.equals(shown); i++) {
			MapHarness.idle(100);
			Thread.sleep(50);
			shown = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		assertEquals(message, shown);
	}

	private String text(int id) {
		return app.getString(id);
	}

	/** The alerts with that message still on screen. */
	private static int showing(String message) {
		// Only alerts still showing with exactly that message are counted, so dismissed ones do
		// not add.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
		return n;
	}

	@Test
	public void getStartedShowsSixPagesAndOpensLoginOrSignUp() throws Exception {
		GetStartedActivity gs = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
		ViewPager pager = (ViewPager) gs.findViewById(R.id.get_started_panel);
		// Page index 4 is the fifth page: its dot is on, the first dot is off, and the login bar
		// is hidden.
		assertEquals(6, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		assertEquals(R.drawable.circle_on, shadowOf(((ImageView) gs.findViewById(R.id.image_view_circle_5)).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.circle_off, shadowOf(((ImageView) gs.findViewById(R.id.image_view_circle_1)).getBackground()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, gs.findViewById(R.id.relative_layout_bar_login).getVisibility());
		gs.findViewById(R.id.relative_layout_login).performClick();
		// The extra defaults to true here, so the assert fails if the login tap leaves signUp out.
		assertFalse(shadowOf(gs).getNextStartedActivity().getBooleanExtra("signUp", true));
		assertTrue(gs.isFinishing());
		gs.findViewById(R.id.relative_layout_sign_up).performClick();
		Intent signUp = shadowOf(gs).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), signUp.getComponent().getClassName());
		// A LoginActivity started with the sign-up intent opens in sign-up mode: the confirm field
		// shows and the login button is gone.
		Activity login = Robolectric.buildActivity(LoginActivity.class, signUp).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_linear_layout_edit_text_confirm_password).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_button).getVisibility());
	}

	@Test
	public void skipOnFirstRunLeadsFromTheMapToTheTutorial() throws Exception {
		// Installing the app and supplying both the main and the patch OBB lets the launch get
		// past its data download.
		DeviceHost.install(app);
		DeviceHost.deliverMainObb(app);
		Files.copy(DownloadServer.PATCH_OBB.toPath(), new File(app.getObbDir(), DownloadServer.PATCH_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The callback taps skip each time GetStartedActivity resumes, so the run goes on from the
		// map to the tutorial.
		app.registerActivityLifecycleCallbacks(new ActivityResumed() {
			@Override
			public void onActivityResumed(Activity a) {
				if (a instanceof GetStartedActivity) a.findViewById(R.id.custom_text_view_skip_tutorial).performClick();
			}
		});
		// The launch intent runs for up to 60000 ms, and the first open activity is expected to be
		// the tutorial.
		List<Activity> open = DeviceHost.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 60000);
		assertTrue(open.get(0) instanceof TutorialActivity);
		assertEquals(text(R.string.get_started_five_text), ((TextView) open.get(0).findViewById(R.id.get_started_custom_text_view)).getText().toString());
	}

	@Test
	public void tutorialShowsOnce() throws Exception {
		// The first TutorialActivity stays open and the second finishes at once, so the first
		// one's showing is remembered across activities.
		assertFalse(Robolectric.buildActivity(TutorialActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(TutorialActivity.class).setup().get().isFinishing());
	}

	@Test
	public void loginActivitySignsUpAndLogsIn() throws Exception {
		Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View confirm = screen.findViewById(R.id.login_linear_layout_edit_text_confirm_password);
		assertEquals(View.GONE, confirm.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.login_linear_layout_login_facebbok).getVisibility());
		// Only a password is typed here, and the attempt fails.
		alert("Wrong user name or password", screen, R.id.login_button, R.id.login_edit_text_password, "pw1");
		screen.findViewById(R.id.login_sign_up).performClick();
		assertEquals(View.VISIBLE, confirm.getVisibility());
		alert("The user name is empty", screen, R.id.login_sign_up, R.id.login_edit_text_email, email, R.id.login_edit_text_confirm_password, "pw2");
		// With the confirm password matching, sign-up succeeds and logs in, and no
		// registered-success alert is left showing.
		alert(text(R.string.user_loggedIn_success), screen, R.id.login_sign_up, R.id.login_edit_text_confirm_password, "pw1");
		assertEquals("the sign-up shows one alert", 0, showing(text(R.string.user_registered_success)));
		// The cloud user name is the e-mail with '@' replaced by '_', and this login checks that
		// the user exists.
		assertNotNull(KiiUser.logIn(email.replace('@', '_'), "pw1").getID());

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		alert("Wrong user name or password", login, R.id.login_button, R.id.login_edit_text_email, email, R.id.login_edit_text_password, "bad");
		alert(text(R.string.user_loggedIn_success), login, R.id.login_button, R.id.login_edit_text_password, "pw1");
		// Pressing OK on the success alert finishes the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MapHarness.idle(100);
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginActivityOnChinaStoreAndUnreachableServer() throws Exception {
		// The China store hides both social rows, and a login against the unreachable CN site
		// shows the kii_pass_mail alert.
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("pt.jalsavo.jitt.STORE", "CHINA");
		meta.putString("com.brivelor.cloud.site.CN", "http://127.0.0.1:1/cloud/");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.INVISIBLE, login.findViewById(R.id.login_linear_layout_login_facebbok).getVisibility());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.login_linear_layout_login_google).getVisibility());
		alert(text(R.string.kii_pass_mail), login, R.id.login_button, R.id.login_edit_text_email, email, R.id.login_edit_text_password, "pw1");
	}

	@Test
	public void firstStartPagerConnectWithRefusesSocialSignInAndSignsUpByEmail() throws Exception {
		// Opening the map as a first start launches GetStartedActivity, which is then built from
		// that same intent.
		Intent started = shadowOf(MapHarness.openMap(true).get()).getNextStartedActivity();
		assertEquals(GetStartedActivity.class.getName(), started.getComponent().getClassName());
		Activity gs = Robolectric.buildActivity(GetStartedActivity.class, started).setup().get();
		((ViewPager) gs.findViewById(R.id.get_started_panel)).setCurrentItem(4);
		MapHarness.idle(100);
		// Both social buttons answer with the no-internet alert, and the e-mail button puts
		// SignInWithEmailFragment in the content view.
		alert(text(R.string.kii_no_internet), gs, R.id.connect_with_facebook_button);
		alert(text(R.string.kii_no_internet), gs, R.id.connect_with_google_button);
		gs.findViewById(R.id.connect_with_email_button).performClick();
		MapHarness.idle(100);
		assertTrue(gs.getFragmentManager().findFragmentById(android.R.id.content) instanceof SignInWithEmailFragment);
		alert(text(R.string.user_loggedIn_success), gs, R.id.email_signup_button, R.id.email_email_field, email, R.id.email_password_field, "pw1");
		assertEquals("the sign-up shows one alert", 0, showing(text(R.string.user_registered_success)));
		alert("Wrong user name or password", gs, R.id.email_login_button, R.id.email_password_field, "bad");
		alert(text(R.string.user_loggedIn_success), gs, R.id.email_login_button, R.id.email_password_field, "pw1");
	}

	@Test
	public void loginAlertOkPopsTheFormOffItsSupportBackStack() throws Exception {
		// A plain FragmentActivity puts LoginFragment on its support back stack, so OK on the
		// failed-login alert has to pop it.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LoginFragment login = LoginFragment.newInstance("back stack");
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, login).addToBackStack(null).commit();
		MapHarness.idle(100);
		alert("Wrong user name or password", host, R.id.login_button, R.id.login_edit_text_password, "pw1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MapHarness.idle(100);
		assertFalse(login.isAdded());
	}

	@Test
	public void socialSignInEndingAfterThePagerLeftShowsNothing() throws Exception {
		// The controller is kept so the activity can be paused, stopped and destroyed right after
		// the social tap; any answer that comes after that must show no alert.
		ActivityController<GetStartedActivity> pager = Robolectric.buildActivity(GetStartedActivity.class).setup();
		((ViewPager) pager.get().findViewById(R.id.get_started_panel)).setCurrentItem(4);
		MapHarness.idle(100);
		ShadowAlertDialog.reset();
		pager.get().findViewById(R.id.connect_with_facebook_button).performClick();
		pager.pause().stop().destroy();
		MapHarness.idle(100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Lifecycle callbacks that hear only onActivityResumed. */
	private abstract static class ActivityResumed implements Application.ActivityLifecycleCallbacks {
		public void onActivityCreated(Activity a, Bundle b) {}
		public void onActivityStarted(Activity a) {}
		public void onActivityPaused(Activity a) {}
		public void onActivityStopped(Activity a) {}
		public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		public void onActivityDestroyed(Activity a) {}
	}
}
