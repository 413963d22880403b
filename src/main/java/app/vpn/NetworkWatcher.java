/*
 * Bundles a listener, the service's ConnectivityManager and two callback adapters that both point
 * back here, so events from either adapter reach the same listener. Constructing it registers
 * nothing.
 */
package app.vpn;

import android.net.ConnectivityManager;

import com.neo.neo_client.NeoVpnService;

public final class NetworkWatcher {

    public final NetworkChangeNotifier listener;

    public final ConnectivityManager connectivityManager;

    public final NetworkCallbackAdapter callback;

    public final NetworkCallbackAdapter fallbackCallback;

    public NetworkWatcher(NeoVpnService service, NetworkChangeNotifier listener) {
        this.listener = listener;
        this.connectivityManager = service.getSystemService(ConnectivityManager.class);
        this.callback = new NetworkCallbackAdapter(this);
        this.fallbackCallback = new NetworkCallbackAdapter(this);
    }
}
