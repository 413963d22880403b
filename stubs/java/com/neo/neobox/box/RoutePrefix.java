package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): an address with its prefix length. */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return address + "/" + prefix;
    }
}
