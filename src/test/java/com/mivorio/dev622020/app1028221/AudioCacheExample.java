/*
 * Parses the intents property into action intents, one per token, and sends each through host.
 * After every send it prints the broadcasts recorded since the previous print. printed holds the
 * index of the first broadcast not yet printed, so each one is printed once. An unknown name stops
 * the run with IllegalArgumentException.
 */
package com.mivorio.dev622020.app1028221;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * Starts AudioCacheService as Android does, sends it START and then each of the intents given as
 * -Dintents="LOAD_CACHE=music.cache DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=", and prints
 * every AudioCache.broadcast.* that it hears, with its extras, one line each.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    private ServiceHost host;
    private int printed;

    @Test
    public void run() throws Exception {
        host = new ServiceHost();
        send(host.action("com.mivorio.dev622020.app1028221.AudioCache.action.START"));
        // An unset property gives "", whose split yields a single empty token, which is skipped
        // below. trim stops leading spaces from making one.
        for (String step : System.getProperty("intents", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            String name = step.split("=", 2)[0];
            // Strips the name and a single leading '=', so "SAVE_CACHE=" gives value "",
            // "LOAD_CACHE=a=b" gives "a=b", and a bare "DELETE" gives "".
            String value = step.substring(name.length()).replaceFirst("^=", "");
            switch (name) {
                case "LOAD_CACHE":
                    send(host.action("com.mivorio.dev622020.app1028221.AudioCache.action.LOAD_CACHE")
                        .putExtra("com.mivorio.dev622020.app1028221.extra.FILENAME", value));
                    break;
                case "SAVE_CACHE":
                    send(host.action("com.mivorio.dev622020.app1028221.AudioCache.action.SAVE_CACHE")
                        .putExtra("com.mivorio.dev622020.app1028221.extra.FILENAME", value));
                    break;
                case "DOWNLOAD":
                    send(host.action("com.mivorio.dev622020.app1028221.AudioCache.action.DOWNLOAD")
                        .putExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI", value));
                    break;
                case "DELETE":
                    send(host.action("com.mivorio.dev622020.app1028221.AudioCache.action.DELETE")
                        .putExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI", value));
                    break;
                default:
                    throw new IllegalArgumentException("Not an action: " + name);
            }
        }
    }

    private void send(Intent intent) {
        host.send(intent);
        for (; printed < host.broadcasts.size(); printed++) {
            Intent broadcast = host.broadcasts.get(printed);
            // Drops the package prefix, so an action prints as, for example,
            // AudioCache.broadcast.SAVED.
            StringBuilder line = new StringBuilder(broadcast.getAction().replace("com.mivorio.dev622020.app1028221.", ""));
            Bundle extras = broadcast.getExtras();
            // The TreeSet sorts the extra keys, so the order on the printed line does not depend
            // on the Bundle's order.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key.replace("com.mivorio.dev622020.app1028221.extra.", "")).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
