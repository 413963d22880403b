/*
 * Receives Firebase Cloud Messaging messages and new registration tokens. A message becomes a
 * notification only when the notification permission state is "granted" and it has a non-empty
 * title or body, each taken from the notification payload first and the data payload second. An
 * optional nid data value must pass VpnUtils.markSeen before anything is posted, and it also tags
 * the notification. New tokens are saved to shared preferences and then handed on through the push
 * handler's main-thread handler.
 */
package com.neo.neo_client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.jvm.internal.Intrinsics;

import runnables.DelayedRunnable;
import runnables.IndexedRunnable;

import app.vpn.PushHandler;
import app.vpn.VpnUtils;

public final class NeoMessagingService extends FirebaseMessagingService {
   @Override
   public final void onMessageReceived(RemoteMessage message) {
      String nid = message.getData().get("nid");
      String tag = null;
      // An nid is kept only if it has 1 to 64 characters; an empty or longer value is treated as
      // absent.
      if (nid == null || nid.length() <= 0 || nid.length() > 64) {
         nid = null;
      }

      RemoteMessage.Notification notification = message.getNotification();
      String title;
      if (notification == null || (title = notification.getTitle()) == null) {
         title = message.getData().get("title");
      }

      RemoteMessage.Notification bodyNotification = message.getNotification();
      String body;
      if (bodyNotification == null || (body = bodyNotification.getBody()) == null) {
         body = message.getData().get("body");
      }

      VpnUtils utils = PushHandler.vpnUtils;
      if (VpnUtils.notificationPermissionState(this).equals("granted")) {
         // With an nid, markSeen must return true for the notification to be built; without one
         // this check is skipped.
         if ((nid == null || utils.markSeen(this, nid)) && (title != null && title.length() != 0 || body != null && body.length() != 0)) {
            RemoteMessage.Notification tagNotification = message.getNotification();
            if (tagNotification != null) {
               tag = tagNotification.getTag();
            }

            VpnUtils.ensureNotificationChannel(this);
            NotificationManager manager = this.getSystemService(NotificationManager.class);
            if (manager != null) {
               // The mask 1073741823 keeps the low 30 bits, so the request code is never negative:
               // a hash of -1 becomes 1073741823. Without an nid the text title|body is hashed, so
               // identical messages share a request code.
               int requestCode = (nid == null ? title + "|" + body : nid).hashCode() & 1073741823;
               Intent openIntent = new Intent(this, MainActivity.class);
               openIntent.setAction("com.neo.neo_client.PUSH_OPEN");
               openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
               if (nid != null) {
                  openIntent.putExtra("com.neo.neo_client.PUSH_NID", nid);
               }

               // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
               // same request code, and FLAG_IMMUTABLE is required when targeting API 31 or newer.
               PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
               Notification.Builder builder;
               // API 26 and newer post on the push channel ensured above; older versions have no
               // channels and use high priority instead.
               if (Build.VERSION.SDK_INT >= 26) {
                  builder = new Notification.Builder(this, VpnUtils.PUSH_CHANNEL_ID);
               } else {
                  builder = (new Notification.Builder(this)).setPriority(Notification.PRIORITY_HIGH);
               }

               builder.setSmallIcon(R.drawable.ic_push).setContentTitle(title == null ? "" : title)
                     .setContentText(body == null ? "" : body)
                     .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body)).setAutoCancel(true)
                     .setContentIntent(contentIntent);

               try {
                  if (tag == null) {
                     if (nid == null) {
                        tag = "neo-push-" + requestCode;
                     } else {
                        tag = nid;
                     }
                  }

                  // The id is always 0, so the tag alone identifies the notification, and a later
                  // message with the same tag replaces it. A SecurityException from notify is
                  // ignored, so that message is not shown.
                  manager.notify(tag, 0, builder.build());
               } catch (SecurityException e) {
               }
            }
         }

         // Posted whenever permission is granted and an nid exists, even if no notification was
         // built.
         if (nid != null) {
            PushHandler.mainHandler.post(new DelayedRunnable(13, nid));
         }
      }

   }

   @Override
   public final void onNewToken(String token) {
      Intrinsics.checkNotNullParameter(token, "token");
      // The token is stored before the runnable is posted; apply() writes to disk asynchronously.
      this.getSharedPreferences("neo_push", MODE_PRIVATE).edit().putString("token", token).apply();
      PushHandler.mainHandler.post(new IndexedRunnable(1));
   }
}
