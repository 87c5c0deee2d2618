/*
 * A list adapter over product objects. Each position indexes the given list, and each item id is
 * its product_id field read as a long.
 */
package net.jalsavo.jitt.kiicloud.connect;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivelor.cloud.storage.KiiObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Custom adapter
 */
public class ProductAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	List<KiiObject> mProducts = new ArrayList<KiiObject>();
	HashMap<String, KiiObject> mReceipts;

	public ProductAdapter(LayoutInflater inflater, List<KiiObject> products,
			HashMap<String, KiiObject> receipts) {
		mInflater = inflater;
		// The caller's list and map are stored by reference, so changes made to them later show
		// through the adapter.
		mProducts = products;
		mReceipts = receipts;
	}

	@Override
	public int getCount() {
		return mProducts.size();
	}

	@Override
	public KiiObject getItem(int position) {
		return mProducts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mProducts.get(position).getLong(ConstantValues.PRODUCT_ID);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		KiiObject item = getItem(position);
		// Each call rewrites the purchased field on the product object itself: true when the
		// receipts map holds a non-null entry for its product_id, false otherwise. The view passed
		// in is returned unchanged.
		String product_id = item.getString(ConstantValues.PRODUCT_ID);
		// mark the product as purchased if a receipt exists for it
		if (mReceipts.get(product_id) != null) {
			item.set(ConstantValues.PURCHASED, Boolean.valueOf(true));
		} else {
			item.set(ConstantValues.PURCHASED, Boolean.valueOf(false));
		}
		return v;
	}
}
