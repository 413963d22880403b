/*
 * Routes one broadcast receiver class to four unrelated jobs, chosen by the mode fixed at
 * construction and the object in target, which onReceive casts to the type that mode expects. Mode
 * 0 closes a web view activity on a "close action" broadcast. Mode 1 starts a one-shot messaging
 * topic sync once the device is online. Mode 2 flags a share choice on the main activity. Any
 * other mode suspends the VPN tunnel when the screen turns off and resumes it when the screen
 * turns on, with the service state's suspended flag and pending spec carrying the tunnel between
 * those two events.
 */
package app.service;

import app.state.ServiceState;
import app.vpn.AppNotInstalledException;
import app.vpn.TunnelStartSpec;
import app.util.DeviceUtils;
import app.vpn.VpnUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.TopicsSyncTask;
import com.neo.neo_client.MainActivity;
import com.neo.neo_client.NeoVpnService;

import io.flutter.plugins.urllauncher.WebViewActivity;

public final class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Selects the onReceive branch; every value other than 0, 1 and 2 takes the VPN screen-event
     * branch.
     */
    public final int mode;
    /**
     * onReceive casts this to the type its mode expects, so a mismatched mode and target fail with
     * ClassCastException; mode 1 sets it to null after its single sync.
     */
    public Object target;

    /**
     * Leaves target null, so a TopicsSyncTask must be assigned before registerConnectivityReceiver
     * runs, because that method casts target and reads its context.
     */
    public ConnectivityReceiver() {
        this.mode = 1;
    }

    /**
     * Registers on the task's context for connectivity changes; the matching unregister happens in
     * the mode 1 branch once a broadcast arrives while the device is connected.
     */
    public void registerConnectivityReceiver() {
        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Connectivity change received registered");
        }
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ((TopicsSyncTask) this.target).getContext().registerReceiver(this, intentFilter);
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, final Intent intent) {
        switch (this.mode) {
            case 0:
                if ("close action".equals(intent.getAction())) {
                    WebViewActivity webViewActivity = (WebViewActivity) this.target;
                    webViewActivity.finish();
                    return;
                }
                return;
            case 1:
                TopicsSyncTask task = (TopicsSyncTask) this.target;
                // The null check covers a broadcast delivered after an earlier one has already
                // unregistered and cleared target; while the device is still offline the receiver
                // stays registered and waits for the next change.
                if (task != null && task.isDeviceConnected()) {
                    if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                        Log.d("FirebaseMessaging", "Connectivity changed. Starting background sync.");
                    }
                    FirebaseMessaging.enqueueTaskWithDelaySeconds(task, 0L);
                    // Unregistering and dropping the task makes the sync run at most once per
                    // registration.
                    task.getContext().unregisterReceiver(this);
                    this.target = null;
                    return;
                }
                return;
            case 2:
                ((MainActivity) this.target).shareChosen = true;
                return;
            default:
                final NeoVpnService neoVpnService = (NeoVpnService) this.target;
                String action = intent != null ? intent.getAction() : null;
                if (action != null) {
                    // The hash values are a quick pre-filter; each path still confirms the action
                    // with equals before acting, and any other action simply returns.
                    int hashCode = action.hashCode();
                    if (hashCode != -2128145023) {
                        if (hashCode != -1454123155 || !action.equals("android.intent.action.SCREEN_ON")) {
                            return;
                        }
                        ServiceState serviceState = neoVpnService.serviceState;
                        TunnelStartSpec spec = null;
                        // Resumes only after a screen-off suspend; clearing the flag first means a
                        // repeated screen-on does nothing.
                        if (serviceState.suspended) {
                            serviceState.suspended = false;
                            spec = serviceState.pendingSpec;
                        }
                        if (spec == null) {
                            return;
                        }
                        // With a CDN link, if both network names are known and differ from the
                        // recorded whitelist network, whitelist mode is dropped and the spec's
                        // normal variant is used instead; with no normal variant the service stops
                        // rather than resuming.
                        if (spec.hasCdnLink()) {
                            String current = DeviceUtils.currentNetworkName(neoVpnService);
                            String whitelistNetwork = neoVpnService.whitelistNetwork;
                            if (current != null && whitelistNetwork != null && !current.equals(whitelistNetwork)) {
                                Log.i("", "network changed while suspended: whitelist mode off");
                                neoVpnService.clearWhitelistMarker();
                                TunnelStartSpec normalSpec = spec.normal;
                                if (normalSpec == null) {
                                    neoVpnService.serviceState.suspended = false;
                                    neoVpnService.stopSelf();
                                    return;
                                }
                                ServiceState currentState = neoVpnService.serviceState;
                                currentState.pendingSpec = normalSpec;
                                currentState.suspended = false;
                                spec = normalSpec;
                            }
                        }
                        Log.i("", "screen on → resuming tunnel");
                        VpnUtils.setStatusSimple("connecting");
                        // On failure the status is reset with code 2, tagged
                        // SELECTED_APPS_NOT_INSTALLED only for AppNotInstalledException, and the
                        // service stops instead of staying half started.
                        try {
                            neoVpnService.startBox(spec);
                            VpnUtils.updateClashState(spec);
                            return;
                        } catch (Throwable e) {
                            Log.e("", "resume startBox упал: " + e.getMessage(), e);
                            VpnUtils.resetStatus(2, e instanceof AppNotInstalledException ? "SELECTED_APPS_NOT_INSTALLED" : null, false);
                            neoVpnService.stopSelf();
                            return;
                        }
                    }
                    if (!action.equals("android.intent.action.SCREEN_OFF")) {
                        return;
                    }
                    ServiceState serviceState = neoVpnService.serviceState;
                    boolean keepAlive = NeoVpnService.keepAlive;
                    boolean running = NeoVpnService.running;
                    // Suspends only when the tunnel is running and keepAlive is off; setting
                    // suspended before teardown is what lets the later screen-on branch resume.
                    if (keepAlive || !running) {
                        return;
                    }
                    serviceState.suspended = true;
                    Log.i("", "screen off + keepAlive=false → suspending tunnel");
                    VpnUtils.resetStatus(1, null, true);
                    neoVpnService.teardown();
                    return;
                }
                return;
        }
    }

    public ConnectivityReceiver(ContextWrapper target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
