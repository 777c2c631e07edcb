/*
 * Tests how Playlist moves its current index under each repeat mode, with and without a shuffle
 * order. next takes a reason, either MANUAL or TRACK_ENDED, and returns whether it moved or stayed
 * on a track to play; previous returns the same. Each playlist is the three-item sample from
 * PlaylistManagerTest with the repeat mode set.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnolix.murottal.ayman.suwayd.offline.Playlist.AdvanceReason;
import com.velnolix.murottal.ayman.suwayd.offline.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Playlist's next and previous at the list's ends under each repeat mode, in order and shuffled. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void sequentialEndsFollowTheRepeatMode() {
        Playlist off = list(RepeatMode.OFF);
        // On a new playlist, the first MANUAL next lands on index 0.
        assertTrue(off.next(AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With OFF, the end of the list stops: next returns false and the index stays on the last
        // track.
        assertFalse(off.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = list(RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK replays the same track when it ends; a MANUAL next at the last track still
        // returns false.
        assertTrue(one.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(AdvanceReason.MANUAL));
        assertTrue(one.previous());
        assertEquals(1, one.getCurrentIndex());
        one.setCurrentIndex(0);
        assertFalse(one.previous());

        Playlist all = list(RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps around: next from the last index goes to 0, and previous from 0 goes
        // back to 2.
        assertTrue(all.next(AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsShuffleOrder() {
        Playlist all = list(RepeatMode.ALL_TRACKS);
        all.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The positions follow this order, not the index: 2 is first, then 0, then 1; from 1,
        // TRACK_ENDED wraps to 2 and previous from 2 wraps to 1.
        all.shuffleOrder = Arrays.asList(2, 0, 1);
        all.setCurrentIndex(2);
        all.next(AdvanceReason.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        all.next(AdvanceReason.MANUAL);
        assertEquals(1, all.getCurrentIndex());
        assertTrue(all.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());

        all.repeatMode = RepeatMode.OFF;
        // With OFF, the ends of the shuffle order stop the same way: 1 is last in it and 2 is
        // first.
        assertFalse(all.next(AdvanceReason.TRACK_ENDED));
        all.setCurrentIndex(2);
        assertFalse(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist big = list(RepeatMode.OFF);
        for (int i = 0; i < 37; i++) {
            // 3 + 37 gives 40 items, so two random orders match with chance 1 in 40 factorial.
            big.items.add(big.items.get(0));
        }
        big.shuffle();
        List<Integer> sorted = new ArrayList<>(big.shuffleOrder);
        Collections.sort(sorted);
        // The sorted order must be exactly 0 to 39: every index once, none missing or repeated.
        for (int i = 0; i < big.size(); i++) {
            assertEquals(i, (int) sorted.get(i));
        }
        List<Integer> first = big.shuffleOrder;
        big.shuffle();
        // first keeps the old list object, so this passes only because shuffle assigns a new list
        // rather than reordering the old one in place.
        assertFalse(first.equals(big.shuffleOrder));
    }

    private static Playlist list(RepeatMode mode) {
        Playlist playlist = PlaylistManagerTest.sample();
        playlist.repeatMode = mode;
        return playlist;
    }
}
