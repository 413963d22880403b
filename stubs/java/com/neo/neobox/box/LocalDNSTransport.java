package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): resolves names on the device's network for the core; the answer is the addresses, one a line. */
public interface LocalDNSTransport {
    String lookup(String network, String domain) throws Exception;
}
