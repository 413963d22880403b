package runnables;

import app.vpn.PushHandler;

import com.neo.neo_client.MainActivity;
import com.neo.neobox.box.InterfaceUpdateListener;

/**
 * Work posted to the main thread, picked by mode. 9 ends the share reply of the activity with
 * whether a share target was chosen; 12 tells the listener that no default interface is left; 13
 * tells Dart that a push message with the nid arrived.
 */
public final class DelayedRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public DelayedRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 9: {
                MainActivity activity = (MainActivity) this.target;
                activity.finishShare(activity.shareChosen);
                return;
            }
            case 12:
                ((InterfaceUpdateListener) this.target).updateDefaultInterface("", -1);
                return;
            default: {
                // Without a live handler no Dart side listens, and the message is not announced.
                PushHandler push = PushHandler.current;
                if (push != null) {
                    push.channel.invokeMethod("received", this.target);
                }
            }
        }
    }
}
