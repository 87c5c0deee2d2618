/*
 * Callbacks that let a get-started screen give its host a pager adapter or ask it to remove a
 * fragment.
 */
package net.jalsavo.jitt.callbacks;

import android.support.v4.view.PagerAdapter;

/**
 * interface for the fragments
 */
public interface OnGetStartedAListener {

	public void setAppPurchasePageAdapter(PagerAdapter Adapter);

	public void removeFragmentIfBuyAllSeparate();

}
