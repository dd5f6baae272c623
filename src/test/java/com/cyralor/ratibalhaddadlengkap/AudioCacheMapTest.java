/*
 * Checks AudioCacheMap: going over the cap evicts the least recently used entry and deletes its
 * file, merge prefers downloaded entries and copies items, and save then load keep every field and
 * the access order, while a line with an unknown status fails the load.
 */
package com.cyralor.ratibalhaddadlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void theCapDropsTheLeastRecentlyUsedEntry() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (file, path, success) -> deleted.add(file + " " + success));
        File a = File.createTempFile("song", ".mp3");
        map.setPath("a", a.getPath());
        // An empty path means no file, so evicting b deletes nothing and tells no listener.
        map.setPath("b", "");
        // Reading a counts as use, so the order becomes b, a.
        map.getItem("a");
        // This creates c, a third entry over the cap of 2, so b goes.
        map.setPriority("c", 1);

        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
        assertTrue(deleted.isEmpty());

        // The order is a, c; adding d evicts a, whose temp file exists, so it is deleted and the
        // listener gets "a true".
        map.setPriority("d", 1);
        assertFalse(map.contains("a"));
        assertFalse(a.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void mergeAddsMissingEntriesAndPrefersDownloadedOnes()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("kept", "/mine");
        map.markDownloaded("kept", true);
        map.setPath("replaced", "/mine");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("kept", "/other");
        other.setPath("replaced", "/other");
        other.markDownloaded("replaced", true);
        other.setPath("added", "/other");

        // kept stays since it is downloaded here; replaced is taken since only other's is
        // downloaded; added is missing here.
        map.merge(other);
        assertEquals("/mine", map.getPath("kept"));
        assertEquals("/other", map.getPath("replaced"));
        assertTrue(map.isDownloaded("replaced"));
        assertEquals("/other", map.getPath("added"));

        // map is unaffected, so merge copied the item rather than sharing it.
        other.setPath("added", "/changed");
        assertEquals("/other", map.getPath("added"));
    }

    @Test
    public void aSavedMapReadsBackWithEveryFieldAndItsOrder() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setPath("http://host/a.mp3", "/music/a.mp3");
        map.markDownloaded("http://host/a.mp3", true);
        map.setStatusAt("http://host/b.mp3", 4, CacheItem.Status.DOWNLOADING);
        map.setPriority("http://host/b.mp3", 9);
        // Reading a last makes b least recently used, so the file lists b before a.
        map.getItem("http://host/a.mp3");
        map.save(Host.app(), "map.cache");

        AudioCacheMap read = new AudioCacheMap(2, null);
        read.load(Host.app(), "map.cache");
        CacheItem a = read.getItem("http://host/a.mp3");
        CacheItem b = read.getItem("http://host/b.mp3");
        assertEquals("/music/a.mp3", a.path);
        assertEquals("a.mp3", a.name);
        assertTrue(a.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADING, b.status);
        assertEquals(4, b.index);
        assertEquals(9, b.priority);

        // b was used least recently when saved, so it is the one a third entry drops.
        AudioCacheMap ordered = new AudioCacheMap(2, null);
        // Load puts entries in file order, so they start as b then a.
        ordered.load(Host.app(), "map.cache");
        ordered.setPriority("http://host/c.mp3", 1);
        assertFalse(ordered.contains("http://host/b.mp3"));
        assertTrue(ordered.contains("http://host/a.mp3"));
    }

    @Test(expected = IOException.class)
    public void aLineThatIsNoEntryFailsTheRead() throws Exception
    {
        try (FileOutputStream out = Host.app().openFileOutput("bad.cache", 0)) {
            // Seven fields, but PLAYING is no CacheItem.Status, so valueOf throws and load
            // rethrows it as IOException.
            out.write("http://host/a.mp3\t/music/a.mp3\ta.mp3\tPLAYING\tfalse\t0\t0\n".getBytes("UTF-8"));
        }
        new AudioCacheMap(2, null).load(Host.app(), "bad.cache");
    }
}
