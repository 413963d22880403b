/*
 * Tells whether a package name resolves on this device, as a Function1 that returns a Boolean.
 * getApplicationInfo succeeding gives true, and NameNotFoundException gives false. Both modes run
 * the same lookup.
 */
package app.vpn;

import android.content.Context;
import android.content.pm.PackageManager;

import com.neo.neo_client.MainActivity;

import kotlin.jvm.functions.Function1;

public final class PackageVisibilityCheck implements Function1 {

    public final int mode;
    public final MainActivity context;

    public PackageVisibilityCheck(MainActivity ctx, int mode) {
        this.mode = mode;
        this.context = ctx;
    }

    /**
     * Other exceptions from the PackageManager are not caught here and reach the caller, for
     * example SelectionValidator.findMissing.
     */
    @Override
    public final Object invoke(Object packageName) {
        int mode = this.mode;
        Context ctx = this.context;
        String name = (String) packageName;
        switch (mode) {
            case 0:
                try {
                    ctx.getPackageManager().getApplicationInfo(name, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            default:
                try {
                    ctx.getPackageManager().getApplicationInfo(name, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
        }
    }
}
