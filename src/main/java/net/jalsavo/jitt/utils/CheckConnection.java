/*
 * Keeps a Context so callers can ask whether the device is online; NetworkTools does the check
 * with the connectivity service.
 */
package net.jalsavo.jitt.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import pt.jalsavo.jitt.utils.NetworkTools;

/**
 * Whether the device is online, handed on to NetworkTools.
 */
public class CheckConnection {

	private final Context context;

	public CheckConnection(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		return NetworkTools.isOnline((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
}
