package com.neo.neobox.box;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.neo.neobox core library (not served anywhere): the TUN settings computed
 * from the config's tun inbound. Both the current key names (address, route_address,
 * route_exclude_address) and the older inet4_ ones are read; only IPv4 entries are kept.
 */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4Address;
    private final List<RoutePrefix> inet4RouteAddress;
    private final List<RoutePrefix> inet4RouteExcludeAddress;

    TunOptions(JSONObject inbound) {
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route", false);
        inet4Address = prefixes(inbound, "address", "inet4_address");
        inet4RouteAddress = prefixes(inbound, "route_address", "inet4_route_address");
        inet4RouteExcludeAddress = prefixes(inbound, "route_exclude_address", "inet4_route_exclude_address");
    }

    private static List<RoutePrefix> prefixes(JSONObject inbound, String... keys) {
        List<RoutePrefix> result = new ArrayList<>();
        for (String key : keys) {
            Object value = inbound.opt(key);
            JSONArray entries = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
            if (value instanceof String) {
                entries.put(value);
            }
            for (int i = 0; i < entries.length(); i++) {
                String entry = entries.optString(i);
                int slash = entry.indexOf('/');
                String address = slash < 0 ? entry : entry.substring(0, slash);
                if (address.indexOf(':') < 0 && !address.isEmpty()) {
                    result.add(new RoutePrefix(address, slash < 0 ? 32 : Integer.parseInt(entry.substring(slash + 1))));
                }
            }
        }
        return result;
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return iterator(inet4Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return iterator(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return iterator(inet4RouteExcludeAddress);
    }

    /**
     * For systems without route exclusion: the routes (all of IPv4 when none are given) less the
     * excluded prefixes, as the fewest prefixes that cover what is left.
     */
    public RoutePrefixIterator getInet4RouteRange() {
        List<long[]> ranges = new ArrayList<>();
        if (inet4RouteAddress.isEmpty()) {
            ranges.add(new long[] {0L, 0xFFFFFFFFL});
        }
        for (RoutePrefix route : inet4RouteAddress) {
            ranges.add(range(route));
        }
        for (RoutePrefix exclude : inet4RouteExcludeAddress) {
            long[] cut = range(exclude);
            List<long[]> left = new ArrayList<>();
            for (long[] r : ranges) {
                if (cut[1] < r[0] || cut[0] > r[1]) {
                    left.add(r);
                    continue;
                }
                if (r[0] < cut[0]) {
                    left.add(new long[] {r[0], cut[0] - 1});
                }
                if (cut[1] < r[1]) {
                    left.add(new long[] {cut[1] + 1, r[1]});
                }
            }
            ranges = left;
        }
        List<RoutePrefix> result = new ArrayList<>();
        for (long[] r : ranges) {
            long start = r[0];
            while (start <= r[1]) {
                int length = 32;
                // widen the block while it stays aligned and inside the range
                while (length > 0) {
                    long size = 1L << (33 - length);
                    if ((start & (size - 1)) != 0 || start + size - 1 > r[1]) {
                        break;
                    }
                    length--;
                }
                result.add(new RoutePrefix(toAddress(start), length));
                start += 1L << (32 - length);
            }
        }
        return iterator(result);
    }

    private static long[] range(RoutePrefix prefix) {
        long value = 0;
        for (String part : prefix.address().split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        long size = 1L << (32 - prefix.prefix());
        long start = value & ~(size - 1) & 0xFFFFFFFFL;
        return new long[] {start, start + size - 1};
    }

    private static String toAddress(long value) {
        return ((value >> 24) & 255) + "." + ((value >> 16) & 255) + "." + ((value >> 8) & 255) + "." + (value & 255);
    }

    private static RoutePrefixIterator iterator(List<RoutePrefix> prefixes) {
        return new RoutePrefixIterator() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < prefixes.size();
            }

            @Override
            public RoutePrefix next() {
                return prefixes.get(next++);
            }
        };
    }
}
