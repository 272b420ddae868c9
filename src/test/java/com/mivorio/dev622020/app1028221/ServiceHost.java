package com.mivorio.dev622020.app1028221;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: every service that the code starts is created once
 * and given its intents, as Android would, and the main looper, the services' worker threads and
 * AsyncTasks run until nothing is left to do. It records every AudioCache.broadcast.* it hears.
 */
class ServiceHost {
    static final String[] BROADCASTS = {
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.STATUS_CHANGE",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.DOWNLOADING",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.DOWNLOADED",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.ALREADY_IN_CACHE",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.DELETED",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.LOADED",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.SAVED",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.CANCELLED",
        "com.mivorio.dev622020.app1028221.AudioCache.broadcast.ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() throws ReflectiveOperationException {
        // A new process has a new LocalBroadcastManager; Robolectric keeps the last test's one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTasks run their background part at once; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only if the filter has each of them, so this
        // lets broadcasts tagged CATEGORY_DEFAULT be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so an intent is recorded only
                // once main is idled.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** An intent for AudioCacheService with that action. */
    Intent action(String action) {
        return new Intent(app, AudioCacheService.class).setAction(action);
    }

    /** Starts the intent's service, as an app's startService does, and runs until idle; gives AudioCacheService. */
    AudioCacheService send(Intent intent) {
        app.startService(intent);
        run();
        // Null if no intent has yet started AudioCacheService.
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    void run() {
        Looper main = Looper.getMainLooper();
        do {
            shadowOf(main).idle();
            // getNextStartedService takes the intent off the queue, so each intent is delivered
            // once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // startIds count up from 1 across all services, one per delivered intent.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        } while (!shadowOf(main).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * One instance per class, created on its first start and reused for later intents; it is never
     * destroyed here.
     */
    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** The broadcasts heard so far with that action. */
    List<Intent> heard(String action) {
        List<Intent> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The filter admits only the listed actions, so getAction is never null here.
            if (intent.getAction().equals(action)) heard.add(intent);
        }
        return heard;
    }
}
