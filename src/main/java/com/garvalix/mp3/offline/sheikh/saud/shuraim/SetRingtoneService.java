/*
 * Each start command queues one request on a single worker thread. The worker reads the extras,
 * copies the track's bytes from the app's assets or its URL, registers the copy and sets it as the
 * default for the chosen type. The broadcast and stopSelf(startId) sit in a finally block, so
 * every request answers once even if setRingtone throws. Passing startId means the service stops
 * only after its latest request.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes a track the default ringtone, notification sound or alarm (AUDIO_ITEM, AUDIO_FOLDER,
 * RINGTONE_TYPE 1, 2 or 4): puts its audio in the shared Ringtones, Notifications or Alarms
 * folder, registered in MediaStore (from API 29 written through the row MediaStore gives, before
 * that copied to the file its _data names), and answers with the local broadcast RINGTONE_SET, or
 * ERROR when that fails, having deleted what it wrote. Requests run one after another off the
 * main thread.
 */
public class SetRingtoneService extends Service {

    /**
     * Prefixes both the intent extra names and the broadcast action names.
     */
    private static final String PREFIX = "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.";

    /**
     * A single thread, so two requests that write the same file name never run at once.
     */
    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdown still runs requests already queued; it only refuses new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean set = false;
                try {
                    set = setRingtone(intent);
                } finally {
                    // set stays false when setRingtone throws, so the answer is then ERROR.
                    final String action = set ? "RINGTONE_SET" : "ERROR";
                    LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(new Intent(PREFIX + action));
                    stopSelf(startId);
                }
            }
        });
        // The system does not redeliver the intent if the process dies before the request runs.
        return START_NOT_STICKY;
    }

    private boolean setRingtone(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE. Any value other than 2 or 4 picks the Ringtones folder.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(folderName);
        // The file is named after the last path segment of the item's uri, so ".../quran/001.mp3"
        // is stored as 001.mp3, and two tracks with the same last segment share one file.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the lower-cased extension, so "A.MP3" looks up "mp3"; a name
        // without a dot uses the whole name as the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase()));
        // For types 1, 2 and 4, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        // Set as soon as MediaStore holds a row, so the catch block can delete the row of a failed
        // copy.
        Uri uri = null;
        try {
            // An asset is looked up under the folder when one is given: folder "tracks" with uri
            // "001.mp3" opens "tracks/001.mp3". Any other source is opened as a URL stream.
            final InputStream in = item.isAsset()
                    ? getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                final OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore makes the file; a row refers to it by name and folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
                    // On API 29 and up the row must exist first, because the output stream is
                    // opened from the row's uri.
                    uri = register(resolver, values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                            file.getName(), folderName + "/");
                    out = resolver.openOutputStream(uri);
                } else {
                    // The result of mkdirs is not checked; a missing folder surfaces as an
                    // IOException from FileOutputStream.
                    dir.mkdirs();
                    out = new FileOutputStream(file);
                }
                try {
                    final byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Each stream closes in its own finally block, out before in, so neither is
                    // left open when the copy fails.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Before API 29 the row is registered only after the file is complete, so a failed
            // copy leaves no row.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = register(resolver, values, MediaStore.MediaColumns.DATA + "=?", path);
            }
            // uri is non-null here, because register throws rather than return null.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (uri != null) {
                // Deletes the row, if one was registered, before the copy or after it.
                resolver.delete(uri, null, null);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before API 29 the file itself is also deleted by its path, since it was written
                // directly.
                file.delete();
            }
            return false;
        }
    }

    /** Registers a sound, in place of the rows that selection finds: a sound set before is registered again, not twice. */
    private static Uri register(ContentResolver resolver, ContentValues values, String selection, String... args) throws IOException {
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Finds earlier rows with the same name and folder (API 29 and up) or the same _data path
        // (older), and deletes each by its id before inserting.
        final Cursor old = resolver.query(table, new String[] { BaseColumns._ID }, selection, args, null);
        if (old != null) {
            while (old.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
            }
            old.close();
        }
        final Uri uri = resolver.insert(table, values);
        if (uri == null) {
            // Turning a null insert into an IOException sends it through setRingtone's cleanup and
            // the ERROR answer.
            throw new IOException("MediaStore did not register " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }
}
