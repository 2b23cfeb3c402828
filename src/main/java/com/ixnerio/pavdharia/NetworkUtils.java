package com.ixnerio.pavdharia;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that holds no context.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /** Whether the device has a connected network; the app's own context answers. */
    public static boolean isNetworkAvailable()
    {
        // The running application's context, so callers need none; with no application the answer
        // is false.
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = context == null ? null :
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
