/*
 * Checks that constructing ConfigManager reads the config file and the IP config file under the
 * project folder into its own SharedPreferences. It also checks that one bad value in a file keeps
 * every entry of that file out. Each test presets the device through Fixture first, so the folders
 * and preferences exist before the constructor runs.
 */
package com.fenletor.gokds;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenletor.gokds.common.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void configEntriesGoIntoTheGoKdsPreferences() throws Exception {
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:9");
        // The last entry has a name the manager does not use; the asserts below show it is skipped
        // without harming the entries before it.
        Fixture.write(ConfigManager.CONFIG_FILE_NAME, "{\"configs\":{\"config\":["
                + "{\"name\":\"schedulePingInterval\",\"content\":30},"
                + "{\"name\":\"kdsNumPerTicketList\",\"content\":7},"
                + "{\"name\":\"groupOneTouchMode\",\"content\":true},"
                + "{\"name\":\"kdsTimeStatus\",\"time1\":5,\"time2\":9},"
                + "{\"name\":\"unknown\",\"content\":1}]}}");
        // The broker URL comes from this second file, so the one constructor call is seen to read
        // both files.
        Fixture.write(ConfigManager.IP_CONFIG_FILE_NAME, "{\"configs\":{\"config\":[{\"name\":\"mqttBrokerUrl\",\"content\":\"tcp://127.0.0.1:1\"}]}}");

        new ConfigManager(context);

        SharedPreferences pref = context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        // The ping interval is stored as a long and the ticket count as an int, so each is read
        // back with the matching getter.
        assertEquals(30L, pref.getLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL, 0));
        assertEquals(7, pref.getInt(ConfigManager.PREF_NUM_PER_TICKET_LIST, 0));
        assertEquals(true, pref.getBoolean(ConfigManager.PREF_GROUP_ONE_TOUCH, false));
        // The time status entry carries time1 and time2 instead of content; 5 and 9 are expected
        // back as 5000 and 9000, a factor of 1000.
        assertEquals(5000, pref.getInt(ConfigManager.PREF_TIME_STATUS_1, 0));
        assertEquals(9000, pref.getInt(ConfigManager.PREF_TIME_STATUS_2, 0));
        assertEquals("tcp://127.0.0.1:1", pref.getString(ConfigManager.PREF_MQTT_BROKER_URL, null));
    }

    @Test
    public void anEntryThatDoesNotParseLeavesNoneOfThatFilesValues() throws Exception {
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:9");
        Fixture.write(ConfigManager.CONFIG_FILE_NAME, "{\"configs\":{\"config\":["
                + "{\"name\":\"kdsNumPerTicketList\",\"content\":7},"
                + "{\"name\":\"kdsNumPerGroupList\",\"content\":\"many\"}]}}");

        new ConfigManager(context);

        // The count of 7 parses and comes before the entry whose content is the string many, yet
        // it must be absent too.
        assertFalse(context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE)
                .contains(ConfigManager.PREF_NUM_PER_TICKET_LIST));
    }
}
