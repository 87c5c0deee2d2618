package com.brivelor.payment;

/**
 * Stand-in for the cloud payment's callback (the payment service is not rebuilt): the result of
 * KiiPayment.pay.
 */
public interface KiiPaymentCallback {

	void onSuccess(Order order);

	void onError(int errorCode);
}
