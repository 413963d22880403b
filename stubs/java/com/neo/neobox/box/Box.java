package com.neo.neobox.box;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the com.neo.neobox core library (not served anywhere). It proxies nothing: a service
 * reads the config's tun inbound and drives the app's platform code from it. */
public final class Box {
    public static SetupOptions options;
    public static LocalDNSTransport localDNSTransport;

    private Box() {
    }

    public static void setup(SetupOptions setupOptions) {
        options = setupOptions;
    }

    public static void registerLocalDNSTransport(LocalDNSTransport transport) {
        localDNSTransport = transport;
    }

    /** A config that does not parse throws; one without a tun inbound starts no tunnel. */
    public static BoxService newService(String config, PlatformInterface platform) throws JSONException {
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        TunOptions tun = null;
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                tun = new TunOptions(inbound);
                break;
            }
        }
        return new BoxService(platform, tun);
    }
}
