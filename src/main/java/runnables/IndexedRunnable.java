package runnables;

import android.content.Context;

import app.vpn.PushHandler;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Posted to the main thread; index 1 tells Dart the push token that was just stored.
 */
public final class IndexedRunnable implements Runnable {
    public final int index;

    public IndexedRunnable(int index) {
        this.index = index;
    }

    @Override
    public final void run() {
        PushHandler push = PushHandler.current;
        if (push != null) {
            String token = push.activity.getSharedPreferences("neo_push", Context.MODE_PRIVATE).getString("token", null);
            push.channel.invokeMethod("tokenRefreshed",
                    MapsKt.mapOf(new Pair("provider", "fcm"), new Pair("token", token)));
        }
    }
}
