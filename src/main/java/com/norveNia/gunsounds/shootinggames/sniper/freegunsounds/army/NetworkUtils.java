package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, as the platform's ConnectivityManager reports it.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether there is an active network that can be connected to.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager)
                AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
