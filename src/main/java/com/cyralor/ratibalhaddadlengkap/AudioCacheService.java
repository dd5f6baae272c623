/*
 * Keeps an audio download cache for the app: a map of entries, each keyed by a source uri, with a
 * status, a downloaded flag and a local path. The map is swapped and merged per cache file name
 * and kept in a static registry. The service starts helper services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and learns their results through local
 * broadcasts, which it turns into its own AudioCache broadcasts. Every started download raises a
 * foreground counter that its outcome lowers again, and reaching zero removes the notification and
 * saves unsaved changes. onCreate must run before anything that broadcasts, since it sets up the
 * LocalBroadcastManager and the receivers.
 */
package com.cyralor.ratibalhaddadlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind and call the AudioCacheApi methods on the instance, or send intents whose
 * action onStartCommand dispatches. State is kept in plain fields that are read and written from
 * both paths and from the broadcast receivers below.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file the current map belongs to, empty until selectCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent has no name, and startDownload
     * passes it to FileDownloader so the receiver can tell whether a result belongs to this cache.
     */
    String currentFile = "";

    /**
     * Attached to every map the service adopts and detached in onDestroy, so a delete reported by
     * the map becomes a DELETED broadcast or an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.EntryDeleteListener entryDeleteListener = new AudioCacheMap.EntryDeleteListener()
    {
        @Override
        public void onEntryDeleted(String file, String path, boolean success)
        {
            if (success) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map all accessors work on. It is replaced by selectCache and mergeCache and set to null
     * in onDestroy, which is why each public accessor checks it for null and falls back to a
     * default value. Its status listener is attached only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), entryDeleteListener);

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static registry from cache file name to map, shared by every instance and kept after the
     * service is destroyed. It is created lazily by registerCacheMap, and a ConcurrentHashMap is
     * used so that code on other threads can read entries while they are being replaced.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the save now running, or empty when none is. startSaver refuses a second save of the
     * same name, and the saver receiver accepts a result only for this name before clearing it.
     */
    private String savingFile;
    /**
     * Name of the load now running, or empty when none is; it plays the same guard role for
     * loadCache and the loader receiver.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends with SAVED, CANCELLED or ERROR; it is cleared when
     * that load, or a direct load of the same file, starts.
     */
    private String pendingSaveFile = "";

    /**
     * Start time of the last save whose SAVED broadcast was accepted.
     */
    private long lastCacheTime;
    /**
     * Time of the last status change, load or merge; hasUnsavedChanges compares it with
     * lastCacheTime.
     */
    private long lastChangeTime;
    /** When the running save started; SAVED makes it lastCacheTime. */
    private long savingTime;

    /**
     * Uris whose download was started or reported as running and whose outcome has not been
     * handled yet. The set is null while empty. Each entry stands for one raise of
     * foregroundCount, and removing the entry on an outcome goes together with one
     * decrementForeground.
     */
    private Set<String> pendingDownloads;

    /**
     * The four receivers are non-null only between onCreate and onDestroy; the null checks in
     * onCreate prevent registering a receiver twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of showForeground calls not yet matched by decrementForeground. The foreground
     * notification stays up while it is above zero.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    /**
     * Created lazily and reused, so progress updates and new downloads change one notification
     * instead of building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional second listener; statusForwarder calls it after broadcasting each status change
     * when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * The most entries a cache map keeps.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }

    /**
     * Makes file the current cache. With nothing registered under it, a fresh empty map of
     * getMaxCacheSize entries is registered and an asynchronous load is started, so the map stays
     * empty until LOADED arrives. Otherwise the registered map gets this service's listeners and
     * is adopted. When merge is set, merge is first called on it with the map that was current.
     */
    final void selectCache(String file, boolean merge)
    {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), entryDeleteListener);
            cacheMap.statusListener = statusForwarder;
            // Registered before the load starts, so lookups by this name made during the load
            // reach this map.
            registerCacheMap(file, cacheMap);
            // When LOADED arrives for this file while it is still current, the loader receiver
            // calls selectCache again, and that call takes whatever map is registered under the
            // name at that time.
            loadCache(file);
        } else {
            map.deleteListener = entryDeleteListener;
            map.statusListener = statusForwarder;
            // Merging is skipped when the registered map is already current, so a map is never
            // merged into itself.
            if (merge && cacheMap != null && map != cacheMap) map.merge(cacheMap);
            cacheMap = map;
        }
        // Set in both branches after cacheMap changes, so currentFile names the file the current
        // map belongs to.
        currentFile = file;
    }

    /**
     * Handles LOADED with MERGE_AND_DELETE. The map registered under another file is merged with
     * the current map and adopted, then registered under currentFile, and the other file is
     * deleted and dropped. For example, with currentFile "a" and a map registered under "b", b's
     * map receives a's entries and becomes the map for "a", while "b" is deleted from disk,
     * flagged not found and unregistered. Returns true only when a map was registered under the
     * given name.
     */
    private boolean mergeCache(String file)
    {
        // A name equal to currentFile is refused, because the steps below delete and unregister
        // the file merged from, which would then be the current cache itself.
        if (file != null && file.length() > 0 && ! file.equals(currentFile)) {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map != null) {

                map.deleteListener = entryDeleteListener;
                map.statusListener = statusForwarder;
                if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                }

                cacheMap = map;

                // The adopted map is filed under the current name, so later lookups and saves of
                // currentFile find the merged data.
                registerCacheMap(currentFile, cacheMap);

                // getFileStreamPath resolves the bare name inside the app's private files
                // directory; the delete runs on a background task and its result is ignored.
                File thisFile = getFileStreamPath(file);
                String thisPath = thisFile.getAbsolutePath();
                if (thisFile.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) { }
                    }).execute(thisPath);
                }
                // Records the merged-away file in the "AudioCacheService" preferences before its
                // registry entry goes.
                markNotFound(this, file);
                AudioCacheService.clearCacheMap(file);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry instead of storing it; a null or empty name is ignored, and the
     * registry is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    private static void clearCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Stores true under the key "notfound_" followed by the name; apply writes the change to disk
     * in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Runs when the foreground count drops to zero and in onDestroy, and saves the current map
     * under currentFile only if a change came after the last confirmed save.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves without checking for changes; the SAVE_CACHE action makes that check itself when
     * ONLY_IF_CHANGED is set.
     */
    final void saveCache(String file)
    {
        startSaver(file, cacheMap);
    }

    private void startSaver(String file, AudioCacheMap cacheMap)
    {
        if (file != null && file.length() > 0) {
            if (cacheMap != null) {
                // A save of the same name already running makes this call do nothing. A different
                // name starts at once and replaces savingFile, so the result for the earlier name
                // is then no longer matched by the saver receiver.
                if (! file.equals(savingFile)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    // The saver intent carries only the name, so the map is registered under that
                    // name first.
                    registerCacheMap(file, cacheMap);
                    saveIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME", file);
                    savingFile = file;
                    // Taken before the saver starts. For example, a save started at 1000 and a
                    // change at 1500 leave lastChangeTime 1500 above lastCacheTime 1000 once SAVED
                    // arrives, so the change is still treated as unsaved.
                    savingTime = System.currentTimeMillis();
                    // ContextCompat uses startForegroundService on Android O and later and
                    // startService before that.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    final void loadCache(String file)
    {
        if (file != null && file.length() > 0) {
            // A second request for the file being loaded is dropped until that load reports back.
            if (! file.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME", file);
                loadingFile = file;
                startService(loadIntent);
                // The pending load of this file is cleared because the load just started covers
                // it.
                if (file.equals(pendingSaveFile)) {
                    pendingSaveFile = "";
                }
            }
        }
    }

    /**
     * Both values come from System.currentTimeMillis; a change in the same millisecond as the start
     * of the last confirmed save counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastCacheTime;
    }

    /**
     * Used for a download that finished for a different cache file. It hands the result to
     * AudioCacheUpdater: the original download extras, with that cache's name, the uri as KEY and
     * the saved path as PATH. Its outcome returns through AudioCacheUpdaterReceiver. A null or
     * empty argument of the three strings sends nothing.
     */
    final void setDownloaded(String filename, String path, String toPath, Intent downloadIntent)
    {
        if (filename != null && ! filename.isEmpty()) {
            if (path != null && ! path.isEmpty()) {
                if (toPath != null && ! toPath.isEmpty()) {

                    Intent updateIntent = new Intent(
                            "com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class
                    );

                    if (downloadIntent != null) {
                        // The download extras are copied first, so the three extras put below
                        // override any keys of the same name.
                        updateIntent.putExtras(downloadIntent.getExtras());
                    }

                    updateIntent.putExtra(
                            "com.cyralor.ratibalhaddadlengkap.extra.AUDIO_CACHE_FILENAME",
                            filename
                    );

                    updateIntent.putExtra(
                            "com.cyralor.ratibalhaddadlengkap.extra.KEY",
                            path
                    );

                    updateIntent.putExtra(
                            "com.cyralor.ratibalhaddadlengkap.extra.PATH",
                            toPath
                    );

                    ContextCompat.startForegroundService(this, updateIntent);
                }

            }
        }

    }

    /**
     * Tells listeners that the local copy of a uri is gone, with the source as FROM_URI and the
     * removed path as TO_PATH.
     */
    final void broadcastDeleted(String uri, String path)
    {
        Intent deleteIntent = new Intent();

        deleteIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

        deleteIntent.putExtra(
                "com.cyralor.ratibalhaddadlengkap.extra.FROM_URI",
                uri
        );

        deleteIntent.putExtra(
                "com.cyralor.ratibalhaddadlengkap.extra.TO_PATH",
                path
        );

        localBroadcastManager.sendBroadcast(deleteIntent);

    }

    /**
     * Tells listeners that a uri is stored at path; sent both for current-cache downloads and for
     * results confirmed by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent doneIntent = new Intent();

        doneIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.DOWNLOADED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

        doneIntent.putExtra(
                "com.cyralor.ratibalhaddadlengkap.extra.FROM_URI",
                uri
        );

        doneIntent.putExtra(
                "com.cyralor.ratibalhaddadlengkap.extra.TO_PATH",
                path
        );

        localBroadcastManager.sendBroadcast(doneIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        cancelledIntent.putExtra(
                "com.cyralor.ratibalhaddadlengkap.extra.FILENAME",
                filename
        );

        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, unlike broadcastErrorMessage, so
     * receivers only learn that some cache operation failed.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(
                "com.cyralor.ratibalhaddadlengkap.extra.FILE",
                ""
        );

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void showForeground(Notification notification)
    {
        ++foregroundCount;
        // Calling startForeground again with the same id replaces the shown notification, so
        // several downloads share one notification while the count tracks them.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void decrementForeground()
    {
        // Clamped at zero, so extra releases cannot push the count below zero. At zero, unsaved
        // changes are saved and the notification is removed (true removes it as well as leaving
        // the foreground state).
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void addPendingDownload(String url)
    {
        // ArraySet ignores duplicates, so a uri added by startDownload and again by the
        // DOWNLOADING broadcast is still one entry paired with one foreground raise.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    private void removePendingDownload(String url)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            // Dropped to null when empty, matching the lazy creation in addPendingDownload.
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    final boolean isPendingDownload(String url)
    {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Keeps the part after the last separator, trying '/' first and '\' only when no '/' is
     * present; for example "music/track/a.mp3" gives "a.mp3". Null gives "", and a name with no
     * separator is returned unchanged.
     */
    static String getFileName(String filename)
    {
        if (filename == null) return "";

        int i = filename.lastIndexOf('/');
        if (i < 0) i = filename.lastIndexOf('\\');
        if (i >= 0) filename = filename.substring(i + 1);

        return filename;
    }

    public final boolean isCached(String url)
    {
        return cacheMap != null && cacheMap.isDownloaded(url);
    }

    /**
     * Returns true as soon as a downloaded entry with that uri is found, before the asynchronous
     * delete has finished, and also when its path is empty, which changes nothing. It returns
     * false when there is no map, the uri is empty, storage is unavailable or the entry is not
     * marked downloaded.
     */
    public final boolean deleteCachedFile(String url)
    {
        if (cacheMap != null && url != null && url.length() > 0 && StorageChecker.isStorageAvailable()) {
            if (cacheMap.isDownloaded(url)) {
                final String path = cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The entry is reset to not downloaded and READY only after
                                    // the file is gone, and the cacheMap field is read when the
                                    // callback runs.
                                    cacheMap.markDownloaded(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already missing from disk is reset at once, without a DELETED
                        // broadcast.
                        cacheMap.markDownloaded(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        Intent errorMessage = new Intent();

        errorMessage.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.ERROR");
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);

        errorMessage.putExtra("com.cyralor.ratibalhaddadlengkap.extra.ERROR_MESSAGE", message);
        errorMessage.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(errorMessage);
    }

    /**
     * Receives every status change from the current map. Stamping lastChangeTime here is what lets
     * hasUnsavedChanges see the change and get it saved later. The status is then broadcast by its
     * enum name, and finally passed to statusListener when one is set.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.STATUS", status.name());
            intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);

            StatusListener statusListener = AudioCacheService.this.statusListener;
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands back a LocalBinder holding this service, so bound clients work on this instance
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // given to the notification builder, and low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY sentinel so that status changes can be
        // recorded.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), entryDeleteListener);
        }
        cacheMap.statusListener = statusForwarder;

        if (downloaderReceiver == null) {

            IntentFilter downloaderIntentFilter = new IntentFilter(
                    "com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.DOWNLOADED"
            );
            downloaderIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver, downloaderIntentFilter
            );
        }

        if (saverReceiver == null) {

            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.cyralor.ratibalhaddadlengkap.AudioCacheSaver.broadcast.SAVED"
            );
            saverIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver, saverIntentFilter
            );
            // The name is reset together with registering the receiver, so a leftover value cannot
            // block the first save.
            savingFile = "";
        }

        if (loaderReceiver == null) {

            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.LOADED"
            );
            loaderIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver, loaderIntentFilter
            );
            // Likewise reset here, so a leftover value cannot block the first load.
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(
                    "com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.broadcast.SAVED"
            );

            updaterIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.broadcast.ERROR");

            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts after the receivers are unregistered, so its outcome is not handled by
        // this instance.
        saveIfChanged();

        // The map may stay reachable through the static registry after the service is gone, so the
        // listeners pointing back to this service are detached from it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is matched by exact string; START and SET_ITEM only start the service, and an
        // unknown action is ignored.
        String action = intent.getAction();

        if (action.equals("com.cyralor.ratibalhaddadlengkap.AudioCache.action.START")) {

        } else if (action.equals("com.cyralor.ratibalhaddadlengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
            // An empty or missing name falls back to currentFile; with both empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // confirmed save.
            boolean onlyChanged =  intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.ONLY_IF_CHANGED", false);

            if (! onlyChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.cyralor.ratibalhaddadlengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);

        } else if (action.equals("com.cyralor.ratibalhaddadlengkap.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cyralor.ratibalhaddadlengkap.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY_INTENT")
            );

        } else if (action.equals("com.cyralor.ratibalhaddadlengkap.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI"));

        }

        // The service is not restarted by the system with a null intent after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The builder is shared, so settings made later stay on it; startDownload resets the content
     * text to "" but leaves any progress bar set by an earlier PROGRESS update.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * A url that is already pending returns true at once without touching the foreground count.
     * Every other call shows the download notification and raises the count before the checks
     * below, and lowers it again when no download is started. Unless overwrite is set, a url
     * flagged as downloaded whose file still exists is reported with ALREADY_IN_CACHE. Otherwise a
     * new path is generated and FileDownloader is started. Returns false for a null map, an empty
     * name or unavailable storage.
     */
    public final boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent playIntent)
    {
        // The foreground count is raised by showForeground below, so this early return must come
        // before it to keep one raise per pending uri.
        if (isPendingDownload(filename)) return true;

        showForeground(
                getNotificationBuilder()
                        .setContentText("")
                        .build()
        );

        if (cacheMap != null && filename != null && filename.length() > 0) {
            String cachePath;

            // A stale downloaded flag whose file no longer exists falls through to a fresh
            // download.
            if (! overwrite && cacheMap.isDownloaded(filename)) {
                cachePath = cacheMap.getPath(filename);
                if (new File(cachePath).exists()) {
                    cacheMap.setStatus(filename, CacheItem.Status.READY);
                    broadcastAlreadyInCache(filename, cachePath);
                    decrementForeground();
                    return true;
                }
            }

            if (StorageChecker.isStorageAvailable()) {
                // QUEUED is set before the helper starts, so listeners see the item waiting before
                // any DOWNLOADING broadcast.
                cacheMap.setStatus(filename, CacheItem.Status.QUEUED);

                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                new File(cacheMap.getDirectory()).mkdirs();

                // A fresh path is generated and stored on the entry, so DOWNLOADED later reports
                // the path this request chose.
                cachePath = cacheMap.generatePath(filename);

                cacheMap.setPath(filename, cachePath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI", filename);
                intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH", cacheMap.getPath(filename));
                intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY", autoplay);
                // Carried back in every FileDownloader broadcast; the receiver compares it with
                // currentFile to decide whether the result is handled here or forwarded to
                // AudioCacheUpdater.
                intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.AUDIO_CACHE_FILENAME", currentFile);

                intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.TIMESTAMP", System.currentTimeMillis());

                if (playIntent != null) {
                    intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY_INTENT", playIntent);
                }

                // The helper is told not to overwrite even when overwrite is set here, because
                // overwrite only makes this method skip its already-cached check.
                intent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.OVERWRITE", false);

                // A response served as text/html is listed as unacceptable, so the downloader is
                // told to refuse it as audio.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cyralor.ratibalhaddadlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // The foreground raise made above stays in place until a DOWNLOADED, CANCELLED or
                // ERROR result for this uri releases it.
                addPendingDownload(filename);

                return true;
            }
        }

        decrementForeground();
        return false;
    }

    private void broadcastAlreadyInCache(String filename, String path)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI", filename);
        downloadedIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Each item accessor below does nothing or returns a default when no map is current, as after
     * onDestroy.
     */
    public final void setItemStatus(String file, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadFile(String file)
    {
        return startDownload(file, false, false, null);
    }

    public final void setItemStatusAt(String file, int index, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatusAt(file, index, status);
        }
    }

    public final boolean containsItem(String file)
    {
        return cacheMap != null && cacheMap.contains(file);
    }

    public final void setItemPriority(String file, int prio)
    {
        if (cacheMap != null) {
            cacheMap.setPriority(file, prio);
        }
    }

    public final void setItemFlag(String file, boolean flag)
    {
        if (cacheMap != null) {
            cacheMap.markDownloaded(file, flag);
        }
    }

    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String file)
    {
        // Returns CacheItem.empty() instead of null when no map is current.
        return cacheMap != null ? cacheMap.getItem(file) : CacheItem.empty();
    }

    public final String getItemName(String file)
    {
        return cacheMap != null ? cacheMap.getName(file) : "";
    }

    public final String getFilePath(String file)
    {
        return cacheMap != null ? cacheMap.getPath(file) : "";
    }

    /**
     * A broadcast is handled when its download was started for the current cache file or when the
     * current map holds the uri. A pending download that is cancelled or fails is released either
     * way.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache file that is current now; a
            // result for an earlier cache is still handled when the current map holds the uri.
            boolean isCurrent = filename != null && filename.equals(currentFile);

            if ("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH");

                        // The uri is added to the pending set here as well, so a download not
                        // started through startDownload is still tracked; no foreground raise
                        // happens on this path.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);

                    }
                }

            }

            if ("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH");

                        // The flag and the status are both set, so isCached and the status
                        // listeners agree on completion.
                        cacheMap.markDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* ignored */
                                }
                            }
                            // Played here, so the copy handed to AudioCacheUpdater below does not
                            // play it again.
                            intent.removeExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY");
                        }

                        // Read before removePendingDownload, which would make isPendingDownload
                        // return false and leave the foreground count raised.
                        boolean releaseForeground = isCurrent || isPendingDownload(fromUri);

                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (releaseForeground) {
                            decrementForeground();
                        }
                    }

                    // Results for another cache file are forwarded to AudioCacheUpdater even when
                    // the current map also holds the uri, so that cache records the file too.
                    if (! isCurrent) {
                        String toPath = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH");
                        setDownloaded(filename, fromUri, toPath, intent);
                    }

                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Both sizes default to 0 when missing. For example, 2,500,000 of
                        // 5,000,000 bytes shows a half-filled bar, and 0 of 0 shows an empty one.
                        long progress = intent.getLongExtra("com.cyralor.ratibalhaddadlengkap.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cyralor.ratibalhaddadlengkap.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH");
                        String fname;
                        if (path != null) fname = getFileName(path);
                        else fname = "";

                        Notification downloaderNotification = getNotificationBuilder()
                                .setContentText(fname)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification, downloaderNotification);
                    }
                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The status is set only when the uri is known here, but the pending entry
                        // and the foreground count are released below for the current file or any
                        // pending uri.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementForeground();
                    }
                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the uri as FILE; without
                        // one, the generic ERROR is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorMessageIntent = new Intent();
                            errorMessageIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.ERROR");
                            errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorMessageIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.ERROR_MESSAGE", errorMessage);
                            errorMessageIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorMessageIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    if (isCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementForeground();
                    }
                }

            }

        }
    }

    /**
     * Handles results of the save started by startSaver, but only for the name in savingFile. Each
     * outcome clears savingFile and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saverFile = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
                if (saverFile != null && saverFile.equals(savingFile)) {
                    // hasUnsavedChanges compares lastChangeTime against this value, so changes
                    // made while the save ran still count as unsaved.
                    lastCacheTime = savingTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME", saverFile);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";

                    // The pending load starts only after the save is over.
                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        loadCache(pendingSaveFile);
                        pendingSaveFile = "";
                    }

                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saverFile = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
                if (saverFile != null && saverFile.equals(savingFile)) {
                    broadcastCancelled(saverFile);

                    savingFile = "";

                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        loadCache(pendingSaveFile);
                        pendingSaveFile = "";
                    }

                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saverFile = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
                if (saverFile != null && saverFile.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        loadCache(pendingSaveFile);
                        pendingSaveFile = "";
                    }

                }
            }

        }
    }

    /**
     * Handles results from AudioCacheLoader. MERGE_AND_DELETE results belong to mergeCache; other
     * results count only for the file now loading or current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaderFile = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
                if (loaderFile != null && loaderFile.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A successful merge stamps lastChangeTime, so the merged map is saved
                        // later; loadingFile is left as it is on this path.
                        if (mergeCache(loaderFile)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFile);
                        }
                    } else {
                        // A load that finishes after the user switched to another cache is dropped
                        // and only frees loadingFile.
                        if (loaderFile.equals(currentFile)) {

                            selectCache(loaderFile, true);

                            if (loaderFile.equals(pendingSaveFile)) {
                                pendingSaveFile = "";
                            }

                            // Stamped after adopting the loaded map, so it counts as unsaved and
                            // is written back when the foreground count reaches zero or the
                            // service is destroyed.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(loaderFile);

                            loadingFile = "";
                        } else if (loaderFile.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaderFile = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
                if (loaderFile != null && loaderFile.equals(loadingFile)) {
                    broadcastCancelled(loaderFile);
                    loadingFile = "";
                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loaderFile = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found; no error is broadcast for
                // it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, loaderFile);
                } else {
                    if (loaderFile != null && loaderFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaderFile = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored.
                if (! mergeAndDelete) {
                    if (loaderFile != null && loaderFile.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles the answer to a setDownloaded request for another cache file; a pending uri releases
     * its entry and foreground raise on every outcome.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.PATH");

                    // The downloader receiver strips AUTOPLAY from results it has already played
                    // before forwarding them, so the same download is not played twice.
                    if (intent.getBooleanExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.cyralor.ratibalhaddadlengkap.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* ignored */
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only the release of the pending
                    // entry and the foreground count depends on the uri being pending.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }

                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                }
            }

            if ("com.cyralor.ratibalhaddadlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Announces that a cache file's map has been loaded or merged and is now current.
     */
    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.cyralor.ratibalhaddadlengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }
}
