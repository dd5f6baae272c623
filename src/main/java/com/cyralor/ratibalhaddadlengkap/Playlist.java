/*
 * Holds playlist fields and an ordered track list, filled one of two ways: the constructor that
 * takes a PlaylistFile copies them from the JSON that file's read parsed, and PlaylistExpander
 * fills a private instance track by track. PlaylistFile and PlaylistExpander each keep a volatile
 * state that another thread may set to CANCELLED; read and addTracks check it between steps, stop
 * early, and keep CANCELLED instead of overwriting it with RUNNING.
 */
package com.cyralor.ratibalhaddadlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes one as JSON in an app private file;
 * PlaylistExpander builds one from parallel arrays of track fields.
 */
public class Playlist
{
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String author;
    public String imageName;
    public String description;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist()
    {
    }

    /**
     * The playlist that file read.
     */
    Playlist(PlaylistFile file, Context context)
    {
        // Needs a read that ended DONE: before any read, or after a cancelled one, json is null
        // and this throws NullPointerException.
        JSONObject json = file.json;
        // optString gives an empty string for a missing key, so absent fields become empty rather
        // than null.
        id = json.optString("id");
        title = json.optString("title");
        author = json.optString("author");
        imageName = json.optString("imageName");
        description = json.optString("description");
        category = json.optString("category");
        JSONArray array = json.optJSONArray("tracks");
        // No tracks array gives no tracks, and elements that are not objects are skipped, so
        // tracks can be shorter than the array.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
        }
    }

    /**
     * A playlist file: reads one from an app private file, or writes the one it was made with,
     * together with the time of writing.
     */
    public static class PlaylistFile
    {
        enum FileState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the read loop.
         */
        volatile FileState state = FileState.PENDING;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistFile()
        {
        }

        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file. Content that is no playlist leaves
         * the state FAILED; a read whose state is set to CANCELLED stops.
         */
        void read(Context context, String name) throws IOException
        {
            // A cancel that came before the read is kept, so the loop below ends at once.
            if (! isCancelled()) state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
                char[] buffer = new char[4096];
                // Cancellation is checked before each chunk; the stream is still closed on the way
                // out.
                for (int n; ! isCancelled() && (n = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
            }
            // A cancelled read leaves json, timestamp and the CANCELLED state untouched.
            if (isCancelled()) return;
            try {
                json = new JSONObject(text.toString());
                // getLong throws when timestamp is missing, so valid JSON without it ends FAILED
                // with json already set.
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        void write(Context context, String name) throws IOException
        {
            // Sets RUNNING whatever the state was; nothing in write checks for cancellation.
            state = FileState.RUNNING;
            // Taken before the JSON is built; it is the timestamp field that read requires.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                // Needs the constructor that takes a playlist; the other leaves playlist null.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                String text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("imageName", playlist.imageName).put("description", playlist.description)
                        .put("category", playlist.category).put("tracks", tracks).toString();
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(text);
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // Wrapped as IOException, the one checked exception write declares, after state is
                // FAILED.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the given id, title and fields from parallel arrays of track files,
     * titles, descriptions and types, until it is cancelled.
     */
    public static class PlaylistExpander
    {
        enum ExpandState
        {
            PENDING, RUNNING, DONE, CANCELLED
        }

        volatile ExpandState state = ExpandState.PENDING;
        String author;
        String imageName;
        String description;
        String category;
        /**
         * Final, so build returns the same instance each time, with its fields copied again.
         */
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String title)
        {
            playlist.id = id;
            playlist.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (! isCancelled()) state = ExpandState.RUNNING;
            // Every array is indexed up to files.length, so each must be at least that long; a
            // cancel stops between tracks and keeps those added. Calls append, so two calls with 2
            // and 3 files give 5 tracks.
            for (int i = 0; i < files.length && ! isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build()
        {
            if (isCancelled()) return null;
            // Fields are copied only now, so values set on the expander any time before build
            // count.
            playlist.author = author;
            playlist.imageName = imageName;
            playlist.description = description;
            playlist.category = category;
            state = ExpandState.DONE;
            return playlist;
        }

        void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }
    }
}
