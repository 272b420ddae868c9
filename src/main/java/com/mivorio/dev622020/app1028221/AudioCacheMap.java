/*
 * Keeps CacheItems in an access-ordered LinkedHashMap whose eviction hook drops the eldest entry
 * once the count passes the constructor's size. Every setter goes through item, which creates a
 * missing entry, so a setter on a new key can evict another. getItem and the setters move their
 * key to the most recent end, but hasItem does not. merge, read and write move items between maps
 * and the line-per-item JSON text. statusListener and deleteListener are the two hooks that
 * callers may set.
 */
package com.mivorio.dev622020.app1028221;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheItems of one cache file by key, least recently used first. Past its size the least
 * recently used item is dropped and its cached file deleted. The saver, loader and updater write
 * and read it as text, one JSON object an item. Its methods are synchronized, since the saver
 * writes it out on its own thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String cacheKey, String cachePath, boolean deleted);
    }

    /**
     * Size zero means each put is followed at once by the eviction of the only entry, because
     * size() is then 1, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With size 2, putting a third key makes size() 3, which is more than 2, so the
                // eldest goes. At 2 or below nothing is removed, and each put removes at most one
                // entry.
                if (size() <= size) return false;
                CacheItem item = eldest.getValue();
                // An item that is not marked cached, or that has an empty path, is dropped with no
                // file delete and no listener call.
                if (item.cached && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(item.key, item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    // The item for the key, created when missing.
    private CacheItem item(String cacheKey) {
        // get counts as an access, so an existing item moves to the most recent end. A put for a
        // new key can evict the eldest.
        CacheItem item = items.get(cacheKey);
        if (item == null) {
            item = new CacheItem(cacheKey);
            items.put(cacheKey, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String cacheKey) {
        // containsKey leaves the access order alone, so checking a key does not protect it from
        // eviction.
        return items.containsKey(cacheKey);
    }

    public synchronized CacheItem getItem(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        // A missing key gives a fresh item with key "", path "" and status READY rather than null,
        // and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String cacheKey) {
        return getItem(cacheKey).cached;
    }

    public synchronized void setCached(String cacheKey, boolean cached) {
        item(cacheKey).cached = cached;
    }

    public synchronized String getCachePath(String cacheKey) {
        return getItem(cacheKey).path;
    }

    public synchronized void setPath(String cacheKey, String path) {
        item(cacheKey).path = path;
    }

    public synchronized void setStatus(String cacheKey, CacheItem.Status status) {
        CacheItem item = item(cacheKey);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    }

    public synchronized void setStatusAt(String cacheKey, int index, CacheItem.Status status) {
        item(cacheKey).statuses.put(index, status);
    }

    public synchronized void setSize(String cacheKey, int size) {
        item(cacheKey).size = size;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    // The same key always gives the same name, and other keys other names.
    public String getFileName(String cacheKey) {
        return UUID.nameUUIDFromBytes(cacheKey.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String createPath(String cacheKey) {
        return new File(getDirectory(), getFileName(cacheKey)).getAbsolutePath();
    }

    // Every item of other replaces this map's item for the same key.
    public synchronized void merge(AudioCacheMap other) {
        // Holding both locks keeps other unchanged during the loop. The same CacheItem objects end
        // up in both maps, and each put can evict from this map once it is past its size.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                items.put(item.key, item);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException, JSONException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (CacheItem item : items.values()) {
            writer.write(item.toJson().toString());
            // JSONObject.toString escapes newlines inside strings, so each item stays on one line
            // for read to split on.
            writer.write('\n');
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A blank or malformed line throws JSONException and ends the read, and the items put
            // before it stay in this map.
            CacheItem item = new CacheItem(new JSONObject(line));
            // Items are put in file order, so the last line ends up most recent, and a duplicate
            // key keeps its later line.
            items.put(item.key, item);
        }
    }
}
