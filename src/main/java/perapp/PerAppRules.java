package perapp;

import android.content.pm.PackageManager;

import app.vpn.AppNotInstalledException;
import app.vpn.AppliedRules;
import app.vpn.PackageRequest;
import app.vpn.ScopeType;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * Applies an app selection to a TUN builder through the allow and disallow callbacks.
 */
public final class PerAppRules {
    /**
     * Each listed package, the own package aside and each once, goes to the callback of its scope.
     * A package the callback cannot find is skipped. An allow-list that ends up empty throws
     * AppNotInstalledException, since an empty allow-list would cover every app.
     */
    public static AppliedRules apply(PackageRequest request, String ownPackage, Function1 allow, Function1 disallow) {
        ArrayList allowed = new ArrayList();
        ArrayList disallowed = new ArrayList();
        ArrayList skipped = new ArrayList();
        if (request.scope != ScopeType.ALL) {
            boolean include = request.scope == ScopeType.INCLUDE;
            for (Object packageName : request.packages) {
                if (packageName.equals(ownPackage) || allowed.contains(packageName)
                        || disallowed.contains(packageName) || skipped.contains(packageName)) {
                    continue;
                }
                try {
                    (include ? allow : disallow).invoke(packageName);
                    (include ? allowed : disallowed).add(packageName);
                } catch (Exception e) {
                    if (!(e instanceof PackageManager.NameNotFoundException)) {
                        throw e;
                    }
                    skipped.add(packageName);
                }
            }
            if (include && allowed.isEmpty()) {
                throw new AppNotInstalledException("No selected app is installed: " + skipped);
            }
        }
        return new AppliedRules(request.scope, allowed, disallowed, skipped);
    }
}
