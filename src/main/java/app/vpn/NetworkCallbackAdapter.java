package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Every availability, capability or loss event calls the owner's listener with no filtering, so it
 * must tolerate repeated calls.
 */
public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {

    public final NetworkWatcher owner;

    public NetworkCallbackAdapter(NetworkWatcher owner) {
        this.owner = owner;
    }

    public final void onAvailable(Network network) {
        a3.g.e(network, "network");
        this.owner.listener.invoke();
    }

    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        a3.g.e(network, "network");
        a3.g.e(caps, "caps");
        this.owner.listener.invoke();
    }

    public final void onLost(Network network) {
        a3.g.e(network, "network");
        this.owner.listener.invoke();
    }
}
