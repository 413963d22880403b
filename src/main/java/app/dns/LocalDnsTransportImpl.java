package app.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.neo.neobox.box.LocalDNSTransport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves names for the core on the device's own network, outside the tunnel: the first network
 * with internet that is not a VPN. network is "ip4", "ip6" or "ip" for both; the answer is the
 * addresses, one a line.
 */
public final class LocalDnsTransportImpl implements LocalDNSTransport {
    public final Context context;

    public LocalDnsTransportImpl(Context context) {
        this.context = context;
    }

    @Override
    public String lookup(String network, String domain) throws UnknownHostException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network underlying = null;
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(candidate);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                underlying = candidate;
                break;
            }
        }
        if (underlying == null) {
            throw new UnknownHostException("no network for " + domain);
        }
        StringBuilder answer = new StringBuilder();
        for (InetAddress address : underlying.getAllByName(domain)) {
            boolean wanted = "ip4".equals(network) ? address instanceof Inet4Address
                    : !"ip6".equals(network) || address instanceof Inet6Address;
            if (wanted) {
                answer.append(answer.length() == 0 ? "" : "\n").append(address.getHostAddress());
            }
        }
        return answer.toString();
    }
}
