package com.google.android.play.core.appupdate;

import android.content.Context;

/** Stand-in for Play Core in-app updates (a Google service that cannot run here). */
public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
