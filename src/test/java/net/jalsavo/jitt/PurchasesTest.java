/*
 * Robolectric tests of the purchase screen on two stores, chosen by writing a store value into the
 * app's meta-data before the map opens. On the Play store, host.PlayBillingService answers unpaid
 * unless payNext() was called, and a purchase completes only when the buy intent's saved result is
 * passed back through onActivityResult with request code 1001. On the China store, a cloud user is
 * needed, and a restore reads that user's "orders" bucket. The application's SKU list starts with
 * four entries here: buying ".all" empties it, while the route planner removes only its own entry.
 * tearDown clears MapActivity's static screen so each test's map starts fresh.
 */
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
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.payment.KiiPayment;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import net.jalsavo.jitt.fragments.TimeSelectionFragment;
import pt.jalsavo.jitt.JittApplication;

/** The purchase screen as the POI sheet opens it on the map, on the Play store and the China store. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	/**
	 * JUnit builds a new instance per test, so these fields are set again for every test.
	 */
	private final JittApplication app = (JittApplication) RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();
	private MapActivity map;

	private void openMap(String store) throws Exception {
		// The store meta-data is read as the map opens, so it has to be written before openMap.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putString("pt.jalsavo.jitt.STORE", store);
		map = MapHarness.openMap(false).get();
	}

	/**
	 * Opens the purchase screen for ".all" directly through setAppPurchaseFragment, without going
	 * through a sheet.
	 */
	private void openPurchases(String store) throws Exception {
		openMap(store);
		Bundle args = new Bundle();
		args.putString("skuToPurchase", pkg + ".all");
		map.setAppPurchaseFragment(args);
		MapHarness.idle(200);
	}

	/** Taps the button and runs the app until an alert other than a progress one shows; returns its message. */
	private String tap(int id) throws Exception {
		// The alert that was latest before the click is remembered so an old alert is not mistaken
		// for the answer. Polling runs up to 500 × 100 ms, about 50 s, and skips ProgressDialogs,
		// which are AlertDialogs too.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		map.findViewById(id).performClick();
		for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == before
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) MapHarness.idle(100);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The null target works only for static fields.
	 */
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
		// With no payNext, the Play store answers unpaid, and the list keeps all four entries.
		assertEquals(map.getString(R.string.something_went_wrong), tap(R.id.buy));
		assertEquals(4, app.getSkuToPurchaseList().size());

		PlayBillingService.payNext();
		map.findViewById(R.id.buy).performClick();
		// The buy intent's saved intent is handed back as a RESULT_OK result for request code
		// 1001, as Play does after a purchase; the emptied list closes the purchase screen.
		PendingIntent buy = ((RoboIntentSender) shadowOf(map).getLastIntentSenderRequest().intentSender).getPendingIntent();
		shadowOf(map).callOnActivityResult(1001, Activity.RESULT_OK, shadowOf(buy).getSavedIntent());
		MapHarness.idle(200);
		assertTrue(app.getSkuToPurchaseList().isEmpty());
		assertNull(map.findViewById(R.id.buy));
	}

	/** Opens the POI sheet of the overview's first row, as the user does. */
	private void openSheet() throws Exception {
		openMap("GOOGLE");
		map.onTourOverviewClick(null);
		MapHarness.idle(300);
		((ViewGroup) map.findViewById(R.id.tour_overview)).getChildAt(0).performClick();
		MapHarness.idle(300);
	}

	/** Taps a buy button and hands its buy intent's result back, as Play does. */
	private void buy(View button) throws Exception {
		button.performClick();
		MapHarness.idle(200);
		// The caller calls payNext first for a paid answer; otherwise the saved intent is an
		// unpaid one.
		PendingIntent sent = ((RoboIntentSender) shadowOf(map).getLastIntentSenderRequest().intentSender).getPendingIntent();
		shadowOf(map).callOnActivityResult(1001, Activity.RESULT_OK, shadowOf(sent).getSavedIntent());
		MapHarness.idle(200);
	}

	/** The buy button of the purchase screen's page with that label, or null. */
	private View pageButton(String label) {
		// findViewsWithText matches any view whose text contains the label, ignoring case, and
		// only inside the pager. The first match's parent is returned as the page's button.
		ArrayList<View> found = new ArrayList<View>();
		map.findViewById(R.id.purchases_pager).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : (View) found.get(0).getParent();
	}

	@Test
	public void listenBarsPlayOpensThePurchaseScreen() throws Exception {
		openMap("GOOGLE");
		// No purchase is made here, so after the proximity broadcast the listen bar's play opens
		// the purchase screen for ".all".
		map.onCreateTourClick(null);
		MapHarness.idle(300);
		((TimeSelectionFragment) map.getFragmentManager().findFragmentByTag("timeSelectionFragment")).planTourNow(180, null);
		for (int i = 0; i < 100 && !app.getTour().isPlannedTour(); i++) MapHarness.idle(100);
		MapHarness.idle(500);
		app.sendBroadcast(new Intent("pt.jalsavo.jitt.ProximityAlert"));
		MapHarness.idle(300);
		assertTrue(((TextView) map.findViewById(R.id.text_view_indication)).getText().toString().startsWith("Listen to "));
		map.findViewById(R.id.image_view_play).performClick();
		MapHarness.idle(300);
		assertEquals(pkg + ".all", map.getFragmentManager().findFragmentByTag("appPurchasesFragment").getArguments().getString("skuToPurchase"));
		assertNotNull(map.findViewById(R.id.buy));
	}

	@Test
	public void routePlannersPageBuysTheRoutePlanner() throws Exception {
		openSheet();
		map.findViewById(R.id.btn_play).performClick(); // unbought: the purchase screen, at its first page
		MapHarness.idle(300);
		// Route data is set only once the route planner is bought.
		assertNull(app.getRouteData());
		PlayBillingService.payNext();
		buy(pageButton("Buy the route planner"));
		// Four entries become three: only the route planner's SKU leaves the list, and its page
		// leaves the pager.
		assertEquals(Arrays.asList(pkg + ".all", pkg + ".writtencontent", pkg + ".audio"), app.getSkuToPurchaseList());
		assertNotNull(app.getRouteData());
		assertNull(pageButton("Buy the route planner"));
		assertNotNull(pageButton("Buy the written guide"));
		// This buy has no payNext before it, so it answers unpaid; the paid buy after it empties
		// the whole list.
		assertEquals(map.getString(R.string.something_went_wrong), tap(R.id.buy));
		PlayBillingService.payNext(); // the next paid buy is the one bought, not the route planner again
		buy(map.findViewById(R.id.buy));
		assertTrue(app.getSkuToPurchaseList().isEmpty());
	}

	@Test
	public void backAfterAPurchaseLeavesTheSheetNotThePurchaseScreen() throws Exception {
		openSheet();
		map.findViewById(R.id.purchase_writtencontent_button).performClick();
		MapHarness.idle(300);
		// The written-content button opens the purchase screen at page index 1.
		assertEquals(1, ((ViewPager) map.findViewById(R.id.purchases_pager)).getCurrentItem()); // the written guide's page
		PlayBillingService.payNext();
		// After a paid buy, the purchase screen closes and the sheet shows again; back then leaves
		// the sheet for the overview, not for the purchase screen.
		buy(map.findViewById(R.id.buy));
		assertNull(map.findViewById(R.id.buy));
		assertTrue(map.findViewById(R.id.name).isShown()); // the sheet shows again
		map.onBackPressed();
		MapHarness.idle(300);
		assertNull(map.findViewById(R.id.buy));
		assertTrue(map.findViewById(R.id.tour_overview).isShown()); // back from the sheet: the overview it came from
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
		// The name uses nanoTime so each run registers a new user.
		KiiUser.builderWithName("buyer" + System.nanoTime()).build().register("secret");

		// The alert message is "ERRO" followed by the payment error code.
		assertEquals("ERRO" + KiiPayment.ERROR_NOT_PAID, tap(R.id.buy));
		assertEquals(4, app.getSkuToPurchaseList().size());

		// The order's product_id is the package name itself, and restore treats that as everything
		// bought, emptying the list.
		KiiObject order = KiiUser.getCurrentUser().bucket("orders").object();
		order.set("product_id", pkg);
		order.save();
		assertEquals(map.getString(R.string.china_item_already_bought), tap(R.id.restore));
		assertTrue(app.getSkuToPurchaseList().isEmpty());
	}
}
