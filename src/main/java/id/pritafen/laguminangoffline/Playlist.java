/*
 * Stores an ordered track list with a current index that next() and previous() move through a
 * sequential or shuffled play order, according to the repeat mode. PlaylistExpander builds a
 * Playlist from string-array resources and can replace .m3u/.pls entries with the tracks those
 * lists name, fetched over HTTP. PlaylistLoader writes a Playlist to a private JSON file through
 * toJson and reads it back through fromJson, and both keep a volatile state that another thread
 * can set to cancelled. AudioService reads and writes playerState and the current index of the
 * playlist it plays.
 */
package id.pritafen.laguminangoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. The tracks
 * keep their list order; shuffling only changes the order next() and previous() walk them in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK affects only automatic advances. A manual next under ONE_TRACK moves on like OFF.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC expands playlist-type entries (.m3u/.pls URLs) into their tracks. */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the player moves on: the user asked (MANUAL) or a track completed (AUTOMATIC). */
    public enum Advance { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";

    /** Folder under assets/ that holds the bundled tracks. */
    private static final String ASSET_FOLDER = "audio";

    /**
     * isSameAs compares only this id, so two playlists with equal ids count as the same whatever
     * their tracks.
     */
    public String playlistId;
    public String playlistName;
    /**
     * AudioService opens asset tracks as folder + "/" + uri.
     */
    public String folder = ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState and by syncPlaylist; saved and restored with the JSON.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String author;
    public String artworkUri;
    public String description;
    public String genre;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. It is always -1 or a valid index, because the constructor and
     * setCurrentIndex allow nothing else.
     */
    private int currentIndex;
    /** Item indexes in shuffled play order; made by shuffle(). */
    private int[] order;

    Playlist(String playlistId, String playlistName, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.items = items;
        // The list is kept, not copied. PlaylistExpander.build passes a fresh copy, and fromJson
        // passes the list it has just built.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Callers run this before comparing playlists. A playlist holds no shared state, so there is
     * nothing to check.
     */
    public static void validate() {
    }

    /**
     * True when a track type of the resource arrays names a playlist to expand: the type
     * "playlist", or a remote .m3u/.pls file.
     */
    public static boolean needsExpansion(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);

        for (int i = 0; i < files.length; i++) {
            // A types array shorter than files gives "" for the missing entries, which are then
            // judged by their path alone.
            if (isPlaylistEntry(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistEntry(String type, String file) {
        AudioItem.Source source = AudioItem.Source.of(type);
        // The PLAYLIST type always expands and the ASSET type never does. Any other type expands
        // only by file extension.
        if (source == AudioItem.Source.PLAYLIST) {
            return true;
        }
        if (source == AudioItem.Source.ASSET) {
            return false;
        }
        // The query string is cut before the extension test, so "radio.PLS?sid=1" becomes
        // "radio.pls" and counts as a playlist.
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /** The entry at index, or "" past the end of a shorter array. */
    private static String at(String[] array, int index) {
        return index < array.length && array[index] != null ? array[index] : "";
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range, including -1, gives null instead of throwing.
        return hasIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; -1 means none. Other indexes out of range are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || hasIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when index is the current track, the one the player has loaded. */
    public boolean isCurrentIndex(int index) {
        return hasIndex(index) && index == currentIndex;
    }

    /** The audio cache key of a track: its uri. */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        // Null for an index out of range.
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that isSameItem matches, or -1 when none does.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive uri comparison.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id), whatever its tracks and state. */
    public boolean isSameAs(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // The order of the list matters: the same tracks in another order are not the same.
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks and the same current track. */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // This is not an equals override, so collections still compare playlists by identity.
        return isSameAs(playlist) && hasSameTracks(playlist) && currentIndex == playlist.currentIndex;
    }

    /** Makes a new random play order that starts at the current track, which stays current. */
    public void shuffle() {
        // The current track is left out of the shuffled part so that it can lead the new order.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);

        int[] shuffled = new int[items.size()];
        int position = 0;
        // With no current track (-1), every index is shuffled. For example, 4 tracks with current
        // 2 and rest shuffled to [3,0,1] give order [2,3,0,1].
        if (hasIndex(currentIndex)) {
            shuffled[position++] = currentIndex;
        }
        for (int index : rest) {
            shuffled[position++] = index;
        }
        // The order always has items.size() entries, which playOrder relies on when it decides
        // whether to reshuffle.
        order = shuffled;
    }

    /**
     * Moves to the previous track of the play order. From the first one it wraps to the last
     * under ALL_TRACKS; otherwise it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder);
        // No current track, or a current track missing from the order, selects the first track of
        // the order.
        if (position == -1) {
            currentIndex = playOrder[0];
        } else if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With sequential order over 3 tracks and current 0, ALL_TRACKS moves to 2, while OFF
            // and ONE_TRACK return false and keep 0.
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track of the play order. A completed track (AUTOMATIC) under ONE_TRACK
     * stays current. From the last track it wraps to the first under ALL_TRACKS; otherwise it
     * stays and returns false.
     */
    public boolean next(Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // This returns true without moving, and AudioService then replays the same index with a
        // rebuilt player.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder);
        // With position -1 (no current track) this selects the first entry of the order. With 3
        // tracks in sequence and current 2, position + 1 is 3, which is out of range.
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Only ALL_TRACKS wraps around. OFF, and ONE_TRACK on a manual advance, return false
            // at the end, so AudioService stops after the last track.
            currentIndex = playOrder[0];
        } else {
            return false;
        }
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A playlist switched to SHUFFLE without shuffle() (or loaded without an order)
            // gets its order now.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential order is rebuilt as 0..size-1 on every call, so nothing has to be stored for
        // it.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Returns -1 when the current track is not in the order, for example while currentIndex is -1.
     */
    private int positionOf(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fields that are null are left out, since put with null removes the key. fromJson reads them
     * back as null through optString(..., null), except track fields, which come back as "".
     */
    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("source", item.source.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }

        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("playlistId", playlistId);
        json.put("playlistName", playlistName);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("author", author);
        json.put("artworkUri", artworkUri);
        json.put("description", description);
        json.put("genre", genre);
        json.put("currentIndex", currentIndex);
        // The shuffled order is saved only once shuffle() has run, so a sequential playlist that
        // was never shuffled has no "order" key.
        if (order != null) {
            JSONArray shuffled = new JSONArray();
            for (int index : order) {
                shuffled.put(index);
            }
            json.put("order", shuffled);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * A missing "items", "source", "shuffleMode", "repeatMode", "playerState" or "currentIndex"
     * throws JSONException. An unknown enum name throws IllegalArgumentException from valueOf, and
     * load turns both into IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // optString without a default gives "" for a missing title or description.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            items.add(item);
        }

        Playlist playlist = new Playlist(json.optString("playlistId", null),
                json.optString("playlistName", null), items);
        // A file without "folder" gives null here instead of the default asset folder.
        playlist.folder = json.optString("folder", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
        playlist.author = json.optString("author", null);
        playlist.artworkUri = json.optString("artworkUri", null);
        playlist.description = json.optString("description", null);
        playlist.genre = json.optString("genre", null);
        // A saved index that is out of range is ignored, leaving the constructor's 0 (or -1 for an
        // empty list).
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        JSONArray shuffled = json.optJSONArray("order");
        // An order whose length does not match the tracks is dropped, and playOrder reshuffles
        // when SHUFFLE needs one.
        if (shuffled != null && shuffled.length() == items.size()) {
            playlist.order = new int[shuffled.length()];
            for (int i = 0; i < shuffled.length(); i++) {
                playlist.order[i] = shuffled.getInt(i);
            }
        }
        return playlist;
    }

    /**
     * Builds a playlist from the track resource arrays (files, titles, descriptions, types).
     * expand() fetches each playlist-type entry over HTTP and puts its tracks in its place; it is
     * meant for a worker thread, and cancel() may stop it from another thread.
     */
    public static class PlaylistExpander {

        /**
         * PENDING becomes RUNNING in expand, then DONE or FAILED. cancel() can set CANCELLED at
         * any point, and expand never overwrites that state.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int TIMEOUT_MILLIS = 15000;

        public String playlistId;
        public String playlistName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String artworkUri;
        public String description;
        public String genre;

        /**
         * setResources and expand both append here, so calling both, or calling either twice,
         * concatenates the tracks.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * Volatile so that cancel() on another thread sees the connection fetch is using and can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        /** An expander whose playlist id is the name of the context's class (the screen). */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /** Adds the tracks of the four string arrays as they are, without fetching anything. */
        public PlaylistExpander setResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);

            // Titles, descriptions or types shorter than files give "" for the missing entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.of(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; under ExpandMode.AUTOMATIC each playlist-type entry is
         * fetched and replaced by the tracks it lists. A failed fetch fails the whole expansion
         * (build() then gives null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // A cancel that comes before expand makes it add nothing at all.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;

            // The loop ends as soon as a fetch fails or cancel() runs, so the entries after that
            // point are not added.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String type = at(types, i);
                if (expandMode == ExpandMode.AUTOMATIC && isPlaylistEntry(type, files[i])) {
                    try {
                        items.addAll(fetch(files[i], at(titles, i), at(descriptions, i)));
                    } catch (IOException | RuntimeException e) { // cancel() mid-read may raise either
                        // An exception caused by cancel() disconnecting the fetch is not counted
                        // as a failure; state stays CANCELLED.
                        if (state != State.CANCELLED) {
                            Log.w(TAG, "Unable to expand " + files[i], e);
                            state = State.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.Source.of(type)));
                }
            }

            // A FAILED or CANCELLED state is kept, so build() returns null for both.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A PENDING expander, one that only had setResources, still builds a playlist.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // The items are copied, so a later expand or setResources on this expander does not
            // change a playlist already built.
            Playlist playlist = new Playlist(playlistId, playlistName, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.author = author;
            playlist.artworkUri = artworkUri;
            playlist.description = description;
            playlist.genre = genre;
            return playlist;
        }

        /** Stops an expansion, also one waiting on the network. */
        public void cancel() {
            state = State.CANCELLED;
            // The connection is read once into a local, so fetch clearing the field at the same
            // moment cannot cause a null dereference here.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private List<AudioItem> fetch(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Published before any network call, so a cancel while connecting or reading can
            // disconnect it.
            connection = conn;
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                // Only 200 is accepted; other 2xx codes and redirects fail the expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }

                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // Lines are trimmed and blank lines dropped, so the parsers see only content
                    // lines.
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }

                // A first line of "[playlist]", in any case, selects PLS. Anything else, an empty
                // body included, is parsed as M3U, and an empty body gives no tracks.
                boolean pls = !lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0));
                return pls ? parsePls(base, lines, title, description)
                        : parseM3u(base, lines, title, description);
            } finally {
                // Cleared before disconnecting, so a cancel after this point finds no connection
                // to close.
                connection = null;
                conn.disconnect();
            }
        }

        /** #EXTINF:seconds,title lines name the entry that follows them. */
        private static List<AudioItem> parseM3u(URL base, List<String> lines, String title,
                                                String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String entryTitle = null;
            // -1 marks an entry with no #EXTINF, which track() turns into a STREAM.
            int entryLength = -1;

            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Takes the text between "#EXTINF:" and the comma. For "#EXTINF:245,Song" the
                    // length is 245 and the title is "Song".
                    String info = comma >= 0 ? line.substring(8, comma) : line.substring(8);
                    // Only the first word counts, so "-1 tvg-id=x" gives -1, and a non-number also
                    // gives -1.
                    entryLength = parseLength(info.trim().split("\\s+")[0]);
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    // Relative entries are resolved against the list's own URL. A malformed one
                    // throws MalformedURLException and fails the whole expansion.
                    tracks.add(track(new URL(base, line).toString(), entryTitle, entryLength, title,
                            description));
                    // The #EXTINF data is reset after use, so it applies to the next entry only.
                    entryTitle = null;
                    entryLength = -1;
                }
            }
            return tracks;
        }

        /** FileN=, TitleN= and LengthN= keys, in order of N. */
        private static List<AudioItem> parsePls(URL base, List<String> lines, String title,
                                                String description) throws IOException {
            // The map is keyed by N, so entries come out in numeric order: File2 comes before
            // File10.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                // Keys are matched case-insensitively by prefix. "NumberOfEntries" and "Version"
                // match none of the prefixes and are skipped.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                        : key.startsWith("length") ? 2 : -1;
                if (field == -1) {
                    continue;
                }
                int number;
                try {
                    // The rest of the key after its prefix must be a number. "file" with no
                    // digits, or "title2x", is skipped.
                    number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = entries.get(number);
                if (entry == null) {
                    entry = new String[3];
                    entries.put(number, entry);
                }
                // When the same key appears twice, the later value replaces the earlier one.
                entry[field] = value;
            }

            List<AudioItem> tracks = new ArrayList<>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null) {
                    // Entries that have a title or length but no File key are dropped.
                    tracks.add(track(new URL(base, entry[0]).toString(), entry[1],
                            entry[2] != null ? parseLength(entry[2]) : -1, title, description));
                }
            }
            return tracks;
        }

        private static int parseLength(String length) {
            try {
                return Integer.parseInt(length);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * An entry with a known length is a remote file; one without (-1, as radio lists give)
         * is a live stream. Untitled entries take the title of the list's resource entry.
         */
        private static AudioItem track(String uri, String entryTitle, int length, String title,
                                       String description) {
            // A length of 0 also becomes a STREAM, since only a positive length marks a remote
            // file.
            return new AudioItem(uri, entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                    description, length > 0 ? AudioItem.Source.URL : AudioItem.Source.STREAM);
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files. Loads and
     * saves run on the caller's (worker) thread; another thread may set state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set by another thread is seen by a save or load running on the
         * worker.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved (System.currentTimeMillis()). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Writes the playlist and the time of saving to file. */
        public void save(Context context, String file) throws IOException {
            // A save ignores an earlier CANCELLED and runs anyway, but finish() then leaves the
            // CANCELLED state in place.
            state = State.SAVING;
            try {
                long now = System.currentTimeMillis();
                // The whole JSON is built in memory before the file is opened, so a JSONException
                // leaves an existing file untouched.
                byte[] data = playlist.toJson(now).toString().getBytes("UTF-8");
                // openFileOutput with MODE_PRIVATE replaces any earlier content of the file.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // timestamp changes only after a complete write, and then equals the value stored
                // in the file.
                timestamp = now;
                finish(State.DONE);
            } catch (JSONException e) {
                // The JSON error is wrapped in an IOException, so callers handle a single
                // exception type.
                finish(State.FAILED);
                throw new IOException("Unable to write playlist " + file, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * Reads the playlist and its timestamp from file; a missing file throws
         * FileNotFoundException, an unreadable one IOException. Does nothing once cancelled.
         */
        public void load(Context context, String file) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.LOADING;
            try {
                // The whole file is read into memory before it is parsed.
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        data.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }

                // The text is parsed fully before the state is checked, so a cancel during the
                // read discards the result instead of aborting it.
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // A cancelled load leaves playlist and timestamp as they were before the load.
                if (state != State.CANCELLED) {
                    playlist = loaded;
                    timestamp = json.getLong("timestamp");
                    finish(State.DONE);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException covers enum names in the file that do not exist.
                finish(State.FAILED);
                throw new IOException("Unable to read playlist " + file, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** Sets the end state unless the job was cancelled meanwhile. */
        private void finish(State end) {
            // Once CANCELLED is set, neither DONE nor FAILED can replace it.
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /** The playlist loaded (or given to be saved). */
        public Playlist getPlaylist(Context context) {
            // Null before a successful load on a loader made without a playlist. The context is
            // not used.
            return playlist;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
