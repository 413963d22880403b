/*
 * Robolectric tests for push handling: NeoMessagingService receiving messages and tokens, and
 * MainActivity's com.neo/push channel. AppHarness launches the activity before each test, and this
 * class then creates the service. Messages are Bundles whose gcm.notification. keys the
 * RemoteMessage stub reads as the notification, plus an nid data key. Calls toward Dart are posted
 * to the main looper, so toDart idles it before reading them.
 */
package com.neo.neo_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import dispatch.PendingReply;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends AppHarness {
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private NeoMessagingService service;

    @Before
    public void createService() {
        // JUnit runs the superclass @Before first, so the activity and its engine already exist
        // when the service starts talking to Dart.
        service = Robolectric.buildService(NeoMessagingService.class).create().get();
    }

    /**
     * nid stays plain data, while title and body become the notification through the
     * gcm.notification. prefix.
     */
    private static RemoteMessage message(String nid, String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("nid", nid);
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        return new RemoteMessage(bundle);
    }

    private List<MethodCall> toDart() {
        shadowOf(Looper.getMainLooper()).idle();
        return dart.invokedOnDart("com.neo/push");
    }

    @Test
    public void messageShowsOneNotificationAndTellsDart() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        service.onMessageReceived(message("n-1", "Hello", "World"));
        // Without POST_NOTIFICATIONS granted, a message shows nothing and nothing reaches Dart.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(toDart().isEmpty());

        shadowOf(controller.get().getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // The same nid arrives twice. Only one notification is shown, tagged with that nid, yet
        // Dart gets two calls, the first being received with the nid.
        service.onMessageReceived(message("n-2", "Hello", "World"));
        service.onMessageReceived(message("n-2", "Hello", "World"));

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Hello", shadowOf(shown.get(0)).getContentTitle());
        assertEquals(2131165306, shown.get(0).getSmallIcon().getResId());
        assertNotNull(service.getDrawable(R.drawable.ic_push));
        assertEquals("n-2", shadowOf(manager).getActiveNotifications()[0].getTag());
        assertEquals(2, toDart().size());
        assertEquals("received", toDart().get(0).method);
        assertEquals("n-2", toDart().get(0).arguments);
    }

    @Test
    public void newTokenIsStoredAndAnnouncedThenServedAsFallback() {
        // The token is announced with provider fcm. The FirebaseMessaging stub's getToken always
        // fails, so the getToken reply can only carry this stored token, along with the platform
        // argument, once the main looper has run.
        service.onNewToken("tok-9");

        assertEquals("tokenRefreshed", toDart().get(0).method);
        assertEquals(Map.of("provider", "fcm", "token", "tok-9"), toDart().get(0).arguments);
        PendingReply token = dart.invokeMethod("com.neo/push", "getToken", Map.of("platform", "android"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("platform", "android", "provider", "fcm", "token", "tok-9"), token.result);
    }

    @Test
    public void tappedNotificationReachesDartOnceAndItsNidIsTakenOnce() {
        // This is what a tapped notification delivers. Sending it twice must still reach Dart only
        // once.
        Intent tap = new Intent("com.neo.neo_client.PUSH_OPEN").putExtra("com.neo.neo_client.PUSH_NID", "n-7");
        controller.newIntent(tap);
        controller.newIntent(tap);

        assertEquals(1, toDart().size());
        assertEquals("tapped", toDart().get(0).method);
        // takePendingNid hands the nid over once, then gives null.
        assertEquals("n-7", dart.invokeMethod("com.neo/push", "takePendingNid", null).result);
        assertNull(dart.invokeMethod("com.neo/push", "takePendingNid", null).result);
        service.onMessageReceived(message("n-7", "Hello", "again"));
        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void permissionRequestIsAnsweredWithTheNewState() {
        assertEquals("unknown", dart.invokeMethod("com.neo/push", "permissionState", null).result);
        // The reply stays pending until onRequestPermissionsResult arrives with request code 194.
        // A -1 result, PERMISSION_DENIED, then answers denied.
        PendingReply request = dart.invokeMethod("com.neo/push", "requestPermission", null);
        assertFalse(request.done);
        assertEquals(194, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        controller.get().onRequestPermissionsResult(194, new String[] {POST_NOTIFICATIONS}, new int[] {-1});
        assertEquals("denied", request.result);

        shadowOf(controller.get().getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // Once the permission is already granted, requestPermission answers granted straight away.
        assertEquals("granted", dart.invokeMethod("com.neo/push", "requestPermission", null).result);
        // unsubscribe is not handled on this channel.
        assertTrue(dart.invokeMethod("com.neo/push", "unsubscribe", null).notImplemented);
    }
}
