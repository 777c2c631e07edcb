/*
 * Checks what the first start shows: the activity title, one row per track title in order, and a
 * player bar with no track and both times at "0:00".
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheRecitationsAndNoTrack() {
        Audio503176 activity = AppHost.install().launch(null).get();
        Start.layout(activity);
        assertEquals(activity.getString(R.string.Audio503176_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio503176_track_titles);
        List<String> rows = Start.rows(activity);
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            // startsWith, because the row text may end with " - " and the description.
            assertTrue(rows.get(i), rows.get(i).startsWith(titles[i]));
        }
        assertArrayEquals(new String[] {activity.getString(R.string.no_track), "0:00", "0:00"}, Start.bar(activity));
    }
}
