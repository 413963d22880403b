/*
 * Builds the launcher activity, takes its engine's Dart executor as the messenger for every call,
 * and subscribes to the status stream before any call so the start and stop events land in one
 * list. Replies come back as PendingReply values. Work posted to the main thread runs only when
 * the test idles the main looper. Robolectric does not run a started service by itself, so the
 * test takes each intent the app started and feeds it to a ServiceController by hand: first the
 * start, then the stop.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.neo.neo_client.MainActivity;
import com.neo.neo_client.NeoVpnService;

import device.keystore.AndroidKeyStoreProvider;
import device.vpn.ShadowVpnBuilder;

import dispatch.PendingReply;

import io.flutter.plugin.common.BinaryMessenger;

import java.security.Security;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric through its launcher intent and plays the Dart side: one call
 * on each channel, then a tunnel started and stopped, printing every reply and status event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],"
            + "\"auto_route\":true,\"route_exclude_address\":[\"10.0.0.0/8\"]}],"
            + "\"experimental\":{\"clash_api\":{\"external_controller\":\"127.0.0.1:9090\",\"secret\":\"demo\"}}}";

    @Test
    public void run() throws InterruptedException {
        // the device's key store, as a device has it
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        // Written before setup so the value is already in the secure settings when the activity
        // comes up.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e4a7d1e36");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the engine and its channels exist before the calls below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        BinaryMessenger dart = controller.get().getFlutterEngine().getDartExecutor();
        List<Object> events = dart.listen("neo/vpn_status", null);

        print("neo/vpn networkKind", dart.invokeMethod("neo/vpn", "networkKind", null));
        print("neo/core prepare", dart.invokeMethod("neo/core", "prepare", null));
        print("com.neo/device_fingerprint android_id", dart.invokeMethod("com.neo/device_fingerprint", "android_id", null));
        PendingReply attestation = dart.invokeMethod("com.neo/device_fingerprint", "key_attestation", "demo-challenge");
        // the key is made off the main thread; its reply comes back on the main looper
        for (int wait = 0; wait < 300 && !attestation.done; wait++) {
            // Up to 300 rounds of 100 ms, about 30 seconds in all; idling the main looper runs the
            // posted reply so done can turn true.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Printed even when the wait ran out with the reply still pending.
        print("com.neo/device_fingerprint key_attestation", attestation);
        print("com.neo/app_platform clipboardMeta", dart.invokeMethod("com.neo/app_platform", "clipboardMeta", null));
        print("com.neo/app_links take", dart.invokeMethod("com.neo/app_links", "take", null));
        print("com.neo/push permissionState", dart.invokeMethod("com.neo/push", "permissionState", null));
        print("url_launcher canLaunchUrl", dart.send("dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.canLaunchUrl",
                List.of("https://example.org")));

        print("neo/vpn start", dart.invokeMethod("neo/vpn", "start", Map.of("configJson", CONFIG, "startTag", 1)));
        // Robolectric only records startService, so the recorded intent is used here to create the
        // service and deliver it as start id 1 with flags 0.
        Intent startIntent = shadowOf(app).getNextStartedService();
        ServiceController<NeoVpnService> service = Robolectric.buildService(NeoVpnService.class, startIntent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        print("TUN addresses, routes, excluded", List.of(ShadowVpnBuilder.established.addresses,
                ShadowVpnBuilder.established.routes, ShadowVpnBuilder.established.excludedRoutes));
        print("neo/vpn stop", dart.invokeMethod("neo/vpn", "stop", null));
        // The stop sends another service intent, delivered to the same service instance as start
        // id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        for (Object event : events) {
            print("neo/vpn_status event", event);
        }
        service.destroy();
        controller.destroy();
    }

    private static void print(String what, Object reply) {
        System.out.println(what + " -> " + reply);
    }
}
