/*
 * Converts one entry to and from a JSONObject, writing each Status by its enum name and the
 * positional map as an object keyed by decimal strings, so that AudioCacheMap can store each entry
 * as one text line.
 */
package com.mivorio.dev622020.app1028221;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * One entry of an AudioCacheMap: its key, the path of its file, whether it is cached (pinned), its
 * status, its size, and statuses set by position.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int size;
    public final Map<Integer, Status> statuses = new TreeMap<>();

    CacheItem(String key) {
        this.key = key;
    }

    CacheItem(JSONObject json) throws JSONException {
        this(json.getString("key"));
        path = json.getString("path");
        cached = json.getBoolean("cached");
        // valueOf throws IllegalArgumentException, not JSONException, on a name that is not a
        // Status.
        status = Status.valueOf(json.getString("status"));
        size = json.getInt("size");
        JSONObject at = json.getJSONObject("statuses");
        for (Iterator<String> indexes = at.keys(); indexes.hasNext(); ) {
            String index = indexes.next();
            // JSON keys come back in no fixed order, but the TreeMap sorts positions numerically,
            // so 10 sorts after 2.
            statuses.put(Integer.valueOf(index), Status.valueOf(at.getString(index)));
        }
    }

    /**
     * Gives a throwaway item with key "", used where a lookup finds nothing.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }

    JSONObject toJson() throws JSONException {
        JSONObject at = new JSONObject();
        for (Map.Entry<Integer, Status> entry : statuses.entrySet()) {
            at.put(entry.getKey().toString(), entry.getValue().name());
        }
        return new JSONObject().put("key", key).put("path", path).put("cached", cached)
            .put("status", status.name()).put("size", size).put("statuses", at);
    }
}
