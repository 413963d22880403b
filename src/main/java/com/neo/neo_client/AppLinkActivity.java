/*
 * Forwards each launch to MainActivity and then finishes. The incoming VIEW action and data URI
 * are copied onto the forwarded intent only when the data is non-null and the launch is not a
 * replay from recents. Otherwise MainActivity is started with no action or data.
 */
package com.neo.neo_client;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class AppLinkActivity extends Activity {
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      // CLEAR_TOP together with SINGLE_TOP hands the intent to an already running MainActivity
      // through onNewIntent, instead of creating a second instance.
      Intent launchIntent = (new Intent(this, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      Intrinsics.checkNotNullExpressionValue(launchIntent, "addFlags(...)");
      boolean forwardLink = false;
      // links replayed from the recent-apps history are not forwarded
      boolean fromHistory;
      if (((intent != null ? intent.getFlags() : 0) & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
         fromHistory = true;
      } else {
         fromHistory = false;
      }

      String action;
      if (intent != null) {
         action = intent.getAction();
      } else {
         action = null;
      }

      Uri data;
      if (intent != null) {
         data = intent.getData();
      } else {
         data = null;
      }

      boolean isViewLink;
      if (Intrinsics.areEqual(action, "android.intent.action.VIEW") && data != null && !fromHistory) {
         isViewLink = true;
      } else {
         isViewLink = false;
      }

      if (isViewLink) {
         forwardLink = true;
      }

      if (forwardLink) {
         launchIntent.setAction("android.intent.action.VIEW");
         launchIntent.setData(data);
      }

      this.startActivity(launchIntent);
      // Finishing right away keeps this activity out of the back stack once it has handed the
      // launch on.
      this.finish();
   }
}
