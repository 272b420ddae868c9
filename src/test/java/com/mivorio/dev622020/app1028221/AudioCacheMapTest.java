/*
 * Tests AudioCacheMap without Android services: eviction against real files in a TemporaryFolder,
 * merging of two maps, and a write-then-read round trip through byte-array streams.
 */
package com.mivorio.dev622020.app1028221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void evictsTheLeastRecentlyUsedItemAndItsCachedFile() throws Exception {
        List<String> heard = new ArrayList<>();
        // Size 2 means a third key evicts. The listener records key, path and the delete result as
        // one string.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> heard.add(key + " " + path + " " + deleted));
        File a = folder.newFile("a");
        File b = folder.newFile("b");
        map.setPath("a", a.getPath());
        map.setCached("a", true);
        map.setPath("b", b.getPath());
        map.setCached("b", true);
        // Touching a moves it after b, so b is the least recently used before c is created.
        map.getItem("a");
        // setStatus on the new key c puts it, which makes the size 3, so b is evicted along with
        // its file.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(Collections.singletonList("b " + b.getPath() + " true"), heard);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(map.hasItem("b"));
        // An item with no cached file is dropped without a word.
        map.getItem("a");
        // Touching a again leaves the order c, a, so putting d evicts c. c was never given a path,
        // so heard keeps its single entry.
        map.setSize("d", 1);
        assertFalse(map.hasItem("c"));
        assertEquals(1, heard.size());
    }

    @Test
    public void mergeTakesEveryItemOfTheOther() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setSize("a", 1);
        map.setSize("b", 1);
        other.setSize("a", 2);
        other.setSize("c", 2);
        map.merge(other);
        // a takes the value from other, because merge replaces same-key items, while b stays and c
        // is added.
        assertEquals(2, map.getItem("a").size);
        assertEquals(1, map.getItem("b").size);
        assertEquals(2, map.getItem("c").size);
    }

    @Test
    public void readGivesBackWhatWasWritten() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/music/a");
        map.setCached("a", true);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setSize("a", 5);
        // Position 3 must come back as an Integer key even though the JSON stores it as the string
        // "3".
        map.setStatusAt("a", 3, CacheItem.Status.ERROR);
        map.setSize("b", 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("a");
        assertEquals("/music/a", a.path);
        assertTrue(a.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(5, a.size);
        assertEquals(Collections.singletonMap(3, CacheItem.Status.ERROR), a.statuses);
        assertEquals(1, read.getItem("b").size);
        assertFalse(read.isCached("b"));
    }
}
