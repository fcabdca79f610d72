/*
 * Registers a Wi-Fi status receiver for connectivity and signal-strength broadcasts on the given
 * activity as soon as it is built, and removes it when unregisterReceiver is called.
 */
package com.fenletor.gokds.ui;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.fenletor.gokds.common.WifiConnectionChangeReceiver;

/**
 * Keeps the screen's Wi-Fi status views up to date from creation until unregisterReceiver.
 */
public class AboutInfo {
    private final Activity mActivity;
    private final WifiConnectionChangeReceiver mReceiver = new WifiConnectionChangeReceiver();

    public AboutInfo(Activity activity) {
        mActivity = activity;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mActivity.registerReceiver(mReceiver, filter);
    }

    /**
     * Call it once per instance, because a second call throws IllegalArgumentException.
     */
    public void unregisterReceiver() {
        mActivity.unregisterReceiver(mReceiver);
    }
}
