package com.google.android.play.core.appupdate;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Core in-app updates. No store is reached from here: it answers "no update
 * available" unless a test's own call has set an update.
 */
public class AppUpdateManager {
    private static int availability = AppUpdateInfo.UPDATE_NOT_AVAILABLE;
    private static PendingIntent updateIntent;

    /** For tests only: the store's answer from now on. */
    public static void setUpdateForTest(int updateAvailability, PendingIntent intent) {
        availability = updateAvailability;
        updateIntent = intent;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo(availability, updateIntent));
    }
}
