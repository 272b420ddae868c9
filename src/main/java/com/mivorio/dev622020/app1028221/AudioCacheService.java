/*
 * Runs a bound and started Android service that keeps one current AudioCacheMap of audio items,
 * downloads entries into it and persists it under a file name. Work is handed to other services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) by intents, and their
 * local broadcasts return to four inner receivers. Those receivers update the map, the
 * pending-download set and the foreground notification. Loaded and saving maps are shared through
 * the static caches table keyed by file name. Timestamps decide when a save is needed, and
 * savingFilename, loadingFilename and queuedFilename keep a load of a file from starting while
 * that file is being saved.
 */
package com.mivorio.dev622020.app1028221;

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

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the SharedPreferences file that holds the not-found markers. Each marker key is
     * NOT_FOUND_PREFIX followed by a cache file name, so a name such as abc is stored as a boolean
     * under notfound_abc.
     */
    private static final String NOT_FOUND_FILE_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Capacity passed to each AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in openCache.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * One id serves both startForeground and the progress updates, so a progress notify replaces
     * the shown foreground notice instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Static table from cache file name to map, shared by every instance of the service and by any
     * caller of getCache. putCache creates it lazily, so it stays null until the first put.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * External listener set through setStatusListener. statusCallback forwards each item status
     * change to it after sending its own broadcast.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Times in milliseconds. lastChangeTime marks the latest map change, saveStartTime the instant
     * the running save covers, and lastSaveTime what the last completed save covered. All three
     * start at zero, so no save is needed before the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Names of the file being loaded and the file being saved, where empty means idle. Both are
     * null until onCreate registers the receivers and sets them to empty.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Single slot for a load requested while that same file was being saved; a later request
     * replaces an earlier one.
     */
    private String queuedFilename = "";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache keys with a download in flight, used so that a repeat download call returns early. The
     * set is null whenever it is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that showed the foreground notification. onDownloadFinished counts it
     * down and leaves foreground at zero.
     */
    private int activeDownloads;

    /**
     * Returns the part after the last '/', or after the last backslash only when the path has no
     * '/'. For example, "music/a.mp3" gives "a.mp3". A name without separators is returned whole,
     * and null gives an empty string.
     */
    private static String baseName(String filePath) {
        String fileName = "";
        if (filePath != null) {
            int indexSlash = filePath.lastIndexOf('/');
            if (indexSlash < 0) indexSlash = filePath.lastIndexOf('\\');
            if (indexSlash >= 0) {
                fileName = filePath.substring(indexSlash + 1);
            } else {
                fileName = filePath;
            }
        }
        return fileName;
    }

    /**
     * Registers the map under the name, or removes the entry when the map is null; a null or empty
     * name is ignored. The ConcurrentHashMap is created on first use and is never dropped
     * afterwards.
     */
    public static void putCache(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cache == null) {
            caches.remove(cacheFileName);
        } else {
            caches.put(cacheFileName, cache);
        }
    }

    /**
     * Records that the named cache file is gone by writing true under the prefixed key. apply
     * writes to disk in the background, but the in-memory value is visible to wasNotFound at once.
     * A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putBoolean(NOT_FOUND_PREFIX + cacheFileName, true);
                prefEditor.apply();
            }
        }
    }

    /**
     * Reads the marker written by markNotFound and returns false when it is absent. The name must
     * not be null because its length is read first; an empty name always gives false.
     */
    static boolean wasNotFound(Context context, String cacheFileName) {
        boolean ret = false;
        if (cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean(NOT_FOUND_PREFIX + cacheFileName, false);
            }
        }
        return ret;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Given to every map this service creates or adopts. A successful file deletion becomes a
     * DELETED broadcast; a failed one becomes an ERROR broadcast carrying the
     * unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String cacheKey, String cachePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(cacheKey, cachePath);
            } else {
                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };
    /**
     * Created at construction with only the delete listener. onCreate adds statusCallback, and
     * mergeCache or openCache may later replace this map with another.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    /**
     * Status hook installed on the current map. It first bumps lastChangeTime so that isSaveNeeded
     * becomes true, then sends STATUS_CHANGE, then calls the external listener if one is set.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
            updateLastChangeTime();
            broadcastStatusChange(cacheKey, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    };

    @Override
    public void setStatusListener(AudioCacheControl.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service as its AudioCacheControl.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheControl>(this);
    }

    /**
     * Sets up the notification channel, the current map's status hook and the four local
     * receivers. Each receiver is registered only while its field is null, which matches the
     * unregister-and-null step in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Hands the application context to ConnectivityUtil, whose isAvailable check decides in
        // download whether a fetch can start.
        ConnectivityUtil.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, and the id audio_cache used here must
        // match the id given to the builder in getNotificationBuilder. Low importance with no
        // lights, vibration, badge or lock-screen display keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map with a fresh one of default size before the status hook
        // is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusCallback;

        if (downloaderReceiver==null) {
            // Each filter lists exactly the actions that its receiver's onReceive branches on,
            // plus the default category.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starting with an empty saving name lets startSaver run and keeps startLoader from
            // queueing behind a save that is not running.
            savingFilename = "";
        }

        if (loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the action of a start intent, and each branch reads its extras and calls the
     * same methods that bound clients use. START_NOT_STICKY means the system does not restart the
     * service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev622020.app1028221.AudioCache.action.START")) {
            // nop
        } else if (action.equals("com.mivorio.dev622020.app1028221.AudioCache.action.SAVE_CACHE")) {
            // When the intent has no file name, the current file name is used. If both are empty,
            // startSaver ignores the call.
            String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
            if ((cacheFileName==null || cacheFileName.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                cacheFileName = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when isSaveNeeded is false. Without
            // the extra every request saves, even for an unchanged map.
            if (!intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.mivorio.dev622020.app1028221.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current name as SAVE_CACHE.
            String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
            if ((cacheFileName==null || cacheFileName.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                cacheFileName = currentFilename;
            }
            // The named file becomes the current one, so its LOADED is applied and later saves
            // go to it.
            if (cacheFileName != null && cacheFileName.length() > 0) currentFilename = cacheFileName;
            startLoader(cacheFileName);
        } else if (action.equals("com.mivorio.dev622020.app1028221.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev622020.app1028221.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key. A missing AUTOPLAY_INTENT extra yields null, which
            // download accepts.
            download(
                intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI"),
                intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev622020.app1028221.AudioCache.action.DELETE")) {
            // A missing FROM_URI gives a null key, for which delete returns false without touching
            // the map.
            delete(intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the four receivers and clears the loading and saving names, then starts a final
     * save if isSaveNeeded. That save puts the map in the static caches table under
     * currentFilename. The listeners are detached afterwards so the map no longer calls into this
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (currentCache!=null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Name of the file the current map is loaded from and saved to. Empty means none yet, and in
     * that case saveCurrent starts nothing.
     */
    String currentFilename = "";

    /**
     * Each call counts one more active download and puts the service in the foreground with this
     * notification. Calling startForeground again with the same id updates the shown notice
     * instead of adding one.
     */
    private void showNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Called from onDestroy and when the last counted download finishes. It does nothing unless
     * the map changed after the last completed save.
     */
    private void saveCurrent() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, currentCache);
        }
    }

    // A change is always later than the last started save, even in the same millisecond.
    private void updateLastChangeTime() {
        lastChangeTime = Math.max(System.currentTimeMillis(), saveStartTime + 1);
    }

    // A completed save covers the changes made before it started, not those made while it ran.
    private void updateLastSaveTime() {
        lastSaveTime = saveStartTime;
    }

    // The cache needs saving when it changed after the last completed save.
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Registers the map in the static table under the name before starting AudioCacheSaver,
     * because the intent carries only the name. A second save of a file already being saved is
     * dropped. The saver runs as a foreground service through ContextCompat.
     */
    private void startSaver(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName == null || cacheFileName.length() <= 0 || cache == null) return;
        if (cacheFileName.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(cacheFileName, cache);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.FILENAME", cacheFileName);
        savingFilename = cacheFileName;
        // The save covers at least up to lastChangeTime, so a change time pushed ahead by
        // updateLastChangeTime still counts as saved. Example: a change at 1000 while a save
        // started at 1000 gives lastChangeTime 1001. A new save started at clock 1000 then takes
        // saveStartTime 1001, and after SAVED, lastSaveTime 1001 is not less than 1001, so no
        // further save is needed.
        saveStartTime = Math.max(System.currentTimeMillis(), lastChangeTime);
        ContextCompat.startForegroundService(this, intent);
    }

    // Merges a loaded cache into the current one, then deletes its file and marks it as gone.
    boolean mergeCache(String cacheFileName) {
        // Only a name other than the current file, with a map already in the static table, is
        // merged. Otherwise false is returned and the caller sends no LOADED.
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFilename)) {
            AudioCacheMap cache = getCache(cacheFileName);
            if (cache != null) {
                cache.deleteListener = deleteCallback;
                cache.statusListener = statusCallback;
                // merge is called only between two distinct maps; with no current map, the loaded
                // one is simply adopted.
                if (cache != currentCache && currentCache != null) {
                    cache.merge(currentCache);
                }
                currentCache = cache;
                // The adopted map is registered under the current file name, so getCache on that
                // name returns the merged map.
                putCache(currentFilename, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The file is then deleted on a background task, the name is marked not found, and
                // its entry leaves the static table so getCache no longer returns it.
                File file = getFileStreamPath(cacheFileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    });
                    deleteTask.execute(path);
                }
                markNotFound(this, cacheFileName);
                if (cacheFileName != null && cacheFileName.length() > 0 && caches != null) {
                    caches.remove(cacheFileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return null;
        if (caches == null) return null;
        return caches.get(cacheFileName);
    }

    /**
     * Makes the named file current. With no map registered under the name, a fresh empty map
     * becomes current, is registered, and a load is started. Otherwise the registered map is
     * adopted, first merged with the present map when merge is true and the two maps differ.
     */
    void openCache(String cacheFileName, boolean merge) {
        AudioCacheMap cache = getCache(cacheFileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            putCache(cacheFileName, currentCache);
            startLoader(cacheFileName);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = cacheFileName;
    }

    /**
     * Sends STATUS_CHANGE with the status enum's name, which receivers can turn back into the
     * value with CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String cacheKey, CacheItem.Status status) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.STATUS_CHANGE");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.mivorio.dev622020.app1028221.extra.STATUS", status.name());
        stateIntent.putExtra("com.mivorio.dev622020.app1028221.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(stateIntent);
    }

    void broadcastDeleted(String cacheKey, String cachePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI", cacheKey);
        deletedIntent.putExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * DOWNLOADED and ALREADY_IN_CACHE use the same FROM_URI and TO_PATH extras as DELETED, so one
     * receiver can read all three the same way.
     */
    void broadcastDownloaded(String cacheKey, String cachePath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI", cacheKey);
        downloadedIntent.putExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    void broadcastAlreadyInCache(String cacheKey, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI", cacheKey);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED carry only the cache file name.
     */
    void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. It is used for failures tied to a
     * whole cache file or that have no message; broadcastErrorMessage fills both extras.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String cacheKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the name unless the name is empty or already loading. A name
     * that is being saved waits in the single queue slot instead, and the saver receiver starts it
     * once that save ends in any way.
     */
    void startLoader(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        if (cacheFileName.equals(loadingFilename)) return;
        // A load of the file being saved waits in queuedFilename for the saver's answer.
        if (cacheFileName.equals(savingFilename)) {
            queuedFilename = cacheFileName;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev622020.app1028221.extra.FILENAME", cacheFileName);
        loadingFilename = cacheFileName;
        startService(intent);
        // A direct start also empties the queue slot when it held this name, so the slot never
        // keeps a name whose load has already started.
        if (cacheFileName.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Asks AudioCacheUpdater, as a foreground service, to record a finished download in the named
     * cache file rather than in the current map. The download's extras, including AUTOPLAY and
     * AUTOPLAY_INTENT, are copied first. The file name, key and path are set afterwards, so these
     * three take precedence over copied values. Any empty argument drops the request.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent downloadIntent) {
        if (cacheFileName == null || cacheFileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
            return;
        Intent updateIntent = new Intent("com.mivorio.dev622020.app1028221.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            updateIntent.putExtras(downloadIntent.getExtras());
        }
        updateIntent.putExtra("com.mivorio.dev622020.app1028221.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updateIntent.putExtra("com.mivorio.dev622020.app1028221.extra.KEY", key);
        updateIntent.putExtra("com.mivorio.dev622020.app1028221.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * The set is created on the first add, and removePending sets it back to null when it empties,
     * so null means no downloads are pending.
     */
    private void addPending(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }

    private void removePending(String cacheKey) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(cacheKey);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    boolean isPending(String cacheKey) {
        return pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey);
    }

    /**
     * The read-only accessors forward to the current map. When the map is null, as after
     * onDestroy, they return false, an empty string or CacheItem.empty() instead.
     */
    @Override
    public boolean isCached(String cacheKey) {
        return currentCache != null && currentCache.isCached(cacheKey);
    }

    @Override
    public String getFileName(String cacheKey) {
        String ret = "";
        if (currentCache != null) {
            ret = currentCache.getFileName(cacheKey);
        }
        return ret;
    }

    @Override
    public String getCachePath(String cacheKey) {
        String ret = "";
        if (currentCache != null) {
            ret = currentCache.getCachePath(cacheKey);
        }
        return ret;
    }


    @Override
    public boolean hasItem(String cacheKey) {
        return currentCache != null && currentCache.hasItem(cacheKey);
    }

    @Override
    public CacheItem getItem(String cacheKey) {
        CacheItem ret;
        if (currentCache != null) {
            ret = currentCache.getItem(cacheKey);
        } else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false for no map, an empty key or no connectivity. The pending check comes first, so
     * a repeat call for a key in flight changes nothing.
     */
    @Override
    public boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(cacheKey)) return true;
        if (currentCache == null) return false;
        if (cacheKey == null || cacheKey.length() <= 0) return false;
        boolean existsInCache=false;
        String oldPath="";
        // Without overwrite, an item marked cached counts only if its file still exists, so a
        // cached item whose file is gone is downloaded again. With overwrite true, the download
        // always starts when connectivity allows.
        if (!overwrite && currentCache.isCached(cacheKey)) {
            oldPath = currentCache.getCachePath(cacheKey);
            File df = new File(oldPath);
            if (df.exists()) {
                existsInCache = true;
            }
        }
        if (existsInCache) {
            // The item is set READY and ALREADY_IN_CACHE is sent with the existing path. No
            // notification is shown, so activeDownloads is unchanged.
            currentCache.setStatus(cacheKey, CacheItem.Status.READY);
            broadcastAlreadyInCache(cacheKey, oldPath);
            return true;
        } else if (ConnectivityUtil.isAvailable()){
            currentCache.setStatus(cacheKey, CacheItem.Status.QUEUED);
            // The directory is created before the path is chosen and stored, so the downloader
            // gets a path whose parent exists. TO_PATH is read back from the map after setPath.
            File dir = new File(currentCache.getDirectory());
            dir.mkdirs();
            String dlPath = currentCache.createPath(cacheKey);
            currentCache.setPath(cacheKey, dlPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI", cacheKey);
            intent.putExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH", currentCache.getCachePath(cacheKey));
            intent.putExtra("com.mivorio.dev622020.app1028221.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY", autoplay);
            // The current file name travels with the download so FileDownloaderReceiver can tell
            // whether a reply still belongs to the current map. TIMESTAMP records the start time.
            intent.putExtra("com.mivorio.dev622020.app1028221.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev622020.app1028221.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.mivorio.dev622020.app1028221.extra.OVERWRITE", overwrite);
    		ArrayList<String> mimetypes = new ArrayList<String>();
    		mimetypes.add("text/html");
    		intent.putStringArrayListExtra("com.mivorio.dev622020.app1028221.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
            // Only a download that is started shows and counts the notification.
            NotificationCompat.Builder builder = getNotificationBuilder();
            Notification notification = builder
                .setContentText("")
                .build();
            // The notice is shown and counted before the downloader starts. The key is marked
            // pending afterwards, so a later call for it returns early and the finishing receiver
            // counts the download down once.
            showNotification(notification);
            startService(intent);
            addPending(cacheKey);
            return true;
        }
        return false;
    }

    /**
     * Returns true for any cached key, even when nothing is deleted because the stored path is
     * empty. Returns false for no map, an empty key or an uncached item.
     */
    @Override
    public boolean delete(String cacheKey) {
        if (currentCache == null) return false;
        if (cacheKey == null || cacheKey.length() <= 0) return false;
        if (currentCache.isCached(cacheKey)) {
            final String path = currentCache.getCachePath(cacheKey);
            final String key = cacheKey;
            if (path != null && path.length() > 0) {
                File df = new File(path);
                if (df.exists()) {
                    // Deletion runs on a background task. Only on success is the item uncached,
                    // set READY and announced with DELETED; a failure sends ERROR with the path.
                    // The callback uses the currentCache field as it stands when the callback
                    // runs.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                currentCache.setCached(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Downloads with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean downloadDefault(String cacheKey) {
        return download(cacheKey, false, false, null);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    void saveCache(String cacheFileName) {
        startSaver(cacheFileName, currentCache);
    }

    /**
     * Pinning is stored as the map's cached flag, which is the same flag that download checks and
     * delete clears.
     */
    @Override
    public void setPinned(String cacheKey, boolean pinned) {
        if (currentCache != null) {
            currentCache.setCached(cacheKey, pinned);
        }
    }

    @Override
    public void setStatus(String cacheKey, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(cacheKey, status);
        }
    }

    @Override
    public void setItemStatusAt(String cacheKey, int index, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatusAt(cacheKey, index, status);
        }
    }

    @Override
    public void setItemSize(String cacheKey, int size) {
        if (currentCache != null) {
            currentCache.setSize(cacheKey, size);
        }
    }

    @Override
    public String getCacheDirectory() {
        String ret = "";
        if (currentCache != null) {
            ret = currentCache.getDirectory();
        }
        return ret;
    }

    /**
     * A single builder on channel audio_cache is built lazily and reused, so download and progress
     * updates change the text and progress of the same notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Ends one counted download. At zero the counter is clamped, the map is saved if it changed,
     * and the foreground notice is removed. The clamp keeps surplus finish calls from making the
     * count negative.
     */
    private void onDownloadFinished() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Handles replies from AudioCacheSaver. A reply is acted on only when its name matches
     * savingFilename, so a reply for another file is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
                // Only SAVED advances lastSaveTime. The saving name is cleared before the queued
                // load starts, because startLoader would otherwise put the name back in the queue.
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    updateLastSaveTime();
                    broadcastSaved(cacheFileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so isSaveNeeded
                    // stays true and a later saveCurrent tries again.
                    broadcastCancelled(cacheFileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

        /**
         * Sends SAVED with the file name after lastSaveTime has been advanced.
         */
        private void broadcastSaved(String cacheFileName) {
            Intent stateIntent = new Intent();
            stateIntent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.SAVED");
            stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            stateIntent.putExtra("com.mivorio.dev622020.app1028221.extra.FILENAME", cacheFileName);
            localBroadcastManager.sendBroadcast(stateIntent);
        }
    }

    /**
     * Handles replies from AudioCacheLoader. MERGE_AND_DELETE marks a load whose file is to be
     * folded into the current map and then removed; other loads apply only to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.MERGE_AND_DELETE", false)) {
                        // A merged load counts as a change, so the merged map is saved later. A
                        // failed merge sends nothing.
                        if (mergeCache(cacheFileName)) {
                            updateLastChangeTime();
                            broadcastLoaded(cacheFileName);
                        }
                    } else {
                        // A LOADED reply for a file that is no longer current is ignored.
                        if (cacheFileName.equals(currentFilename)) {
                            // openCache adopts the loaded map merged with whatever the current map
                            // held. loadingFilename is cleared only afterwards, so when openCache
                            // finds no map and calls startLoader while this name is still the
                            // loading one, that call returns at once.
                            openCache(cacheFileName, true);
                            if (cacheFileName.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Bumping the change time makes the loaded state count as unsaved.
                            updateLastChangeTime();
                            broadcastLoaded(cacheFileName);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                    broadcastCancelled(cacheFileName);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
                // In merge mode a missing file is only recorded with markNotFound. In normal mode
                // it is reported as an error if it is the load in progress.
                if (intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILENAME");
                // Errors in merge mode are not reported; in normal mode only the load in progress
                // is reported and cleared.
                if (!intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded in a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.PATH");
                    // When autoplay was requested, the copied PendingIntent is sent; a cancelled
                    // one is skipped.
                    if (intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is sent either way, but only a key still pending ends a counted
                    // download, so a reply for an unknown key leaves activeDownloads alone.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send nothing, and they end a download only for a
                // pending key.
                String key = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply touches the current map when its file name is the
     * current one or the map already has the key. Each action is checked in turn rather than in
     * else branches, and an intent carries one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.AUDIO_CACHE_FILENAME");
            // Compares the file name sent with the download to the present currentFilename, so a
            // download started before the current file changed counts as foreign. A missing name
            // also counts as foreign.
            final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFilename);
            if ("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String cacheKey = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (isCurrentCache || currentCache.hasItem(cacheKey))) {
                    String cachePath = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH");
                    currentCache.setStatus(cacheKey, CacheItem.Status.DOWNLOADING);
                    // DOWNLOADING also marks the key pending, which covers downloads that were not
                    // started through download().
                    addPending(cacheKey);
                    broadcastDownloading(cacheKey, cachePath);
                }
            }
            if ("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean wasPending = false;
                    if (isCurrentCache || currentCache.hasItem(cacheKey)) {
                        String cachePath = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED before autoplay is triggered
                        // and the broadcast is sent.
                        currentCache.setCached(cacheKey, true);
                        currentCache.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1028221.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A download counts as finished once if it belongs to the current file or
                        // was pending. The key leaves the pending set in either case.
                        if (isCurrentCache || isPending(cacheKey)) {
                            wasPending = true;
                        }
                        removePending(cacheKey);
                        broadcastDownloaded(cacheKey, cachePath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // Downloads for another cache file are recorded in that file by the updater.
                    if (!isCurrentCache) {
                        String cachePath = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH");
                        // startUpdater returns at once when the name is null or empty, so a reply
                        // without AUDIO_CACHE_FILENAME is not recorded in any other file.
                        startUpdater(cacheFileName, cacheKey, cachePath, intent);
                    }
                }
            }
            if ("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String cacheKey = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (isCurrentCache || currentCache.hasItem(cacheKey))) {
                    // Progress updates the shared notification in place under NOTIFICATION_ID,
                    // showing the file's base name and bytes done against the total. Both byte
                    // extras default to 0 when absent.
                    long bytesComplete = intent.getLongExtra("com.mivorio.dev622020.app1028221.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev622020.app1028221.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) fileName = AudioCacheService.baseName(toPath);
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) bytesComplete, false)
                        .build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
            if ("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (isCurrentCache || currentCache.hasItem(cacheKey))) {
                    // A cancelled download is set to CANCELLED and, when it was current or
                    // pending, ends one counted download.
                    currentCache.setStatus(cacheKey, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(cacheKey)) {
                        removePending(cacheKey);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (isCurrentCache || currentCache.hasItem(cacheKey))) {
                    // An error sets ERROR and forwards the downloader's message when there is one,
                    // otherwise a plain ERROR. It then ends the download in the same way as a
                    // cancel.
                    currentCache.setStatus(cacheKey, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(cacheKey, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(cacheKey)) {
                        removePending(cacheKey);
                        onDownloadFinished();
                    }
                }
            }
        }

        /**
         * Re-sends the downloader's DOWNLOADING under this service's own action, with the key and
         * target path.
         */
        void broadcastDownloading(String cacheKey, String cachePath) {
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev622020.app1028221.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI", cacheKey);
            downloadingIntent.putExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH", cachePath);
            localBroadcastManager.sendBroadcast(downloadingIntent);
        }
    }

}
