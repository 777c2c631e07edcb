/*
 * Stateless helpers that resolve theme attributes of a Context into resource ids, colours and
 * themed contexts. Each reads the theme of the context passed in, so one attribute can give
 * different results in different contexts.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points to, or 0 when it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false leaves a reference unresolved, so data is the id it points to. An
        // attribute holding an inline value, such as a colour literal, also gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            ColorStateList colors = array.getColorStateList(0);
            // The TypedArray is recycled in finally. A missing attribute falls back to black.
            return colors != null ? colors.getDefaultColor() : Color.BLACK;
        } finally {
            array.recycle();
        }
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    public static int getDisabledColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            // 0.5 is used when the theme does not set disabledAlpha.
            alpha = array.getFloat(0, 0.5f);
        } finally {
            array.recycle();
        }
        // Only the alpha byte is scaled and the RGB bits are kept: 0xFF336699 at 0.5 gives
        // round(127.5) = 128, so 0x80336699.
        return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /**
     * The colour an attribute of the theme holds, or 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the end. A colour literal arrives in data. A
        // colour resource, such as a state list, arrives as resourceId and is read through
        // ContextCompat.getColor, which returns its default colour. Any other case gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
