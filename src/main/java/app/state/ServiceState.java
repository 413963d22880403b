package app.state;

import app.vpn.TunnelStartSpec;

/**
 * What the VPN service keeps across a screen-off suspend: whether the tunnel is suspended, and
 * the spec it resumes with.
 */
public final class ServiceState {
    public boolean suspended;
    public TunnelStartSpec pendingSpec;
}
