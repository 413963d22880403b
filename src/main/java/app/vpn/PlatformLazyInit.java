package app.vpn;

import android.net.ConnectivityManager;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Lazy values of the platform: kind 0 the log file ne.log in the service's files directory, any
 * other kind the ConnectivityManager.
 */
public final class PlatformLazyInit implements Function0 {
    public final int kind;
    public final VpnPlatform platform;

    public PlatformLazyInit(int kind, VpnPlatform platform) {
        this.kind = kind;
        this.platform = platform;
    }

    @Override
    public final Object invoke() {
        if (this.kind == 0) {
            return new File(this.platform.service.getFilesDir(), "ne.log");
        }
        return this.platform.service.getSystemService(ConnectivityManager.class);
    }
}
