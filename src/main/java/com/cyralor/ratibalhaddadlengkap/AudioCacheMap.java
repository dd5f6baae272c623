package com.cyralor.ratibalhaddadlengkap;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by url, at most maxSize of them: the entry that goes over that
 * drops the least recently used one and deletes its file. A setter on an unknown url creates its
 * entry. A map is written to an app private file as text, a line an entry with its fields apart
 * by tabs. The saver reads a map on its worker thread while the service changes it on the main
 * thread, so the methods are synchronized.
 */
public class AudioCacheMap
{
    /**
     * Stands for no map; AudioCacheService.onCreate replaces it with a real one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface EntryDeleteListener
    {
        void onEntryDeleted(String file, String path, boolean success);
    }

    StatusListener statusListener;
    EntryDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int maxSize, EntryDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= maxSize) return false;
                File file = new File(eldest.getValue().path);
                if (eldest.getValue().path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onEntryDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.name = AudioCacheService.getFileName(url);
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String url)
    {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    synchronized void markDownloaded(String url, boolean downloaded)
    {
        item(url).downloaded = downloaded;
    }

    synchronized String getPath(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    synchronized String getName(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.name : "";
    }

    synchronized void setPath(String url, String path)
    {
        item(url).path = path;
    }

    synchronized void setPriority(String url, int priority)
    {
        item(url).priority = priority;
    }

    void setStatus(String url, CacheItem.Status status)
    {
        synchronized (this) {
            item(url).status = status;
        }
        tellStatus(url, status);
    }

    void setStatusAt(String url, int index, CacheItem.Status status)
    {
        synchronized (this) {
            CacheItem item = item(url);
            item.index = index;
            item.status = status;
        }
        tellStatus(url, status);
    }

    private void tellStatus(String url, CacheItem.Status status)
    {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    /**
     * The app's folder in the public Music directory of external storage.
     */
    String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "ratibalhaddadlengkap").getAbsolutePath();
    }

    String generatePath(String url)
    {
        return new File(getDirectory(), AudioCacheService.getFileName(url)).getAbsolutePath();
    }

    /**
     * Adds the entries of other that this map lacks; for a url in both, a downloaded entry wins
     * over one that is not.
     */
    synchronized void merge(AudioCacheMap other)
    {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (! mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to the private file of that name.
     */
    synchronized void save(Context context, String file) throws IOException
    {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8"))) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.name + "\t" + item.status.name()
                        + "\t" + item.downloaded + "\t" + item.priority + "\t" + item.index + "\n");
            }
        }
    }

    /**
     * Adds the entries of the private file of that name. FileNotFoundException when there is no
     * such file; an IOException when a line can't be read as an entry.
     */
    synchronized void load(Context context, String file) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(file), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                String[] fields = line.split("\t", -1);
                try {
                    CacheItem item = new CacheItem();
                    item.path = fields[1];
                    item.name = fields[2];
                    item.status = CacheItem.Status.valueOf(fields[3]);
                    item.downloaded = Boolean.parseBoolean(fields[4]);
                    item.priority = Integer.parseInt(fields[5]);
                    item.index = Integer.parseInt(fields[6]);
                    items.put(fields[0], item);
                } catch (RuntimeException e) {
                    throw new IOException("Not a cache entry: " + line, e);
                }
            }
        }
    }
}
