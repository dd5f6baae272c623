/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action names the result. Load reads a file
 * into a Playlist, turning it down when older than a maximum age, and on success stores it in a
 * static current playlist shared by every instance and caller. Expand rebuilds that current
 * playlist with tracks from string-array resources and can then save it; save writes the current
 * playlist to a named file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query methods can read progress from any context. Cancel
 * requests are acted on in onStartCommand on the main thread by flagging the reader or expander in
 * flight.
 */
package com.cyralor.ratibalhaddadlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584944291_b5e90f9fc4_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * and onDestroy checks it so a file being written is not marked cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request, on the main thread, while onHandleIntent reads it on the
     * worker thread, hence volatile; nothing clears it, so later load and expand requests handled
     * by this instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Reader or writer of the request in progress, kept in a field so onStartCommand and onDestroy
     * can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * SharedPreferences file holding the last status under the STATUS key, written by saveStatus
     * and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager";

    private static final String ACTION_LOAD = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.action.CANCEL";

    /**
     * Receivers must register for these exact strings; all of them start with the value getPrefix
     * returns.
     */
    private static final String PLAYLIST_LOADED = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and do not start with getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";

    /**
     * Replaced only after a successful load or expand and read by expand and save, with no
     * synchronization between the worker thread and static callers.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1584944291_b5e90f9fc4_PlaylistManager() {
        super("Audioplayer_1584944291_b5e90f9fc4_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; without this extra onHandleIntent
     * would use one day.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the read was cancelled or failed, the file is
     * stale, missing or unreadable. On success the status becomes FRESH and AudioService is told;
     * STALE, NOT_FOUND and ERROR_LOADING mark the other outcomes, while a cancelled or failed read
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName,
            long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;
        try {
            // Taken before the read so the time spent reading does not count toward the file's
            // age.
            final long currentTime = System.currentTimeMillis();
            playlistFile.read(this, fileName);

            if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                return null;
            }

            final long fileAge = currentTime - playlistFile.timestamp;
            if (maxAgeMillis > 0) {
                // A negative age means a timestamp in the future and also counts as stale; with
                // maxAgeMillis 86,400,000, a file written 90,000,000 ms ago gives STALE.
                if (fileAge < 0 || fileAge > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives the status last committed by any instance, or UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loading does not count as busy; only saving and expanding do.
     */
    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a read that is still pending or running as cancelled, but not while a save is in
     * progress, and cancels any pending or running expansion.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can pass null when it restarts the service; there is nothing to do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // One day in milliseconds when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);

            // The error broadcast leaves out the file name when it is null.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                 
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Cancellation is checked before the null result, so a cancelled read is reported as
            // CANCELLED_LOADING rather than as not loaded.
            if (cancelled || 
                playlistFile != null && playlistFile.isCancelled() ||
                expander != null && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries why loading stopped: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                // the read failed without throwing.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent); 
                return;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist left by an earlier load or expand.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                
                return;
            }

            final String playlistId = playlist.id;
            // Each id must name a string array; the four arrays are handed to addTracks together.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves only when the extra is true and the name is not empty; a null name passes this
            // test and savePlaylist then reports ERROR_SAVING.
            final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // Checked before any resource work so a cancelled service does no building.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            final Resources resources = getResources();
            if (resources != null) {
                // Assigned before building so a cancel arriving on the main thread can stop the
                // expander mid-build; metadata is copied from the current playlist.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(trackTypesResId);

                expander.author = playlist.author;
                expander.imageName = playlist.imageName;
                expander.description = playlist.description;
                expander.category = playlist.category;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
            }

            // A cancel during the build wins over a null result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                
                return;
            }

            // Order: status, AudioService, current playlist, broadcast, then the optional save,
            // which moves the status on to SAVING and SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (savePlaylist) {
                savePlaylist(expandedPlaylist, fileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or name is
            // missing.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued, so a cancel
     * reaches work that is already running. The cancel intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new PlaylistFile wrapping the playlist, kept in playlistFile like a read; a
     * null playlist or a null or empty name gives ERROR_SAVING with no write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        try {
            playlistFile.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            
        }
    }

    /**
     * Updates the field and the stored copy together; commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent); 
    }

    /**
     * The status extra is the current status; the file name and playlist id are added only when
     * not null.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Common prefix of the preferences name and every action and broadcast string in this class.
     */
    public static String getPrefix() {
        return "com.cyralor.ratibalhaddadlengkap.Audioplayer_1584944291_b5e90f9fc4.PlaylistManager.";
    }
}
