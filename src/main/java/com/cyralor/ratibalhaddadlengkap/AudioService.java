package com.cyralor.ratibalhaddadlengkap;

/**
 * Keeps the playlist that the playlist manager loaded or expanded as the one for the player.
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
