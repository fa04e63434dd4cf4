package com.draradex.locationengine.lib.model;

/**
 * One access point seen by a Wi-Fi scan.
 */
public final class WifiScanResult {

    public String bssid;

    public String ssid;

    public WifiScanResult(final String bssid, final String ssid) {
        this.bssid = bssid;
        this.ssid = ssid;
    }
}
