/*
 * Drives the data collector through CnAgent.register under Robolectric and checks its effects on
 * the local server, the alarm manager, stored settings and the device profile event. setUp clears
 * the Agent's static singletons by reflection, so each test's fresh application starts a new
 * agent. After each registration or broadcast, pass idles the main looper to deliver broadcasts.
 * It then polls MessageExecutor's run flag until the message pass they started has ended, so the
 * assertions see finished results.
 */
package com.brivelor.cloud.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brivelor.cloud.cncollector.CnAgent;
import com.brivelor.cloud.util.MetadataUtil;
import com.brivelor.cloud.util.SettingsUtil;

import host.LocalServer;

/** The collector as AppPurchasesFragment starts it, against the local collector server. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		LocalServer.start();
		// The agent is a process singleton; each test has a fresh application, so start anew.
		for (String name : new String[] { "mAgent", "mReceiver" }) {
			Field f = Agent.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		Field flag = Agent.class.getDeclaredField("mRegisterFlag");
		flag.setAccessible(true);
		// A new false flag is set rather than reusing the old instance, so a flag left set by an
		// earlier test cannot block registration.
		flag.set(null, new java.util.concurrent.atomic.AtomicBoolean(false));
		ctx = RuntimeEnvironment.getApplication();
	}

	/** Delivers pending broadcasts, then waits for the message pass they started. */
	private static void pass() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		while (MessageExecutor.getRun().get()) Thread.sleep(10);
	}

	private static String http(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
		}
		// getInputStream throws for an error status, so a failed request fails the test instead of
		// returning a body.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Seconds from now to the armed wake-up alarm. */
	private static long alarmInSeconds(ShadowAlarmManager am) {
		// Rounds to the nearest second to absorb the milliseconds spent since the alarm was armed;
		// for example, 599,600 ms ahead gives 599.6, which rounds to 600.
		return Math.round((am.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 1000.0);
	}

	@Test
	public void registersAndUploadsAtMostFiftyEventsOneByOne() throws Exception {
		CnAgent.register(ctx);
		pass();
		JSONArray events = new JSONArray();
		for (int i = 0; i < 52; i++) events.put(new JSONObject().put("_type", "tap").put("n", i));
		// Fifty-two events go in but only 50 are reported as sent; the checks below show these are
		// the first 50, kept in order.
		assertEquals(50, Agent.getInstance().sendEvents(events));
		String url = MetadataUtil.getServerUrl(ctx);
		JSONArray arrived = new JSONArray(http("GET", url, null));
		assertEquals(50, arrived.length());
		assertEquals(49, arrived.getJSONObject(49).getInt("n"));
		// Each sent event is also written as one line to the permanent log.
		assertEquals(50, Storage.readLines(Storage.getPermanentLogFile(ctx)).size());
		// an "_unverified" type goes to the unverified endpoint
		assertEquals(1, Agent.getInstance().sendEvents(new JSONArray("[{\"_type\":\"_unverified_x\"}]")));
		// The unverified endpoint is built by swapping the last path segment of the events URL.
		assertEquals(1, new JSONArray(http("GET", url.replace("/events", "/unverified-events"), null)).length());
	}

	@Test
	public void refreshesSettingsFromConfigEndpoint() throws Exception {
		// The config is stored on the local server before registering, so the first pass fetches
		// it.
		http("PUT", SettingsUtil.getDataCollectorConfigUrl(ctx), "{\"refresh_interval\":3600000,"
				+ "\"app_data\":{\"active_scan_interval\":600,\"sleep_scan_interval\":7200},\"device_info\":{\"enabled\":true}}");
		CnAgent.register(ctx);
		pass();
		// 600 is the active scan interval from the config, which shows that alarm intervals are
		// counted in seconds.
		assertEquals(600, alarmInSeconds(shadowOf(ctx.getSystemService(AlarmManager.class))));
		assertTrue(Agent.getInstance().getSetting().isEnabled("device_info"));
		// A successful fetch leaves the config marked as not timed out.
		assertFalse(SettingsUtil.isDataCollectorConfigTimeout(ctx));
		// kept for the next start
		assertEquals(7200, new Setting(ctx).getWatchDogIntervalSleep());
	}

	@Test
	public void alarmRerunsPassAndScreenSwitchesInterval() throws Exception {
		CnAgent.register(ctx);
		pass();
		ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));
		Setting s = Agent.getInstance().getSetting();
		// Before any screen event, the alarm uses the active interval.
		assertEquals(s.getWatchDogIntervalActive(), alarmInSeconds(am));
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		pass();
		// firing the alarm runs a pass, which arms it again with the sleep interval
		am.fireAlarm(am.peekNextScheduledAlarm());
		pass();
		assertEquals(s.getWatchDogIntervalSleep(), alarmInSeconds(am));
		// a wake-up from another sender, without extras, runs a pass as well
		ctx.sendBroadcast(new Intent("action.alarm.wakeup"));
		pass();
		// The pass from the plain wake-up keeps the sleep interval, because the screen is still
		// off.
		assertEquals(s.getWatchDogIntervalSleep(), alarmInSeconds(am));
	}

	@Test
	public void deviceProfileEvent() throws Exception {
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		CnAgent.register(ctx);
		pass();
		JSONObject e = Agent.getInstance().getDeviceEvent().toJSON();
		// The raw ANDROID_ID set above must not appear as the device ID, so the agent reports a
		// value of its own.
		assertNotEquals("a1b2c3", e.getString("_deviceID"));
		assertEquals("jitt", e.getString("appid"));
		assertEquals("35", e.getString("SDK"));
		assertEquals("3.0", e.getString("CHANGE_SDK_VERSION"));
		assertEquals(3, e.getInt("CHANGE_SDK_VERSION_CODE"));
		// Only the presence of these fields is checked, since their values vary with the
		// environment.
		assertTrue(e.has("timezone") && e.has("model") && e.has("channelID"));
	}
}
