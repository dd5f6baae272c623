package com.cyralor.ratibalhaddadlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being current. SET_DOWNLOADED takes
 * the map registered under AUDIO_CACHE_FILENAME, else the one in that private file (a new map
 * when there is none), marks KEY downloaded at PATH and writes the file, then broadcasts SAVED
 * with the request's extras; ERROR with them when the file can't be read or written. It is
 * started with startForegroundService, so it works in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null
                || ! "com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts it.
                }
            }
            map.setPath(key, intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.PATH"));
            map.markDownloaded(key, true);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
