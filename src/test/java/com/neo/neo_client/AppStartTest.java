/*
 * A single Robolectric test launches MainActivity the way the home screen does and checks that
 * every channel the activity registers answers with its idle default. It then destroys the
 * activity and requires NeoVpnService's static listener list to be empty again, so whatever the
 * activity adds there on start must be removed on destroy.
 */
package com.neo.neo_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dispatch.PendingReply;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchedActivityAnswersOnEveryChannel() {
        // The explicit launcher intent carries no link or push extras, so every channel should
        // report its resting state.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.neo.neo_client", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        BinaryMessenger dart = controller.get().getFlutterEngine().getDartExecutor();

        assertEquals("idle", dart.invokeMethod("neo/vpn", "status", null).result);
        assertEquals("idle", dart.invokeMethod("neo/core", "status", null).result);
        // An unknown method on the device_fingerprint channel is answered notImplemented rather
        // than with an error.
        assertTrue(dart.invokeMethod("com.neo/device_fingerprint", "nothing", null).notImplemented);
        assertNull(dart.invokeMethod("com.neo/app_platform", "installedFromPlay", null).result);
        PendingReply take = dart.invokeMethod("com.neo/app_links", "take", null);
        assertTrue(take.done);
        assertNull(take.result);
        assertEquals("unknown", dart.invokeMethod("com.neo/push", "permissionState", null).result);
        // Listening on the status event channel yields no events while no tunnel runs.
        assertTrue(dart.listen("neo/vpn_status", null).isEmpty());
        // The url_launcher plugin's Pigeon channel must also be registered. Its supportsCustomTabs
        // answer is expected as false, nested in two lists.
        List<Object> reply = dart.send("dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.supportsCustomTabs", null);
        assertEquals(List.of(List.of(false)), reply);
        controller.destroy();
        assertTrue(NeoVpnService.listeners.isEmpty());
    }
}
