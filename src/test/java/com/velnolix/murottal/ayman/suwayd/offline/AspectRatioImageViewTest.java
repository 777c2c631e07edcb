package com.velnolix.murottal.ayman.suwayd.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void measuresFromTheDrawableWithinTheSpaceAndTheAncestorCap() {
        AspectRatioImageView view = view("width", 100, 50);
        view.setPadding(10, 10, 10, 10);
        assertEquals("320x170", measure(view, 320, 1000));
        assertEquals("200x200", measure(view("width|height", 100, 100), 300, 200));

        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 100));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        view = view("width|height", 100, 50);
        parent.addView(view);
        assertEquals("100x50", measure(view, 300, 300));

        // No ancestor has the id: the walk ends at the window's root and nothing is capped.
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        view = view("width|height", 100, 50);
        root.addView(view);
        Robolectric.setupActivity(Activity.class).getWindowManager().addView(root, new WindowManager.LayoutParams());
        assertEquals("300x150", measure(view, 300, 300));
    }

    private static AspectRatioImageView view(String usage, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioUsage, usage)
                        .addAttribute(R.attr.parentId, "@android:id/content")
                        .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
