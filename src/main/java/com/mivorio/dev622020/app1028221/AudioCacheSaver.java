/*
 * Runs each save on the IntentService worker thread after onStartCommand has taken the foreground.
 * It looks up the in-memory cache registered under FILENAME and writes it out. It broadcasts SAVED
 * on success, ERROR when writing or JSON conversion fails, or CANCELLED when no cache is
 * registered under that name.
 */
package com.mivorio.dev622020.app1028221;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache that AudioCacheService holds under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Kept apart from AudioCacheUpdater's id 3, so the two foreground notifications do not share
     * an id.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The service is started with startForegroundService, so each start takes the foreground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared with AudioCacheUpdater. The audio_cache channel it names must exist on Android 8 and
     * later, and the service tests find that channel after START.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
        String action = "com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.CANCELLED";
        if (cache != null) {
            try (OutputStream out = openFileOutput(cacheFileName, MODE_PRIVATE)) {
                cache.write(out);
                action = "com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // putExtras copies the request's FILENAME into the answer, so a listener can tell which
        // file the answer is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
