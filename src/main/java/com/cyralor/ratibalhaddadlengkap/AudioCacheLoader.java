package com.cyralor.ratibalhaddadlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it with AudioCacheService under
 * that name, then broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * can't be read. Each broadcast carries the request's extras, FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        String filename = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        String result;
        try {
            map.load(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent)
                        .putExtra("com.cyralor.ratibalhaddadlengkap.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.MERGE_AND_DELETE", false)));
    }
}
