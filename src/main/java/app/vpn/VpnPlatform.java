/*
 * Answers the platform callbacks of the tunnel core library on behalf of a running NeoVpnService.
 * It protects sockets through the service, opens the tun device through the tunOpener function,
 * mirrors core log lines to logcat and to a size-capped file, and on API 30 and above lists
 * interfaces and watches the default network through ConnectivityManager. Connection-owner lookup
 * goes to NetUtils, package and uid lookups to the package manager. startDefaultInterfaceMonitor
 * and closeDefaultInterfaceMonitor share the handler and defaultNetworkCallback fields, and each
 * start first closes what an earlier start registered.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.neo.neo_client.NeoVpnService;
import com.neo.neobox.box.InterfaceUpdateListener;
import com.neo.neobox.box.NetworkInterfaceIterator;
import com.neo.neobox.box.Notification;
import com.neo.neobox.box.PlatformInterface;
import com.neo.neobox.box.TunOptions;
import com.neo.neobox.box.WIFIState;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class VpnPlatform implements PlatformInterface {
    /**
     * Static, so log writes from every instance in the process are serialized on one lock.
     */
    public static final Object LOCK = new Object();
    public final NeoVpnService service;
    public final TaskRunner tunOpener;
    /**
     * Created on first use by PlatformLazyInit kind 0 and read only inside writeLog under LOCK.
     */
    public final Lazy logFile;
    public final Lazy connectivityManagerProvider;
    /**
     * Concurrent set that writeLog empties each time it truncates the log file.
     */
    public final ConcurrentHashMap.KeySetView notifiedKeys;
    /**
     * Fixed at construction; below API 30 getInterfaces returns an empty list and
     * startDefaultInterfaceMonitor does nothing.
     */
    public final boolean modernNetworkApi;
    public Handler handler;
    /**
     * Set by startDefaultInterfaceMonitor and cleared by closeDefaultInterfaceMonitor, together
     * with handler.
     */
    public DefaultNetworkTracker defaultNetworkCallback;

    public VpnPlatform(NeoVpnService neoVpnService, TaskRunner taskRunner) {
        this.service = neoVpnService;
        this.tunOpener = taskRunner;
        PlatformLazyInit logFileInit = new PlatformLazyInit(0, this);
        this.logFile = LazyKt.lazy(logFileInit);
        ConcurrentHashMap.KeySetView keySet = ConcurrentHashMap.newKeySet();
        this.notifiedKeys = keySet;
        this.modernNetworkApi = Build.VERSION.SDK_INT >= 30;
        PlatformLazyInit connectivityInit = new PlatformLazyInit(1, this);
        this.connectivityManagerProvider = LazyKt.lazy(connectivityInit);
    }

    /**
     * Resolved once by PlatformLazyInit kind 1 and reused by every later call.
     */
    public final ConnectivityManager connectivityManager() {
        return (ConnectivityManager) this.connectivityManagerProvider.getValue();
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public void autoDetectInterfaceControl(int fd) {
        try {
            this.service.protect(fd);
        } catch (Throwable th) {
            Log.w("NeoPlatformIf", "protect(" + fd + ") error: " + th.getMessage());
        }
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public int openTun(TunOptions options) {
        // tunOpener does the work; the Number it returns is narrowed to an int for the core.
        return ((Number) this.tunOpener.invoke(options)).intValue();
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public void writeLog(String message) {
        // Every message reaches logcat even when the file write below fails.
        Log.i("singbox", message);
        synchronized (LOCK) {
            try {
                // Start the log over once it grows past 512 KiB.
                if (((File) this.logFile.getValue()).length() > 524288L) {
                    // The file is emptied before this message is appended, and notifiedKeys is
                    // cleared with it.
                    FilesKt.writeText((File) this.logFile.getValue(), "", Charsets.UTF_8);
                    this.notifiedKeys.clear();
                }
                File file = (File) this.logFile.getValue();
                String text = message.concat("\n");
                Charset charset = Charsets.UTF_8;
                // Opened in append mode, so each call adds one line to the end of the file.
                FileOutputStream stream = new FileOutputStream(file, true);
                try {
                    stream.write(text.getBytes(charset));
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(stream, th);
                    }
                }
                stream.close();
            } catch (Throwable th) {
                // Any failure is only logged; the message is then missing from the file.
                Log.w("NeoPlatformIf", "ne.log write failed: " + th.getMessage());
            }
        }
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public boolean includeAllNetworks() {
        return false;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public boolean useProcFS() {
        return false;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public boolean underNetworkExtension() {
        return false;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public boolean usePlatformDefaultInterfaceMonitor() {
        // Returns modernNetworkApi, so the core is told to use the platform monitor and getter
        // only where getInterfaces and startDefaultInterfaceMonitor do real work.
        return this.modernNetworkApi;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public boolean usePlatformInterfaceGetter() {
        return this.modernNetworkApi;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public WIFIState readWIFIState() {
        // Both Wi-Fi fields are always empty strings.
        return new WIFIState("", "");
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public NetworkInterfaceIterator getInterfaces() {
        // Below API 30 an empty list is returned without querying any network.
        if (!this.modernNetworkApi) {
            return new NetworkInterfaceList(CollectionsKt.emptyList());
        }
        ArrayList interfaces = new ArrayList();
        HashSet seenNames = new HashSet();
        // Every network the manager reports is visited; those without link properties or an
        // interface name are skipped.
        Network[] allNetworks = connectivityManager().getAllNetworks();
        for (Network network : allNetworks) {
            LinkProperties linkProperties = connectivityManager().getLinkProperties(network);
            if (linkProperties != null) {
                String interfaceName = linkProperties.getInterfaceName();
                // seenNames.add is false for a name already handled, so each interface appears
                // once even when several networks share it.
                if (interfaceName != null && seenNames.add(interfaceName)) {
                    NetworkInterface byName = null;
                    try {
                        // A lookup that throws or returns null drops this interface from the
                        // result.
                        byName = NetworkInterface.getByName(interfaceName);
                    } catch (Throwable ignored) {
                    }
                    if (byName != null) {
                        com.neo.neobox.box.NetworkInterface networkInterface = new com.neo.neobox.box.NetworkInterface();
                        networkInterface.setIndex(byName.getIndex());
                        int mtu = 0;
                        try {
                            // MTU stays 0 when the query throws.
                            mtu = byName.getMTU();
                        } catch (Throwable ignored) {
                        }
                        networkInterface.setMTU(mtu);
                        networkInterface.setName(interfaceName);
                        Iterable<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                        ArrayList addresses = new ArrayList(CollectionsKt.collectionSizeOrDefault(linkAddresses, 10));
                        for (LinkAddress linkAddress : linkAddresses) {
                            String hostAddress = linkAddress.getAddress().getHostAddress();
                            if (hostAddress == null) {
                                hostAddress = "";
                            }
                            // Drop the scope suffix ("%wlan0") from the address.
                            int percent = StringsKt.indexOf(hostAddress, '%', 0, false);
                            if (percent != -1) {
                                hostAddress = hostAddress.substring(0, percent);
                            }
                            // Each entry is address/prefix, e.g. fe80::1%wlan0 with prefix 64
                            // gives fe80::1/64; a null host address gives just /64.
                            addresses.add(hostAddress + "/" + linkAddress.getPrefixLength());
                        }
                        networkInterface.setAddresses(new StringList(addresses));
                        // Flags gathered before a failing query are kept.
                        int flags = 0;
                        try {
                            // Bits are combined by OR: an interface that is up and supports
                            // multicast but is neither loopback nor point-to-point gets 65 | 4096
                            // = 4161.
                            flags = byName.isUp() ? 65 : 0;
                            if (byName.isLoopback()) {
                                flags |= 8;
                            }
                            if (byName.isPointToPoint()) {
                                flags |= 16;
                            }
                            if (byName.supportsMulticast()) {
                                flags |= 4096;
                            }
                        } catch (Throwable ignored) {
                        }
                        networkInterface.setFlags(flags);
                        interfaces.add(networkInterface);
                    }
                }
            }
        }
        return new NetworkInterfaceList(interfaces);
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // Below API 30 no callback is registered and the fields stay as they were.
        if (!this.modernNetworkApi) {
            return;
        }
        // Closing first unregisters any earlier tracker, so at most one callback is registered at
        // a time.
        closeDefaultInterfaceMonitor(listener);
        Handler handler = new Handler(Looper.getMainLooper());
        DefaultNetworkTracker defaultNetworkTracker = new DefaultNetworkTracker(listener, this, handler);
        // Only networks with internet access that are neither restricted nor VPNs match, so the
        // tunnel's own network is not reported.
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        // API 31 adds registerBestMatchingNetworkCallback; older systems use
        // registerNetworkCallback with the same request, tracker and main-thread handler.
        if (Build.VERSION.SDK_INT >= 31) {
            connectivityManager().registerBestMatchingNetworkCallback(request, defaultNetworkTracker, handler);
        } else {
            connectivityManager().registerNetworkCallback(request, defaultNetworkTracker, handler);
        }
        this.defaultNetworkCallback = defaultNetworkTracker;
        this.handler = handler;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        Handler handler = this.handler;
        if (handler != null) {
            // Drops callbacks still queued on the old handler so nothing from the previous tracker
            // runs after close.
            handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        DefaultNetworkTracker defaultNetworkTracker = this.defaultNetworkCallback;
        if (defaultNetworkTracker != null) {
            try {
                // An unregister failure is only logged, and the field is cleared anyway.
                connectivityManager().unregisterNetworkCallback(defaultNetworkTracker);
            } catch (Throwable th) {
                Log.w("NeoPlatformIf", "unregisterNetworkCallback: " + th.getMessage());
            }
        }
        this.defaultNetworkCallback = null;
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public int findConnectionOwner(int protocol, String srcIp, int srcPort, String dstIp, int dstPort) {
        try {
            // NetUtils gets the SDK level, readProcNet as table reader and a ScopeWrapper around
            // this platform, which it invokes only on API 29+ and casts to ConnectivityManager;
            // any throwable becomes -1.
            return NetUtils.findConnectionOwner(Build.VERSION.SDK_INT, protocol, srcIp, srcPort, dstIp, dstPort,
                    NetUtils::readProcNet, new ScopeWrapper(this));
        } catch (Throwable th) {
            Log.w("NeoPlatformIf", "findConnectionOwner error: " + th.getMessage());
            return -1;
        }
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public String packageNameByUid(int uid) {
        try {
            // Only the first package name is returned when several share the uid; null, none or a
            // thrown error gives an empty string.
            String[] packagesForUid = this.service.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid != null && packagesForUid.length != 0) {
                String packageName = packagesForUid[0];
                if (packageName != null) {
                    return packageName;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public int uidByPackageName(String packageName) {
        try {
            // A package that cannot be found, or any other error, gives -1.
            return this.service.getPackageManager().getPackageUid(packageName, 0);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public void sendNotification(Notification notification) {
        // Notifications from the core are only logged here, never shown to the user.
        Log.d("NeoPlatformIf", "libbox notification: " + notification.getTitle() + " — " + notification.getBody());
    }

    @Override // com.neo.neobox.box.PlatformInterface
    public void clearDNSCache() {
    }
}
