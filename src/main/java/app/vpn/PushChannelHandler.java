/*
 * Each call is answered from the PushHandler's activity and fields. requestPermission is the one
 * case that may not answer right away: it parks its result in pushSubscription and asks the system
 * for POST_NOTIFICATIONS. getToken hands the result to a PushTokenListener together with a shared
 * handled flag and the call's map arguments.
 */
package app.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.MapsKt;

/**
 * Serves com.neo/push: the notification permission state, the permission request, the push token
 * and the nid of a tapped notification.
 */
public final class PushChannelHandler implements MethodChannel.MethodCallHandler {
    public final PushHandler push;

    public PushChannelHandler(PushHandler push) {
        this.push = push;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        PushHandler push = this.push;
        switch (String.valueOf(call.method)) {
            case "permissionState":
                result.success(VpnUtils.notificationPermissionState(push.activity));
                return;
            case "requestPermission": {
                // Below API 33, or once granted, there is nothing to ask.
                if (Build.VERSION.SDK_INT < 33 || push.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    result.success(VpnUtils.notificationPermissionState(push.activity));
                    return;
                }
                // An earlier request still waiting gets the state as it is now.
                if (push.pushSubscription != null) {
                    push.pushSubscription.success(VpnUtils.notificationPermissionState(push.activity));
                }
                // The result is left unanswered here and kept in pushSubscription for a later
                // answer; a newer request replaces it only after the older one was answered above.
                push.pushSubscription = result;
                // Marks in the neo_push preferences that the permission was asked for, before the
                // request is made.
                push.activity.getSharedPreferences("neo_push", Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
                push.activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 194);
                return;
            }
            case "getToken": {
                AtomicBoolean handled = new AtomicBoolean(false);
                // Arguments that are not a map, null included, become an empty map.
                Map extras = call.arguments instanceof Map ? (Map) call.arguments : MapsKt.emptyMap();
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new PushTokenListener(handled, push, result, extras));
                return;
            }
            case "takePendingNid":
                result.success(push.pendingNid);
                // Cleared after reading, so the nid is delivered once and a second call gets null.
                push.pendingNid = null;
                return;
            default:
                result.notImplemented();
        }
    }
}
