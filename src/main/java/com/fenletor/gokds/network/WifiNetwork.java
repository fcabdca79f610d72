/*
 * Holds one Wi-Fi network's SSID, password and security mode, set once by the constructor.
 */
package com.fenletor.gokds.network;

public class WifiNetwork {
    String SSID;
    String password;
    String securityMode;

    public WifiNetwork(String SSID, String password, String securityMode) {
        this.SSID = SSID;
        this.password = password;
        this.securityMode = securityMode;
    }
}
