/*
 * Launches the app at a fixed screen, prints the action bar title, each list row and the player
 * bar, and writes the drawn window to target/screen.png. The same helpers serve StartTest and
 * TrackInfoTest: layout() must run before rows(), menu() or screenshot(), since an unlaid window
 * has no rows and zero size. The qualifiers give 360 by 640 dp at xhdpi, twice the base density,
 * so the window is 720 by 1280 pixels. Native graphics mode makes drawing produce real pixels.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the app as the launcher does, prints what the screen shows and writes
 * target/screen.png. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws IOException {
        // A null launch is the first start, as from the launcher.
        Audio503176 activity = AppHost.install().launch(null).get();
        layout(activity);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String row : rows(activity)) {
            System.out.println("Row: " + row);
        }
        System.out.println("Player: " + String.join(" | ", bar(activity)));
        Bitmap bitmap = screenshot(activity);
        // The target folder must already exist, as it does once the build has run.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** Measures and lays out the window at the display's size. */
    static void layout(Audio503176 activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // Both sizes are EXACTLY the display's pixels, 720 by 1280 with this configuration, so the
        // window fills the screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /** Each shown row of the list: its texts joined by " - ". */
    static List<String> rows(Audio503176 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        // Only rows the recycler has laid out are children, so rows() sees the rows that fit on
        // the screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collectTexts(recycler.getChildAt(i), texts);
            // A row with a title and a description gives "title - description"; invisible and
            // empty texts are left out.
            rows.add(String.join(" - ", texts));
        }
        return rows;
    }

    /** The player bar: track title, elapsed time, total time. */
    static String[] bar(Audio503176 activity) {
        return new String[] {text(activity, R.id.track_title), text(activity, R.id.time_current),
                text(activity, R.id.time_total)};
    }

    private static String text(Audio503176 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView adds nothing, so a row with no description yields the title alone.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static Bitmap screenshot(Audio503176 activity) {
        View decor = activity.getWindow().getDecorView();
        // Needs layout() first: an unmeasured window has zero width and height, and createBitmap
        // throws for those.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
