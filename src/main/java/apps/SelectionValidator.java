package apps;

import app.vpn.PackageRequest;
import app.vpn.ScopeType;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Checks an app selection before a start.
 */
public final class SelectionValidator {
    /**
     * Returns the problem with request, or null. Only an allow-list can fail: when none of its
     * packages, the own package aside, is installed. Missing apps on an exclude-list are harmless.
     */
    public static String findMissing(PackageRequest request, String ownPackage, Function1 isInstalled) {
        if (request.scope != ScopeType.INCLUDE) {
            return null;
        }
        List<Object> missing = new ArrayList<>();
        for (Object packageName : request.packages) {
            if (packageName.equals(ownPackage)) {
                continue;
            }
            if (Boolean.TRUE.equals(isInstalled.invoke(packageName))) {
                return null;
            }
            missing.add(packageName);
        }
        return "None of the selected apps is installed: " + missing;
    }
}
