/*
 * Gives the app's name, either from a given string resource or, failing that, from the application
 * label that the package manager loads.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.Context;

/**
 * The app's name, as the manifest labels it.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the application's label (0 when the label is not a resource).
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string resId names, or the application's label when resId is not set.
     */
    public static String getAppName(Context context, int resId) {
        // An id of zero or below means no resource was chosen, so the label is used.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
