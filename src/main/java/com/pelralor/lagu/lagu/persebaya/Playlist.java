package com.pelralor.lagu.lagu.persebaya;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen's list, the current one among them, and how the player moves on from
 * it. Playlists with the same id are the same list, however often they are built or loaded.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceType {
        /**
         * The user asked for the next track: the list wraps around at its end.
         */
        MANUAL,
        /**
         * A track ended: the next one follows the repeat mode.
         */
        COMPLETION
    }

    /**
     * Counts the playlists built; written by build and read by beginSync, so that a playlist
     * built on a manager's worker thread is seen whole by the thread that then compares it.
     */
    private static volatile int builtCount;

    /**
     * isSameAs compares only this, so it must stay stable across builds and saves.
     */
    String id;
    /**
     * The assets folder the list's asset tracks are in.
     */
    String folder;
    String author;
    String description;
    String link;
    String image;
    PlaylistSource source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no track is chosen. setCurrentIndex does not check its argument.
     */
    private int currentIndex = -1;
    /**
     * The order of the track indices in shuffle mode, starting with the track current when it was
     * shuffled.
     */
    private List<Integer> order;

    /**
     * The list is kept as given; build passes its own copy.
     */
    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /**
     * Returns the number of playlists built so far; callers use it to see every playlist handed
     * over to them before they compare it.
     */
    static int beginSync() {
        return builtCount;
    }

    /**
     * Whether the resource arrays name a playlist address, which must be fetched to be played.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // Stops at the shorter array. An unknown type name throws IllegalArgumentException from
        // valueOf, and an empty file entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the asset path of a file in a folder; without a folder the file is at the top.
     */
    static String assetPath(String folder, String file) {
        // assetPath("songs", "a.mp3") gives "songs/a.mp3"; a null or empty folder gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    int size() {
        return items.size();
    }

    /**
     * Returns the track at the index, or null for an index outside the list.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Returns the index of the current track, or -1 before one is chosen.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Chooses the current track; in shuffle mode a new order is dealt that starts with it.
     */
    void setCurrentIndex(int index) {
        // An index outside the list is kept as it is, and getCurrentItem then returns null.
        currentIndex = index;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the index of this very item, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity, not equality, so an equal track built separately is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first track with this file or address, or -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicates, the first matching index wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the other playlist is the same list, by its id.
     */
    boolean isSameAs(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other object is this very playlist instance.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Whether the other playlist holds the same tracks in the same order.
     */
    boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deals a new random order of the tracks, which starts with the current one.
     */
    void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes by value where remove(int) would remove by position: order
            // [2, 0, 1] with current 1 becomes [1, 2, 0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in the order of the shuffle mode. After a completed track,
     * ONE_TRACK stays on it and only ALL_TRACKS wraps from the last track to the first; a manual
     * advance always wraps. Returns false when there is no next track.
     */
    boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only on completion; a manual advance still moves on.
        if (type == AdvanceType.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so the advance goes to position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // With 3 tracks and the last current, position 3 is past the end: a completion stops
            // unless ALL_TRACKS, while a manual advance goes to 0.
            if (type == AdvanceType.COMPLETION && repeatMode != RepeatMode.ALL_TRACKS) {
                // The current index stays unchanged when there is no next track.
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one, wrapping from the first to the last.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2, which wraps to the last track.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /**
     * Returns where the track index stands in the play order, -1 for no track.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A new order is dealt when none exists yet or it does not cover every track.
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order.indexOf(index);
    }

    private int indexAt(int position) {
        // Callers run positionOf first, which deals an order in shuffle mode.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Builds a playlist from resource arrays, expanding the entries that are playlist addresses.
     */
    public static class PlaylistExpander {

        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        private final String id;
        /**
         * The assets folder; becomes the playlist's folder.
         */
        String path;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The screen the list belongs to; with the path it makes the id of a new list.
         */
        String className;
        String author;
        String link;
        String description;
        String image;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistStore.TaskState state = PlaylistStore.TaskState.PENDING;

        /**
         * Starts a new list of the context's screen.
         */
        public PlaylistExpander(Context context) {
            // The id stays null, so build makes one from this class name and the path.
            this(null, null);
            className = context.getClass().getName();
        }

        /**
         * Starts another build of an existing list.
         */
        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds a track for each entry; a playlist address is fetched and its entries are added
         * instead. Stops between entries once cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistStore.TaskState.RUNNING;
            // The other arrays must be at least as long as files. Once cancelled, the tracks added
            // so far stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    addEntries(files[i], titles[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // A cancel leaves the state CANCELLED rather than FINISHED.
            if (!isCancelled()) {
                state = PlaylistStore.TaskState.FINISHED;
            }
            return this;
        }

        /**
         * Adds the entries of the M3U or PLS playlist at the address, titled as the playlist
         * gives them or else with the playlist's own title. An address that cannot be read adds
         * none.
         */
        private void addEntries(String address, String title, String description) {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            Map<String, String> plsEntries = new HashMap<String, String>();
            String entryTitle = title;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new URL(address).openStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    Matcher pls = PLS_ENTRY.matcher(line);
                    if (pls.matches()) {
                        // A later line with the same key replaces the earlier value.
                        plsEntries.put(pls.group(1).toLowerCase() + pls.group(2), pls.group(3));
                    } else if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Artist - Song" gives "Artist - Song". Without a comma,
                        // indexOf gives -1 and the whole line is taken.
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!line.startsWith("#") && line.contains("://")) {
                        entries.add(new AudioItem(line, entryTitle, description, AudioItem.TrackType.URL));
                        // An EXTINF title applies to the next entry only.
                        entryTitle = title;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Entries read before the failure are dropped too, since entries are added to the
                // tracks only at the end.
                return;
            }
            // PLS entries are taken from file1 upward and stop at the first gap: file1, file2 and
            // file4 add two tracks.
            for (int n = 1; plsEntries.containsKey("file" + n); n++) {
                String plsTitle = plsEntries.get("title" + n);
                entries.add(new AudioItem(plsEntries.get("file" + n), plsTitle != null ? plsTitle : title,
                        description, AudioItem.TrackType.URL));
            }
            // M3U entries come before PLS entries from the same address.
            items.addAll(entries);
        }

        /**
         * Returns the playlist of the tracks added so far; a new list's id is made of its class
         * name and path.
         */
        Playlist build() {
            // The items are copied, so later additions do not change a built playlist. A new list
            // of MainActivity with path "songs" gets the id "….MainActivity/songs", and a null
            // path gives ".../null".
            Playlist playlist = new Playlist(id != null ? id : className + "/" + path, new ArrayList<AudioItem>(items));
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.image = image;
            // Written last, so a thread that reads the new count through beginSync sees the fields
            // set above.
            builtCount++;
            return playlist;
        }

        void cancel() {
            state = PlaylistStore.TaskState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistStore.TaskState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistStore.TaskState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStore.TaskState.RUNNING;
        }
    }

    /**
     * Keeps a playlist as JSON in the app's files: its id, folder, header fields, current index,
     * tracks and the time it was saved.
     */
    public static class PlaylistStore {

        public enum TaskState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        volatile TaskState state = TaskState.PENDING;
        /**
         * When the playlist was written, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist of the file. Throws FileNotFoundException when there is no such file
         * and IOException when it holds no playlist.
         */
        void read(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            try {
                // The app's private files directory, the same place openFileOutput writes to in
                // write.
                File file = context.getFileStreamPath(fileName);
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // A folder that was null when written is absent from the file and comes back as
                // null.
                PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("folder", null));
                expander.author = json.optString("author", null);
                expander.link = json.optString("link", null);
                expander.description = json.optString("description", null);
                expander.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    // A null field is dropped when written, and optString without a default reads
                    // it back as "".
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    expander.items.add(item);
                }
                Playlist loaded = expander.build();
                // Set directly, so no shuffle order is dealt and the index is not checked against
                // the track count.
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // Assigned only once everything has been parsed, so a failed read never leaves a
                // half-read playlist.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown track type name.
                throw new IOException("No playlist in " + fileName, e);
            } finally {
                // A state set elsewhere during the read, such as CANCELLED, is left alone.
                if (state == TaskState.RUNNING) {
                    state = playlist != null ? TaskState.FINISHED : TaskState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist to the file, stamped with the current time.
         */
        void write(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // A put with a null value leaves the key out, and read gives null or "" for it.
                JSONObject json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                        .put("author", playlist.author).put("link", playlist.link)
                        .put("description", playlist.description).put("image", playlist.image)
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = TaskState.FINISHED;
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException("Cannot write the playlist to " + fileName, e);
            }
        }

        /**
         * Returns the playlist read or given.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        boolean isFailed() {
            return state == TaskState.FAILED;
        }

        boolean isPending() {
            return state == TaskState.PENDING;
        }

        boolean isRunning() {
            return state == TaskState.RUNNING;
        }
    }
}
