package com.cyralor.ratibalhaddadlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService to the private file of that
 * name, then broadcasts SAVED with FILENAME; with no map, or when the write fails, ERROR. It is
 * started with startForegroundService, so it works in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startInForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        String filename = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyralor.ratibalhaddadlengkap.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME", filename));
    }

    /**
     * Puts a service that writes cache files in the foreground, with a notification on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static void startInForeground(Service service, int id)
    {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
    }
}
