/*
 * Reads the active network from ConnectivityManager to tell whether the device is connected and
 * whether the link is metered, and sorts HTTP status codes into redirects or not.
 */
package com.elrirex.radioinn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

    /**
     * 3 on an unmetered connection (Wi-Fi), 2 on a metered one (mobile data), and 0 when there is
     * no connection.
     */
    public static int getState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // A network that exists but is not connected counts as none, just as isConnected then
        // returns false.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // The result follows only the system's metered flag, not the connection type.
        return manager.isActiveNetworkMetered() ? 2 : 3;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * True for the HTTP redirect codes 301, 302, 303, 307 and 308.
     */
    public static boolean isRedirected(int code) {
        switch (code) {
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }
}
