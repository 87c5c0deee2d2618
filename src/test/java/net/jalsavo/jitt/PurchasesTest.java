package net.jalsavo.jitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.payment.KiiPayment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;

import host.PlayBillingService;
import net.jalsavo.jitt.activities.LoginActivity;
import net.jalsavo.jitt.activities.MapActivity;
import pt.jalsavo.jitt.JittApplication;

/** The purchase screen as the POI sheet opens it on the map, on the Play store and the China store. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	private final JittApplication app = (JittApplication) RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();
	private MapActivity map;

	private void openPurchases(String store) throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putString("pt.jalsavo.jitt.STORE", store);
		map = MapHarness.openMap(false).get();
		Bundle args = new Bundle();
		args.putString("skuToPurchase", pkg + ".all");
		map.setAppPurchaseFragment(args);
		MapHarness.idle(200);
	}

	/** Taps the button and runs the app until an alert other than a progress one shows; returns its message. */
	private String tap(int id) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		map.findViewById(id).performClick();
		for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == before
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) MapHarness.idle(100);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void set(Class<?> cls, String field, Object value) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The map screen keeps its open screen in a static: the next test's map starts with none. */
	@After
	public void tearDown() throws Exception {
		set(MapActivity.class, "currentFragment", 0);
	}

	@Test
	public void playStoreAnswersUnpaidUnlessTheTestPays() throws Exception {
		openPurchases("GOOGLE");
		assertEquals(map.getString(R.string.something_went_wrong), tap(R.id.buy));
		assertEquals(4, app.getSkuToPurchaseList().size());

		PlayBillingService.payNext();
		map.findViewById(R.id.buy).performClick();
		PendingIntent buy = ((RoboIntentSender) shadowOf(map).getLastIntentSenderRequest().intentSender).getPendingIntent();
		shadowOf(map).callOnActivityResult(1001, Activity.RESULT_OK, shadowOf(buy).getSavedIntent());
		MapHarness.idle(200);
		assertTrue(app.getSkuToPurchaseList().isEmpty());
		assertNull(map.findViewById(R.id.buy));
	}

	@Test
	public void boughtRoutePlannerLoadsTheRouting() throws Exception {
		openPurchases("GOOGLE");
		assertNull(app.getRouteData());
		PlayBillingService.payNext();
		PendingIntent buy = new PlayBillingService(app).getBuyIntent(3, pkg, pkg + ".routeplanner", "inapp", "").getParcelable("BUY_INTENT");
		shadowOf(map).callOnActivityResult(1001, Activity.RESULT_OK, shadowOf(buy).getSavedIntent());
		assertEquals(Arrays.asList(pkg + ".all", pkg + ".writtencontent", pkg + ".audio"), app.getSkuToPurchaseList());
		assertNotNull(app.getRouteData());
	}

	@Test
	public void chinaStoreWithoutUserOpensTheLogin() throws Exception {
		set(KiiUser.class, "currentUser", null);
		openPurchases("CHINA");
		for (int button : new int[] {R.id.buy, R.id.restore}) {
			map.findViewById(button).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void chinaStoreAnswersUnpaidAndRestoresAnOrder() throws Exception {
		set(Agent.class, "mAgent", null);
		set(Agent.class, "mRegisterFlag", new AtomicBoolean(false));
		openPurchases("CHINA");
		Agent.getInstance(); // started by CnAgent.register, or it throws
		KiiUser.builderWithName("buyer" + System.nanoTime()).build().register("secret");

		assertEquals("ERRO" + KiiPayment.ERROR_NOT_PAID, tap(R.id.buy));
		assertEquals(4, app.getSkuToPurchaseList().size());

		KiiObject order = KiiUser.getCurrentUser().bucket("orders").object();
		order.set("product_id", pkg);
		order.save();
		assertEquals(map.getString(R.string.china_item_already_bought), tap(R.id.restore));
		assertTrue(app.getSkuToPurchaseList().isEmpty());
	}
}
