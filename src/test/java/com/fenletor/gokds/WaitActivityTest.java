/*
 * Runs the mode-5 wait screen against a real MQTT broker process. A listener client records all
 * traffic, the screen's service connects through the MQTT messenger, and published ticket lists
 * drive the screen. The device's bot comes from the wait path, and only tickets carrying that bot
 * are shown, the first of them as a header row followed by its dish rows. Pressing go and then a
 * drawer entry publishes a print request and an unlock for the bot.
 */
package com.fenletor.gokds;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.gokds.common.TopicHelper;
import com.fenletor.gokds.common.WaitListHelper;
import com.fenletor.gokds.mqtt.MQTTUIMessenger;
import com.fenletor.gokds.ui.WaitActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wait screen of mode 5 with its service and mosquitto. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WaitActivityTest {
    /**
     * Builds one ticket in the JSON the list carries, with a single dish named after the ticket id
     * so each row can be traced back.
     */
    static String ticket(String id, String table, String bot) {
        return "{\"Id\":\"" + id + "\",\"TableNo\":\"" + table + "\",\"Time\":\"11:30:00\",\"bot\":\"" + bot + "\",\"Item\":["
                + "{\"Code\":\"C01\",\"Name\":\"Dish of " + id + "\",\"PrinterGroup\":\"Wok\",\"Qty\":2,\"Seq\":1,\"Round\":1,\"VoidIndex\":-1,\"Group\":-1,\"Time\":\"11:30:00\"}]}";
    }

    /**
     * Wraps the tickets in a broadcastTicketList message with updateListMode 0.
     */
    static String list(String... tickets) {
        return "{\"action\":\"broadcastTicketList\",\"updateListMode\":0,\"list\":[" + String.join(",", tickets) + "]}";
    }

    Process broker;
    MqttClient listener;
    ActivityController<WaitActivity> controller;

    @After
    public void tearDown() throws Exception {
        // the screen goes, and its service with its link, before the broker
        if (controller != null) {
            controller.pause().stop().destroy();
            // Idling the main looper after destroy runs the teardown work the activity queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (listener != null)
            listener.disconnect();
        if (broker != null)
            broker.destroyForcibly().waitFor();
    }

    @Test
    public void showsTheFirstTicketOfThisDevicesBotPrintsItOnGoAndUnlocksTheCart() throws Exception {
        int port = Fixture.freePort();
        broker = Fixture.startBroker(port);
        List<String> received = new CopyOnWriteArrayList<>();
        listener = Fixture.listen(port, received);
        Context context = Fixture.presetDevice("5", "http://127.0.0.1:9");
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:" + port);
        new com.fenletor.gokds.common.ConfigManager(context);
        TopicHelper.setTopicList(context);
        WaitListHelper.instance.setWaitPath(context);
        // RB is this device's bot, and the tickets below use RA and RB.
        assertEquals("RB", WaitListHelper.instance.bot);
        controller = Robolectric.buildActivity(WaitActivity.class).setup();
        WaitActivity activity = controller.get();
        // the screen's bind reaches its service first; then the messenger asks it to connect
        Fixture.runUntil(() -> Fixture.has(ShadowLog.getLogsForTag("MQTTUIMessenger"), "Attached."));
        MQTTUIMessenger.getInstance().ConnectToBroker();
        // The screen's updateTicket message reaching the listener shows it is connected before the
        // test publishes.
        Fixture.runUntil(() -> Fixture.has(received, "updateTicket"));

        listener.publish("wo/kds/kitchen/", list(ticket("T1", "1", "RA"), ticket("T2", "2", "RB"), ticket("T3", "3", "RB")).getBytes(), 1, false);
        RecyclerView panel = activity.findViewById(R.id.wait_recyclerview);
        // T1 belongs to RA and is skipped, and T2 is the first RB ticket, giving two rows: its
        // header and its one dish.
        Fixture.runUntil(() -> panel.getAdapter().getItemCount() == 2);
        RecyclerView.Adapter adapter = panel.getAdapter();
        RecyclerView.ViewHolder header = adapter.createViewHolder(panel, adapter.getItemViewType(0));
        adapter.bindViewHolder(header, 0);
        assertEquals("2", ((TextView) header.itemView.findViewById(R.id.ticket_table)).getText().toString());
        assertEquals(context.getString(R.string.ticket_dine_in), ((TextView) header.itemView.findViewById(R.id.ticket_type)).getText().toString());
        RecyclerView.ViewHolder dish = adapter.createViewHolder(panel, adapter.getItemViewType(1));
        adapter.bindViewHolder(dish, 1);
        assertEquals("Dish of T2", ((TextView) dish.itemView.findViewById(R.id.dish_name)).getText().toString());

        activity.findViewById(R.id.nav_button_go).performClick();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Go followed by drawer position 2 must produce a printItem for table 2 on the kitchen
        // topic and an empty unlock on RB's bot topic.
        drawer.performItemClick(null, 2, 2);
        Fixture.runUntil(() -> Fixture.has(received, "printItem") && Fixture.has(received, "unlock"));
        // Each received entry is the topic, a space and the payload, as these prefixes show.
        assertTrue(Fixture.has(received, "wo/kds/kitchen/ {\"action\":\"printItem\",\"printList\":[{\"tableNo\":\"2\""));
        assertTrue(Fixture.has(received, "wo/bot/RB/unlock {}"));

        listener.publish("wo/kds/kitchen/", list(ticket("T1", "1", "RA")).getBytes(), 1, false);
        // A list holding only RA's ticket leaves nothing for RB, so the panel empties.
        Fixture.runUntil(() -> panel.getAdapter().getItemCount() == 0);
        assertEquals(0, panel.getAdapter().getItemCount());
    }
}
