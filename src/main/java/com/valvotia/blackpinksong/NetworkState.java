package com.valvotia.blackpinksong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * Answers whether the device is online. init stores the application context that the answer
 * (and the audio cache folder) is read through; before init it answers false.
 */
public final class NetworkState {

    static Context context;

    private NetworkState() {
    }

    public static void init(@NonNull Context context) {
        // The application context outlives any screen, so keeping it in a static field holds no
        // activity alive.
        NetworkState.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network gives null, which counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
