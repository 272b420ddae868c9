package com.mivorio.dev622020.app1028221;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new cache and publishes it with AudioCacheService.putCache.
 * Its answers carry FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
        String action = "com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // A file that a merge found missing before is not read again.
        if (!intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.MERGE_AND_DELETE", false)
                || !AudioCacheService.wasNotFound(this, cacheFileName)) {
            // Past the default size, items are evicted while the file is read. Their cached files
            // are deleted and no listener is told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(cacheFileName)) {
                cache.read(in);
                // The cache is published only after the whole file has parsed, so a JSON error
                // leaves the service's cache as it was.
                AudioCacheService.putCache(cacheFileName, cache);
                action = "com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                // Answered FILE_NOT_FOUND.
            } catch (IOException | JSONException e) {
                action = "com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // putExtras copies FILENAME and MERGE_AND_DELETE onto the answer, so the receiver knows
        // which file it was and in which mode.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
