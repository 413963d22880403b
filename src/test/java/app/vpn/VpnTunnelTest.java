/*
 * End-to-end tests of starting and stopping the tunnel. A call on neo/vpn makes the activity send
 * a start intent. The test builds NeoVpnService from that intent and runs its start command. Every
 * status change then arrives as a map on neo/vpn_status and is collected in events. The main
 * looper is idled after each step so that posted work and status events have landed before
 * assertions. CONFIG declares a tun inbound with IPv4 and IPv6 addresses, auto routing with one
 * excluded range, and a Clash API controller; tests derive variants by replacing the IPv4 address.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.neo.neo_client.AppHarness;
import com.neo.neo_client.NeoVpnService;

import com.neo.neobox.edge.Edge;

import device.vpn.ShadowVpnBuilder;

import dispatch.PendingReply;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest extends AppHarness {
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],"
            + "\"mtu\":1500,\"auto_route\":true,\"route_exclude_address\":[\"10.0.0.0/8\"]}],"
            + "\"experimental\":{\"clash_api\":{\"external_controller\":\"127.0.0.1:9090\",\"secret\":\"s3\"}}}";

    private List<Object> events;
    private ServiceController<NeoVpnService> service;

    @Before
    public void listen() {
        // Listening starts before any call, so the first "connecting" event is captured.
        events = dart.listen("neo/vpn_status", null);
    }

    @After
    public void stop() {
        // A service exists only if a start intent was sent. Idling afterwards lets the teardown it
        // posts run before the next test.
        if (service != null) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PendingReply start(Map<String, Object> arguments) {
        PendingReply reply = dart.invokeMethod("neo/vpn", "start", arguments);
        // The start call only sends an intent. If the arguments are refused, no intent is sent and
        // no service is built.
        Intent started = shadowOf(controller.get().getApplication()).getNextStartedService();
        if (started != null) {
            // Start id 1 is used for the first command. Later commands to the same service use 2.
            service = Robolectric.buildService(NeoVpnService.class, started).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come in key, value pairs, so an odd count would read past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private String lastStatus() {
        return (String) ((Map) events.get(events.size() - 1)).get("status");
    }

    @Test
    public void startBuildsTheTunAndStopGoesIdle() throws Exception {
        ConnectivityManager manager = controller.get().getSystemService(ConnectivityManager.class);
        LinkProperties loopback = new LinkProperties();
        loopback.setInterfaceName("lo");
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), loopback);
        // The Integer tag 7 comes back as 7L, since the status map stores startTag as a long.
        PendingReply reply = start(args("configJson", CONFIG, "startTag", 7));

        assertEquals(Boolean.TRUE, reply.result);
        assertEquals("connecting", ((Map) events.get(0)).get("status"));
        Map running = (Map) events.get(1);
        assertEquals("running", running.get("status"));
        assertEquals(7L, running.get("startTag"));
        // clashApi carries external_controller and secret from the config's
        // experimental.clash_api.
        assertEquals(Map.of("controller", "127.0.0.1:9090", "secret", "s3"), running.get("clashApi"));
        ShadowVpnBuilder tun = ShadowVpnBuilder.established;
        // The builder records the IPv4 address, the default route that auto_route adds, and the
        // excluded range.
        assertEquals(List.of("172.19.0.1/30"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(List.of("10.0.0.0/8"), tun.excludedRoutes);
        // the system reports the default network to the monitor the core started
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        // After the network callback, the box service holds lo as its default interface, and the
        // log names it.
        assertEquals("lo", service.get().boxService.defaultInterfaceName);
        String log = new String(Files.readAllBytes(new File(service.get().getFilesDir(), "ne.log").toPath()));
        assertTrue(log.contains("interfaces: lo"));

        // Stop also travels as an intent to the running service, delivered as start id 2. Both the
        // event stream and the status call then read idle.
        dart.invokeMethod("neo/vpn", "stop", null);
        service.withIntent(shadowOf(controller.get().getApplication()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idle", lastStatus());
        assertEquals("idle", dart.invokeMethod("neo/vpn", "status", null).result);
    }

    @Test
    public void aSecondStartClosesTheRunningTunnelFirst() {
        ConnectivityManager manager = controller.get().getSystemService(ConnectivityManager.class);
        start(args("configJson", CONFIG));
        // The callback count is taken after the first start. After the second start it must be
        // equal, so the first tunnel's monitor was removed before a new one was added.
        int callbacks = shadowOf(manager).getNetworkCallbacks().size();

        // The second start reaches the same service instance through withIntent, not a new
        // service.
        dart.invokeMethod("neo/vpn", "start", args("configJson", CONFIG.replace("172.19.0.1/30", "172.20.0.1/30")));
        service.withIntent(shadowOf(controller.get().getApplication()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("running", lastStatus());
        assertEquals(List.of("172.20.0.1/30"), ShadowVpnBuilder.established.addresses);
        assertEquals(callbacks, shadowOf(manager).getNetworkCallbacks().size());
    }

    @Test
    public void startWithoutConfigIsAnArgumentError() {
        // Without configJson the call fails with ARG, and no service intent is sent.
        PendingReply reply = start(args("appScope", "all"));

        assertEquals("ARG", reply.errorCode);
        assertNull(shadowOf(controller.get().getApplication()).getNextStartedService());
    }

    @Test
    public void allowListWithoutInstalledAppIsRefused() {
        // In include mode one missing app is enough to refuse the start, even though this app is
        // installed.
        PendingReply reply = start(args("configJson", CONFIG, "appScope", "include",
                "appPackages", List.of("com.example.missing", controller.get().getPackageName())));

        assertEquals("SELECTED_APPS_NOT_INSTALLED", reply.errorCode);
    }

    @Test
    public void perAppRulesReachTheTunAndSkipMissingApps() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.browser";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(controller.get().getPackageManager()).installPackage(installed);

        // In exclude mode the missing app is skipped and this app's own package is left out. Only
        // the browser is disallowed, and nothing is put on the allowed list.
        start(args("configJson", CONFIG, "appScope", "exclude",
                "appPackages", List.of("com.example.browser", "com.example.missing", controller.get().getPackageName())));

        assertEquals("running", lastStatus());
        assertEquals(List.of("com.example.browser"), ShadowVpnBuilder.established.disallowedApplications);
        assertTrue(ShadowVpnBuilder.established.allowedApplications.isEmpty());
        // The tunnel-start directory in no-backup storage is empty after a successful start.
        assertEquals(0, new File(controller.get().getNoBackupFilesDir(), "tunnel-start").list().length);
    }

    @Test
    public void screenOffSuspendsWithoutKeepAliveAndScreenOnResumes() {
        // With keepAlive off, screen off stops the tunnel as idle with noReset true and marks the
        // service suspended. Screen on brings it back to running.
        start(args("configJson", CONFIG, "keepAlive", false));
        assertEquals("running", lastStatus());

        controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idle", lastStatus());
        assertEquals(Boolean.TRUE, ((Map) events.get(events.size() - 1)).get("noReset"));
        assertTrue(service.get().serviceState.suspended);

        controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("running", lastStatus());
        assertFalse(service.get().serviceState.suspended);
    }

    @Test
    public void whitelistModeFallsBackToTheNormalSpecOnAnotherNetwork() {
        String normal = CONFIG.replace("172.19.0.1/30", "172.20.0.1/30");
        // The whitelist spec is for wifi, and a normal.* spec is given as the fallback. The tunnel
        // comes up, reasserts, and ends on the normal address with whitelist mode off and no
        // running edge link.
        start(args("configJson", CONFIG, "cdnLink", "https://cdn.example/edge", "whitelistKind", "wifi",
                "normal.configJson", normal, "normal.appScope", "all"));

        List<Object> statuses = new java.util.ArrayList<>();
        for (Object event : events) {
            statuses.add(((Map) event).get("status"));
        }
        assertEquals(List.of("connecting", "running", "reasserting", "running"), statuses);
        assertEquals(List.of("172.20.0.1/30"), ShadowVpnBuilder.established.addresses);
        assertFalse(service.get().whitelistMode);
        assertNull(Edge.runningLink);
    }

    @Test
    public void missingLocalRuleSetIsLeftOut() throws Exception {
        JSONObject config = new JSONObject(CONFIG).put("route", new JSONObject()
                .put("rule_set", new JSONArray().put(new JSONObject().put("type", "local").put("tag", "geo").put("path", "/absent/geo.srs")))
                .put("rules", new JSONArray().put(new JSONObject().put("rule_set", "geo").put("outbound", "direct"))));

        // A local rule set whose file does not exist is removed, together with the rule that names
        // it. Starting with the unstripped config still reaches running.
        String stripped = VpnUtils.stripMissingRuleSets(config.toString());
        start(args("configJson", config.toString()));

        assertEquals(0, new JSONObject(stripped).getJSONObject("route").getJSONArray("rules").length());
        assertEquals("running", lastStatus());
    }
}
