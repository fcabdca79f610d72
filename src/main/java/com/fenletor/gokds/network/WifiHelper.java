package com.fenletor.gokds.network;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Xml;

import com.fenletor.gokds.R;
import com.fenletor.gokds.common.ConfigManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wi-Fi set-up of the tablet: the networks of the project's wifi config file, the channel of a
 * frequency, the device's Wi-Fi address and a Wi-Fi restart.
 */
public class WifiHelper {
    private static final String TAG = WifiHelper.class.getSimpleName();

    static List<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
    static HashMap<Integer, Integer> channelMapping = new HashMap<Integer, Integer>();
    static Context mContext;

    /**
     * Kept by MainApplication so that getLocalIpAddress can ask the WifiManager.
     */
    public static void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Reads the networks of the wifi config file (the wificonfig*.xml moved to the project folder):
     * each element with an SSID attribute, e.g. &lt;network SSID="kitchen" password="secret"
     * securityMode="WPA"/&gt;.
     */
    public static void setWifiNetwork() {
        wifiNetworks.clear();
        File file = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
        if (!file.exists())
            return;
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && parser.getAttributeValue(null, "SSID") != null) {
                        wifiNetworks.add(new WifiNetwork(parser.getAttributeValue(null, "SSID"),
                                parser.getAttributeValue(null, "password"), parser.getAttributeValue(null, "securityMode")));
                    }
                }
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "wifi config", e);
        }
    }

    /**
     * Adds the networks read by setWifiNetwork to the device's configured networks.
     */
    public static void addWifiConfigures(WifiManager wifiManager) {
        for (WifiNetwork network : wifiNetworks) {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + network.SSID + "\"";
            if ("WEP".equalsIgnoreCase(network.securityMode)) {
                conf.wepKeys[0] = "\"" + network.password + "\"";
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            } else if (network.password != null && !network.password.isEmpty()) {
                conf.preSharedKey = "\"" + network.password + "\"";
            } else {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            int id = wifiManager.addNetwork(conf);
            Log.d(TAG, "add network " + network.SSID + " : " + id);
            if (id != -1)
                wifiManager.enableNetwork(id, false);
        }
        wifiManager.saveConfiguration();
        wifiManager.reconnect();
    }

    public static void setChannelMapping(Resources res) {
        int[] frequencies = res.getIntArray(R.array.wifi_frequencies);
        int[] channels = res.getIntArray(R.array.wifi_channels);
        channelMapping.clear();
        for (int i = 0; i < frequencies.length; i++) {
            channelMapping.put(frequencies[i], channels[i]);
        }
    }

    /**
     * The channel of a frequency in MHz, or -1 when the frequency is not in the mapping.
     */
    public static int convertFrequency2Channel(int frequency) {
        Integer channel = channelMapping.get(frequency);
        return channel != null ? channel : -1;
    }

    /**
     * The device's Wi-Fi address as WifiManager reports it, e.g. "192.168.1.20"; null when there
     * is none.
     */
    public static String getLocalIpAddress() {
        if (mContext == null)
            return null;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0)
            return null;
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /**
     * Turns Wi-Fi off and on again, so that the device reconnects.
     */
    public static void toggleWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        wifiManager.setWifiEnabled(true);
    }
}
