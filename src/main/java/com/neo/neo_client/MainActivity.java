package com.neo.neo_client;

import D2.b_2;
import D2.m_2;

import E2.p;

import P2.t_2;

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
import android.util.Log;

import companions.ActivityCompanion;

import compat.KeyGenCompat;

import h3.a_2;

import i3.D_2;
import i3.n0_2;
import i3.x_2;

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
import java.util.concurrent.Executor;

import k1.i_2;
import k1.j_2;
import k1.l_2;
import k1.q_2;

import l1.f_2;
import l1.h_2;

import listeners.TaskListener;

import n3.e_2;
import n3.o_2;

import app.service.ConnectivityReceiver;

import runnables.DelayedRunnable;

import app.vpn.ActivityHolder;
import app.vpn.InAppUpdater;
import app.vpn.LabelComparator;
import support.PlaySession;
import app.vpn.PushHandler;
import app.vpn.TaskRunner;
import app.vpn.VpnUtils;

import t2.c_2;

public final class MainActivity extends c_2 {
   public static final ActivityCompanion companion = new ActivityCompanion();
   public ActivityHolder vpnListener;
   public E2.g statusSink;
   public p linkListener;
   public String pendingLink;
   public ConnectivityReceiver statusReceiver;
   public m_2 activityResultCallback;
   public m_2 pendingResult;
   public boolean vpnActive;
   public PlaySession playSession;
   public PushHandler pushManager;
   public InAppUpdater inAppUpdates;
   public final String vpnChannel = "neo/vpn";
   public final String coreChannel = "neo/core";
   public final String vpnStatusChannel = "neo/vpn_status";
   public final String deviceFingerprintChannel = "com.neo/device_fingerprint";
   public final String appPlatformChannel = "com.neo/app_platform";
   public final String appLinksChannel = "com.neo/app_links";
   public final String linkTakenExtra = "com.neo.neo_client.LINK_TAKEN";
   public final int vpnRequestCode = 192;
   public final int updateRequestCode = 193;
   public final String shareChosenAction = "com.neo.neo_client.SHARE_CHOSEN";
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public final e_2 scope;
   public final b_2 resultHandler;

   public MainActivity() {
      n0_2 rootJob = new n0_2();
      // touches the dispatcher holder so it is initialised before the scope is built
      p3.e_2 dispatcher = D_2.a;
      this.scope = x_2.a(H1.b_2.y(rootJob, o_2.a.j));
      this.resultHandler = new b_2(28, this);
   }

   /**
    * always yields a 96x96 PNG whatever the source size, so aspect ratio is not kept; a 200x100
    * icon is stretched to 96x96
    */
   public static byte[] drawableToPng(MainActivity activity, Drawable drawable) {
      if (drawable == null) {
         return null;
      }

      Bitmap bitmap;
      if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
         bitmap = ((BitmapDrawable)drawable).getBitmap();
         a3.g.b(bitmap);
      } else {
         // drawables without an intrinsic size report zero or less, so they are drawn at 96 before
         // scaling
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
         a3.g.d(bitmap, "createBitmap(...)");
         Canvas canvas = new Canvas(bitmap);
         drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
         drawable.draw(canvas);
      }

      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
      a3.g.d(scaled, "createScaledBitmap(...)");
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
      return stream.toByteArray();
   }

   /**
    * the key always goes under the same alias, and the returned pair is not kept; callers read it
    * back from the keystore
    */
   public static final void createAttestationKey(String challenge, boolean applyApi28) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("neo_device_attest", 4)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256");
      byte[] challengeBytes = challenge.getBytes(a_2.a);
      a3.g.d(challengeBytes, "getBytes(...)");
      KeyGenParameterSpec.Builder challengedBuilder = builder.setAttestationChallenge(challengeBytes);
      a3.g.d(challengedBuilder, "setAttestationChallenge(...)");
      // applyApi28 has no effect below SDK 28, so the same call works on every level
      if (applyApi28 && Build.VERSION.SDK_INT >= 28) {
         KeyGenCompat.applyApi28Options(challengedBuilder);
      }

      KeyGenParameterSpec spec = challengedBuilder.build();
      a3.g.d(spec, "build(...)");
      generator.initialize(spec);
      generator.generateKeyPair();
   }

   public final ArrayList getLaunchableApps() {
      PackageManager packageManager = this.getPackageManager();
      Intent launcherIntent = (new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER");
      a3.g.d(launcherIntent, "addCategory(...)");
      List<ResolveInfo> activities = packageManager.queryIntentActivities(launcherIntent, 0);
      a3.g.d(activities, "queryIntentActivities(...)");
      // only the first launcher activity of each package is listed; this app's own package is
      // always skipped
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

            // a failed or null label falls back to the package name, so every entry has a label
            if (label == null) {
               label = packageName;
            }

            // an icon that fails to load leaves iconPng null instead of dropping the app
            try {
               iconPng = drawableToPng(this, info.loadIcon(packageManager));
            } catch (Throwable e) {
            }

            apps.add(t_2.R(new O2.c_2("packageName", packageName), new O2.c_2("label", label),
                  new O2.c_2("iconPng", iconPng)));
         }
      }

      if (apps.size() > 1) {
         LabelComparator comparator = new LabelComparator();
         if (apps.size() > 1) {
            Collections.sort(apps, comparator);
         }
      }

      return apps;
   }

   /**
    * only VIEW intents with an https link to the applinks host are taken; links replayed from
    * history or already marked are ignored
    */
   public final void handleDeepLink(Intent intent, boolean arrivedWhileRunning) {
      if (intent != null) {
         String action = intent.getAction();
         boolean take = true;
         boolean isAppLink;
         if (a3.g.a(action, "android.intent.action.VIEW") && (intent.getFlags() & 1048576) == 0 && !intent.getBooleanExtra(this.linkTakenExtra, false)) {
            Uri data = intent.getData();
            if (data != null && a3.g.a(data.getScheme(), "https") && a3.g.a(data.getHost(), "applinks.example")) {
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
            // marking the intent keeps the same intent from being taken again when it is handled a
            // second time
            intent.putExtra(this.linkTakenExtra, true);
            // a newer link overwrites any link not yet consumed
            this.pendingLink = String.valueOf(intent.getData());
            // at cold start no listener is told; the link just waits in pendingLink
            if (arrivedWhileRunning && this.linkListener != null) {
               p listener = this.linkListener;
               listener.a("arrived", null, null);
            }
         }
      }

   }

   public final void stopVpn(boolean result) {
      // also drops the delayed runnable posted from onActivityResult, so a stopped session is not
      // revisited
      this.mainHandler.removeCallbacksAndMessages(null);
      if (this.statusReceiver != null) {
         try {
            // unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here
            this.unregisterReceiver(this.statusReceiver);
         } catch (IllegalArgumentException e) {
         }
      }

      this.statusReceiver = null;
      m_2 pending = this.pendingResult;
      // the field is cleared before the callback runs, so a nested stopVpn cannot complete the
      // same result twice
      this.pendingResult = null;
      this.vpnActive = false;
      if (pending != null) {
         pending.c(result);
      }

   }

   /**
    * null means the installer is unknown or could not be read, which is distinct from FALSE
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
      super.onActivityResult(requestCode, resultCode, data);
      InAppUpdater updater = this.inAppUpdates;
      // request code 194 goes to the updater only while one exists; otherwise it falls through to
      // the checks below
      if (updater != null && requestCode == 194) {
         updater.launched = false;
         if (resultCode != -1) {
            Log.i("NeoInAppUpdates", "update flow ended: " + resultCode);
         }
      } else {
         if (requestCode == this.vpnRequestCode) {
            m_2 callback = this.activityResultCallback;
            if (callback != null) {
               // resultCode -1 counts as granted; the callback is used once and then cleared
               callback.c(resultCode == -1);
            }

            this.activityResultCallback = null;
         }

         // only while a VPN start is still waiting does this restart the 500 ms delayed check,
         // replacing any earlier one
         if (requestCode == this.updateRequestCode && this.pendingResult != null) {
            this.mainHandler.removeCallbacksAndMessages(null);
            this.mainHandler.postDelayed(new DelayedRunnable(9, this), 500L);
         }

      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // a recreated activity skips this, so a link or push intent is not handled twice after a
      // configuration change
      if (savedInstanceState == null) {
         this.handleDeepLink(this.getIntent(), false);
         PushHandler push = this.pushManager;
         if (push != null) {
            push.handleIntent(this.getIntent(), false);
         }
      }

      // a null result from isInstalledFromPlay counts as not from Play, so no updater is made
      if (a3.g.a(this.isInstalledFromPlay(), Boolean.TRUE)) {
         this.inAppUpdates = new InAppUpdater(this);
      }

   }

   @Override
   public final void onDestroy() {
      x_2.b(this.scope);
      PlaySession session = this.playSession;
      if (session != null) {
         session.closed = true;
         x_2.b(session.scope);
      }

      this.playSession = null;
      // completes any waiting VPN result with false before the listener and push handler go away
      this.stopVpn(false);
      ActivityHolder listener = this.vpnListener;
      if (listener != null) {
         // removing the listener keeps the VPN service from holding this destroyed activity
         NeoVpnService.activeServices.remove(listener);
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
      a3.g.e(intent, "intent");
      super.onNewIntent(intent);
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
         // resumable is true only between onResume and onPause
         updater.resumable = false;
      }

      super.onPause();
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      a3.g.e(permissions, "permissions");
      a3.g.e(grantResults, "grantResults");
      PushHandler push = this.pushManager;
      // 194 is also the updater's activity request code; here it marks the push permission
      // request, answered once and then cleared
      if (push != null && requestCode == 194) {
         m_2 subscription = push.pushSubscription;
         if (subscription != null) {
            subscription.c(VpnUtils.permissionStatus(push.activity));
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
         // every resume without a launched flow issues a new update-info request
         if (!updater.launched) {
            l1.d_2 manager = updater.manager;
            h_2 service = manager.a;
            String packageName = manager.b.getPackageName();
            b_2 logger = h_2.e;
            m1.n_2 connection = service.a;
            q_2 task;
            // with no service connection the task fails at once with error -9 and nothing is sent
            if (connection == null) {
               Object[] args = new Object[]{-9};
               if (Log.isLoggable("PlayCore", 6)) {
                  Log.e("PlayCore", b_2.r((String)logger.g, "onError(%d)", args));
               }

               task = a.a_2.A(new P0.k_2(-9));
            } else {
               logger.p("requestUpdateInfo(%s)", packageName);
               i_2 source = new i_2();
               f_2 request = new f_2(service, source, packageName, source);
               f_2 dispatch = new f_2(connection, source, source, request);
               connection.a().post(dispatch);
               task = source.a;
            }

            TaskRunner runner = new TaskRunner(updater, 0, this);
            D2.c_2 successListener = new D2.c_2(13, runner);
            a0.e_2 listenerQueue = task.b;
            k1.o_2 executor = j_2.a;
            l_2 successRegistration = new l_2((Executor)executor, (k1.f_2)successListener);
            listenerQueue.e(successRegistration);
            k1.p.i(this).j(successRegistration);
            task.p();
            TaskListener failureListener = new TaskListener(9);
            l_2 failureRegistration = new l_2(executor, failureListener);
            listenerQueue.e(failureRegistration);
            k1.p.i(this).j(failureRegistration);
            task.p();
         }
      }

   }
}
