/*
 * Function applied to one package name at a time that adds it to a VpnService.Builder. Mode 0 adds
 * it as an allowed app, and any other mode adds it as a disallowed app. The name is first looked
 * up through the service's PackageManager, so a package that is not installed throws before the
 * builder is touched.
 */
package app.vpn;

import android.content.Context;
import android.net.VpnService;

import com.neo.neo_client.NeoVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AppFilterAction implements Function1 {

    public final int mode;

    public final VpnService.Builder builder;

    public final NeoVpnService service;

    public AppFilterAction(NeoVpnService service, VpnService.Builder builder, int mode) {
        this.mode = mode;
        this.service = service;
        this.builder = builder;
    }

    @Override
    public final Object invoke(Object packageName) {
        try {
            switch (this.mode) {
                case 0:
                    Context context = this.service;
                    VpnService.Builder builder = this.builder;
                    String name = (String) packageName;
                    Intrinsics.checkNotNullParameter(name, "it");
                    context.getPackageManager().getApplicationInfo(name, 0);
                    builder.addAllowedApplication(name);
                    return Unit.INSTANCE;
                default:
                    Context context2 = this.service;
                    VpnService.Builder builder2 = this.builder;
                    String name2 = (String) packageName;
                    Intrinsics.checkNotNullParameter(name2, "it");
                    context2.getPackageManager().getApplicationInfo(name2, 0);
                    builder2.addDisallowedApplication(name2);
                    return Unit.INSTANCE;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
