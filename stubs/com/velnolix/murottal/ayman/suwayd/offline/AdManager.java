package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ads. The ad space
 * is left empty and hidden, so the list takes its room.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Empties the ad space and hides it.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing was loaded, so there is nothing to drop.
     */
    public static void reset() {
    }
}
