/*
 * Keeps the Wi-Fi link checked on a repeating alarm. The constructor registers this receiver for
 * its own scan action, reads the check interval in seconds from shared preferences and arms the
 * first alarm. Each alarm broadcast reaches onReceive, which pings the supplicant, asks for
 * reassociation when the ping fails, and arms the next alarm. The chain continues only while each
 * run reaches a scheduleNextScan call.
 */
package com.fenletor.gokds.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenletor.gokds.common.ConfigManager;

import java.util.Calendar;

public class WifiScanReceiver extends BroadcastReceiver {
    private static final String TAG = WifiScanReceiver.class.getSimpleName();
    public static final String WIFI_SCAN_ACTION = "com.fenletor.gomenu.SCAN";
    /**
     * Fallback interval in milliseconds for the no-argument scheduleNextScan; it comes from the
     * config default, not the stored preference.
     */
    private static long SCAN_INTERVAL = ConfigManager.DEF_SCHEDULE_PING_INTERVAL * 1000L;

    Context mContext;
    WifiManager wifiManager;
    AlarmManager am;
    PendingIntent pi;
    long interval;

    public WifiScanReceiver(Context context) {
        mContext = context;
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        context.registerReceiver(this, new IntentFilter(WIFI_SCAN_ACTION));
        SharedPreferences confPref = context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        // The preference is stored in seconds; for example, a stored 60 becomes 60000 ms.
        interval = confPref.getLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL, ConfigManager.DEF_SCHEDULE_PING_INTERVAL) * 1000;
        Log.d(TAG,"interval " + interval);
        scheduleNextScan(interval);
    }

    public void onReceive(final Context context, Intent intent) {
        try {
            // When the supplicant ping fails, it tries to reassociate; the next check is scheduled
            // either way.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A null connection info skips the ping but still reschedules, so the check chain is
            // not broken.
            if (wifiInfo != null) {
                if (wifiManager.pingSupplicant()) {
                    scheduleNextScan(interval);
                } else {
                    Log.d(TAG, "ping fail");
                    wifiManager.reassociate();
                    scheduleNextScan(interval);
                }
            } else {
                scheduleNextScan(interval);
            }
        } catch (Exception e) {

        }

    }

    public void scheduleNextScan() {
        scheduleNextScan(SCAN_INTERVAL);
    }

    public void scheduleNextScan(long interval) {
        Calendar when = Calendar.getInstance();
        // Casting the current time in milliseconds to int gives the request code, so successive
        // calls usually create separate PendingIntents instead of reusing one.
        pi = PendingIntent.getBroadcast(mContext, (int)when.getTimeInMillis(),
                new Intent(WIFI_SCAN_ACTION), 0);
        // The alarm wakes the device at wall-clock time now plus interval and fires once, so every
        // run must schedule the next one itself.
        am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis() + interval, pi);
    }
}
