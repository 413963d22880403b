package com.google.firebase.messaging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for Firebase Cloud Messaging: the topic sync that waits for connectivity. There are no
 * topics to sync here, so running it does nothing.
 */
public class TopicsSyncTask implements Runnable {
    private final Context context;

    public TopicsSyncTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDeviceConnected() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    @Override
    public void run() {
    }
}
