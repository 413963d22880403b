package com.google.android.play.core.appupdate;

import android.app.PendingIntent;

/**
 * Stand-in for Play Core in-app updates: the store's answer, with the intent that starts the
 * update flow and whether that intent was used.
 */
public class AppUpdateInfo {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    private final int updateAvailability;
    public final PendingIntent updateIntent;
    public boolean flowUsed;

    public AppUpdateInfo(int updateAvailability, PendingIntent updateIntent) {
        this.updateAvailability = updateAvailability;
        this.updateIntent = updateIntent;
    }

    public int updateAvailability() {
        return updateAvailability;
    }
}
