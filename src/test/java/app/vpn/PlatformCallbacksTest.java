/*
 * Tests VpnPlatform and the network helpers against a Robolectric-built NeoVpnService. The tests
 * cover the lookup of a connection's owning uid from /proc/net-style tables, the default-network
 * tracker and its delayed loss report, interface listing, log truncation, and uid/package mapping.
 * Each test gets a fresh service and platform. The connection tables are supplied as fixed rows
 * instead of being read from the device.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.neo.neo_client.NeoVpnService;
import com.neo.neobox.box.InterfaceUpdateListener;
import com.neo.neobox.box.NetworkInterfaceIterator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class PlatformCallbacksTest {
    private static final List<String> TCP = List.of(
            "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode",
            "   0: 0200000A:9C40 01010101:01BB 01 00000000:00000000 00:00000000 00000000 10123        0 1 1",
            "   1: 0200000A:9C41 08080808:01BB 01 00000000:00000000 00:00000000 00000000 10124        0 2 1");
    private static final List<String> TCP6 = List.of(
            "  sl  local_address                         remote_address                        st tx_queue rx_queue tr tm->when retrnsmt   uid",
            "   0: 0000000000000000FFFF00000300000A:9C42 0000000000000000FFFF000001010101:01BB 01 00000000:00000000 00:00000000 00000000 10125 0 3 1");
    private static final List<String> UDP = List.of(
            "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode",
            "   5: 0200000A:0035 00000000:0000 07 00000000:00000000 00:00000000 00000000 10126        0 4 2");

    private NeoVpnService service;
    private VpnPlatform platform;

    @Before
    public void create() {
        service = Robolectric.buildService(NeoVpnService.class).create().get();
        platform = new VpnPlatform(service, new TaskRunner(service, 1, null));
    }

    /**
     * Supplies the rows for each table name the lookup asks for. Any other name gets an empty
     * list.
     */
    private static List<String> table(String name) {
        return name.equals("tcp") ? TCP : name.equals("tcp6") ? TCP6 : name.equals("udp") ? UDP : List.of();
    }

    @Test
    public void connectionOwnerFromProcNetTables() throws Exception {
        // Protocol 6 is TCP and 17 is UDP.
        assertEquals(10124, NetUtils.findConnectionOwner(28, 6, "10.0.0.2", 40001, "8.8.8.8", 443, PlatformCallbacksTest::table, null));
        assertEquals(10125, NetUtils.findConnectionOwner(28, 6, "10.0.0.3", 40002, "1.1.1.1", 443, PlatformCallbacksTest::table, null));
        assertEquals(10126, NetUtils.findConnectionOwner(28, 17, "10.0.0.2", 53, "9.9.9.9", 5353, PlatformCallbacksTest::table, null));
        // Port 40000 has no row, and an unparseable source address cannot match. Both give -1.
        assertEquals(-1, NetUtils.findConnectionOwner(28, 6, "10.0.0.2", 40000, "8.8.8.8", 443, PlatformCallbacksTest::table, null));
        assertEquals(-1, NetUtils.findConnectionOwner(28, 6, "not-an-ip", 1, "8.8.8.8", 443, PlatformCallbacksTest::table, null));
    }

    @Test
    public void trackerPrefersWifiAndReportsLossAfterTheTimeout() {
        List<String> reports = new ArrayList<>();
        InterfaceUpdateListener listener = (name, index) -> reports.add(name + "#" + index);
        // The handler on the main looper is what delays the loss report, so the looper clock is
        // advanced by hand below.
        DefaultNetworkTracker tracker = new DefaultNetworkTracker(listener, platform, new Handler(Looper.getMainLooper()));
        Network cellular = ShadowNetwork.newInstance(101);
        Network wifi = ShadowNetwork.newInstance(102);
        LinkProperties loopback = new LinkProperties();
        loopback.setInterfaceName("lo");
        ConnectivityManager manager = service.getSystemService(ConnectivityManager.class);
        // Both networks report the loopback interface, so every report starts with "lo#".
        shadowOf(manager).setLinkProperties(cellular, loopback);
        shadowOf(manager).setLinkProperties(wifi, loopback);
        NetworkCapabilities wifiCaps = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifiCaps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Only wifi's capabilities carry TRANSPORT_WIFI. Selection picks it over the other network
        // and reports once.
        tracker.capabilitiesByNetwork.put(cellular, ShadowNetworkCapabilities.newInstance());
        tracker.capabilitiesByNetwork.put(wifi, wifiCaps);

        tracker.selectDefaultNetwork();
        assertEquals(wifi, tracker.currentNetwork);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).startsWith("lo#"));

        // Loss is reported 1500 ms later. At 1499 ms there is still one report, and one more
        // millisecond yields "#-1": an empty name with index -1.
        tracker.onLost(wifi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(1, reports.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("#-1", reports.get(1));
    }

    @Test
    public void interfacesOfTheNetworksAreListed() {
        LinkProperties loopback = new LinkProperties();
        loopback.setInterfaceName("lo");
        ConnectivityManager manager = service.getSystemService(ConnectivityManager.class);
        // Only the active network gets link properties, so exactly one interface, lo, is listed.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), loopback);

        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        assertTrue(interfaces.hasNext());
        assertEquals("lo", interfaces.next().getName());
        assertFalse(interfaces.hasNext());
    }

    @Test
    public void logStartsOverPastItsSize() throws Exception {
        File log = new File(service.getFilesDir(), "ne.log");
        // 524289 bytes is one byte over 512 KiB. The first write therefore starts the file over,
        // and each message is then written followed by a newline.
        Files.write(log.toPath(), new byte[524289]);

        platform.writeLog("fresh");
        platform.writeLog("line");

        assertEquals("fresh\nline\n", new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    public void uidAndPackageRoundTrip() {
        // The uid is read from the platform, then registered for the reverse lookup. An unknown
        // package gives -1 and an unknown uid gives "".
        int uid = platform.uidByPackageName(service.getPackageName());
        shadowOf(service.getPackageManager()).setPackagesForUid(uid, service.getPackageName());

        assertEquals(service.getPackageName(), platform.packageNameByUid(uid));
        assertEquals(-1, platform.uidByPackageName("com.example.absent"));
        assertEquals("", platform.packageNameByUid(99999));
    }
}
