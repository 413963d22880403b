package app.vpn;

import android.os.Build;

import channel.MethodHandler;
import channel.MethodInvocation;
import channel.ResultSink;

import com.google.firebase.messaging.FirebaseMessaging;

import dispatch.PendingReply;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.MapsKt;

/**
 * Serves com.neo/push: the notification permission state, the permission request, the push token
 * and the nid of a tapped notification.
 */
public final class PushChannelHandler implements MethodHandler {
    public final PushHandler push;

    public PushChannelHandler(PushHandler push) {
        this.push = push;
    }

    @Override
    public final void onMethodCall(MethodInvocation call, ResultSink result) {
        PendingReply reply = (PendingReply) result;
        PushHandler push = this.push;
        switch (String.valueOf(call.method)) {
            case "permissionState":
                reply.success(VpnUtils.notificationPermissionState(push.activity));
                return;
            case "requestPermission": {
                // Below API 33, or once granted, there is nothing to ask.
                if (Build.VERSION.SDK_INT < 33 || push.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                    reply.success(VpnUtils.notificationPermissionState(push.activity));
                    return;
                }
                // An earlier request still waiting gets the state as it is now.
                if (push.pushSubscription != null) {
                    push.pushSubscription.success(VpnUtils.notificationPermissionState(push.activity));
                }
                push.pushSubscription = reply;
                push.activity.getSharedPreferences("neo_push", 0).edit().putBoolean("asked", true).apply();
                push.activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 194);
                return;
            }
            case "getToken": {
                AtomicBoolean handled = new AtomicBoolean(false);
                Map extras = call.arguments instanceof Map ? (Map) call.arguments : MapsKt.emptyMap();
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new PushTokenListener(handled, push, reply, extras));
                return;
            }
            case "takePendingNid":
                reply.success(push.pendingNid);
                push.pendingNid = null;
                return;
            default:
                reply.notImplemented();
        }
    }
}
