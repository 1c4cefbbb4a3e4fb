/*
 * Runs one set of UI scenarios against each of four audio screen classes, so every screen's list,
 * transport controls, menus, context actions, dialogs and saved playlist are checked through the
 * same harness. The constructor builds the harness for the screen and reads its titles array once.
 * Each test calls start before it touches any view, and tearDown closes the harness after every
 * test. Helpers read a row's title or state marker, and assertPlaying checks the whole playing
 * state at once. Row positions assume the expanded list: three asset rows, the served episodes,
 * then the stream row.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioScreenHarness.DURATION;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio screens' jobs, each through the screen as the app starts it (AudioScreenHarness). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Each inner array is one constructor argument. The name pattern "{0}" labels each run with
     * the screen class, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Adding a screen here runs every test below against it, so its arrays must expand to the
        // same row layout.
        return Arrays.asList(new Object[][] {
            {Audio450647.class},
            {Audio452962.class},
            {Audio453979.class},
            {Audio454339.class},
        });
    }

    /**
     * Built from the screen class in the constructor. JUnit makes a new instance for every test,
     * so no test shares it with another.
     */
    private final AudioScreenHarness h;
    /**
     * Array indexes are not row positions once feed episodes are inserted: row 5 shows titles[4],
     * and titles[3] never appears as a row.
     */
    private final String[] titles;

    public AudioScreenTest(Class<? extends AndromoActivity> screen) {
        // Built before titles is read, because the array lookup goes through it.
        h = new AudioScreenHarness(screen);
        titles = h.array("titles");
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so each harness is closed before the next
        // instance builds its own.
        h.close();
    }

    private String rowTitle(int position) {
        // Reads the title text as the list draws it. The shuffle test uses this to compare the
        // displayed order with the playlist order.
        return ((TextView) h.row(position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    private boolean marked(int position) {
        // A row counts as marked only when its state view is VISIBLE; INVISIBLE and GONE both read
        // as unmarked.
        return h.row(position).findViewById(R.id.audio_row_state).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(int position) {
        // Checks one playing state from three sides: the service, the title bar with its button
        // pair, and the list markers. The position indexes both titles and rows, so it only fits
        // rows 0 to 2, where the two agree.
        assertTrue(h.service.isPlaying());
        assertEquals(titles[position], h.service.getCurrentItem().title);
        assertEquals(titles[position], h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.view(R.id.pause).getVisibility());
        assertEquals(View.GONE, h.view(R.id.play).getVisibility());
        // Requires exactly one marked row. A stale marker left on another row fails this check as
        // well.
        for (int i = 0; i < h.list().getAdapter().getItemCount(); i++) assertEquals(i == position, marked(i));
    }

    /** The manager expands the arrays at the start: assets, the served feed's episodes, the stream. */
    @Test
    public void listShowsTheAssetsThenTheFeedsEpisodesThenTheStream() {
        // A null intent carries no AutoPlayTrack extra, so nothing plays and the title shows
        // no_track.
        h.start(null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < h.list().getAdapter().getItemCount(); i++) rows.add(rowTitle(i));
        // Expected order: the three asset titles, two episodes in the place of titles[3], then the
        // stream under titles[4].
        assertEquals(Arrays.asList(titles[0], titles[1], titles[2], "Episode 1", "Episode 2", titles[4]), rows);
        assertEquals(h.app.getString(R.string.no_track), h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.view(R.id.play).getVisibility());
        // an episode and the stream play by URL
        h.tap(3);
        assertTrue(h.service.isPlaying() && h.service.isStreaming());
        // The URL contains the screen's simple name, so each parameterized screen is served under
        // its own path.
        assertEquals("http://localhost:8090/" + h.screen.getSimpleName() + "/episode1.mp3", h.service.getCurrentItem().uri);
        h.tap(5);
        assertTrue(h.service.isPlaying() && h.service.isStreaming());
        // Row 5 plays files[4], which confirms that the stream row maps back to array index 4
        // after expansion.
        assertEquals(h.array("files")[4], h.service.getCurrentItem().uri);
    }

    @Test
    public void tappingARowPlaysIt() {
        h.start(null);
        h.tap(1);
        assertPlaying(1);
        // The total-time label is filled in minutes:seconds once the tapped track is prepared.
        assertEquals("1:05", h.text(R.id.time_total));
    }

    @Test
    public void pauseAndPlay() {
        h.start(null);
        h.tap(0);
        // Pause swaps the visible button. Play then goes through assertPlaying, so the same row
        // must still be marked and current.
        h.click(R.id.pause);
        assertTrue(h.service.isPaused());
        assertEquals(View.VISIBLE, h.view(R.id.play).getVisibility());
        assertEquals(View.GONE, h.view(R.id.pause).getVisibility());
        h.click(R.id.play);
        assertPlaying(0);
    }

    @Test
    public void nextAndPrevious() {
        h.start(null);
        h.tap(0);
        // Next moves from row 0 to row 1 and prev moves back. Neither position is at an end of the
        // list, so wrapping plays no part here.
        h.click(R.id.next);
        assertPlaying(1);
        h.click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void seekBarDragSeeks() {
        h.start(null);
        h.tap(0);
        SeekBar bar = h.view(R.id.seekbar);
        // Every touch uses the bar's vertical middle so it lands inside the bar. The press starts
        // at the left padding, near progress 0; the move and the release are at half the width.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        // Lets the queued work run so the seek from the release reaches the service before any
        // position is read.
        h.run();
        int position = h.service.getCurrentPosition();
        // Because of the padding, half the width is not exactly half the duration. So any value
        // between a quarter and three quarters of DURATION is accepted.
        assertTrue(position > DURATION / 4 && position < DURATION * 3 / 4);
        // Bar progress must equal the service position exactly, so the bar counts in the same
        // units as getCurrentPosition.
        assertEquals(bar.getProgress(), position);
        // The current-time label must show that same position, formatted by TimeFormat.
        assertEquals(TimeFormat.format(position), h.text(R.id.time_current));
    }

    @Test
    public void shuffleIndicatorAndMenu() {
        h.start(null);
        h.click(R.id.indicator_shuffle);
        assertEquals(h.app.getString(R.string.audio_shuffle_is_on), AudioScreenHarness.toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
        // The menu is checked after each indicator click, so the indicator and the menu must
        // follow the same service mode.
        assertTrue(h.menu().findItem(R.id.shuffle_mode_on).isChecked());
        h.click(R.id.indicator_shuffle);
        assertEquals(h.app.getString(R.string.audio_shuffle_is_off), AudioScreenHarness.toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.service.getShuffleMode());
        assertTrue(h.menu().findItem(R.id.shuffle_mode_off).isChecked());

        // Menu items set a mode outright instead of toggling, and the check mark follows whichever
        // item was chosen.
        h.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
        assertTrue(h.menu().findItem(R.id.shuffle_mode_on).isChecked());
        h.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.service.getShuffleMode());
        assertTrue(h.menu().findItem(R.id.shuffle_mode_off).isChecked());

        // Shuffled while a track plays (until the first row moves): the rows show the new order.
        h.tap(0);
        Playlist playlist = h.service.getPlaylist();
        // Shuffle is random, so it is applied again until the first entry is no longer titles[0].
        // The loop relies on each menu selection reshuffling.
        do h.menu(R.id.shuffle_mode_on); while (playlist.getItem(0).title.equals(titles[0]));
        // Each row must show the playlist item at its own index, so the adapter follows the
        // shuffled order and not the array order.
        for (int i = 0; i < playlist.size(); i++) assertEquals(playlist.getItem(i).title, rowTitle(i));
        String shown = rowTitle(0);
        // Tapping row 0 must play what that row shows, so taps index the shuffled playlist.
        h.tap(0);
        assertEquals(shown, h.service.getCurrentItem().title);
    }

    @Test
    public void repeatIndicatorCyclesAndMenuSets() {
        h.start(null);
        // Parallel arrays, one entry per click from the default mode: single, then all, then off.
        // The off state keeps the plain repeat icon.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] checks = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            assertEquals(h.app.getString(toasts[i]), AudioScreenHarness.toast());
            // (i + 1) % 3 assumes the off mode comes first in RepeatMode: click 0 expects
            // values()[1], and click 2 wraps to values()[0].
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], h.service.getRepeatMode());
            // getCreatedFromResId tells which drawable resource the indicator shows. Off and all
            // share one icon.
            assertEquals(icons[i], shadowOf(((ImageView) h.view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertTrue(h.menu().findItem(checks[i]).isChecked());
        }
        for (int i = 0; i < 3; i++) {
            // Choosing the menu items in the same order reaches the same modes, so the menu and
            // the indicator cycle agree on the mapping.
            h.menu(checks[i]);
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], h.service.getRepeatMode());
            assertTrue(h.menu().findItem(checks[i]).isChecked());
        }
    }

    @Test
    public void stopInTheMenu() {
        h.start(null);
        h.tap(0);
        h.menu(R.id.stop);
        assertTrue(h.service.isStopped());
        assertEquals(View.VISIBLE, h.view(R.id.play).getVisibility());
        assertEquals(View.GONE, h.view(R.id.pause).getVisibility());
        // Stop clears the row marker as well as the service state.
        assertFalse(marked(0));
    }

    private String sharedText() {
        // Takes the next activity start that Robolectric recorded, which must be a plain-text
        // SEND. Each call consumes one start.
        Intent sent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareInTheMenuSendsTheNowPlayingText() {
        h.start(null);
        h.tap(2);
        h.menu(R.id.share);
        // The shared text is listening_to filled with the title of the tapped track.
        assertEquals(h.app.getString(R.string.listening_to, titles[2]), sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        h.start(null);
        h.menu(R.id.goto_current_track);
        // Nothing was tapped, so this only reports that there is no current track.
        assertEquals(h.app.getString(R.string.no_current_track), AudioScreenHarness.toast());
    }

    private List<String> contextMenuTitles(int position) {
        // Reads the items through the menu's list adapter, in the order they are shown.
        ListView items = h.contextMenu(position).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void contextMenuOffersTheTrackActions() {
        h.start(null);
        int[] all = {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share};
        List<String> expected = new ArrayList<>();
        for (int id : all) expected.add(h.app.getString(id));
        assertEquals(expected, contextMenuTitles(1));
        // The first menu is closed so that the second request builds a new one.
        h.activity().closeContextMenu();
        TelephonyManager phone = h.app.getSystemService(TelephonyManager.class);
        // Without a phone radio the ringtone entry (index 1) is dropped, and the other entries
        // keep their order.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        expected.remove(1);
        assertEquals(expected, contextMenuTitles(1));
    }

    /** Track info of a row; Robolectric's removeDialog forgets a dialog without dismissing it. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Waits until dialog 2, track info, exists. By then progress dialog 3 must be gone from
        // the activity's dialogs.
        h.contextItem(position, R.string.audio_context_menu_track_info);
        h.await(() -> shadowOf(h.activity()).getDialogById(2) != null);
        assertNull(shadowOf(h.activity()).getDialogById(3));
        return shadowOf(h.activity()).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsProgressThenTheTrack() throws Exception {
        h.start(null);
        Dialog info = trackInfo(1);
        ProgressDialog progress = null;
        // The progress dialog is no longer registered under its id, so it is looked up among all
        // shown dialogs; the last ProgressDialog found is the one used.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        assertEquals(h.app.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        assertTrue(info.isShowing());
        assertEquals(titles[1], text(info, R.id.title_text));
        // The description comes from the screen's descriptions array at the same index as the row.
        assertEquals(h.array("descriptions")[1], text(info, R.id.description_text));
    }

    /** The ringtone goes through both permission steps; the others find them granted. */
    @Test
    public void trackBecomesRingtoneNotificationSoundAndAlarm() throws Exception {
        AppOpsManager ops = h.app.getSystemService(AppOpsManager.class);
        // The write-settings op is refused before the screen starts, so the ringtone request must
        // ask for it first.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AndromoActivity activity = h.start(null);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The first step is an explanation dialog, and its positive button leads to the settings
        // screen.
        assertEquals(h.app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.run();
        // Settings is opened for a result, with the action that manages write settings.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result returns, as if granted there, so on RESULT_OK the
        // screen moves on to the storage permission.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage ends the second step. The default ringtone is then set in the
        // background, so await polls until it is there.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        h.run();
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE) != null);

        // Rows 1 and 2 pass both steps straight away, because the op and storage are already
        // granted.
        h.contextItem(1, R.string.audio_context_menu_notification_sound);
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void shareOneTrack() {
        h.start(null);
        h.contextItem(1, R.string.audio_context_menu_share);
        assertEquals(h.app.getString(R.string.listening_to, titles[1]), sharedText());
    }

    @Test
    public void recreationKeepsTrackInfoAndStatusText() throws Exception {
        h.start(null);
        h.tap(0);
        trackInfo(1);
        // Recreation must keep the status text: the new instance still titles the track that was
        // playing.
        h.controller.recreate();
        h.run();
        // Robolectric's showDialog keeps no managed dialogs, so the framework saves none; this
        // is the restore Activity.restoreManagedDialogs does with a saved dialog 2
        h.activity().showDialog(2);
        Dialog info = shadowOf(h.activity()).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals(titles[0], h.text(R.id.track_title));

        // rotated while an asset's info loads (its loaders held back): the saved progress dialog
        // 3 is restored before the playlist is back, and the recreated screen loads that row's info
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the info load stays pending across the
        // recreation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        h.contextItem(2, R.string.audio_context_menu_track_info);
        h.controller.recreate();
        h.activity().showDialog(3);
        // The override is removed first, so the held tasks run on the real pool against the
        // recreated screen.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        h.await(() -> shadowOf(h.activity()).getDialogById(2) != null);
        // Row 2's title shows that the recreated screen loaded the row chosen before the rotation,
        // not row 1 from earlier.
        assertEquals(titles[2], text(shadowOf(h.activity()).getDialogById(2), R.id.title_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServedStatus() throws Exception {
        h.start(null);
        Dialog info = trackInfo(5);
        // AudioScreenHarness.STATUS: 2 listeners (2 unique), online, peak 3, max 32, 128 kbps
        String n = System.lineSeparator();
        // The title joins the stream's title and the served song title with a blank line between
        // them.
        assertEquals(titles[4] + n + n + "Song On Air", text(info, R.id.title_text));
        // Status lines are joined with the platform separator in a fixed order: status, current,
        // peak, max, bitrate.
        assertEquals(h.app.getString(R.string.metadata_status_online) + n
                + h.app.getString(R.string.metadata_current_listeners, 2, 2) + n
                + h.app.getString(R.string.metadata_peak_listeners, 3) + n
                + h.app.getString(R.string.metadata_max_listeners, 32) + n
                + h.app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    /** Leaving saves the expanded playlist; coming back loads it, even with the server gone. */
    @Test
    public void refreshExpandsAgainAndComingBackLoadsTheSavedPlaylist() {
        h.start(null);
        // With three episodes served, Refresh makes seven rows, and the third episode lands in row
        // 5.
        h.episodes = 3;
        h.menu(R.id.refresh);
        assertEquals("Episode 3", rowTitle(5));
        // Pausing, stopping and destroying the screen triggers the save. run lets the queued write
        // finish before the file is checked.
        h.controller.pause().stop().destroy();
        h.run();
        assertTrue(h.app.getFileStreamPath(h.screen.getSimpleName() + "_playlist.json").exists());
        // With the server stopped, the seven rows after the restart can only come from the saved
        // file.
        h.server.stop(0);
        h.start(null);
        assertEquals(7, h.list().getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(5));
    }

    /** With the server down the expansion fails, at the start and on Refresh: no rows, no crash. */
    @Test
    public void withoutTheServerTheExpansionFailsQuietly() {
        h.server.stop(0);
        h.start(null);
        // A failed expansion leaves no adapter at all, not an empty one.
        assertNull(h.list().getAdapter());
        h.menu(R.id.refresh);
        assertNull(h.list().getAdapter());
        assertEquals(h.app.getString(R.string.no_track), h.text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        // The AutoPlayTrack extra starts row 2 as soon as the screen comes up.
        h.start(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
        // stopped, then rotated: the launching intent's track is not started again
        h.menu(R.id.stop);
        // recreate keeps the same launching intent. The service still being stopped afterwards
        // shows the extra is acted on only once.
        h.controller.recreate();
        h.run();
        assertTrue(h.service.isStopped());
    }

    @Test
    public void mistakesInTheListAreHarmless() {
        AndromoActivity activity = h.start(null);
        // share with nothing playing
        h.menu(R.id.share);
        // Nothing is playing, so only the start of the listening_to text is checked.
        assertTrue(sharedText().startsWith(h.app.getString(R.string.listening_to, "")));
        // a context menu, or one of its actions, on a position without a track
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // One past the last row, a position with no track.
        int none = h.list().getAdapter().getItemCount();
        ((AudioListAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, none);
        assertEquals(0, menu.size());
        ((AudioListAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, 0);
        MenuItem share = menu.getItem(menu.size() - 1);
        // Reuses the share item's group with the bad position as the item id. The screen must
        // answer with an error toast and start no activity.
        activity.onContextItemSelected(menu.add(share.getGroupId(), none, 0, share.getTitle()));
        assertEquals(h.app.getString(R.string.error_could_not_get_selected_item), AudioScreenHarness.toast());
        assertNull(shadowOf(h.app).getNextStartedActivity());
        // a tap without a position
        ((AudioListAdapter.OnItemSelectedListener) activity).onItemSelected(-1);
        h.run();
        assertTrue(h.service.isStopped());
    }

    @Test
    public void aRefusedStepSetsNoSound() {
        AppOpsManager ops = h.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AndromoActivity activity = h.start(null);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.run();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        h.contextItem(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        // With the op allowed, the alarm request reaches the storage permission, which is denied
        // here.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        h.run();

        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted but reported removed, so the request stops with a toast that names
        // the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        h.contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(h.app.getString(R.string.unable_to_set_no_external_storage, h.app.getString(R.string.alarm_sound)),
                AudioScreenHarness.toast());
        // None of the three refusals started the ringtone service or set a default sound.
        for (Intent intent : h.started) assertFalse(intent.getComponent().getClassName().endsWith("SetRingtoneService"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
    }
}
