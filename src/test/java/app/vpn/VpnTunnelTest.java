package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.neo.neo_client.MainActivity;
import com.neo.neo_client.NeoVpnService;

import device.vpn.ShadowVpnBuilder;

import dispatch.PendingReply;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],"
            + "\"mtu\":1500,\"auto_route\":true,\"route_exclude_address\":[\"10.0.0.0/8\"]}],"
            + "\"experimental\":{\"clash_api\":{\"external_controller\":\"127.0.0.1:9090\",\"secret\":\"s3\"}}}";

    private ActivityController<MainActivity> controller;
    private BinaryMessenger dart;
    private List<Object> events;
    private ServiceController<NeoVpnService> service;

    @Before
    public void launch() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        events = dart.listen("neo/vpn_status", null);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    private PendingReply start(Map<String, Object> arguments) {
        PendingReply reply = dart.invokeMethod("neo/vpn", "start", arguments);
        Intent started = shadowOf(controller.get().getApplication()).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(NeoVpnService.class, started).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private String lastStatus() {
        return (String) ((Map) events.get(events.size() - 1)).get("status");
    }

    @Test
    public void startBuildsTheTunAndStopGoesIdle() {
        PendingReply reply = start(args("configJson", CONFIG, "startTag", 7));

        assertEquals(Boolean.TRUE, reply.result);
        assertEquals("connecting", ((Map) events.get(0)).get("status"));
        Map running = (Map) events.get(1);
        assertEquals("running", running.get("status"));
        assertEquals(7L, running.get("startTag"));
        assertEquals(Map.of("controller", "127.0.0.1:9090", "secret", "s3"), running.get("clashApi"));
        ShadowVpnBuilder tun = ShadowVpnBuilder.established;
        assertEquals(List.of("172.19.0.1/30"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(List.of("10.0.0.0/8"), tun.excludedRoutes);

        dart.invokeMethod("neo/vpn", "stop", null);
        service.withIntent(shadowOf(controller.get().getApplication()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idle", lastStatus());
        assertEquals("idle", dart.invokeMethod("neo/vpn", "status", null).result);
    }
}
