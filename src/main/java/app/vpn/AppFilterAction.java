package app.vpn;

import android.content.Context;
import android.net.VpnService;

import com.neo.neo_client.NeoVpnService;

/**
 * Mode 0 adds each package to the VPN as allowed; any other mode adds it as disallowed.
 */
public final class AppFilterAction implements Z2.l_2 {

    public final int mode;

    public final VpnService.Builder builder;

    public final NeoVpnService service;

    public AppFilterAction(NeoVpnService service, VpnService.Builder builder, int mode) {
        this.mode = mode;
        this.service = service;
        this.builder = builder;
    }

    @Override
    public final Object d(Object packageName) {
        try {
            switch (this.mode) {
                case 0:
                    Context context = this.service;
                    VpnService.Builder builder = this.builder;
                    String name = (String) packageName;
                    boolean running = NeoVpnService.running;
                    a3.g.e(name, "it");
                    // Throws NameNotFoundException for a package that is not installed, so the
                    // builder is never given an unknown name.
                    context.getPackageManager().getApplicationInfo(name, 0);
                    builder.addAllowedApplication(name);
                    return O2.h_2.a;
                default:
                    Context context2 = this.service;
                    VpnService.Builder builder2 = this.builder;
                    String name2 = (String) packageName;
                    boolean running2 = NeoVpnService.running;
                    a3.g.e(name2, "it");
                    context2.getPackageManager().getApplicationInfo(name2, 0);
                    builder2.addDisallowedApplication(name2);
                    return O2.h_2.a;
            }
        } catch (Throwable e) {
            // The lookup exception is rethrown unchecked, and the caller sees the original type.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
