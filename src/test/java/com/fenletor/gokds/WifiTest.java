package com.fenletor.gokds;

import android.app.AlarmManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenletor.gokds.network.WifiScanReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    @Test
    public void theKeepAlivePingsAgainAfterEachAnsweredPing() throws Exception {
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:9");
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> pings = pings(alarms);
        assertEquals("MainApplication starts the keep-alive", 1, pings.size());
        ShadowAlarmManager.ScheduledAlarm first = pings.get(0);

        alarms.cancel(first.operation);
        first.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        pings = pings(alarms);
        assertEquals(1, pings.size());
        assertTrue(pings.get(0).operation != first.operation);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> pings(AlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> pings = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && WifiScanReceiver.WIFI_SCAN_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                pings.add(alarm);
        return pings;
    }
}
