package com.brivelor.payment;

import java.util.UUID;

/**
 * Stand-in for the cloud payment's order (the payment service is not rebuilt): what is bought,
 * with a trade number of its own.
 */
public class Order {

	final String subject;
	final String body;
	final String price;
	final String id = UUID.randomUUID().toString();
	final String userId;
	final String productId;

	public Order(String subject, String body, String price, String productId, String userId) {
		this.subject = subject;
		this.body = body;
		this.price = price;
		this.productId = productId;
		this.userId = userId;
	}

	@Override
	public String toString() {
		return "Order [" + id + ", " + productId + ", " + subject + ", " + price + ", user " + userId + "]";
	}
}
