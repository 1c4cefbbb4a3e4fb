/*
 * Holds an ordered list of audio items with a current position, and builds such lists in three
 * ways. Builder reads string-array resources without touching the network. PlaylistExpander does
 * the same but also downloads RSS feeds, on whatever thread calls addTracks. PlaylistLoader reads
 * back the JSON that its own write method produced. Builder and PlaylistExpander share createItem,
 * which maps an entry's type token to an item source, and entry, which lets the parallel arrays
 * differ in length. advance, previous and shuffle only move currentIndex, and getItem returns null
 * for any index out of range, so an empty list or a stray index reads as "no current item".
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index. The id is the owning activity's class name
 * and the title the playlist's key; the two together identify a playlist (matches).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The type token of an entry whose file is a podcast RSS feed URL, expanded by PlaylistExpander. */
    private static final String EXPANDABLE_TYPE = "podcast";

    /**
     * Compared together with title by matches, and saved under "id" by PlaylistLoader.
     */
    public String id;
    /**
     * PlaylistLoader writes and reads this under the JSON name "key", and Builder fills it from
     * its key field.
     */
    public String title;
    /**
     * Saved and restored by PlaylistLoader; neither builder sets it.
     */
    public String folder;
    /**
     * This field and the three below are filled only by PlaylistExpander.build from its public
     * fields; PlaylistLoader neither writes nor reads them.
     */
    public String author;
    public String description;
    public String category;
    public String imageUrl;
    /**
     * Stored and persisted with the playlist; shuffle() reorders the items whatever this value is.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not saved by PlaylistLoader, so a playlist read from a file starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Every creator passes in a fresh list, so this playlist owns it; shuffle reorders it in
     * place.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex stores any value without a check, so readers go through getItem or
     * isValidIndex rather than indexing items directly.
     */
    private int currentIndex;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // An empty list starts with no current item (-1), and a non-empty one starts on its first
        // item.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public static void initialize() {
    }

    /**
     * Reports true as soon as any entry of the type array is "podcast". Such a list needs
     * PlaylistExpander, because Builder skips those entries.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (EXPANDABLE_TYPE.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** The item of one array entry; null for an expandable entry. */
    private static AudioItem createItem(String file, String title, String description, String type) {
        AudioItem.Source source;
        if ("asset".equals(type)) {
            source = AudioItem.Source.ASSET;
        } else if ("file".equals(type)) {
            source = AudioItem.Source.WEB_FILE;
        } else if ("stream".equals(type)) {
            source = AudioItem.Source.LIVE_STREAM;
        } else if (EXPANDABLE_TYPE.equals(type)) {
            return null;
        } else {
            // Any file starting with "http" counts as a web file, and that includes "https".
            source = file.startsWith("http") ? AudioItem.Source.WEB_FILE : AudioItem.Source.ASSET;
        }
        return new AudioItem(file, title, description, source);
    }

    /**
     * Lets the title, description and type arrays be shorter than the file array. A missing
     * position reads as null, and a null array reads as all nulls.
     */
    private static String entry(String[] array, int index) {
        return (array != null && index < array.length) ? array[index] : null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        // Stays false for every index while the stored current index is out of range, such as -1
        // on an empty list.
        return index == getCurrentIndex() && isValidIndex(index);
    }

    public String uriAt(int index) {
        // Returns null for an out-of-range index, so callers can pass getCurrentIndex() without
        // checking it first.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares with AudioItem.matches rather than equals, and returns the first matching position
     * or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares uri strings exactly. TextUtils.equals treats two nulls as equal, so a null uri
     * finds the first item that has none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: equal id and title. */
    public boolean matches(Playlist other) {
        // TextUtils.equals lets two null ids, or two null titles, count as equal.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
    }

    /** The same playlist with the same current index and the same items in the same order. */
    public boolean contentEquals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Runs from cheap to costly: identity, then id and title, then the current index, and only
        // then the item-by-item walk.
        return matches(playlist) && currentIndex == playlist.currentIndex && isSameInstance(playlist);
    }

    /** True when other holds matching items in this order, so it needs no shuffle of its own. */
    public boolean isSameInstance(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Checking sizes first lets the loop below index other.items with this list's positions.
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the items in a random order; the current item stays the current one. */
    public void shuffle() {
        // The current item is captured before the reorder and found again afterwards by
        // items.indexOf. When there is no current item, currentIndex is left unchanged.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Selects the next item; past the last one it wraps to the first unless repeat is OFF. */
    public void advance(AdvanceReason reason) {
        // The reason argument is not read. With three items at index 2, repeat OFF leaves the
        // index at 2, while ONE_TRACK and ALL_TRACKS both wrap it to 0. An index of -1 moves to 0
        // in every mode.
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF || currentIndex < 0) {
            currentIndex = 0;
        }
    }

    /** Selects the previous item; before the first one it wraps to the last unless repeat is OFF. */
    public void previous() {
        // Mirrors advance. With three items at index 0, the index wraps to 2 only when repeat is
        // on, but from -1 it goes to 2 in every mode.
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF || currentIndex < 0) {
            currentIndex = items.size() - 1;
        }
    }

    /** Builds a playlist from the four parallel track arrays, or an empty shell without them. */
    public static class Builder {

        /**
         * Becomes the built playlist's title.
         */
        public String key;
        /**
         * Becomes the built playlist's id; a null id is allowed, and matches treats two null ids
         * as equal.
         */
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Items collect across calls to withResources; build copies the list, so each built
         * playlist owns its own copy and later calls do not change it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        /** One item per entry; expandable entries are left to PlaylistExpander (no network here). */
        public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // All four arrays are read up front. The file array sets the count, and entry fills
            // the gaps in the others with nulls.
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                AudioItem item = createItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
                // createItem returns null for podcast entries, which are skipped here. Positions
                // in the built list can therefore differ from positions in the arrays.
                if (item != null) {
                    items.add(item);
                }
            }
            return this;
        }

        public Playlist build() {
            // The author, description, category, imageUrl and folder fields stay null here,
            // because only PlaylistExpander fills the first four.
            Playlist playlist = new Playlist(id, key, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist on a worker thread from the track arrays, fetching each podcast feed and
     * adding one web-file item per RSS item with an enclosure.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until addTracks starts, then DONE or FAILED when it ends; a cancel does not
         * change this state.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED }

        public String author;
        public String description;
        public String category;
        public String imageUrl;

        private final String id;
        private final String title;
        /**
         * Filled in array order, with the items of each feed placed where that feed's entry stood.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Both flags are volatile, so a thread polling isPending, isRunning or isCancelled sees
         * what the worker thread wrote.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Blocks the calling thread while every feed downloads. The first failing feed stops the
         * whole run with FAILED; items added before it stay in the list, but build then returns
         * null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                // A cancel stops the run before the next entry, yet state still ends DONE.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = entry(types, i);
                    if (EXPANDABLE_TYPE.equals(type)) {
                        addFeed(files[i]);
                    } else {
                        // createItem returns null only for the podcast type, and the branch above
                        // takes that type, so no null is added here.
                        items.add(createItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                state = State.DONE;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        /**
         * Walks an RSS document with a pull parser and turns each item element that has an
         * enclosure url into one WEB_FILE item, carrying that item's title and description.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // getResponseCode opens the connection, and any final status other than 200 fails
                // the whole run.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding itself.
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosureUrl = null;
                // Without this flag, the channel's own title and description, which come before
                // any item, would be taken as an item's fields.
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            inItem = true;
                            // Resetting the fields at each item start keeps one item's title,
                            // description or url from carrying into the next.
                            itemTitle = itemDescription = enclosureUrl = null;
                        } else if (inItem && "title".equals(name)) {
                            // nextText leaves the parser on the end tag, so the loop's next()
                            // carries on after the element.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            // Reads the url attribute in no namespace. A later enclosure in the
                            // same item replaces an earlier one, and an item with none is left
                            // out.
                            enclosureUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosureUrl != null) {
                            items.add(new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.Source.WEB_FILE));
                        }
                    }
                }
            } finally {
                // Runs even when the status check or the parser throws.
                connection.disconnect();
            }
        }

        /** The expanded playlist, or null when the expansion failed, was cancelled or did not run. */
        public Playlist build() {
            // cancelled is checked as well as state, because a cancel during addTracks still
            // leaves state at DONE.
            if (state != State.DONE || cancelled) {
                return null;
            }
            // Copies the items, so later addTracks calls do not change this playlist; shuffle and
            // repeat keep their defaults.
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        /**
         * Only sets the flag. Work in progress stops at its next parser event or entry, and a
         * network read that is already blocked is not interrupted.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in internal storage:
     * {"timestamp", "id", "key", "folder", "currentIndex", "shuffleMode", "repeatMode", "items": [...]}.
     */
    public static class PlaylistLoader {

        /**
         * The loader never sets CANCELLED itself; it comes only through the public state field,
         * and start and finish keep it once it is set.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch, either stamped by the last successful write or read from
         * the file; 0 until one of those happens.
         */
        public long timestamp;

        /**
         * Comes from the constructor for write, and readFile replaces it only when a read
         * succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; content that is no playlist leaves the loader FAILED. */
        public void readFile(Context context, String fileName) throws IOException {
            // A cancelled loader reads nothing and keeps its previous playlist.
            if (!start()) {
                return;
            }
            String text;
            try (FileInputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before any JSON is parsed.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                // The state is set before the rethrow, so callers get both the exception and
                // FAILED.
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // A cancel ends this loop early. The items read so far still become the stored
                // playlist, and finish leaves state at CANCELLED.
                for (int i = 0; i < array.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(object, "uri"), optString(object, "title"),
                            optString(object, "description"), AudioItem.Source.valueOf(object.getString("source")));
                    item.album = optString(object, "album");
                    item.artist = optString(object, "artist");
                    item.year = optString(object, "year");
                    items.add(item);
                }
                // The JSON "key" becomes the title. Without "currentIndex", the index is 0, or -1
                // for no items; a stored index is not range-checked.
                Playlist read = new Playlist(optString(json, "id"), optString(json, "key"), items);
                read.folder = optString(json, "folder");
                read.setCurrentIndex(json.optInt("currentIndex", read.getCurrentIndex()));
                // shuffleMode, repeatMode and timestamp are required: if any is missing, a
                // JSONException ends the read as FAILED.
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed read keeps the previous
                // playlist.
                playlist = read;
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist read by readFile. */
        public Playlist createPlaylist(Context context) {
            // Returns the constructor's playlist, or null, until a read succeeds; the context is
            // not read.
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String fileName) throws IOException {
            // Requires a playlist from the constructor; the no-argument constructor leaves it
            // null.
            if (!start()) {
                return;
            }
            try {
                // The time is taken once, so the file's timestamp and this loader's timestamp
                // field agree.
                long now = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose put value is null. Null fields are therefore
                    // simply absent, and optString reads them back as null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("key", playlist.title).put("folder", playlist.folder)
                        .put("currentIndex", playlist.getCurrentIndex())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Wrapped because the method declares only IOException; the state is already
                // FAILED.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** PENDING to RUNNING; false when the loader was cancelled first. */
        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            // Any state other than CANCELLED, including DONE or FAILED, starts again, so one
            // loader can be reused.
            state = LoaderState.RUNNING;
            return true;
        }

        /** A cancel that came in while running stays. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static String optString(JSONObject object, String name) {
            // isNull covers JSON null as well as a missing key, so neither comes back as the text
            // "null".
            return object.isNull(name) ? null : object.optString(name, null);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
