package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.IOException;

public final class DeviceUtils {
    /**
     * The kind of the current underlying network: "wifi", "cellular", "ethernet", "bluetooth" or
     * "other", and null with no network. A VPN's own transport is passed over.
     */
    public static String currentNetworkName(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager != null ? manager.getActiveNetwork() : null;
        NetworkCapabilities caps = network != null ? manager.getNetworkCapabilities(network) : null;
        if (caps == null) {
            return null;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return "bluetooth";
        }
        return "other";
    }

    /** Touches the marker file: creates it, or moves its modification time to now. */
    public static void updateMarker(File marker) throws IOException {
        if (!marker.createNewFile() && !marker.setLastModified(System.currentTimeMillis())) {
            throw new IOException("Cannot touch " + marker);
        }
    }
}
