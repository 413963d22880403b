package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): a network interface as the app reports it. */
public final class NetworkInterface {
    private int index;
    private int mtu;
    private String name;
    private StringIterator addresses;
    private int flags;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
