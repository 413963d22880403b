/*
 * Connectivity callback that turns network arrival, capability changes and loss into one
 * no-argument call on its NetworkWatcher's listener.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {

    public final NetworkWatcher owner;

    public NetworkCallbackAdapter(NetworkWatcher owner) {
        this.owner = owner;
    }

    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // The network and capabilities are dropped, so the listener learns only that something
        // changed and must query state itself. Link-property changes are not forwarded.
        this.owner.listener.invoke();
    }

    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "caps");
        this.owner.listener.invoke();
    }

    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.owner.listener.invoke();
    }
}
