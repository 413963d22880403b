/*
 * Tests the query methods of the neo/vpn method channel through the harness. call() returns the
 * pending reply without waiting. Most methods are complete on return, while listApps and
 * testerProfile are awaited with waitFor. install() registers a package and, when asked, a
 * launcher activity with a label so that app listing can see it. NeoVpnService.keepAlive is static
 * and is put back to true after each test.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.neo.neo_client.AppHarness;
import com.neo.neo_client.NeoVpnService;

import dispatch.PendingReply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnQueriesTest extends AppHarness {

    @After
    public void resetKeepAlive() {
        // The flag is static, and setKeepAlive(false) would otherwise stay in force for later
        // tests.
        NeoVpnService.keepAlive = true;
    }

    private PendingReply call(String method, Object arguments) {
        return dart.invokeMethod("neo/vpn", method, arguments);
    }

    private void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A plain install adds only the PackageInfo. A launcher ResolveInfo is added only when
        // launchable.
        shadowOf(controller.get().getPackageManager()).installPackage(info);
        if (launchable) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            resolve.activityInfo.applicationInfo = info.applicationInfo;
            resolve.nonLocalizedLabel = label;
            shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
        }
    }

    @Test
    public void networkKindIsTheCurrentNetwork() {
        // In the default Robolectric environment the current network is reported as cellular.
        assertEquals("cellular", call("networkKind", null).result);
    }

    @Test
    public void installedPackagesKeepOrderAndDuplicatesAndDropUnknown() {
        install("com.example.a", "A", false);
        install("com.example.b", "B", false);

        // The list mixes in a non-string and an uninstalled name. Both are dropped, while order
        // and the duplicate "b" are kept. Null arguments give an empty list.
        PendingReply reply = call("installedPackages", Map.of("packages",
                Arrays.asList("com.example.b", 5, "com.example.gone", "com.example.a", "com.example.b")));

        assertEquals(List.of("com.example.b", "com.example.a", "com.example.b"), reply.result);
        assertEquals(List.of(), call("installedPackages", null).result);
    }

    @Test
    public void prepareReportsConsentAndSdk() {
        // needsConsent is true here because by default preparing the VPN returns a consent intent.
        assertEquals(Map.of("needsConsent", true, "sdkInt", Build.VERSION.SDK_INT), call("prepare", null).result);
    }

    @Test
    public void statusAndKeepAlive() {
        assertEquals("idle", call("status", null).result);
        call("setKeepAlive", Map.of("enabled", false));
        assertFalse(NeoVpnService.keepAlive);
        // Without an "enabled" value keepAlive returns to true.
        call("setKeepAlive", null);
        assertTrue(NeoVpnService.keepAlive);
    }

    @Test
    public void requestConsentAnswersAtOnceOrFromTheConsentActivity() {
        // The reply stays pending until the consent activity returns: RESULT_OK answers true and a
        // cancel answers false.
        PendingReply parked = call("requestConsent", null);
        assertFalse(parked.done);
        Intent consent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertNotNull(consent);
        shadowOf(controller.get()).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, parked.result);

        PendingReply denied = call("requestConsent", null);
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.FALSE, denied.result);

        // When prepare returns null, no consent activity is started and the answer is true at
        // once.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Boolean.TRUE, call("requestConsent", null).result);
    }

    @Test
    public void listAppsSortsLaunchableAppsByLabelWithIcons() throws InterruptedException {
        // Labels "zeta" and "Alpha" must come back as Alpha then zeta.
        install("com.example.zeta", "zeta", true);
        install("com.example.alpha", "Alpha", true);

        PendingReply reply = call("listApps", null);
        waitFor(reply);

        List<Map> apps = (List<Map>) reply.result;
        assertEquals(List.of("com.example.alpha", "com.example.zeta"),
                List.of(apps.get(0).get("packageName"), apps.get(1).get("packageName")));
        assertEquals("Alpha", apps.get(0).get("label"));
        byte[] png = (byte[]) apps.get(0).get("iconPng");
        // The icon is PNG bytes that decode to a bitmap 96 pixels wide.
        assertEquals(96, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void testerProfileHasNoProfileAndUnknownMethodsAreNotImplemented() throws InterruptedException {
        // testerProfile completes with a null result. A method the channel does not know, such as
        // "reboot", is answered as not implemented.
        PendingReply profile = call("testerProfile", null);
        waitFor(profile);
        assertTrue(profile.done);
        assertNull(profile.result);
        assertTrue(call("reboot", null).notImplemented);
    }
}
