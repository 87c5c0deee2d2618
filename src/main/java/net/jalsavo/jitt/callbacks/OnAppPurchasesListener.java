/*
 * Callbacks a host implements so purchase screens can ask for a login, set a pager adapter or
 * remove a fragment.
 */
package net.jalsavo.jitt.callbacks;

import android.support.v4.view.PagerAdapter;

/**
 * interface for the fragments
 */
public interface OnAppPurchasesListener {

	public void mandatoryLoginChina();

	public void setAppPurchasePageAdapter(PagerAdapter Adapter);

	public void removeFragmentIfBuyAllSeparate();

}
