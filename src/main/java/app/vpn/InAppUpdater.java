package app.vpn;

import android.content.Context;

import com.neo.neo_client.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * flowStarted is static, so once a flow starts it blocks OFFER for every instance in the process.
 * launched is per instance.
 */
public final class InAppUpdater {
    public boolean launched;
    public final l1.d_2 manager;
    public boolean resumable;
    public static boolean flowStarted;

    public InAppUpdater(MainActivity mainActivity) {
        Context applicationContext = mainActivity.getApplicationContext();
        l1.e_2 component;
        // The component is created once under the class lock. It prefers the application context,
        // falling back to the given one when that is null.
        synchronized (l1.b_2.class) {
            if (l1.b_2.f == null) {
                Context applicationContext2 = applicationContext.getApplicationContext();
                Y0.b_2 contextHolder = new Y0.b_2(applicationContext2 != null ? applicationContext2 : applicationContext);
                l1.b_2.f = new l1.e_2(contextHolder);
            }
            component = l1.b_2.f;
        }
        l1.d_2 updateManager = (l1.d_2) component.f.a();
        Intrinsics.checkNotNullExpressionValue(updateManager, "create(...)");
        this.manager = updateManager;
    }
}
