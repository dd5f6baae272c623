package com.cyralor.ratibalhaddadlengkap;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist the playlist manager hands it as the one for the player.
 */
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
