package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    /** Starts the service with the extras the screens give it and waits for its answer. */
    private void setAsRingtone(String uri, String folder) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Track One", "", AudioItem.Source.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int before = answers.size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && answers.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void assetBecomesTheDefaultRingtoneAndMissingAssetAnswersError() throws Exception {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        setAsRingtone("track1.mp3", "Audio450647");
        assertEquals(P + "RINGTONE_SET", answers.get(0));
        ContentResolver resolver = app.getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri row;
        try (Cursor c = resolver.query(table, new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            row = ContentUris.withAppendedId(table, c.getLong(0));
            assertEquals("Track One", c.getString(1));
            assertEquals(1, c.getInt(2));
            assertEquals(Environment.DIRECTORY_RINGTONES + "/", c.getString(3));
        }
        try (InputStream asset = app.getAssets().open("Audio450647/track1.mp3"); InputStream written = resolver.openInputStream(row)) {
            assertArrayEquals(asset.readAllBytes(), written.readAllBytes());
        }
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // set again: its row is replaced, not doubled; a missing asset leaves no row
        setAsRingtone("track1.mp3", "Audio450647");
        assertEquals(P + "RINGTONE_SET", answers.get(1));
        setAsRingtone("Audio450647/missing.mp3", null);
        assertEquals(P + "ERROR", answers.get(2));
        try (Cursor c = resolver.query(table, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
