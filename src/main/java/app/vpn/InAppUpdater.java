/*
 * Holds the Play in-app update manager, built from the activity's application context. Its flags
 * are read and set by the update-info callback in TaskRunner: resumable gates the check, launched
 * records this instance's launch, and the static flowStarted is shared by every instance in the
 * process.
 */
package app.vpn;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.neo.neo_client.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class InAppUpdater {
    public boolean launched;
    public final AppUpdateManager manager;
    public boolean resumable;
    public static boolean flowStarted;

    public InAppUpdater(MainActivity mainActivity) {
        Context applicationContext = mainActivity.getApplicationContext();
        AppUpdateManager updateManager = AppUpdateManagerFactory.create(applicationContext);
        Intrinsics.checkNotNullExpressionValue(updateManager, "create(...)");
        this.manager = updateManager;
    }
}
