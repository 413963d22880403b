package com.neo.neobox.edge;

/**
 * Stand-in for the com.neo.neobox core library (not served anywhere): the CDN edge. Nothing is
 * relayed here; it keeps which link is started.
 */
public final class Edge {
    public static String runningLink;

    private Edge() {
    }

    public static String routeViaCDN(String config, String cdnLink, String user, String password) {
        return config;
    }

    public static void startCDN(String cdnLink, String password) {
        runningLink = cdnLink;
    }

    public static void stopXray() {
        runningLink = null;
    }
}
