/*
 * Names the products and orders buckets, and the field keys the adapter reads and writes on
 * product objects.
 */
package net.jalsavo.jitt.kiicloud.connect;

public class ConstantValues {

	public static final String BUCKET_PRODUCTS = "products";
	public static final String BUCKET_ORDERS = "orders";
	public static String PRODUCT_ID = "product_id";
	public static String PRODUCT_TITLE = "title";
	public static String PRODUCT_PRICE = "price";
	public static String PURCHASED = "purchased";

}
