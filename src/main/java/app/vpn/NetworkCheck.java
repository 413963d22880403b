package app.vpn;

import app.util.DeviceUtils;

import com.neo.neo_client.NeoVpnService;

import kotlin.jvm.internal.Ref;

/**
 * The posted network check of whitelist mode: while the watcher is still the service's, a current
 * network other than the one the mode was enabled for ends the mode.
 */
public final class NetworkCheck implements Runnable {
    public final NeoVpnService service;
    public final Ref.ObjectRef watcher;
    public final int generation;

    public NetworkCheck(NeoVpnService service, Ref.ObjectRef watcher, int generation) {
        this.service = service;
        this.watcher = watcher;
        this.generation = generation;
    }

    @Override
    public final void run() {
        if (this.service.networkWatcher != this.watcher.element) {
            return;
        }
        String now = DeviceUtils.currentNetworkName(this.service);
        // With no network at all there is nothing to compare, and the mode stays.
        if (now != null && !now.equals(this.service.whitelistNetwork)) {
            this.service.onNetworkChanged(this.generation);
        }
    }
}
