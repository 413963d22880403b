package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): the Wi-Fi network's SSID and BSSID. */
public final class WIFIState {
    public final String ssid;
    public final String bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
