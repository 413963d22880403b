/*
 * Serves Flutter method-channel calls for the main activity, and the mode chooses which set of
 * methods is handled. Mode 0 hands out a pending link, mode 1 controls the VPN service, and mode 2
 * answers integrity and device-id requests. Any other mode covers sharing, region, clipboard and
 * install-source queries. State lives on MainActivity fields that this class reads and writes:
 * pendingLink, activityResultCallback, playSession, pendingShare and shareReceiver. Some replies
 * are not sent here; the background thread, the coroutine or the activity field that receives the
 * Result sends them later.
 */
package app.vpn;

import android.app.PendingIntent;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.service.ConnectivityReceiver;

import apps.SelectionValidator;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.util.DeviceUtils;
import collections.ArgumentSource;
import com.neo.neo_client.MainActivity;
import com.neo.neo_client.NeoVpnService;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NeoChannelHandler implements MethodChannel.MethodCallHandler {

    /**
     * Fixed at construction. Values 0, 1 and 2 select their own method sets, and any other value
     * falls to the last set.
     */
    public final int mode;
    public final MainActivity activity;

    public NeoChannelHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity context = this.activity;
        switch (this.mode) {
            case 0:
                // The link is read into a local and sent before the field is cleared, so each link
                // is delivered once. A second "take" returns null until pendingLink is set again.
                if ("take".equals(call.method)) {
                    String text = context.pendingLink;
                    result.success(text);
                    context.pendingLink = null;
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
            case 1: {
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "networkKind":
                            result.success(DeviceUtils.currentNetworkName(context));
                            return;
                        case "installedPackages": {
                            // A missing argument is treated as an empty list, and non-String
                            // entries are dropped, so neither case causes an error.
                            List list = (List) call.argument("packages");
                            Iterable<?> candidates;
                            if (list != null) {
                                ArrayList<Object> strings = new ArrayList<>();
                                for (Object item : list) {
                                    if (item instanceof String) {
                                        strings.add(item);
                                    }
                                }
                                candidates = strings;
                            } else {
                                candidates = CollectionsKt.emptyList();
                            }

                            // Only names the PackageManager resolves are kept, in input order.
                            // Example: ["a", "b"] with only "a" installed replies ["a"].
                            ArrayList<Object> visible = new ArrayList<>();
                            for (Object candidate : candidates) {
                                String packageName = (String) candidate;
                                try {
                                    context.getPackageManager().getApplicationInfo(packageName, 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    continue;
                                }
                                visible.add(candidate);
                            }
                            result.success(visible);
                            return;
                        }
                        case "testerProfile":
                            // The Result goes to a worker thread, so this method returns without
                            // replying.
                            new Thread(new BackgroundTask(context, result, 0)).start();
                            return;
                        case "requestConsent": {
                            // A null consent intent means consent is already granted, so the reply
                            // is true at once. Otherwise the Result is stored in
                            // activityResultCallback, the consent screen is started under
                            // vpnRequestCode, and no reply is sent from here.
                            Intent consentIntent = VpnService.prepare(context);
                            if (consentIntent == null) {
                                result.success(Boolean.TRUE);
                                return;
                            }
                            context.activityResultCallback = result;
                            context.startActivityForResult(consentIntent, context.vpnRequestCode);
                            return;
                        }
                        case "status": {
                            String status = NeoVpnService.status;
                            result.success(status);
                            return;
                        }
                        case "prepare": {
                            Intent consentIntent = VpnService.prepare(context);
                            // The map always has needsConsent and sdkInt. Below API 29 it also
                            // gets procNetReadable.
                            HashMap<String, Object> info = new HashMap<>(3);
                            info.put("needsConsent", consentIntent != null);
                            int sdkInt = Build.VERSION.SDK_INT;
                            info.put("sdkInt", sdkInt);
                            if (sdkInt < 29) {
                                // collect the /proc/net entries that cannot be read
                                ArrayList<Object> unreadable = new ArrayList<>();
                                // Each NetUtils.PROTOCOLS name is opened under /proc/net/ and one
                                // line is read. Any Throwable, such as a missing file or denied
                                // access, marks that entry unreadable. procNetReadable is true
                                // only when no entry failed.
                                for (Object entry : NetUtils.PROTOCOLS) {
                                    String name = (String) entry;
                                    try (BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(
                                                    new FileInputStream(new File("/proc/net/".concat(name))),
                                                    Charsets.UTF_8),
                                            8192)) {
                                        reader.readLine();
                                    } catch (Throwable e) {
                                        unreadable.add(entry);
                                    }
                                }
                                info.put("procNetReadable", unreadable.isEmpty());
                            }
                            result.success(info);
                            return;
                        }
                        case "setKeepAlive": {
                            Boolean enabled = (Boolean) call.argument("enabled");
                            // A missing "enabled" argument means true. The value goes into a
                            // static field on the service class.
                            boolean keepAlive = enabled != null ? enabled.booleanValue() : true;
                            NeoVpnService.keepAlive = keepAlive;
                            result.success(null);
                            return;
                        }
                        case "stop": {
                            Intent intent = new Intent(context, NeoVpnService.class);
                            // The reply is sent as soon as the stop intent is handed off, without
                            // waiting for the service to stop.
                            intent.setAction("com.neo.neo_client.action.STOP");
                            context.startService(intent);
                            result.success(null);
                            return;
                        }
                        case "start": {
                            ArgumentSource arguments = new ArgumentSource(1, call);

                            TunnelStartSpec spec = VpnUtils.buildSpec(
                                    new ResultMapper(arguments, 0),
                                    new ResultMapper(arguments, 1),
                                    NullMapper.INSTANCE,
                                    "");
                            // A null spec from buildSpec is reported as the ARG error, and nothing
                            // is written or started.
                            if (spec == null) {
                                result.error("ARG", "configJson missing", null);
                                return;
                            }

                            // The main scope is checked first. The normal spec's scope is checked
                            // only when the first check passed and a normal spec exists. The first
                            // problem string found ends the call before any config file is
                            // written.
                            String selectionProblem = SelectionValidator.findMissing(
                                    spec.scope,
                                    context.getPackageName(),
                                    new PackageVisibilityCheck(context, 0));
                            if (selectionProblem == null) {
                                TunnelStartSpec normal = spec.normal;
                                if (normal != null) {
                                    selectionProblem = SelectionValidator.findMissing(normal.scope,
                                            context.getPackageName(),
                                            new PackageVisibilityCheck(context, 1));
                                }
                            }
                            if (selectionProblem != null) {
                                result.error(
                                        "SELECTED_APPS_NOT_INSTALLED", selectionProblem, null);
                                return;
                            }

                            Boolean keepAliveArg = (Boolean) call.argument("keepAlive");
                            // A missing keepAlive argument defaults to true, as in setKeepAlive.
                            boolean keepAlive = keepAliveArg != null ? keepAliveArg.booleanValue() : true;

                            TunnelConfigWriter configWriter = new TunnelConfigWriter(
                                    context.getNoBackupFilesDir());
                            // Both names start as null outside the try, so the catch can delete
                            // whatever was written before the failure. deleteConfig skips null
                            // names.
                            String configFileName = null;
                            String normalConfigFileName = null;
                            try {
                                configFileName = configWriter.writeConfig(spec.config);
                                TunnelStartSpec normal = spec.normal;
                                normalConfigFileName = normal != null
                                        ? configWriter.writeConfig(normal.config) : null;

                                Intent serviceIntent = new Intent(
                                        context, NeoVpnService.class);
                                serviceIntent.setAction("com.neo.neo_client.action.START");
                                // The two writers let spec.writeTo put String extras (mode 0) and
                                // string-list extras (mode 1) on the same service intent, along
                                // with the written file names.
                                spec.writeTo(
                                        new IntentExtraWriter(serviceIntent, 0),
                                        new IntentExtraWriter(serviceIntent, 1),
                                        configFileName,
                                        normalConfigFileName,
                                        "");
                                serviceIntent.putExtra("keepAlive", keepAlive);
                                Object startTagArg = call.argument("startTag");
                                // Any Number is accepted and widened to long, because Flutter's
                                // codec may deliver integers as Integer or Long.
                                Number startTag = startTagArg instanceof Number ? (Number) startTagArg : null;
                                if (startTag != null) {
                                    serviceIntent.putExtra("startTag", startTag.longValue());
                                }
                                // From API 26 a background start needs startForegroundService, and
                                // the service must then call startForeground.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    context.startForegroundService(serviceIntent);
                                } else {
                                    context.startService(serviceIntent);
                                }
                            } catch (Exception exception) {
                                // Any exception, from writing either config or from starting the
                                // service, removes both handoff files and replies START. True is
                                // sent only after the start call returns.
                                deleteConfig(configFileName, configWriter);
                                deleteConfig(normalConfigFileName, configWriter);
                                result
                                        .error("START", "Could not hand off VPN configuration", null);
                                return;
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "listApps":
                            new Thread(new BackgroundTask(context, result, 1)).start();
                            return;
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            case 2: {
                String method = call.method;
                Object arguments = call.arguments;
                if (method != null) {
                    switch (method) {
                        case "play_integrity": {
                            Map requestMap = arguments instanceof Map ? (Map) arguments : null;
                            Object requestHashArg = requestMap != null ? requestMap.get("requestHash") : null;
                            String requestHash = requestHashArg instanceof String ? (String) requestHashArg : null;
                            Object projectArg = requestMap != null ? requestMap.get("cloudProjectNumber") : null;
                            // An Integer is widened to Long, and any other type becomes null,
                            // which leads to the BAD_ARGS error below.
                            Long cloudProjectNumber = projectArg instanceof Long ? (Long) projectArg
                                    : projectArg instanceof Integer ? Long.valueOf(((Number) projectArg).intValue()) : null;

                            if (requestHash == null || requestHash.length() == 0
                                    || cloudProjectNumber == null || cloudProjectNumber.longValue() <= 0) {
                                result.error(
                                        "BAD_ARGS", "challenge and cloud project number required", null);
                                return;
                            }

                            // One client is created lazily and cached on the activity, so later
                            // requests reuse it and its coroutine scope.
                            PlayIntegrityClient client = context.playSession;
                            if (client == null) {
                                client = new PlayIntegrityClient(context.getApplicationContext());
                                context.playSession = client;
                            }

                            long projectNumber = cloudProjectNumber.longValue();
                            // When the client reports itself unavailable, the request fails with
                            // UNAVAILABLE before any work is launched.
                            boolean unavailable = client.unavailable;
                            if (unavailable) {
                                result.error("UNAVAILABLE", "Play Integrity unavailable", null);
                                return;
                            }

                            if (requestHash.length() != 0) {
                                byte[] requestHashBytes = requestHash.getBytes(Charsets.UTF_8);
                                // The challenge may be at most 500 UTF-8 bytes. Example: 500 ASCII
                                // characters pass, but 251 two-byte characters make 502 bytes and
                                // get BAD_ARGS.
                                if (requestHashBytes.length <= 500 && projectNumber > 0) {
                                    // The request runs in the client's scope and owns the Result,
                                    // so the reply comes from that coroutine, not from this
                                    // method.
                                    BuildersKt.launch(client.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new IntegrityRequest(
                                            result, client, requestHash, projectNumber, null));
                                    return;
                                }
                            }
                            result.error(
                                    "BAD_ARGS", "challenge and cloud project number required", null);
                            return;
                        }
                        case "key_attestation": {
                            // The arguments must be the bare challenge string. A map or an empty
                            // string gives BAD_ARGS.
                            String challenge = arguments instanceof String ? (String) arguments : null;
                            if (challenge == null || challenge.length() == 0) {
                                result.error("BAD_ARGS", "challenge required", null);
                                return;
                            }

                            BuildersKt.launch(context.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                    new AttestationRequest(result, context, challenge, null));
                            return;
                        }
                        case "android_id": {
                            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                            // A null or empty ANDROID_ID is reported as UNAVAILABLE, not returned
                            // as a value.
                            if (androidId != null && androidId.length() != 0) {
                                result.success(androidId);
                                return;
                            }
                            result.error("UNAVAILABLE", "ANDROID_ID unavailable", null);
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            default: {
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "shareText": {
                            String text = (String) call.argument("text");
                            // Missing or empty text replies false, and no chooser is opened.
                            if (text != null && text.length() != 0) {
                                int requestCode = context.shareRequestCode;
                                String action = context.shareChosenAction;
                                // The request code and action are read first, and finishShare runs
                                // before the new Result is stored. It therefore acts on the share
                                // state that existed before this call.
                                context.finishShare(false);
                                // The reply is parked in pendingShare and not sent from this
                                // path.
                                context.pendingShare = result;

                                try {
                                    ConnectivityReceiver receiver = new ConnectivityReceiver(
                                            context, 2);
                                    IntentFilter filter = new IntentFilter(action);
                                    // From API 33 a runtime receiver must declare whether it is
                                    // exported, and this one is registered as not exported.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        context.registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
                                    } else {
                                        context.registerReceiver(receiver, filter);
                                    }
                                    context.shareReceiver = receiver;

                                    // The broadcast is limited to this package. From API 31 the
                                    // PendingIntent must state its mutability, and it is made
                                    // mutable so the chooser can add details to the broadcast it
                                    // sends back.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                            context,
                                            requestCode,
                                            new Intent(action).setPackage(context.getPackageName()),
                                            Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                                    Intent sendIntent = new Intent("android.intent.action.SEND");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra("android.intent.extra.TEXT", text);
                                    // The chooser reports the chosen target through the
                                    // IntentSender, which fires the broadcast the receiver above
                                    // listens for.
                                    context.startActivityForResult(
                                            Intent.createChooser(
                                                    sendIntent, null, pendingIntent.getIntentSender()),
                                            requestCode);
                                    return;
                                } catch (Exception exception) {
                                    context.finishShare(false);
                                    return;
                                }
                            }

                            result.success(Boolean.FALSE);
                            return;
                        }
                        case "regionCountry": {
                            Object systemService = context.getSystemService("phone");
                            TelephonyManager telephonyManager = systemService instanceof TelephonyManager
                                    ? (TelephonyManager) systemService : null;
                            String simCountryIso = null;
                            if (telephonyManager != null) {
                                try {
                                    // Exceptions from reading the SIM country are treated as
                                    // having no country.
                                    simCountryIso = telephonyManager.getSimCountryIso();
                                } catch (Exception exception) {
                                    simCountryIso = null;
                                }
                            }
                            String countryCode = null;
                            // only a two-letter code is passed on, upper-cased
                            if (simCountryIso != null) {
                                // Example: " us " trims to "us" and is sent as "US". "usa" is
                                // dropped, and null is sent.
                                String trimmed = StringsKt.trim(simCountryIso).toString();
                                if (trimmed != null) {
                                    trimmed = trimmed.length() == 2 ? trimmed : null;
                                    if (trimmed != null) {
                                        countryCode = trimmed.toUpperCase(Locale.ROOT);
                                    }
                                }
                            }
                            result.success(countryCode);
                            return;
                        }
                        case "clipboardMeta": {
                            Object systemService = context.getSystemService("clipboard");
                            ClipboardManager clipboardManager = systemService instanceof ClipboardManager
                                    ? (ClipboardManager) systemService : null;
                            ClipDescription primaryClipDescription = null;
                            if (clipboardManager != null) {
                                try {
                                    primaryClipDescription = clipboardManager.getPrimaryClipDescription();
                                } catch (SecurityException securityException) {
                                    primaryClipDescription = null;
                                }
                            }

                            // With no clip, the reply is hasText false and marker null.
                            if (primaryClipDescription == null) {
                                Map map = MapsKt.mapOf(new Pair[] {
                                        new Pair("hasText", Boolean.FALSE),
                                        new Pair("marker", null)});
                                result.success(map);
                                return;
                            }
                            // Only the clip description's MIME types are checked, so the clip
                            // content is never read. Plain or HTML text counts as text.
                            boolean hasText = primaryClipDescription.hasMimeType("text/plain")
                                    || primaryClipDescription.hasMimeType("text/html");
                            // The clip timestamp is only available from API 26, so older devices
                            // send a null marker.
                            Long marker = Build.VERSION.SDK_INT >= 26
                                    ? Long.valueOf(primaryClipDescription.getTimestamp())
                                    : null;

                            Map map = MapsKt.mapOf(new Pair[] {
                                    new Pair("hasText", Boolean.valueOf(hasText)),
                                    new Pair("marker", marker)});
                            result.success(map);
                            return;
                        }
                        case "installedFromPlay":
                            result.success(context.isInstalledFromPlay());
                            return;
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
        }
    }

    /**
     * Only names matching HANDOFF_NAME_PATTERN are deleted, and only inside the writer's
     * directory. A null name is skipped, and the delete result is not checked.
     */
    private static void deleteConfig(String name, TunnelConfigWriter writer) {
        if (name != null && TunnelConfigWriter.HANDOFF_NAME_PATTERN.matches(name)) {
            new File(writer.directory, name).delete();
        }
    }
}
