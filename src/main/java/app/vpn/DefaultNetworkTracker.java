/*
 * Network callback that works out the default network interface and reports its name and index to
 * an InterfaceUpdateListener. On API 31 and up it reports each network passed to onAvailable or
 * onLinkPropertiesChanged directly. Below that it keeps its own map of networks to capabilities
 * and picks one through selectDefaultNetwork. currentNetwork holds the last reported network; when
 * it is lost with no replacement, timeoutTask is posted on the handler, and a later successful
 * report cancels it.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;

import com.neo.neobox.box.InterfaceUpdateListener;

import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import runnables.DelayedRunnable;

public final class DefaultNetworkTracker extends ConnectivityManager.NetworkCallback {

    public final InterfaceUpdateListener listener;

    public final Handler handler;

    public final VpnPlatform networkSource;

    public final DelayedRunnable timeoutTask;

    /**
     * Written only in the pre-31 mode, because the other mode returns before putting anything.
     * Insertion order is kept, and selectDefaultNetwork relies on it.
     */
    public final LinkedHashMap capabilitiesByNetwork;

    public final boolean bestMatchingCallback;

    /**
     * The last network passed to the listener, or null after that network is lost. It is used to
     * skip repeat reports and to ignore events for other networks.
     */
    public Network currentNetwork;

    public DefaultNetworkTracker(InterfaceUpdateListener listener, VpnPlatform networkSource, Handler handler) {
        this.listener = listener;
        this.networkSource = networkSource;
        this.handler = handler;
        this.timeoutTask = new DelayedRunnable(12, listener);
        this.capabilitiesByNetwork = new LinkedHashMap();
        this.bestMatchingCallback = Build.VERSION.SDK_INT >= 31;
    }

    public final void updateInterface(Network network, LinkProperties properties) {
        String ifaceName;
        // Uses the properties the callback supplied; otherwise it asks ConnectivityManager, which
        // may return null.
        LinkProperties lp = properties == null ? this.networkSource.connectivityManager().getLinkProperties(network) : properties;
        if (lp != null) {
            ifaceName = lp.getInterfaceName();
        } else {
            ifaceName = null;
        }
        int index = -1;
        if (ifaceName != null) {
            try {
                NetworkInterface iface = NetworkInterface.getByName(ifaceName);
                if (iface != null) {
                    index = iface.getIndex();
                }
            } catch (Throwable e) {
            }
        }
        // Without a name or a resolvable index nothing changes: there is no report, and a pending
        // timeoutTask stays scheduled.
        if (ifaceName == null || index < 0) {
            return;
        }
        // Cancelling before reporting stops a queued timeoutTask from running after a new
        // interface has been reported.
        this.handler.removeCallbacks(this.timeoutTask);
        this.currentNetwork = network;
        this.listener.updateDefaultInterface(ifaceName, index);
    }

    // Prefers a Wi-Fi or Ethernet network, otherwise the first known one.
    public final void selectDefaultNetwork() {
        Object match;
        Map networks = this.capabilitiesByNetwork;
        Iterator it = networks.entrySet().iterator();
        while (true) {
            if (!it.hasNext()) {
                match = null;
                break;
            }
            Object candidate = it.next();
            Map.Entry entry = (Map.Entry) candidate;
            Intrinsics.checkNotNull(entry);
            NetworkCapabilities caps = (NetworkCapabilities) entry.getValue();
            // LinkedHashMap order makes the earliest-added match win.
            if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                match = candidate;
                break;
            }
        }
        Map.Entry matchedEntry = (Map.Entry) match;
        // Examples: entries cell then wifi pick wifi, and cell1 then cell2 pick cell1. A network
        // with null capabilities can win only in this fallback.
        Network network = matchedEntry != null ? (Network) matchedEntry.getKey() : null;
        if (network == null) {
            Set keys = networks.keySet();
            Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
            network = (Network) CollectionsKt.firstOrNull(keys);
            if (network == null) {
                return;
            }
        }
        // Reselecting the current network does nothing, so repeated capability updates do not
        // report it again.
        if (!network.equals(this.currentNetwork)) {
            updateInterface(network, null);
        }
    }

    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (this.bestMatchingCallback) {
            updateInterface(network, null);
            return;
        }
        // getNetworkCapabilities may return null. The entry is still stored, so the network stays
        // a fallback candidate.
        NetworkCapabilities caps = this.networkSource.connectivityManager().getNetworkCapabilities(network);
        this.capabilitiesByNetwork.put(network, caps);
        selectDefaultNetwork();
    }

    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "caps");
        if (this.bestMatchingCallback) {
            return;
        }
        this.capabilitiesByNetwork.put(network, caps);
        selectDefaultNetwork();
    }

    public final void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(lp, "lp");
        // In the pre-31 mode, only changes on the current network are reported; passing lp avoids
        // a second lookup.
        if (!this.bestMatchingCallback && !network.equals(this.currentNetwork)) {
            return;
        }
        updateInterface(network, lp);
    }

    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.capabilitiesByNetwork.remove(network);
        if (!network.equals(this.currentNetwork)) {
            return;
        }
        this.currentNetwork = null;
        // In the pre-31 mode with other known networks, a new network is chosen at once. Otherwise
        // timeoutTask is posted after 1500 ms. Removing it first leaves only one copy pending and
        // restarts the delay.
        if (!this.bestMatchingCallback && !this.capabilitiesByNetwork.isEmpty()) {
            selectDefaultNetwork();
            return;
        }
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.postDelayed(this.timeoutTask, 1500L);
    }
}
