/*
 * Holds one screen's tracks in a private list, with a current index that is either a valid
 * position or -1. It also keeps the repeat and shuffle modes and the player state that
 * AudioService mirrors into it. previous() and advance() move that index under the repeat mode,
 * and toJson() and fromJson() carry every field and track through JSON. PlaylistBuilder collects
 * tracks from resource or string arrays, puts the tracks it fetches over HTTP in place of m3u and
 * RSS entries, and build() turns the result into a Playlist. PlaylistStorage saves a playlist as a
 * header line plus its JSON and loads it back in two steps, open() then read(), under a state that
 * another thread may set to CANCELLED.
 */
package com.torvilia.nickyjamxremix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen with the current track and the play modes. shuffle() reorders the
 * tracks themselves; advance() and previous() go through them in list order.
 */
public class Playlist {
    /**
     * OFF stops at either end, ONE_TRACK replays the current track when it ends, and ALL_TRACKS
     * wraps round at both ends.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * SHUFFLE takes effect when PlaylistBuilder.build() calls shuffle(); setting this field on a
     * Playlist later reorders nothing.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {AUTOMATIC}

    /** Why the player moves on: MANUAL (next button) or COMPLETED (the track ended). */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** Asset folder of the tracks named in the resource arrays (src/main/assets/audio). */
    static final String ASSET_FOLDER = "audio";

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by AudioService in setPlaylist and on each setState, and saved with the playlist.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Asset folder that AudioService puts before an asset item's uri; "" means the uri is the
     * whole asset path.
     */
    public String folder = "";
    public String id;
    public String name;
    public String description;
    public String author;
    public String coverImage;
    public String category;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any index outside the list.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // Copied, so later changes to the caller's list move no index here.
        this.items = new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Guards the no-track case: isCurrentIndex(-1) is false even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Returns the first track that isSameAs matches, or -1.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    /**
     * Matches uris with equals; a null uri finds nothing, not even a track whose uri is null.
     */
    public int indexOfUri(String uri) {
        if (uri != null)
            for (int i = 0; i < items.size(); i++)
                if (uri.equals(items.get(i).uri))
                    return i;
        return -1;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Puts the tracks in random order; the current track stays current. */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        // After the shuffle, the remembered track is found again with List.indexOf, which compares
        // by equals; with no current track the index stays -1.
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** Same tracks in the same order. */
    public boolean hasSameItemsAs(Playlist other) {
        // A null or differently sized playlist is unequal before any track is compared.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /** Same playlist, e.g. the saved and the expanded copy of one screen's list. */
    public boolean isSameSource(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same playlist with the same tracks in the same order and the same current track. */
    public boolean isEqualTo(Object o) {
        // Not an equals override, so collections and hash maps do not use it.
        return o instanceof Playlist && isSameSource((Playlist) o) && hasSameItemsAs((Playlist) o)
                && currentIndex == ((Playlist) o).currentIndex;
    }

    /**
     * Moves to the track before the current one; false at the first track unless ALL_TRACKS
     * wraps round to the last. With no current track the last one is taken.
     */
    public boolean previous() {
        // An empty list has no track to move to, whatever the mode.
        if (items.isEmpty())
            return false;
        // With three tracks, 2 goes to 1 and 0 goes to 2 under ALL_TRACKS, else the call returns
        // false; -1 (no track) goes to 2 in any mode.
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1)
            currentIndex = items.size() - 1;
        else
            return false;
        return true;
    }

    /**
     * Moves to the next track; false at the last track unless ALL_TRACKS wraps round to the
     * first. ONE_TRACK keeps the current track when it ends, but the next button still moves on.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // On completion under ONE_TRACK this returns true without moving, and AudioService plays
        // the same current track again; with no current track it steps as in the other modes.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
            return true;
        // With three tracks, -1 goes to 0 and 1 goes to 2; 2 goes to 0 under ALL_TRACKS, else the
        // call returns false and the index stays 2.
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
        else
            return false;
        return true;
    }

    /** Nothing to wait for: the playlists are handed over on the main thread. */
    public static void prepareSync() {
    }

    /** True when any entry of the type array is a playlist file or a feed to fetch. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        final Resources r = context.getResources();
        final String[] types = r.getStringArray(typesArrayRes);
        // Only indices present in both arrays are checked, so a type without a file entry is
        // ignored.
        final int count = Math.min(types.length, r.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++)
            if (AudioItem.Type.fromName(types[i]).isExpandable())
                return true;
        return false;
    }

    /**
     * Android's JSONObject.put drops the key when the value is null, so null fields are simply
     * absent and fromJson's optString defaults bring them back as null.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("description", description);
        json.put("author", author);
        json.put("coverImage", coverImage);
        json.put("category", category);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("playerState", playerState.name());
        // Saved as it is; fromJson passes it through setCurrentIndex, so an index beyond the saved
        // list comes back as -1.
        json.put("currentIndex", currentIndex);
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            final JSONObject o = new JSONObject();
            o.put("uri", item.uri);
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("type", item.type.name());
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Throws JSONException when items, a track's type, or a mode or state name is missing; an
     * unknown name makes valueOf throw IllegalArgumentException instead.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        final JSONArray array = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        final Playlist p = new Playlist(items);
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        // A file without a folder gets "", the same default as a new Playlist.
        p.folder = json.optString("folder", "");
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.coverImage = json.optString("coverImage", null);
        p.category = json.optString("category", null);
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        p.setCurrentIndex(json.getInt("currentIndex"));
        return p;
    }

    /**
     * Makes a Playlist from the four resource arrays of a screen (files, titles, descriptions,
     * types). addTracks also fetches the entries of type "playlist" (m3u) and "feed" (RSS) and puts
     * their tracks in their place; it runs on a worker thread and cancel() stops it.
     */
    public static class PlaylistBuilder {
        /**
         * Used for both the connect and the read, so a fetch that stalls for 15 s throws an
         * IOException and fails build().
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String author;
        public String coverImage;
        public String category;

        private final String name;
        private String folder = "";
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by addTracks or build, so isPending turns false once either has begun.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Written by cancel() on the main thread and read in the fetch and parse loops on the
         * worker thread.
         */
        private volatile boolean cancelled;
        /**
         * Set when addTracks meets an I/O or parse error that no cancel caused; build() then
         * returns null.
         */
        private boolean failed;
        /**
         * The connection of the fetch under way, null between fetches, so cancel() can break it
         * off.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // The context is not used; id and name stay null.
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            final Resources r = context.getResources();
            final String[] f = r.getStringArray(files);
            final String[] t = r.getStringArray(titles);
            final String[] d = r.getStringArray(descriptions);
            final String[] y = r.getStringArray(types);
            // Tracks from the resource arrays are asset files in ASSET_FOLDER; no entry is
            // expanded here.
            folder = ASSET_FOLDER;
            for (int i = 0; i < f.length; i++)
                items.add(new AudioItem(f[i], entry(t, i), entry(d, i), AudioItem.Type.fromName(entry(y, i))));
            return this;
        }

        /** Adds the entries, fetching the tracks of each playlist file and feed; a failed fetch fails build(). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            folder = ASSET_FOLDER;
            try {
                // A cancel stops the loop before the next entry; tracks already added stay in
                // items, but build() returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                    if (!type.isExpandable())
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    else
                        fetch(files[i], type, entry(descriptions, i));
                }
            } catch (IOException | XmlPullParserException e) {
                // After cancel(), such errors come from the broken connection and do not count as
                // a failure.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } catch (RuntimeException e) {
                // cancel() disconnecting under a running request can surface as one of these
                if (!cancelled)
                    throw e;
            } finally {
                // Cleared on every exit, a rethrown RuntimeException included.
                running = false;
            }
            return this;
        }

        /** Null after a failed or cancelled addTracks. */
        public Playlist build() {
            started = true;
            // A failure and a cancel both give null; a build without addTracks uses what
            // fromResources collected.
            if (failed || cancelled)
                return null;
            final Playlist p = new Playlist(items);
            p.id = playlistId;
            p.name = name;
            p.folder = folder;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.description = description;
            p.author = author;
            p.coverImage = coverImage;
            p.category = category;
            // The current index is still -1 here, so shuffle only reorders.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from the main thread; a fetch under way is broken off. */
        public void cancel() {
            // The flag is set before the disconnect, so addTracks treats the exception that the
            // disconnect causes as a cancel.
            cancelled = true;
            // Read once into a local, as fetch may set the field to null between the check and the
            // disconnect.
            final HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        private static String entry(String[] array, int i) {
            // Null for a null array or an index past its end.
            return array != null && i < array.length ? array[i] : null;
        }

        private void fetch(String url, AudioItem.Type type, String description) throws IOException, XmlPullParserException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before connecting, so cancel() can break off even the connect and the wait
            // for the response.
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                // Only 200 is accepted; 204 or any other code throws, which fails the build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                try (InputStream in = c.getInputStream()) {
                    if (type == AudioItem.Type.FEED)
                        readFeed(in);
                    else
                        readM3u(in, description);
                }
            } finally {
                // Cleared before the disconnect, so cancel() no longer reaches a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** m3u: "#EXTINF:seconds,title" lines name the URL line that follows. */
        private void readM3u(InputStream in, String description) throws IOException {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String title = null;
            String line;
            while (!cancelled && (line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // "#EXTINF:215,Band - Song" gives the title "Band - Song"; a line without a
                    // comma gives no title.
                    title = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(line, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                            description, AudioItem.Type.FILE));
                    // An #EXTINF title names only the URL line right after it.
                    title = null;
                }
            }
        }

        /** RSS: each <item> with an <enclosure url> is a track with its <title> and <description>. */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            String title = null;
            String text = null;
            String url = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(parser.getName())) {
                        inItem = true;
                        // Each item starts empty, so one item's title or text never passes to the
                        // next.
                        title = text = url = null;
                    } else if (inItem && "title".equals(parser.getName()))
                        title = parser.nextText().trim();
                    else if (inItem && "description".equals(parser.getName()))
                        text = parser.nextText().trim();
                    else if (inItem && "enclosure".equals(parser.getName()))
                        url = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // Items without an enclosure url are dropped.
                    if (url != null)
                        items.add(new AudioItem(url, title, text, AudioItem.Type.FILE));
                }
            }
        }
    }

    /**
     * The playlist file in getFilesDir(): a header line (JSON with the save time lastModified),
     * then the playlist as JSON. open() reads the header, read() the playlist. Setting state to
     * CANCELLED from another thread stops a load; a header that cannot be parsed leaves
     * hasFailed() true.
     */
    public static class PlaylistStorage {
        /**
         * PENDING becomes RUNNING at open() or write(), then DONE or FAILED; CANCELLED is set from
         * outside.
         */
        public enum StorageState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Moves the state only by compareAndSet, so a CANCELLED stored by another thread is never
         * replaced by DONE or FAILED.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistStorage, StorageState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStorage.class, StorageState.class, "state");

        /**
         * Must stay volatile, as the field updater requires; other threads set CANCELLED here
         * directly.
         */
        public volatile StorageState state = StorageState.PENDING;
        /**
         * Milliseconds since the epoch, taken from the header by open().
         */
        public long lastModified;

        /**
         * Only write() uses it; the no-argument constructor, used for loading, leaves it null.
         */
        private final Playlist playlist;
        /**
         * Everything after the header line; null until open() has parsed the header.
         */
        private String body;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            // Only the first call on a PENDING storage does anything; later calls, or calls after
            // a cancel, return at once.
            if (!STATE.compareAndSet(this, StorageState.PENDING, StorageState.RUNNING))
                return;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"))) {
                final String header = reader.readLine();
                final StringBuilder text = new StringBuilder();
                String line;
                // A cancel stops the read between lines; the header is still parsed afterwards.
                while (state == StorageState.RUNNING && (line = reader.readLine()) != null)
                    text.append(line).append('\n');
                // A missing header reads as "", which JSONObject rejects, so an empty file ends
                // FAILED, like a header without lastModified.
                lastModified = new JSONObject(header != null ? header : "").getLong("lastModified");
                body = text.toString();
                // Fails, and so leaves CANCELLED in place, when a cancel came during the read.
                STATE.compareAndSet(this, StorageState.RUNNING, StorageState.DONE);
            } catch (JSONException e) {
                // A bad header is not thrown, only recorded for hasFailed(); I/O errors are also
                // rethrown.
                STATE.compareAndSet(this, StorageState.RUNNING, StorageState.FAILED);
            } catch (IOException e) {
                STATE.compareAndSet(this, StorageState.RUNNING, StorageState.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file; null when cancelled. */
        public Playlist read(Context context) throws IOException {
            // read() needs an earlier open() that parsed the header.
            if (body == null)
                throw new IOException("not opened");
            try {
                final Playlist result = fromJson(new JSONObject(body));
                // A cancel after open() discards the parsed playlist.
                return isCancelled() ? null : result;
            } catch (JSONException e) {
                // Only a DONE storage turns FAILED; a cancelled one stays CANCELLED.
                STATE.compareAndSet(this, StorageState.DONE, StorageState.FAILED);
                throw new IOException(e);
            }
        }

        /** A save is finished even when cancelled meanwhile. */
        public void write(Context context, String filename) throws IOException {
            // The result is not checked: a storage already DONE or CANCELLED still writes, and its
            // state then stays as it was.
            STATE.compareAndSet(this, StorageState.PENDING, StorageState.RUNNING);
            // FileOutputStream replaces any earlier file of that name.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8")) {
                writer.write(new JSONObject().put("lastModified", System.currentTimeMillis()).toString());
                // open() relies on this newline, and JSONObject.toString() puts no line break
                // inside the header.
                writer.write('\n');
                writer.write(playlist.toJson().toString());
                STATE.compareAndSet(this, StorageState.RUNNING, StorageState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, StorageState.RUNNING, StorageState.FAILED);
                // JSON errors are wrapped, so callers catch one exception type.
                throw new IOException(e);
            } catch (IOException e) {
                STATE.compareAndSet(this, StorageState.RUNNING, StorageState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }
    }
}
