/*
 * Reports whether the device has an active network that is connected or connecting.
 */
package pt.jalsavo.jitt.utils;

import android.net.ConnectivityManager;

public class NetworkTools {

    public static boolean isOnline(ConnectivityManager cm) {
        // No active network gives false.
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnectedOrConnecting() : false;
    }
}
