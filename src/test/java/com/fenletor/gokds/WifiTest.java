/*
 * Robolectric tests of the app's Wi-Fi keep-alive alarm and of how the main screen shows the Wi-Fi
 * state. The first test finds the keep-alive alarms by their broadcast action and fires one by
 * hand. It then checks that exactly one new alarm takes its place, first with Wi-Fi on and then
 * with it off. The second test joins a network, feeds the connectivity broadcast to the receiver
 * the activity registered, and reads the icon, address, SSID and channel views. It then
 * disconnects and checks that these views hide and that pausing the activity unregisters the
 * receiver. Both tests rely on the two static helpers, which read the receiver and the alarms from
 * Robolectric's shadows.
 */
package com.fenletor.gokds;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenletor.gokds.common.WifiConnectionChangeReceiver;
import com.fenletor.gokds.network.WifiHelper;
import com.fenletor.gokds.network.WifiScanReceiver;
import com.fenletor.gokds.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    @Test
    public void theKeepAlivePingsAgainAfterEachPingAnsweredOrNot() throws Exception {
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:9");
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only alarms whose saved intent carries the scan action are counted, so other alarms the
        // app schedules don't change the count.
        List<ShadowAlarmManager.ScheduledAlarm> pings = pings(alarms);
        assertEquals("MainApplication starts the keep-alive", 1, pings.size());
        ShadowAlarmManager.ScheduledAlarm first = pings.get(0);

        // Cancelling before sending does what a device does when an alarm goes off; the shadow
        // would otherwise still list the fired alarm, and the count below would include it.
        alarms.cancel(first.operation);
        first.operation.send();
        // Idling the main looper lets the broadcast reach its receiver, and lets the work that
        // receiver posts run, before the alarms are counted again.
        shadowOf(Looper.getMainLooper()).idle();

        pings = pings(alarms);
        assertEquals(1, pings.size());
        // A different PendingIntent object shows that the alarm was scheduled anew, rather than
        // the cancelled one still being listed.
        assertTrue(pings.get(0).operation != first.operation);

        // an unanswered ping, when the link needs it most, is followed by the next one too
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // pings still holds the list read after the first ping, so its one entry is the alarm
        // scheduled by that ping.
        ShadowAlarmManager.ScheduledAlarm second = pings.get(0);
        alarms.cancel(second.operation);
        second.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pings(alarms).size());
    }

    @Test
    public void theScreenShowsTheWifiStateWhileItIsVisible() throws Exception {
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:9");
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:9");
        WifiHelper.setChannelMapping(context.getResources()); // as the splash screen does
        ShadowWifiManager.setSignalLevelInPercent(0.75f); // Robolectric's signal level 3 of 0-4
        // The screen is expected to show only the last part of this address, "23".
        Fixture.joinWifi(context, "192.168.1.23");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The receiver is the one MainActivity registered while it came up; if none was registered
        // this is null and the next call fails.
        BroadcastReceiver receiver = wifiReceiver(context);
        // Android hands a receiver the context it was registered with
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ImageView icon = activity.findViewById(R.id.wifiConnected);
        TextView ssid = activity.findViewById(R.id.ssid);
        TextView channel = activity.findViewById(R.id.channel);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // getIdentifier resolves the drawable by name, and getCreatedFromResId gives the resource
        // the icon was loaded from, so the two match only if the level-3 image was set.
        assertEquals(context.getResources().getIdentifier("stat_sys_wifi_signal_3", "drawable", context.getPackageName()),
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("23", ((TextView) activity.findViewById(R.id.ipAddress)).getText().toString());
        // Android's SSID can come wrapped in double quotes, so the quotes are removed before
        // comparing.
        assertEquals("kitchen", ssid.getText().toString().replace("\"", ""));
        assertEquals("CH 6", channel.getText().toString());

        ShadowWifiManager.setSignalLevelInPercent(0.25f);
        // After the disconnect, the views hide, but the icon still gets the level-1 image for the
        // new 25% signal.
        Fixture.wifiState(context, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.GONE, ssid.getVisibility());
        assertEquals(View.GONE, channel.getVisibility());
        assertEquals(context.getResources().getIdentifier("stat_sys_wifi_signal_1", "drawable", context.getPackageName()),
                shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Pausing leaves the screen; wifiReceiver returns null once no
        // WifiConnectionChangeReceiver is registered.
        controller.pause();
        assertNull("unregistered when the screen is left", wifiReceiver(context));
    }

    /**
     * Returns the first registered WifiConnectionChangeReceiver, or null; the context must be the
     * Application itself or the cast fails.
     */
    static BroadcastReceiver wifiReceiver(Context context) {
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers())
            if (wrapper.broadcastReceiver instanceof WifiConnectionChangeReceiver)
                return wrapper.broadcastReceiver;
        return null;
    }

    /**
     * Alarms without a PendingIntent are skipped, since they have no saved intent to read the
     * action from.
     */
    static List<ShadowAlarmManager.ScheduledAlarm> pings(AlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> pings = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && WifiScanReceiver.WIFI_SCAN_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                pings.add(alarm);
        return pings;
    }
}
