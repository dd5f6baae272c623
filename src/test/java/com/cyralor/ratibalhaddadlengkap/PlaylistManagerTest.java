/*
 * Tests the playlist manager service by running its SAVE, LOAD, EXPAND and CANCEL actions and
 * waiting for the broadcast each ends with. A playlist is set as current, saved to an app file,
 * then cleared and loaded back to check that every field survives the round trip. Other cases
 * cover a missing or too old file, expansion from resource arrays with an optional save, a save
 * without a name, and a load after a cancel. Action and broadcast names come from the manager's
 * prefix, while extra names are fixed strings.
 */
package com.cyralor.ratibalhaddadlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String BROADCAST = Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.getPrefix() + "broadcast.";
    private static final String EXTRA = "com.cyralor.ratibalhaddadlengkap.PlaylistManager.extra.";

    /**
     * JUnit creates a new test instance for each test, so each gets its own service and its own
     * broadcast recorder.
     */
    private final ServiceController<Audioplayer_1584944291_b5e90f9fc4_PlaylistManager> host =
            Robolectric.buildService(Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.class).create();
    private final List<Intent> got = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    /**
     * The FILENAME extra may be null, as in the CANCEL call.
     */
    private static Intent action(String action, String fileName)
    {
        return new Intent(Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.getPrefix() + "action." + action)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs the intent and returns the broadcast it ends with. */
    private Intent run(Intent intent, String broadcast) throws Exception
    {
        // Cleared first, so find only sees broadcasts from this run.
        got.clear();
        host.withIntent(intent).startCommand(0, 1);
        Host.pumpUntil(Host.arrived(got, BROADCAST + broadcast));
        return Host.find(got, BROADCAST + broadcast);
    }

    /**
     * One track, with every playlist and track field set, so the round trip below checks each
     * field.
     */
    private static Playlist playlist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("ratib", "Evening ratib");
        expander.author = "Author";
        expander.imageName = "cover";
        expander.description = "Read after sunset";
        expander.category = "dhikr";
        return expander.addTracks(new String[] {"1.mp3"}, new String[] {"One"}, new String[] {"First"},
                new String[] {"audio"}).build();
    }

    @Test
    public void aSavedPlaylistLoadsBackFresh() throws Exception
    {
        Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("p.json", run(action("SAVE", "p.json"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing the current playlist ensures the values checked after loading come from the
        // file.
        Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.createLoadIntent(Host.app(), "p.json"), "PLAYLIST_LOADED");
        assertEquals("ratib", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("ratib", "Evening ratib", "Author", "cover", "Read after sunset", "dhikr"), List.of(
                playlist.id, playlist.title, playlist.author, playlist.imageName, playlist.description, playlist.category));
        Playlist.Track track = playlist.tracks.get(0);
        assertEquals(List.of("1.mp3", "One", "First", "audio"), List.of(track.file, track.title, track.description, track.type));
        // A successful load records the status FRESH and is no longer loading.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.readStatus(Host.app()));
        assertFalse(Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.isLoading(Host.app()));
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception
    {
        Intent missing = run(action("LOAD", "none.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.setCurrentPlaylist(playlist());
        run(action("SAVE", "old.json"), "PLAYLIST_SAVED");
        // The 20 ms wait makes the file older than the 5 ms MAX_AGE, so the load reports STALE
        // instead of loading it.
        Thread.sleep(20);
        Intent stale = run(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception
    {
        Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.setCurrentPlaylist(playlist());
        // Titles, files, descriptions and track types come from four parallel array resources; the
        // current playlist keeps its metadata, and its tracks are replaced by one track for each
        // title.
        Intent expand = action("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand, "PLAYLIST_SAVED");
        assertEquals("ratib", Host.find(got, BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] titles = Host.app().getResources().getStringArray(R.array.playlist_titles);
        Playlist expanded = Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("Author", expanded.author);
        // Expanding also hands the same playlist object to AudioService.
        assertSame(expanded, AudioService.playlist);

        // The expanded playlist was saved with SAVE_AFTER_EXPANDING, so loading it back gives the
        // same track titles.
        run(action("LOAD", "expanded.json"), "PLAYLIST_LOADED");
        assertEquals(titles[2], Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void savingWithoutANameAndLoadingAfterCancelEndInError() throws Exception
    {
        Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.setCurrentPlaylist(playlist());
        // An empty file name ends the save with ERROR and the status ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(action("SAVE", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));

        // A CANCEL sent before the load makes that load end with ERROR and CANCELLED_LOADING, and
        // the status is kept for readStatus.
        host.withIntent(action("CANCEL", null)).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", run(action("LOAD", "p.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1584944291_b5e90f9fc4_PlaylistManager.readStatus(Host.app()));
    }
}
