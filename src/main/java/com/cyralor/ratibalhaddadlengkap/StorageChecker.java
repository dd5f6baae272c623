package com.cyralor.ratibalhaddadlengkap;

import android.os.Environment;

final class StorageChecker
{
    /**
     * True when external storage, where the cache directory lies, is mounted for reading and
     * writing.
     */
    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
