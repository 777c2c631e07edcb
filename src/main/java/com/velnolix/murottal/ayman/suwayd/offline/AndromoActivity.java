/*
 * Base class for the app's screens: onCreate asks the subclass to set its layout, colours the
 * status bar from the theme unless the subclass does that itself, and then either hides the action
 * bar or decides whether it shows Up. onResume logs the screen's type and title each time the
 * screen comes to the front. onPostResume schedules onDelayedAdLoad once per created instance. Up
 * goes through ParentHelper, which tries the names from getParentClassNamesArray in order, opens
 * the first one that loads as an Activity class, and then finishes this screen.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content through a hook, sets up the action bar and its Up
 * button, and calls the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /**
     * Set in onCreate and cleared by the first onPostResume, so onDelayedAdLoad is scheduled once
     * per instance; a recreated screen, after a rotation for example, gets it again.
     */
    private boolean delayedAdLoadPending;

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    /**
     * Whether the action bar is shown.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the screens above this one, nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Screen title and type, logged when the screen is shown.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the status bar itself; otherwise it takes the theme's
     * colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A detail screen always offers Up.
     */
    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // setStatusBarColor exists only from Lollipop on; older versions keep the system's bar
        // colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows on every detail screen, and on other screens only when a parent class
                // can be loaded.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        delayedAdLoadPending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /**
     * After the first resume the content is laid out; then the ads may load.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (delayedAdLoadPending) {
            delayedAdLoadPending = false;
            // Posting to the decor view queues the call on the main thread, so it runs after the
            // current resume work finishes; the isFinishing check skips it when the screen was
            // closed in the meantime.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /**
     * Called once the screen is first shown; the base has no ads of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when colours taken from the screen's artwork are known (-1: none). The base has no
     * bar colours of its own to change.
     */
    protected void onToolbarSwatchReady(int eventSwatch, int toolbarSwatch) {
    }

    /**
     * Sets the action bar's title (the window title when there is no action bar).
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * True when one of the parent screens exists in this app.
     */
    protected boolean isParentReachable() {
        // The key passed is the class's own name, which gives a cache key such as "a.B/a.B".
        return new ParentHelper().isReachable(this, getClass().getName());
    }

    /**
     * Finishes the screen's options menu; with hideItems every item is hidden.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideItems) {
        // Nothing is inflated here and inflater is unused. Hidden items stay in the menu, so
        // findItem still reaches them.
        if (hideItems) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the nearest parent screen that exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<? extends Activity> parent = ParentHelper.findParent(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task, drops the
                // screens above it and delivers the intent to it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // This screen finishes even when no parent loads.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds whether a screen's parents can be opened, remembering each answer under its key.
     */
    public static class ParentHelper {

        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        /**
         * True when one of the activity's parent class names loads as an activity.
         */
        public boolean isReachable(AndromoActivity activity, String key) {
            // Answers are kept per activity class and key, so one helper can serve several
            // screens.
            String cacheKey = activity.getClass().getName() + "/" + key;
            Boolean answer = answers.get(cacheKey);
            if (answer == null) {
                answer = findParent(activity.getParentClassNamesArray()) != null;
                answers.put(cacheKey, answer);
            }
            return answer;
        }

        /**
         * The first name that loads as an activity class, or null.
         */
        static Class<? extends Activity> findParent(String[] classNames) {
            if (classNames != null) {
                for (String name : classNames) {
                    try {
                        // Class.forName also runs the class's static initialisers the first time
                        // the class loads.
                        Class<?> type = Class.forName(name);
                        // A name that loads but is not an Activity is skipped, just like a missing
                        // one.
                        if (Activity.class.isAssignableFrom(type)) {
                            return type.asSubclass(Activity.class);
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this app: try the next one
                    }
                }
            }
            return null;
        }
    }
}
