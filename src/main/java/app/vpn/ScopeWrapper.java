package app.vpn;

import kotlin.jvm.functions.Function0;

/**
 * Holds the VpnPlatform it was created with, and gives its ConnectivityManager.
 */
public final class ScopeWrapper implements Function0 {

    public final VpnPlatform platform;

    public ScopeWrapper(VpnPlatform platform) {
        this.platform = platform;
    }

    @Override
    public final Object invoke() {
        return this.platform.connectivityManager();
    }
}
