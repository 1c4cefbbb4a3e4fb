/*
 * Tests Playlist's own rules on playlists built with Playlist.Builder from a screen's track
 * arrays. Shuffle must keep the current item and the set of URIs. advance and previous must stop
 * at the ends with repeat OFF and wrap with ALL_TRACKS or ONE_TRACK, and an out-of-range index
 * must give null. matches depends on the key but not on the items or index, contentEquals also
 * compares items and current index, and indexOf needs a whole equal item while indexOfUri needs
 * only the URI.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist's own rules, on playlists built from a screen's track arrays as the screens build them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call reads the arrays again, so two calls give playlists that the tests treat as equal
     * copies.
     */
    private Playlist build(String key, int files, int titles, int descriptions, int types) {
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, files, titles, descriptions, types);
        builder.key = key;
        builder.id = "Screen";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        return builder.build();
    }

    private Playlist setOne() {
        return build("key", R.array.Audio450647_track_files, R.array.Audio450647_track_titles,
                R.array.Audio450647_track_descriptions, R.array.Audio450647_track_types);
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        boolean reordered = false;
        // Shuffle is random, so it runs ten times and only needs a reorder in one run.
        for (int run = 0; run < 10; run++) {
            Playlist playlist = setOne();
            playlist.setCurrentIndex(1);
            AudioItem current = playlist.getCurrentItem();
            Set<String> before = new HashSet<>();
            for (int i = 0; i < playlist.size(); i++) before.add(playlist.uriAt(i));
            playlist.shuffle();
            // The same object, not just an equal one, must stay current.
            assertSame(current, playlist.getCurrentItem());
            Set<String> after = new HashSet<>();
            for (int i = 0; i < playlist.size(); i++) after.add(playlist.uriAt(i));
            // Comparing sets checks that no URI is lost or added, while ignoring order.
            assertEquals(before, after);
            reordered |= !playlist.isSameInstance(setOne());
        }
        assertTrue(reordered);
    }

    @Test
    public void advanceAndPreviousWrapUnlessRepeatIsOff() {
        Playlist playlist = setOne();
        int last = playlist.size() - 1;
        // A new playlist starts at index 0.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("OFF stops at the first track", 0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(last - 1);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF stops at the last track", last, playlist.getCurrentIndex());

        // ONE_TRACK is expected to wrap on a manual advance just as ALL_TRACKS does.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(last);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
            // previous from 0 wraps to the last track, then steps back normally.
            playlist.previous();
            assertEquals(mode.name(), last, playlist.getCurrentIndex());
            playlist.previous();
            assertEquals(mode.name(), last - 1, playlist.getCurrentIndex());
        }
    }

    @Test
    public void badIndexesGiveNoItem() {
        Playlist playlist = setOne();
        assertNull(playlist.getItem(-1));
        // size() is one past the last valid index.
        assertNull(playlist.getItem(playlist.size()));
        assertNull(playlist.uriAt(playlist.size()));
        assertFalse(playlist.isValidIndex(playlist.size()));
        playlist.setCurrentIndex(-1);
        assertNull(playlist.getCurrentItem());
        // -1 is never reported as current, even after being set.
        assertFalse(playlist.isCurrentIndex(-1));
        // Index 2 holds track3 because indexes start at 0.
        assertEquals("Audio450647/track3.mp3", playlist.getItem(2).uri);
    }

    @Test
    public void matchesIsIdentityAndContentEqualsAlsoTheItemsAndIndex() {
        Playlist playlist = setOne();
        Playlist copy = setOne();
        assertTrue(playlist.matches(copy));
        assertTrue(playlist.contentEquals(copy));
        assertTrue(playlist.isSameInstance(copy));

        copy.setCurrentIndex(1);
        assertTrue(playlist.matches(copy));
        assertFalse(playlist.contentEquals(copy));

        Playlist otherItems = build("key", R.array.Audio452962_track_files, R.array.Audio452962_track_titles,
                R.array.Audio452962_track_descriptions, R.array.Audio452962_track_types);
        assertTrue(playlist.matches(otherItems));
        assertFalse(playlist.contentEquals(otherItems));
        assertFalse(playlist.isSameInstance(otherItems));

        assertFalse(playlist.matches(build("other key", R.array.Audio450647_track_files, R.array.Audio450647_track_titles,
                R.array.Audio450647_track_descriptions, R.array.Audio450647_track_types)));
        assertFalse(playlist.matches(null));
        assertFalse(playlist.contentEquals(null));
        assertFalse(playlist.isSameInstance(null));
    }

    @Test
    public void indexOfMatchesTheItemAndIndexOfUriOnlyItsUri() {
        Playlist playlist = setOne();
        // Same URI and title as the set-one arrays; renamed changes only the title, so only
        // indexOfUri still finds it.
        AudioItem same = new AudioItem("Audio450647/track2.mp3", "Set One Track 2", null, AudioItem.Source.ASSET);
        AudioItem renamed = new AudioItem("Audio450647/track2.mp3", "Renamed", null, AudioItem.Source.ASSET);
        assertEquals(1, playlist.indexOf(same));
        assertEquals(-1, playlist.indexOf(renamed));
        assertEquals(1, playlist.indexOfUri(renamed.uri));
        assertEquals(-1, playlist.indexOfUri("Audio450647/none.mp3"));
        // An empty item matches no track in the playlist.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }
}
