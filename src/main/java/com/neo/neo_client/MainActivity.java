/*
 * Hosts the Flutter UI and connects it to native features. configureFlutterEngine registers
 * method, event and message channels whose handlers are given this activity, and the lifecycle
 * callbacks feed in launch intents, activity results and permission results. Deep links and push
 * intents go through handleDeepLink and the PushHandler, both on first creation and in
 * onNewIntent. Replies to Dart that wait on the system (VPN permission, share result, push
 * subscription) are kept in fields, completed when the matching result arrives and then cleared.
 * onDestroy cancels coroutines and detaches listeners.
 */
package com.neo.neo_client;

import app.vpn.NeoChannelHandler;
import app.vpn.StatusStreamHandler;
import app.vpn.UpdateInfoListener;


import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.urllauncher.UrlLauncher;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import companions.ActivityCompanion;

import compat.KeyGenCompat;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import com.google.android.gms.tasks.Task;

import listeners.TaskListener;

import app.service.ConnectivityReceiver;
import app.service.MethodCallHandler;

import runnables.DelayedRunnable;

import app.vpn.ActivityHolder;
import app.vpn.InAppUpdater;
import app.vpn.LabelComparator;
import app.vpn.PlayIntegrityClient;
import app.vpn.PushHandler;
import app.vpn.TaskRunner;
import app.vpn.VpnUtils;

public final class MainActivity extends FlutterActivity {
   public static final ActivityCompanion companion = new ActivityCompanion();
   public ActivityHolder vpnListener;
   public EventChannel.EventSink statusSink;
   public MethodChannel linkListener;
   /**
    * Holds the last taken app link as text; handleDeepLink only takes intents whose data is an
    * https URI, so this is never the text "null" when set there.
    */
   public String pendingLink;
   public ConnectivityReceiver shareReceiver;
   public MethodChannel.Result activityResultCallback;
   /**
    * Dart result waiting on the share flow; finishShare completes it at most once and clears it
    * together with shareReceiver and shareChosen.
    */
   public MethodChannel.Result pendingShare;
   public boolean shareChosen;
   public PlayIntegrityClient playSession;
   public PushHandler pushManager;
   public InAppUpdater inAppUpdates;
   public final String vpnChannel = "neo/vpn";
   public final String coreChannel = "neo/core";
   public final String vpnStatusChannel = "neo/vpn_status";
   public final String deviceFingerprintChannel = "com.neo/device_fingerprint";
   public final String appPlatformChannel = "com.neo/app_platform";
   public final String appLinksChannel = "com.neo/app_links";
   public final String linkTakenExtra = "com.neo.neo_client.LINK_TAKEN";
   /**
    * The VPN and share request codes; 194 appears as a literal for the update flow in
    * onActivityResult and for the notification permission in onRequestPermissionsResult, which
    * arrive through different callbacks.
    */
   public final int vpnRequestCode = 192;
   public final int shareRequestCode = 193;
   public final String shareChosenAction = "com.neo.neo_client.SHARE_CHOSEN";
   /**
    * Used in this class only for the delayed share check; removeCallbacksAndMessages(null) clears
    * every post on this handler, so any other post here would be dropped with it.
    */
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public final CoroutineScope scope;
   public final StatusStreamHandler statusStreamHandler;

   public MainActivity() {
      // A SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
      // Main.immediate runs code at once when already on the main thread instead of re-posting it.
      CompletableJob rootJob = SupervisorKt.SupervisorJob(null);
      this.scope = CoroutineScopeKt.CoroutineScope(rootJob.plus(Dispatchers.getMain().getImmediate()));
      this.statusStreamHandler = new StatusStreamHandler(this);
   }

   /**
    * Returns a 96x96 PNG of the drawable, or null for a null drawable. A BitmapDrawable's own
    * bitmap is used as is; any other drawable is drawn on a canvas of its intrinsic size, falling
    * back to 96 per side when a size is not positive (intrinsic width -1 gives width 96). The
    * bitmap is then scaled to 96x96 without keeping its aspect ratio, so a 192x144 icon is
    * squeezed; the quality value is ignored for lossless PNG.
    */
   public static byte[] drawableToPng(MainActivity activity, Drawable drawable) {
      if (drawable == null) {
         return null;
      }

      Bitmap bitmap;
      if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
         bitmap = ((BitmapDrawable)drawable).getBitmap();
         Intrinsics.checkNotNull(bitmap);
      } else {
         int width;
         if (drawable.getIntrinsicWidth() > 0) {
            width = drawable.getIntrinsicWidth();
         } else {
            width = 96;
         }

         int height;
         if (drawable.getIntrinsicHeight() > 0) {
            height = drawable.getIntrinsicHeight();
         } else {
            height = 96;
         }

         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
         Canvas canvas = new Canvas(bitmap);
         // Bounds must be set before draw; a drawable's default bounds are empty, so it would
         // paint nothing.
         drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
         drawable.draw(canvas);
      }

      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
      Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
      return stream.toByteArray();
   }

   /**
    * Creates an EC P-256 signing key with SHA-256 digests in the Android Keystore under a fixed
    * alias, and binds the challenge, as UTF-8 bytes, into its attestation certificate. The
    * generated key pair is not returned, so later use has to load it from the keystore by alias.
    * Keystore failures surface as the declared checked exceptions.
    */
   public static final void createAttestationKey(String challenge, boolean applyApi28) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("neo_device_attest", KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256");
      byte[] challengeBytes = challenge.getBytes(Charsets.UTF_8);
      Intrinsics.checkNotNullExpressionValue(challengeBytes, "getBytes(...)");
      KeyGenParameterSpec.Builder challengedBuilder = builder.setAttestationChallenge(challengeBytes);
      Intrinsics.checkNotNullExpressionValue(challengedBuilder, "setAttestationChallenge(...)");
      // The extra options apply only when the caller asks for them and the device runs API 28 or
      // newer; below 28 the flag has no effect.
      if (applyApi28 && Build.VERSION.SDK_INT >= 28) {
         KeyGenCompat.applyApi28Options(challengedBuilder);
      }

      KeyGenParameterSpec spec = challengedBuilder.build();
      Intrinsics.checkNotNullExpressionValue(spec, "build(...)");
      generator.initialize(spec);
      generator.generateKeyPair();
   }

   /**
    * Lists other apps that have a launcher activity, each as a map of packageName, label and
    * iconPng. This app's package is skipped, and seenPackages.add returns false for a package
    * already listed, so an app with two launcher activities appears once, with the label and icon
    * of the first one returned. A label that is null or fails to load falls back to the package
    * name; an icon that fails to render leaves iconPng null.
    */
   public final ArrayList getLaunchableApps() {
      PackageManager packageManager = this.getPackageManager();
      Intent launcherIntent = (new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER");
      Intrinsics.checkNotNullExpressionValue(launcherIntent, "addCategory(...)");
      List<ResolveInfo> activities = packageManager.queryIntentActivities(launcherIntent, 0);
      Intrinsics.checkNotNullExpressionValue(activities, "queryIntentActivities(...)");
      HashSet seenPackages = new HashSet<>();
      ArrayList apps = new ArrayList<>();

      for (ResolveInfo info : activities) {
         ActivityInfo activityInfo = info.activityInfo;
         if (activityInfo != null) {
            String packageName = activityInfo.packageName;
            if (packageName == null || packageName.equals(this.getPackageName()) || !seenPackages.add(packageName)) {
               continue;
            }

            byte[] iconPng = null;
            String label;
            try {
               CharSequence loadedLabel = info.loadLabel(packageManager);
               label = loadedLabel != null ? loadedLabel.toString() : null;
            } catch (Throwable e) {
               label = null;
            }

            if (label == null) {
               label = packageName;
            }

            try {
               iconPng = drawableToPng(this, info.loadIcon(packageManager));
            } catch (Throwable e) {
            }

            apps.add(MapsKt.mapOf(new Pair("packageName", packageName), new Pair("label", label),
                  new Pair("iconPng", iconPng)));
         }
      }

      // Sorting with LabelComparator happens only when there are at least two entries; an empty or
      // single-entry list is returned as built.
      if (apps.size() > 1) {
         LabelComparator comparator = new LabelComparator();
         if (apps.size() > 1) {
            Collections.sort(apps, comparator);
         }
      }

      return apps;
   }

   /**
    * Takes a VIEW intent whose data is an https URI on the applinks.example host, unless it was
    * replayed from recents or already carries the taken marker. A taken link is stored in
    * pendingLink; Dart is called with "arrived" and no arguments only when the activity was
    * already running and the link channel exists, so a cold-start link just waits in pendingLink.
    */
   public final void handleDeepLink(Intent intent, boolean arrivedWhileRunning) {
      if (intent != null) {
         String action = intent.getAction();
         boolean take = true;
         boolean isAppLink;
         if (Intrinsics.areEqual(action, "android.intent.action.VIEW") && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && !intent.getBooleanExtra(this.linkTakenExtra, false)) {
            Uri data = intent.getData();
            if (data != null && Intrinsics.areEqual(data.getScheme(), "https") && Intrinsics.areEqual(data.getHost(), "applinks.example")) {
               isAppLink = true;
            } else {
               isAppLink = false;
            }
         } else {
            isAppLink = false;
         }

         if (!isAppLink) {
            take = false;
         }

         if (take) {
            // Marking the intent means the same Intent object handed in again is not taken a
            // second time.
            intent.putExtra(this.linkTakenExtra, true);
            this.pendingLink = String.valueOf(intent.getData());
            if (arrivedWhileRunning && this.linkListener != null) {
               MethodChannel listener = this.linkListener;
               listener.invokeMethod("arrived", null, null);
            }
         }
      }

   }

   /**
    * Ends the share flow and replies to Dart with chosen. With nothing pending it only clears
    * state; unregisterReceiver throws IllegalArgumentException for a receiver that is not
    * registered, and that is ignored.
    */
   public final void finishShare(boolean chosen) {
      // also drops the delayed runnable posted from onActivityResult, so a finished share is not
      // revisited
      this.mainHandler.removeCallbacksAndMessages(null);
      if (this.shareReceiver != null) {
         try {
            this.unregisterReceiver(this.shareReceiver);
         } catch (IllegalArgumentException e) {
         }
      }

      this.shareReceiver = null;
      MethodChannel.Result pending = this.pendingShare;
      // the field is cleared before the callback runs, so a nested finishShare cannot complete the
      // same result twice
      this.pendingShare = null;
      this.shareChosen = false;
      if (pending != null) {
         pending.success(chosen);
      }

   }

   /**
    * Returns TRUE or FALSE depending on whether the installer is the Play Store package, and null
    * when the installer is unknown or the lookup throws. API 30 and newer use
    * getInstallSourceInfo, older versions getInstallerPackageName.
    */
   public final Boolean isInstalledFromPlay() {
      String installingPackageName;
      try {
         if (Build.VERSION.SDK_INT >= 30) {
            installingPackageName = this.getPackageManager().getInstallSourceInfo(this.getPackageName())
                  .getInstallingPackageName();
         } else {
            installingPackageName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
         }

         if (installingPackageName == null) {
            return null;
         }
      } catch (Exception e) {
         return null;
      }

      return installingPackageName.equals("com.android.vending");
   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 194 with an updater present ends the update flow: resetting launched lets the next
      // onResume check for updates again, and a non-OK result is only logged. Other codes go to
      // the VPN and share branches.
      super.onActivityResult(requestCode, resultCode, data);
      InAppUpdater updater = this.inAppUpdates;
      if (updater != null && requestCode == 194) {
         updater.launched = false;
         if (resultCode != RESULT_OK) {
            Log.i("NeoInAppUpdates", "update flow ended: " + resultCode);
         }
      } else {
         if (requestCode == this.vpnRequestCode) {
            MethodChannel.Result callback = this.activityResultCallback;
            if (callback != null) {
               // RESULT_OK counts as granted; the callback is used once and then cleared
               callback.success(resultCode == RESULT_OK);
            }

            this.activityResultCallback = null;
         }

         // only while a share reply is still waiting does this restart the 500 ms delayed check,
         // replacing any earlier one
         if (requestCode == this.shareRequestCode && this.pendingShare != null) {
            this.mainHandler.removeCallbacksAndMessages(null);
            this.mainHandler.postDelayed(new DelayedRunnable(9, this), 500L);
         }

      }
   }

   /**
    * wires every channel the Dart side talks to; FlutterActivity calls it from onCreate, before
    * the launch intent is handled
    */
   @Override
   public final void configureFlutterEngine(FlutterEngine engine) {
      super.configureFlutterEngine(engine);
      // Every channel below is registered on this messenger, and each channel name has to match
      // the name the Dart side uses.
      BinaryMessenger messenger = engine.getDartExecutor();
      // neo/core answers the same methods as neo/vpn
      NeoChannelHandler vpnHandler = new NeoChannelHandler(this, 1);
      new MethodChannel(messenger, this.vpnChannel).setMethodCallHandler(vpnHandler);
      new MethodChannel(messenger, this.coreChannel).setMethodCallHandler(vpnHandler);
      // Each NeoChannelHandler gets this activity and a kind number: 0 for app links, 1 shared by
      // vpn and core, 2 for the fingerprint channel, 3 for the platform channel.
      new MethodChannel(messenger, this.deviceFingerprintChannel).setMethodCallHandler(new NeoChannelHandler(this, 2));
      new MethodChannel(messenger, this.appPlatformChannel).setMethodCallHandler(new NeoChannelHandler(this, 3));
      // Kept in a field so handleDeepLink can call Dart on it when a link arrives while the
      // activity is running.
      this.linkListener = new MethodChannel(messenger, this.appLinksChannel);
      this.linkListener.setMethodCallHandler(new NeoChannelHandler(this, 0));
      new EventChannel(messenger, this.vpnStatusChannel).setStreamHandler(this.statusStreamHandler);
      // The holder goes into the static NeoVpnService.listeners list and is removed in onDestroy;
      // without that removal the list would keep the holder after the activity is destroyed.
      this.vpnListener = new ActivityHolder(this);
      NeoVpnService.listeners.add(this.vpnListener);
      this.pushManager = new PushHandler(this, messenger);
      UrlLauncher launcher = new UrlLauncher(this);
      String[] launcherMethods = {"canLaunchUrl", "launchUrl", "openUrlInApp", "supportsCustomTabs", "closeWebView"};
      // The loop index is passed to MethodCallHandler as its kind, so the array order decides
      // which index serves which url_launcher pigeon message, for example index 1 for launchUrl.
      for (int kind = 0; kind < launcherMethods.length; kind++) {
         new BasicMessageChannel(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi." + launcherMethods[kind])
               .setMessageHandler(new MethodCallHandler(launcher, kind));
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A non-null bundle means the activity is being recreated, so the launch intent was handled
      // before and is skipped. pushManager is already set here because super.onCreate runs
      // configureFlutterEngine.
      if (savedInstanceState == null) {
         this.handleDeepLink(this.getIntent(), false);
         PushHandler push = this.pushManager;
         if (push != null) {
            push.handleIntent(this.getIntent(), false);
         }
      }

      // Only TRUE enables in-app updates; FALSE or null leaves inAppUpdates null, and each use of
      // the updater in this class checks for that.
      if (Intrinsics.areEqual(this.isInstalledFromPlay(), Boolean.TRUE)) {
         this.inAppUpdates = new InAppUpdater(this);
      }

   }

   @Override
   public final void onDestroy() {
      // Cancels coroutines started from this activity, then marks the Play Integrity session
      // closed and cancels its own scope.
      CoroutineScopeKt.cancel(this.scope, null);
      PlayIntegrityClient session = this.playSession;
      if (session != null) {
         session.closed = true;
         CoroutineScopeKt.cancel(session.scope, null);
      }

      this.playSession = null;
      // completes any waiting share reply with false before the listener and push handler go away
      this.finishShare(false);
      ActivityHolder listener = this.vpnListener;
      if (listener != null) {
         NeoVpnService.listeners.remove(listener);
      }

      this.vpnListener = null;
      this.statusSink = null;
      PushHandler push = this.pushManager;
      if (push != null) {
         push.dispose();
      }

      this.pushManager = null;
      super.onDestroy();
   }

   @Override
   public final void onNewIntent(Intent intent) {
      Intrinsics.checkNotNullParameter(intent, "intent");
      super.onNewIntent(intent);
      // Passing true lets a taken link trigger the Dart "arrived" call, and the push handler is
      // told the same.
      this.handleDeepLink(intent, true);
      PushHandler push = this.pushManager;
      if (push != null) {
         push.handleIntent(intent, true);
      }

   }

   @Override
   public final void onPause() {
      InAppUpdater updater = this.inAppUpdates;
      if (updater != null) {
         // resumable stays false while paused and is set back to true in onResume.
         updater.resumable = false;
      }

      super.onPause();
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      Intrinsics.checkNotNullParameter(permissions, "permissions");
      Intrinsics.checkNotNullParameter(grantResults, "grantResults");
      PushHandler push = this.pushManager;
      // Code 194 with a push handler is its notification permission request: the waiting
      // subscription gets the current permission state string and is then cleared. Any other code
      // gets the default handling.
      if (push != null && requestCode == 194) {
         MethodChannel.Result subscription = push.pushSubscription;
         if (subscription != null) {
            subscription.success(VpnUtils.notificationPermissionState(push.activity));
         }

         push.pushSubscription = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   public final void onResume() {
      super.onResume();
      InAppUpdater updater = this.inAppUpdates;
      if (updater != null) {
         updater.resumable = true;
         // Update info is fetched on every resume unless an update flow is already running;
         // success goes to a TaskRunner through UpdateInfoListener and failure to a TaskListener.
         if (!updater.launched) {
            Task task = updater.manager.getAppUpdateInfo();
            TaskRunner runner = new TaskRunner(updater, 0, this);
            UpdateInfoListener successListener = new UpdateInfoListener(runner);
            task.addOnSuccessListener(successListener);
            TaskListener failureListener = new TaskListener(9);
            task.addOnFailureListener(failureListener);
         }
      }

   }
}
