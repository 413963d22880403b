/*
 * Robolectric tests that launch MainActivity with a chosen intent and act as Dart over the
 * engine's messenger, covering the com.neo/app_links and com.neo/app_platform channels. A link
 * first goes through AppLinkActivity, which must finish at once and start MainActivity with a
 * forwarded intent. That intent either starts MainActivity cold or is delivered to it while it
 * runs. Each test builds its own controller through launch, and close destroys it unconditionally,
 * so every test must call launch first.
 */
package com.neo.neo_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import dispatch.PendingReply;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLinksAndPlatformTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.destroy();
    }

    /**
     * A null intent gives a default launch. setup drives the activity through create, start and
     * resume, so the engine and its channels exist before the messenger is returned.
     */
    private BinaryMessenger launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get().getFlutterEngine().getDartExecutor();
    }

    /**
     * A link counts as handled only if AppLinkActivity finishes itself during setup. The intent it
     * started next is what MainActivity is given.
     */
    private static Intent forwarded(Intent link) {
        AppLinkActivity linkActivity = Robolectric.buildActivity(AppLinkActivity.class, link).setup().get();
        assertTrue(linkActivity.isFinishing());
        return shadowOf(linkActivity).getNextStartedActivity();
    }

    @Test
    public void coldStartLinkWaitsAndIsTakenOnce() {
        // On a cold start the link comes in the launch intent, before Dart can listen, so it is
        // kept for take rather than announced.
        BinaryMessenger dart = launch(forwarded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://applinks.example/invite?c=42"))));

        // take hands the stored link over once. A second take gives null, and the activity makes
        // no call to Dart on this channel.
        assertEquals("https://applinks.example/invite?c=42", dart.invokeMethod("com.neo/app_links", "take", null).result);
        assertNull(dart.invokeMethod("com.neo/app_links", "take", null).result);
        assertTrue(dart.invokedOnDart("com.neo/app_links").isEmpty());
    }

    @Test
    public void linkWhileRunningIsAnnouncedAndOthersAreIgnored() {
        BinaryMessenger dart = launch(null);
        // A relaunch from recents carries this flag and must not count as a fresh link.
        Intent fromHistory = new Intent(Intent.ACTION_VIEW, Uri.parse("https://applinks.example/old"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // A foreign host, plain http on the right host, and the history relaunch are each expected
        // to leave pendingLink null.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://applinks.example/x")));
        controller.newIntent(fromHistory);
        assertNull(controller.get().pendingLink);

        // The same forwarded link is delivered twice while running, yet Dart must get exactly one
        // arrived call, and take still returns the link.
        Intent link = forwarded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://applinks.example/new")));
        controller.newIntent(link);
        controller.newIntent(link);

        assertEquals(1, dart.invokedOnDart("com.neo/app_links").size());
        assertEquals("arrived", dart.invokedOnDart("com.neo/app_links").get(0).method);
        assertEquals("https://applinks.example/new", dart.invokeMethod("com.neo/app_links", "take", null).result);
    }

    @Test
    public void shareTextRepliesWhetherATargetWasChosen() {
        BinaryMessenger dart = launch(null);
        MainActivity activity = controller.get();
        // Empty text is answered false at once, without starting a chooser.
        assertEquals(Boolean.FALSE, dart.invokeMethod("com.neo/app_platform", "shareText", Map.of("text", "")).result);

        PendingReply chosen = dart.invokeMethod("com.neo/app_platform", "shareText", Map.of("text", "join me"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's target callback is played by broadcasting shareChosenAction to the app's
        // own package, followed by RESULT_OK. The reply stays open after both, and it only becomes
        // TRUE once the main looper has run for 500 ms.
        activity.sendBroadcast(new Intent(activity.shareChosenAction).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(chosen.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Boolean.TRUE, chosen.result);

        PendingReply cancelled = dart.invokeMethod("com.neo/app_platform", "shareText", Map.of("text", "join me"));
        // When the chooser is cancelled, no broadcast is sent, so after the same 500 ms wait the
        // reply is FALSE.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Boolean.FALSE, cancelled.result);
    }

    @Test
    public void regionCountryClipboardAndInstaller() {
        BinaryMessenger dart = launch(null);
        MainActivity activity = controller.get();
        // The SIM country is trimmed and upper-cased, so " us " gives US, while "usa" gives null.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso(" us ");
        assertEquals("US", dart.invokeMethod("com.neo/app_platform", "regionCountry", null).result);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("usa");
        assertNull(dart.invokeMethod("com.neo/app_platform", "regionCountry", null).result);

        // With a text clip present, clipboardMeta reports hasText true and a marker of type Long.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", "1234"));
        Map meta = (Map) dart.invokeMethod("com.neo/app_platform", "clipboardMeta", null).result;
        assertEquals(Boolean.TRUE, meta.get("hasText"));
        assertTrue(meta.get("marker") instanceof Long);

        // With no install source recorded the answer is null. The Play store package as installer
        // gives TRUE, and any other store gives FALSE.
        assertNull(dart.invokeMethod("com.neo/app_platform", "installedFromPlay", null).result);
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals(Boolean.TRUE, dart.invokeMethod("com.neo/app_platform", "installedFromPlay", null).result);
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.other.store", "com.other.store");
        assertEquals(Boolean.FALSE, dart.invokeMethod("com.neo/app_platform", "installedFromPlay", null).result);
        // None of these platform calls sends anything back to Dart.
        assertEquals(List.of(), dart.invokedOnDart("com.neo/app_platform"));
    }
}
