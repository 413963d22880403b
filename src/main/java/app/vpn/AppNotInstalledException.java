package app.vpn;

/**
 * An allow-list whose apps are none of them installed: the tunnel would cover no app.
 */
public final class AppNotInstalledException extends RuntimeException {
    public AppNotInstalledException(String message) {
        super(message);
    }
}
