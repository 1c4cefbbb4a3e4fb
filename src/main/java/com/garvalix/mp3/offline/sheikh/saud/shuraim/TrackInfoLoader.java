/*
 * Fetches a stream server's status page and turns it into a TrackInfo. doInBackground derives the
 * page URL from the stream URL, reads the whole body and parses it. On any failure it records an
 * error code and returns TrackInfo.empty(). The url and error fields carry the outcome to
 * onPostExecute, which reports any error and then always calls onTrackInfo once.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's one-line status page, http://host:port/7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class TrackInfoLoader extends MetadataTask<String, TrackInfo> {

    /** Told about each run that was not cancelled. */
    public interface Listener {

        /** Once per run; TrackInfo.empty() when the status could not be read. */
        void onTrackInfo(TrackInfo info);

        /** Before onTrackInfo when the run failed. url is the one given to execute. */
        void onError(String url, int code);
    }

    /** The server has no status page. Lasting. */
    static final int NO_STATUS_PAGE = -1;
    /** The server could not be reached. Transient. */
    static final int UNREACHABLE = -2;
    /** The status page could not be read. Lasting. */
    static final int UNREADABLE = -3;

    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;
    private String url;
    /**
     * Zero means no error. Only doInBackground sets it, and onPostExecute reads it.
     */
    private int error;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        url = params[0];
        try {
            final URL stream = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                // SHOUTcast servers send the page, not the stream, only to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any answer other than 200 counts as a server without a status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NO_STATUS_PAGE;
                    return TrackInfo.empty();
                }
                final StringBuilder page = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined without separators, so a page broken over lines is parsed as
                // one string.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
                reader.close();
                final TrackInfo info = parse(page.toString());
                if (info == null) {
                    error = UNREADABLE;
                    return TrackInfo.empty();
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // MalformedURLException is an IOException too, so a stream URL that cannot be parsed
            // is also reported as UNREACHABLE.
            error = UNREACHABLE;
            return TrackInfo.empty();
        }
    }

    /** The body with its HTML tags removed, split into the seven fields; null when it does not fit. */
    private static TrackInfo parse(String page) {
        // With limit 7, commas after the sixth stay in the title. "<body>2,1,3,32,2,128,Song,
        // Live</body>" loses its tags and gives bitrate 128 and description "Song, Live". Six
        // fields or fewer give null.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, the stream status, is stored in online as a number.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.description = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onError comes first, so the listener knows that the empty info which follows is a
        // failure.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onTrackInfo(info);
    }
}
