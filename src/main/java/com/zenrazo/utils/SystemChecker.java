package com.zenrazo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks of the device's state
 */
public class SystemChecker {

    /**
     * Check the network connection
     * @param context Context
     * @return True when the active network is connected
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null. A network that is present but still connecting counts as
        // offline.
        return info != null && info.isConnected();
    }
}
