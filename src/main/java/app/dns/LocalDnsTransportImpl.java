package app.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.neo.neobox.box.LocalDNSTransport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves names for the core on the device's own network, outside the tunnel. network is "ip4",
 * "ip6" or "ip" for both; the answer is the addresses, one a line.
 */
public final class LocalDnsTransportImpl implements LocalDNSTransport {
    public final Context context;

    public LocalDnsTransportImpl(Context context) {
        this.context = context;
    }

    @Override
    public String lookup(String network, String domain) throws UnknownHostException {
        Network active = context.getSystemService(ConnectivityManager.class).getActiveNetwork();
        if (active == null) {
            throw new UnknownHostException("no network for " + domain);
        }
        StringBuilder answer = new StringBuilder();
        for (InetAddress address : active.getAllByName(domain)) {
            boolean wanted = "ip4".equals(network) ? address instanceof Inet4Address
                    : !"ip6".equals(network) || address instanceof Inet6Address;
            if (wanted) {
                answer.append(answer.length() == 0 ? "" : "\n").append(address.getHostAddress());
            }
        }
        return answer.toString();
    }
}
