package com.brivelor.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the cloud payment service, which is not rebuilt: it takes no payment, so every
 * order is answered unpaid, through the callback's onError on the main thread.
 */
public class KiiPayment {

	/** The error code of an order that was not paid. */
	public static final int ERROR_NOT_PAID = 6001;

	private static KiiPaymentCallback callback;

	public static void init(KiiPaymentCallback cb) {
		callback = cb;
	}

	public static void pay(Context context, final Order order) {
		final KiiPaymentCallback cb = callback;
		BaseHelper.log("KiiPayment", "not paid: " + order);
		if (cb == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				cb.onError(ERROR_NOT_PAID);
			}
		});
	}
}
