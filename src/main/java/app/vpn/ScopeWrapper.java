package app.vpn;

/**
 * Holds the VpnPlatform it was created with.
 */
public final class ScopeWrapper implements O2.a_2 {

    public final VpnPlatform platform;

    public ScopeWrapper(VpnPlatform platform) {
        this.platform = platform;
    }
}
