/*
 * Answers billing calls with fixed codes. Only a buy request right after payNext clears the flag
 * and gets a PendingIntent.
 */
package host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's billing service, which the Play Store app runs on a device (bound
 * for com.android.vending.billing.InAppBillingService.BIND): nothing is paid here, so every buy
 * request is answered "user canceled". Only a test's own call to {@link #payNext} makes the next
 * buy request answer with a buy intent whose result is that purchase.
 */
public class PlayBillingService extends IInAppBillingService.Stub {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;

    private static boolean payNext;
    private static int buyRequests; // each buy intent its own request code, so it keeps its own purchase

    private final Context context;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** For tests: the next buy request is paid. */
    public static void payNext() {
        payNext = true;
    }

    private static Bundle answer(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle b = answer(OK);
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!payNext) return answer(USER_CANCELED);
        payNext = false;
        // The signature sent is an empty string, unlike Play, which signs the purchase data.
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "");
        Bundle b = answer(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, buyRequests++, result, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // No purchase is ever listed, unlike Play, which reports owned items, so a purchase paid
        // through payNext never shows up here.
        Bundle b = answer(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return OK;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }
}
