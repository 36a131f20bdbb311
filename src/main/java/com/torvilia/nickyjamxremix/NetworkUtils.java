package com.torvilia.nickyjamxremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the cache. The application context is set by
 * AudioCacheService.onCreate; every caller runs only once that service exists.
 */
public final class NetworkUtils {

    static Context context;

    private NetworkUtils() {
    }

    static void setContext(final Context newContext) {
        context = newContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isWifiConnected() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkAvailable() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /**
     * True when the external storage, where the app's cache folder lives, is mounted writable.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
