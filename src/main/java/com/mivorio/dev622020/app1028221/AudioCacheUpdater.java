package com.mivorio.dev622020.app1028221;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records in the app's file AUDIO_CACHE_FILENAME that KEY is cached at PATH, for a
 * download that finished after its cache file stopped being the current one. Its answers carry the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // The service is started with startForegroundService, so each start takes the foreground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.KEY");
        // The file is read into a fresh map, not the service's current cache, which belongs to
        // another file. Past the default size, reading evicts items and deletes their files.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String action = "com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.SAVED";
        try {
            // Only FileNotFoundException is caught here. Any other read error goes to ERROR before
            // the file is written.
            try (InputStream in = openFileInput(cacheFileName)) {
                cache.read(in);
            } catch (FileNotFoundException e) {
                // A missing file starts an empty cache.
            }
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.PATH"));
            cache.setCached(key, true);
            // This map has no status listener, so DOWNLOADED is recorded without a STATUS_CHANGE.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Writing starts only after the read has closed the same file. KEY is now most
            // recently used, so it is written last.
            try (OutputStream out = openFileOutput(cacheFileName, MODE_PRIVATE)) {
                cache.write(out);
            }
        } catch (IOException | JSONException e) {
            action = "com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
