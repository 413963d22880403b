/*
 * Implements a one-argument callback whose behaviour is chosen by kind. Kind 0 handles an
 * app-update info result for an InAppUpdater and its activity. Any other kind builds the VPN TUN
 * interface for a NeoVpnService from tunnel options. That path adds addresses, chooses routes by
 * SDK level and lockdown state, applies per-app rules, and stores the established interface on the
 * service. It then returns the interface's file descriptor number. Every throwable raised inside
 * invoke is rethrown unchanged, so checked exceptions pass through the Function1 signature.
 */
package app.vpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.net.IpPrefix;
import android.net.VpnService;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.neo.neo_client.MainActivity;
import com.neo.neo_client.NeoVpnService;
import com.neo.neobox.box.RoutePrefix;
import com.neo.neobox.box.RoutePrefixIterator;
import com.neo.neobox.box.TunOptions;

import java.net.InetAddress;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import perapp.PerAppRules;

public final class TaskRunner implements Function1 {
    /**
     * Kind 0 expects target to be an InAppUpdater and argument a MainActivity; any other value
     * expects a NeoVpnService and a TunnelStartSpec.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunner(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.kind) {
                case 0: {
                    InAppUpdater inAppUpdater = (InAppUpdater) this.target;
                    Activity activity = (MainActivity) this.argument;
                    AppUpdateInfo info = (AppUpdateInfo) value;
                    // The check runs only while the updater is resumable and this instance has not
                    // yet launched a flow.
                    if (inAppUpdater.resumable && !inAppUpdater.launched) {
                        int availability = info.updateAvailability();
                        PendingIntent updateIntent = info.updateIntent;
                        boolean alreadyStarted = InAppUpdater.flowStarted;
                        boolean hasIntent = updateIntent != null;
                        // Availability 3 resumes even if a flow already started or no intent
                        // exists. Availability 2 offers only when no flow has started in this
                        // process and an intent is present. Any other value gives NONE.
                        UpdateFlowState state = availability == 3 ? UpdateFlowState.RESUME
                                : availability == 2 && !alreadyStarted && hasIntent ? UpdateFlowState.OFFER
                                : UpdateFlowState.NONE;
                        if (state != UpdateFlowState.NONE) {
                            try {
                                boolean launched = false;
                                // Setting info.flowUsed first means the same info object never launches
                                // its intent twice. 194 is the request code the activity's result
                                // callback receives.
                                if (updateIntent != null && !info.flowUsed) {
                                    info.flowUsed = true;
                                    activity.startIntentSenderForResult(updateIntent.getIntentSender(), 194, null, 0, 0, 0, null);
                                    launched = true;
                                }
                                // Stays false when the intent is null or already used, so a later
                                // callback on this instance can try again.
                                inAppUpdater.launched = launched;
                                if (launched) {
                                    // flowStarted is static, so once any instance launches a flow,
                                    // later OFFER decisions are blocked for every instance.
                                    InAppUpdater.flowStarted = true;
                                }
                            } catch (Exception e) {
                                Log.w("NeoInAppUpdates", "update flow did not start: ".concat(e.getClass().getSimpleName()));
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    TunnelStartSpec spec = (TunnelStartSpec) this.argument;
                    TunOptions options = (TunOptions) value;
                    Intrinsics.checkNotNullParameter(options, "options");
                    final PackageRequest pkgReq = spec.scope;
                    // Throws before any builder work when auto_route is off, so no partial
                    // interface is configured.
                    if (!options.getAutoRoute()) {
                        throw new IllegalStateException("TUN auto_route is required");
                    }
                    // The MTU comes from the options; the two DNS servers are fixed.
                    VpnService.Builder builder = ((NeoVpnService) this.target).new Builder().setSession("NEO VPN").setMtu(options.getMTU()).addDnsServer("1.1.1.1").addDnsServer("8.8.8.8");
                    Intrinsics.checkNotNullExpressionValue(builder, "addDnsServer(...)");
                    RoutePrefixIterator iterator = options.getInet4Address();
                    while (iterator.hasNext()) {
                        RoutePrefix address = iterator.next();
                        builder.addAddress(address.address(), address.prefix());
                    }
                    // counter is handed to NeoVpnService.addRoutes and also counts exclusions
                    // below; its final value is logged and checked.
                    Ref.IntRef counter = new Ref.IntRef();
                    if (android.os.Build.VERSION.SDK_INT >= 29 && ((NeoVpnService) this.target).isLockdownEnabled()) {
                        RoutePrefixIterator routes = options.getInet4RouteAddress();
                        if (routes.hasNext()) {
                            NeoVpnService.addRoutes(counter, builder, routes);
                        } else {
                            Intrinsics.checkNotNullExpressionValue(builder.addRoute("0.0.0.0", 0), "addRoute(...)");
                        }
                        Log.i("NeoVpnService", "lockdown on: OS route exclusions skipped");
                    } else if (android.os.Build.VERSION.SDK_INT >= 33) {
                        RoutePrefixIterator routes = options.getInet4RouteAddress();
                        if (routes.hasNext()) {
                            NeoVpnService.addRoutes(counter, builder, routes);
                        } else {
                            Intrinsics.checkNotNullExpressionValue(builder.addRoute("0.0.0.0", 0), "addRoute(...)");
                        }
                        RoutePrefixIterator excludes = options.getInet4RouteExcludeAddress();
                        while (excludes.hasNext()) {
                            if (++counter.element > 4096) {
                                throw new IllegalStateException("TUN route budget exceeded");
                            }
                            RoutePrefix excludeAddress = excludes.next();
                            // InetAddress.getByName can throw a checked exception, which rethrow
                            // passes up unchanged.
                            builder.excludeRoute(new IpPrefix(InetAddress.getByName(excludeAddress.address()), excludeAddress.prefix()));
                        }
                    } else {
                        RoutePrefixIterator it = options.getInet4RouteRange();
                        Intrinsics.checkNotNullExpressionValue(it, "getInet4RouteRange(...)");
                        NeoVpnService.addRoutes(counter, builder, it);
                        if (counter.element <= 0) {
                            throw new IllegalStateException("Empty TUN route range");
                        }
                    }
                    Log.i("NeoVpnService", "TUN IPv4 routes=" + counter.element + " sdk=" + android.os.Build.VERSION.SDK_INT);
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        builder.setMetered(false);
                    }
                    String packageName = ((NeoVpnService) this.target).getPackageName();
                    Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
                    // Both filter actions wrap the same builder, with kinds 0 and 1, so the
                    // per-app rules are written straight into this interface's configuration.
                    AppliedRules applied = PerAppRules.apply(pkgReq, packageName,
                            new AppFilterAction((NeoVpnService) this.target, builder, 0),
                            new AppFilterAction((NeoVpnService) this.target, builder, 1));
                    Log.i("NeoVpnService", "per-app scope=" + applied.scope.key + " allowed=" + applied.allowed.size() + " disallowed=" + applied.disallowed.size() + " skipped=" + applied.skipped);
                    // VpnService.Builder.establish returns null when the app is not prepared for
                    // VPN, which is turned into an exception here.
                    android.os.ParcelFileDescriptor tun = builder.establish();
                    if (tun == null) {
                        throw new IllegalStateException("VpnService.Builder.establish() вернул null — нет consent?");
                    }
                    ((NeoVpnService) this.target).tunInterface = tun;
                    // The caller gets the raw descriptor number; the ParcelFileDescriptor itself
                    // stays on the service.
                    return Integer.valueOf(tun.getFd());
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from InetAddress.getByName) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
