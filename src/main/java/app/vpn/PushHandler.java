/*
 * Links a Flutter method channel named com.neo/push to push-notification state in the activity.
 * The constructor installs PushChannelHandler on the channel, makes itself the static current
 * handler and ensures the notification channel exists; dispose undoes the first two and answers
 * any pending subscription result. handleIntent pulls a notification id out of a launch intent,
 * marks it seen and keeps it in pendingNid, while deliverToken answers a token request once,
 * storing or recalling the token in the neo_push preferences.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.neo.neo_client.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PushHandler {
    public static final VpnUtils vpnUtils = new VpnUtils();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Most recently constructed handler; dispose clears it only while it still points at itself,
     * so disposing an older handler leaves a newer one in place.
     */
    public static volatile PushHandler current;
    public final Activity activity;
    public final MethodChannel channel;
    /**
     * A channel result still awaiting an answer; dispose completes it with the notification
     * permission state.
     */
    public MethodChannel.Result pushSubscription;
    public String pendingNid;

    public PushHandler(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "com.neo/push");
        this.channel.setMethodCallHandler(new PushChannelHandler(this));
        current = this;
        VpnUtils.ensureNotificationChannel(activity);
    }

    /**
     * compareAndSet lets only the first call reply, so result is completed once. A fresh token is
     * stored. The provider and token entries override same-named keys in extras.
     */
    public static void deliverToken(AtomicBoolean handled, PushHandler push, MethodChannel.Result result, Map extras, String token) {
        if (handled.compareAndSet(false, true)) {
            if (token != null) {
                push.activity.getSharedPreferences("neo_push", Context.MODE_PRIVATE).edit().putString("token", token).apply();
            }
            // Fall back to the last stored token.
            if (token == null) {
                String stored = push.activity.getSharedPreferences("neo_push", Context.MODE_PRIVATE).getString("token", null);
                if (stored != null && stored.length() > 0) {
                    token = stored;
                } else {
                    token = null;
                }
            }
            Map tokenEntries = MapsKt.mapOf(new Pair("provider", "fcm"), new Pair("token", token));
            LinkedHashMap reply = new LinkedHashMap(extras);
            reply.putAll(tokenEntries);
            result.success(reply);
        }
    }

    public final void dispose() {
        if (current == this) {
            current = null;
        }
        this.channel.setMethodCallHandler(null);
        MethodChannel.Result subscription = this.pushSubscription;
        if (subscription != null) {
            // Answering before dropping the result keeps the Dart caller from waiting forever.
            subscription.success(VpnUtils.notificationPermissionState(this.activity));
        }
        this.pushSubscription = null;
    }

    public final void handleIntent(Intent intent, boolean tapped) {
        String nid;
        // Skips null intents, intents relaunched from the recent-apps history, and intents an
        // earlier call already marked taken.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || intent.getBooleanExtra("com.neo.neo_client.PUSH_TAKEN", false)) {
            return;
        }
        // The id comes from PUSH_NID on the app's own PUSH_OPEN action, or from the nid extra of
        // an intent carrying google.message_id or from; any other intent has none.
        if (Intrinsics.areEqual(intent.getAction(), "com.neo.neo_client.PUSH_OPEN")) {
            nid = intent.getStringExtra("com.neo.neo_client.PUSH_NID");
        } else if (intent.hasExtra("google.message_id") || intent.hasExtra("from")) {
            nid = intent.getStringExtra("nid");
        } else {
            nid = null;
        }
        // Ids that are empty or longer than 64 characters are ignored and the intent is left
        // unmarked.
        if (nid == null || nid.length() == 0 || nid.length() > 64) {
            return;
        }
        // Marking the intent makes a later call with the same Intent object stop at the first
        // check.
        intent.putExtra("com.neo.neo_client.PUSH_TAKEN", true);
        vpnUtils.markSeen(this.activity, nid);
        this.pendingNid = nid;
        // The tapped call carries no arguments and no result callback; the id stays in pendingNid.
        if (tapped) {
            this.channel.invokeMethod("tapped", null, null);
        }
    }
}
