/*
 * Answers whether the device has a connected active network, using a static application context
 * that init must set first; until then every check reports false.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. AudioCacheService hands it the application context.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // Keeping the application context rather than the caller's avoids holding a short-lived
        // activity or service in a static field.
        appContext = context.getApplicationContext();
    }

    /**
     * True while the active network is connected; false with none, or before init.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
