package bridge;

import app.vpn.ActivityHolder;

import com.neo.neo_client.MainActivity;
import com.neo.neo_client.NeoVpnService;

/**
 * Posted on the main thread; kind 11 sends the payload to the status stream of every activity
 * that listens to the VPN service.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object payload;

    public MainThreadTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        for (Object listener : NeoVpnService.listeners) {
            MainActivity activity = ((ActivityHolder) listener).activity;
            if (activity.statusSink != null) {
                activity.statusSink.success(this.payload);
            }
        }
    }
}
