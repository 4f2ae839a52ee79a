package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, from the framework's ConnectivityManager through the
 * application context.
 */
public final class NetworkStatus {

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A network is connected and it is not metered, so downloads cost the user nothing. */
    public static boolean isDownloadAllowed() {
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
