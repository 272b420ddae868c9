/*
 * Reports whether the active network is connected, using the static context set before first use.
 */
package com.mivorio.dev622020.app1028221;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {
    // Set by AudioCacheService.onCreate to the application context.
    static Context context;

    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
