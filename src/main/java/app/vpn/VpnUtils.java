/*
 * Mostly static helpers around the VPN service. They publish tunnel status to the main thread and
 * read Clash API details from the config. They also check the notification channel and permission,
 * track seen push message IDs, rebuild a TunnelStartSpec from stored extras, and remove local rule
 * sets whose files are absent. Status data lives in NeoVpnService static fields. updateClashState
 * and resetStatus set those fields before calling setStatus, so the payload it builds already
 * carries current values.
 */
package app.vpn;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import bridge.MainThreadTask;

import com.neo.neo_client.NeoVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import status.StatusPayload;

public final class VpnUtils {
    /** The notification channel of push messages. */
    public static final String PUSH_CHANNEL_ID = "neo_push";

    /**
     * Records the start time and reads experimental.clash_api from the config. A parse error or an
     * empty controller or secret leaves clashApi null. Then publishes "running".
     */
    public static final void updateClashState(TunnelStartSpec spec) {
        NeoVpnService.startTime = System.currentTimeMillis();
        ClashApiInfo ready = null;
        try {
            JSONObject experimental = new JSONObject(spec.config).optJSONObject("experimental");
            JSONObject clash = experimental != null ? experimental.optJSONObject("clash_api") : null;
            // optString yields "" for a missing key, so null here only means the clash_api object
            // itself is absent.
            String external = clash != null ? clash.optString("external_controller") : null;
            if (external == null) {
                external = "";
            }
            String secret = clash != null ? clash.optString("secret") : null;
            if (secret == null) {
                secret = "";
            }
            if (external.length() != 0 && secret.length() != 0) {
                ready = new ClashApiInfo(external, secret);
            }
        } catch (Throwable ignored) {
        }
        // Must be set before the status change below, because setStatus reads it into the payload.
        NeoVpnService.clashApi = ready;
        setStatusSimple("running");
    }

    public static void setStatus(final String next, final String reason, final boolean noReset) {
        // An unchanged status posts nothing, so calling updateClashState again while already
        // running updates clashApi without publishing it.
        if (NeoVpnService.status.equals(next)) {
            return;
        }
        NeoVpnService.status = next;
        NeoVpnService.running = next.equals("running");
        // running is true only for the exact status "running"; the payload is handed to the main
        // thread through the service's handler.
        final HashMap payload = StatusPayload.build(NeoVpnService.status, NeoVpnService.startTime, NeoVpnService.running, reason, NeoVpnService.clashApi, NeoVpnService.startTag, noReset);
        NeoVpnService.mainHandler.post(new MainThreadTask(11, payload));
    }

    public static void ensureNotificationChannel(ContextWrapper context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Channels exist only from API 26. An existing channel is left as it is, so user changes
        // to it persist.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr == null || mgr.getNotificationChannel(PUSH_CHANNEL_ID) != null) {
            return;
        }
        mgr.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH));
    }

    public static String notificationPermissionState(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        // A missing notification manager is treated as notifications enabled.
        boolean enabled = mgr != null ? mgr.areNotificationsEnabled() : true;
        int sdk = Build.VERSION.SDK_INT;
        // On API 33+ a missing runtime permission wins over the other checks. It reads "denied"
        // once the stored "asked" flag is set, and "unknown" before that.
        if (sdk >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            boolean asked = context.getSharedPreferences("neo_push", Context.MODE_PRIVATE).getBoolean("asked", false);
            return asked ? "denied" : "unknown";
        }
        if (!enabled) {
            return "denied";
        }
        // Even with app notifications enabled, a turned-off push channel or a blocked channel
        // group (API 28+) reads as denied; a missing channel falls through to granted.
        if (sdk >= 26) {
            NotificationManager channelMgr = context.getSystemService(NotificationManager.class);
            if (channelMgr != null) {
                NotificationChannel channel = channelMgr.getNotificationChannel(PUSH_CHANNEL_ID);
                if (channel != null) {
                    // IMPORTANCE_NONE means the channel is turned off.
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return "denied";
                    }
                    String group = channel.getGroup();
                    if (group != null && sdk >= 28) {
                        NotificationChannelGroup channelGroup = channelMgr.getNotificationChannelGroup(group);
                        if (channelGroup != null && channelGroup.isBlocked()) {
                            return "denied";
                        }
                    }
                }
            }
        }
        return "granted";
    }

    public static void setStatusSimple(String next) {
        setStatus(next, null, false);
    }

    // Bit 0 of mask drops reason, bit 1 drops noReset (default arguments).
    public static void resetStatus(int mask, String reason, boolean noReset) {
        String sentReason = (mask & 1) != 0 ? null : reason;
        boolean sentNoReset = (mask & 2) != 0 ? false : noReset;
        // Start time and Clash info are cleared before publishing, so the idle payload carries 0
        // and null; for example resetStatus(1, "x", true) sends reason null and noReset true.
        NeoVpnService.startTime = 0L;
        NeoVpnService.clashApi = null;
        setStatus("idle", sentReason, sentNoReset);
    }

    /**
     * Synchronized on the instance so concurrent calls on it don't lose each other's writes.
     * Returns whether the ID was absent before and always moves it to the end of the stored list.
     */
    public synchronized boolean markSeen(Context context, final String messageId) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("neo_push", Context.MODE_PRIVATE);
        String raw = prefs.getString("seen", "");
        Iterable curList = StringsKt.split(raw == null ? "" : raw, new char[]{','}, false, 0);
        ArrayList existing = new ArrayList();
        for (Object o : curList) {
            // Empty pieces are dropped, so an empty stored string gives an empty list rather than
            // one blank ID.
            if (((String) o).length() > 0) {
                existing.add(o);
            }
        }
        ArrayList list = new ArrayList(existing);
        List kept = list;
        boolean isNew = !list.contains(messageId);
        list.remove(messageId);
        list.add(messageId);
        // Only the 100 most recent IDs are kept; with 100 stored and a new ID, the list reaches
        // 101 and the oldest entry is cut.
        if (list.size() > 100) {
            int size = list.size();
            ArrayList lastEntries = new ArrayList(100);
            for (int i = size - 100; i < size; i++) {
                lastEntries.add(list.get(i));
            }
            kept = lastEntries;
        }
        // apply writes the preferences asynchronously; the returned flag does not wait for it.
        prefs.edit().putString("seen", String.join(",", kept)).apply();
        return isNew;
    }

    /**
     * Reads a spec back from key-value storage using the same keys as TunnelStartSpec.writeTo.
     * read returns strings, readList returns lists and readFile loads a config path. Returns null
     * when no config can be found.
     */
    public static TunnelStartSpec buildSpec(final Function1 read, final Function1 readList, final Function1 readFile, final String prefix) {
        String configFile = (String) read.invoke(prefix.concat("configFile"));
        // A config file key takes precedence over inline JSON; if the file read yields null, the
        // spec is null too.
        String json = (String) (configFile != null ? readFile.invoke(configFile) : read.invoke(prefix.concat("configJson")));
        if (json == null) {
            return null;
        }
        // Only the top-level spec reads cdnLink; nested specs get "" and therefore never recurse
        // further.
        String cdnLink = prefix.length() == 0 ? (String) read.invoke("cdnLink") : null;
        if (cdnLink == null) {
            cdnLink = "";
        }
        final String scopeName = (String) read.invoke(prefix.concat("appScope"));
        ScopeType found = null;
        Iterator entries = ScopeType.ENTRIES.iterator();
        while (entries.hasNext()) {
            ScopeType candidate = (ScopeType) entries.next();
            if (candidate.key.equals(scopeName)) {
                found = candidate;
                break;
            }
        }
        ScopeType scope = found;
        // An absent or unrecognised scope key falls back to ALL.
        if (scope == null) {
            scope = ScopeType.ALL;
        }
        final List packages = (List) readList.invoke(prefix.concat("appPackages"));
        final PackageRequest pkgReq = new PackageRequest(scope, packages == null ? CollectionsKt.emptyList() : packages);
        String rawKind = cdnLink.length() != 0 ? (String) read.invoke("whitelistKind") : null;
        // An empty stored whitelist kind is normalised to null.
        String kind = rawKind != null && rawKind.length() > 0 ? rawKind : null;
        // The nested spec is built only when a CDN link exists, and is null if its own config is
        // missing.
        TunnelStartSpec normal = cdnLink.length() != 0 ? buildSpec(read, readList, readFile, "normal.") : null;
        return new TunnelStartSpec(json, pkgReq, cdnLink, kind, normal);
    }

    // Drops local rule sets whose file is missing, together with the route and DNS rules that use them.
    public static String stripMissingRuleSets(final String json) throws JSONException {
        JSONObject root;
        JSONArray ruleSets;
        JSONArray kept;
        HashSet<String> dropped;
        JSONArray routeRules;
        JSONObject dns;
        JSONArray dnsRules;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
            // Unparseable JSON is returned unchanged.
            return json;
        }
        JSONObject route = root.optJSONObject("route");
        if (route != null && (ruleSets = route.optJSONArray("rule_set")) != null) {
            dropped = new HashSet<>();
            kept = new JSONArray();
            for (int i = 0; i < ruleSets.length(); i++) {
                JSONObject ruleSet = ruleSets.optJSONObject(i);
                // Only entries of type "local" are checked; remote entries and non-object entries
                // are always kept.
                if (ruleSet != null && Intrinsics.areEqual(ruleSet.optString("type"), "local")) {
                    String path = ruleSet.optString("path");
                    Intrinsics.checkNotNullExpressionValue(path, "optString(...)");
                    // isFile is false for a missing path or a directory, and either drops the rule
                    // set.
                    if (!new File(path).isFile()) {
                        // optString gives "" for a missing tag, so an untagged dropped set adds ""
                        // to the dropped names.
                        dropped.add(ruleSet.optString("tag"));
                        continue;
                    }
                }
                kept.put(ruleSets.get(i));
            }
            // When nothing is dropped, the original string is returned as is rather than
            // reserialized.
            if (!dropped.isEmpty()) {
                route.put("rule_set", kept);
                routeRules = route.optJSONArray("rules");
                if (routeRules != null) {
                    route.put("rules", filterRuleSets(routeRules, dropped));
                }
                dns = root.optJSONObject("dns");
                if (dns != null && (dnsRules = dns.optJSONArray("rules")) != null) {
                    dns.put("rules", filterRuleSets(dnsRules, dropped));
                }
                String stripped = root.toString();
                Intrinsics.checkNotNullExpressionValue(stripped, "toString(...)");
                return stripped;
            }
        }
        return json;
    }

    /**
     * Returns a new array without every rule whose rule_set, given as a string or an array, names
     * any dropped tag. For example ["a","b"] with "b" dropped removes the rule. Non-object entries
     * and rules without rule_set are kept.
     */
    public static JSONArray filterRuleSets(final JSONArray rules, final HashSet<String> dropped) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null) {
                Object ref = rule.opt("rule_set");
                boolean drop = false;
                if (ref instanceof String) {
                    drop = dropped.contains(ref);
                } else if (ref instanceof JSONArray) {
                    JSONArray names = (JSONArray) ref;
                    for (int j = 0; j < names.length(); j++) {
                        if (dropped.contains(names.optString(j))) {
                            drop = true;
                            break;
                        }
                    }
                }
                if (drop) {
                    continue;
                }
            }
            kept.put(rules.get(i));
        }
        return kept;
    }
}
