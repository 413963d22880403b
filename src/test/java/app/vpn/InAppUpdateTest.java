/*
 * Tests the in-app update check that MainActivity runs when it is launched as a Play Store
 * install. launchFromPlay sets the installer, stubs the update manager with an availability and a
 * pending intent for the flow, then builds the activity and idles the main looper so the check
 * finishes before assertions run. The stub and InAppUpdater.flowStarted are static, so both are
 * reset after each test along with the activity.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.neo.neo_client.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Both values are static and would otherwise carry over into the next test's launch.
        AppUpdateManager.setUpdateForTest(AppUpdateInfo.UPDATE_NOT_AVAILABLE, null);
        InAppUpdater.flowStarted = false;
        controller.destroy();
    }

    private ShadowActivity launchFromPlay(int availability) {
        Application app = RuntimeEnvironment.getApplication();
        // Records the Play Store package as both installer and initiating installer of this app.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        PendingIntent flow = PendingIntent.getActivity(app, 0, new Intent("com.example.UPDATE_FLOW"), PendingIntent.FLAG_IMMUTABLE);
        AppUpdateManager.setUpdateForTest(availability, flow);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get());
    }

    @Test
    public void availableUpdateStartsTheFlowOnceAndItsResultClearsLaunched() {
        // Availability 2 is the available-update case named by the test.
        ShadowActivity activity = launchFromPlay(2);

        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals("com.example.UPDATE_FLOW", started.intent.getAction());
        // The flow is started for result with request code 194, the same code the in-progress case
        // checks.
        assertEquals(194, started.requestCode);
        assertTrue(controller.get().inAppUpdates.launched);
        // A pause/resume cycle must not start the flow a second time while launched is still set.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getNextStartedActivityForResult());

        // Any result for the flow, here a cancel, clears launched.
        activity.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(controller.get().inAppUpdates.launched);
    }

    @Test
    public void updateInProgressIsResumedAndNoUpdateStartsNothing() {
        // With flowStarted already set and availability 3, the interrupted flow is started again
        // with the same request code.
        InAppUpdater.flowStarted = true;
        assertEquals(194, launchFromPlay(3).getNextStartedActivityForResult().requestCode);
        // The first activity is destroyed before relaunching. The second launch replaces the
        // controller that @After will destroy.
        controller.destroy();

        assertNull(launchFromPlay(AppUpdateInfo.UPDATE_NOT_AVAILABLE).getNextStartedActivityForResult());
        assertFalse(controller.get().inAppUpdates.launched);
    }
}
