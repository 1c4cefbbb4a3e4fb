/*
 * IntentService queues the requests and runs them one at a time on its worker thread.
 * onStartCommand runs on the main thread and writes cancels into the concurrent map, which the
 * copy loop polls between reads. Each download streams into a ".part" file that is renamed over
 * TO_PATH only when complete. Every reply is a local broadcast whose action is BROADCAST plus the
 * event name, carrying all of the request's extras, so receivers can match a reply to its request.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other, and tells DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...).
 * A CANCEL request stops the downloads of its url asked for up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.";
    /**
     * Progress broadcasts are at most one per half second, however fast data arrives.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    // Cancel time by url
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted at once: the download it stops is running on the worker thread
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
            cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        // The cancel is still queued, and onHandleIntent skips it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp)
    {
        Long cancelTime = cancelled.get(url);
        // Example: a download requested at TIMESTAMP 100 is stopped by a cancel stamped 120 or
        // 100, but a later request for the same url at 150 runs. Entries are never removed, so the
        // newest cancel stamp for a url stays in force.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(Intent request, String event)
    {
        Intent localIntent = new Intent(BROADCAST + event);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied in, so replies echo FROM_URI, TO_PATH and every caller
        // extra.
        localIntent.putExtras(request);
        return localIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( ACTION_CANCEL.equals(intent.getAction()) )
            return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its url stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is the download
        if ( !intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists() )
        {
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));

        // Written beside the target and renamed when complete, so TO_PATH never holds a part
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s per read; a timeout is an IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if ( accept != null )
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other status becomes an ERROR whose message holds
            // the code.
            if ( code != HttpURLConnection.HTTP_OK )
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares the media type without parameters, lower-cased: "Text/HTML; charset=utf-8"
            // becomes "text/html", so entries in the list must be lower-case to match.
            if ( type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)) )
                throw new IOException("Unacceptable content type " + type);

            // -1 when the server sends no length; TOTAL_BYTES then carries -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk send a PROGRESS at once.
            long lastProgressTime = 0;
            boolean stopped;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before every read, so a cancel takes effect within one
                // buffer; the loop ends at end of stream, when read returns -1.
                while ( !(stopped = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) > 0 )
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if ( now - lastProgressTime >= PROGRESS_INTERVAL_MS )
                    {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            finally
            {
                // Both streams close before the file is checked or renamed, also when the copy
                // throws.
                out.close();
                in.close();
            }
            // A cancelled download leaves no file behind, not even a partial one.
            if ( stopped )
            {
                part.delete();
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
                return;
            }
            // Removes the old target so the rename puts the new file in its place.
            target.delete();
            if ( !part.renameTo(target) )
                throw new IOException("Unable to write " + toPath);
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Every failure, from connecting to renaming, removes the partial file and sends ERROR
            // with the exception's message.
            part.delete();
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            // Runs on every path, including the early cancel return.
            if ( connection != null )
                connection.disconnect();
        }
    }
}
