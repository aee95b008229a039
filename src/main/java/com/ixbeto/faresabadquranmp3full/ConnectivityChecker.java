/*
 * Checks for a connected network and finds the application context, for code that has no Context
 * of its own.
 */
package com.ixbeto.faresabadquranmp3full;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * Whether Android has a connected network.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as offline.
        return (network != null) && network.isConnected();
    }

    /**
     * The application of this process, for callers that have no context.
     */
    static Context applicationContext() {
        try {
            // Calls the static ActivityThread.currentApplication by reflection; any failure
            // becomes an IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
