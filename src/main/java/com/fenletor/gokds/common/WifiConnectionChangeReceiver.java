/*
 * Refreshes an activity's Wi-Fi icon, IP, SSID and channel views each time a connectivity
 * broadcast arrives. Disabled Wi-Fi hides all four views. Otherwise, for each Wi-Fi entry in the
 * network info, it sets the signal icon and then shows, partly updates or clears the views
 * depending on whether that entry is connected, connecting or neither. Any exception is logged and
 * the views are left as they were at that point.
 */
package com.fenletor.gokds.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.gokds.R;
import com.fenletor.gokds.network.WifiHelper;

import java.util.List;

/**
 * Updates the Wi-Fi status views of the hosting activity on connectivity changes.
 */
public class WifiConnectionChangeReceiver extends BroadcastReceiver{
	private static final String TAG = WifiConnectionChangeReceiver.class.getSimpleName();

	/**
	 * Covers the deprecated getAllNetworkInfo call used below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
		
		// The receiver must be registered with an Activity context whose layout has these four
		// ids; a failed cast is caught and logged at the bottom.
		Activity activity = (Activity)context;
		ImageView wifiConnected = (ImageView)activity.findViewById(R.id.wifiConnected);
		TextView ipAddress = (TextView)activity.findViewById(R.id.ipAddress);
		TextView ssid = (TextView)activity.findViewById(R.id.ssid);
		TextView channel = (TextView)activity.findViewById(R.id.channel);
		
		WifiManager wifimgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// With no manager only the icon is hidden; the text views keep their previous state.
		if (wifimgr == null) {
			wifiConnected.setVisibility(View.GONE);
		} else if (!wifimgr.isWifiEnabled()) {
			wifiConnected.setVisibility(View.GONE);
			
			ssid.setVisibility(View.GONE);
			ipAddress.setVisibility(View.GONE);
			channel.setVisibility(View.GONE);
			
		} else {
			ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInf[] = conMan.getAllNetworkInfo();
			List<ScanResult> list = wifimgr.getScanResults();
			for (NetworkInfo inf : netInf) {
				if (inf.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiInfo wifiInfo = wifimgr.getConnectionInfo();
					// Maps the RSSI onto five levels, 0 to 4, and picks the drawable named
					// stat_sys_wifi_signal_<level>, e.g. level 3 gives stat_sys_wifi_signal_3.
					int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
					int resID = context.getResources().getIdentifier(
							String.format("stat_sys_wifi_signal_%1$d", level), "drawable", context.getPackageName());
					wifiConnected.setImageResource(resID);
					
					Log.d(TAG, wifiInfo.getRssi()+"");
					
					if (inf.isConnected()) {
						wifiConnected.setVisibility(View.VISIBLE);
						
						String ip = WifiHelper.getLocalIpAddress();
						ip = ip != null? ip.substring(ip.lastIndexOf(".") + 1): "";
						ipAddress.setVisibility(View.VISIBLE);
						ipAddress.setText(ip);
						
						ssid.setVisibility(View.VISIBLE);
						ssid.setText(wifiInfo.getSSID());
						// Finds the scan result with the connected BSSID to get its frequency;
						// with no match the channel view keeps its old text and visibility.
						for (ScanResult result : list) {
							if (wifiInfo.getBSSID().equals(result.BSSID)) {
								channel.setText(context.getResources().getString(R.string.channel_label) + " " + WifiHelper.convertFrequency2Channel(result.frequency));
								channel.setVisibility(View.VISIBLE);
							}
						}
					} else if (inf.isConnectedOrConnecting()) {
						// While connecting, only the icon and SSID text are updated; the IP and
						// channel views are left unchanged.
						wifiConnected.setVisibility(View.VISIBLE);
						ssid.setText(wifiInfo.getSSID());
						
					} else {
						// Neither connected nor connecting, so all views are cleared and hidden.
						wifiConnected.setVisibility(View.GONE);
						
						ssid.setText("");
						ssid.setVisibility(View.GONE);
						ipAddress.setText("");
						ipAddress.setVisibility(View.GONE);
						channel.setText("");
						channel.setVisibility(View.GONE);
					}
				}
			}
		}
		
		} catch (Exception e) {
			Log.e(TAG, "wifi connection", e);
		}
	}
	
}
