/*
 * Drives MainActivity on a landscape 1280×800 screen against a real MQTT broker started for each
 * test, with a listener client that records every message under wo/#. connect must run first: it
 * presets the device, writes the config files with the broker's port, and starts the activity. It
 * then waits for the service to attach and for the first updateTicket request. Each test publishes
 * ticket lists on wo/kds/kitchen/ as the ordering system would, acts on the screen, and checks the
 * requests the app publishes back, some on wo/kds/kitchen and the print requests on
 * wo/kds/kitchen/.
 */
package com.fenletor.gokds;

import android.content.Context;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.gokds.common.KDSHelper;
import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.common.TopicHelper;
import com.fenletor.gokds.mqtt.MQTTUIMessenger;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.Group;
import com.fenletor.gokds.object.Ticket;
import com.fenletor.gokds.ui.MainActivity;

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

/** The MQTT link, the ticket display and a dismiss, through MainActivity, its service and mosquitto. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MQTTLinkTest {
    /**
     * One ticket, O1-DI-12 for table 12, with a single Fried rice dish; on screen it takes two
     * adapter rows, with the dish at index 1.
     */
    static final String TICKETS = "{\"action\":\"broadcastTicketList\",\"updateListMode\":0,\"list\":["
            + "{\"Id\":\"O1-DI-12\",\"TableNo\":\"12\",\"OrderNo\":\"A1\",\"TableSubCode\":\"\",\"Time\":\"11:30:00\",\"Item\":["
            + "{\"Code\":\"C01\",\"Name\":\"Fried rice\",\"PrinterGroup\":\"Wok\",\"Qty\":2,\"Seq\":1,\"Round\":1,\"VoidIndex\":-1,\"Group\":-1,\"Time\":\"11:30:00\"}]}]}";

    Process broker;
    MqttClient listener;
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // the screen goes, and its service with its link, before the broker
        if (controller != null) {
            // The controller walks the activity through the rest of its lifecycle, and idling the
            // looper lets its teardown run before the broker is killed.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (listener != null)
            listener.disconnect();
        if (broker != null)
            broker.destroyForcibly().waitFor();
    }

    /**
     * Copy-on-write, since the listener's callback thread adds to it while the test thread reads
     * and clears it.
     */
    List<String> received = new CopyOnWriteArrayList<>();

    /** MainActivity in mode 1 with its service linked to a fresh mosquitto, after the first updateTicket. */
    private MainActivity connect(String mode) throws Exception {
        int port = Fixture.freePort();
        broker = Fixture.startBroker(port);
        listener = Fixture.listen(port, received);
        Context context = Fixture.presetDevice(mode, "http://127.0.0.1:9");
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:" + port);
        // ConfigManager is built and the topic list loaded before the activity starts, so the
        // broker URL and topics are already read from the files just written.
        new com.fenletor.gokds.common.ConfigManager(context);
        TopicHelper.setTopicList(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the screen's bind reaches its service first; then the messenger asks it to connect
        Fixture.runUntil(() -> Fixture.has(ShadowLog.getLogsForTag("MQTTUIMessenger"), "Attached."));
        MQTTUIMessenger.getInstance().ConnectToBroker();
        // The app's first request is an updateTicket on wo/kds/kitchen with no trailing slash;
        // seeing it shows that the app published through the broker.
        Fixture.runUntil(() -> Fixture.has(received, "wo/kds/kitchen {\"action\":\"updateTicket\""));
        assertTrue(Fixture.has(received, "updateTicket"));
        return controller.get();
    }

    @Test
    public void connectsAsksForTheListShowsTicketsAndPublishesADismissedDish() throws Exception {
        MainActivity activity = connect("1");
        // A yellow status view is the expected colour once connected.
        assertEquals(Color.YELLOW, ((ColorDrawable) activity.findViewById(R.id.mqtt_status).getBackground()).getColor());

        // QoS 1, not retained.
        listener.publish("wo/kds/kitchen/", TICKETS.getBytes(), 1, false);
        ListView column = activity.findViewById(R.id.list_ticket_1);
        Fixture.runUntil(() -> column.getAdapter().getCount() == 2);
        // The display queue holds the same two entries as the adapter.
        assertEquals(2, TicketListInstance.getInstance().getDisplayQueue().size());
        View dishRow = column.getAdapter().getView(1, null, column);
        assertEquals("Fried rice", ((TextView) dishRow.findViewById(R.id.dish_name)).getText().toString());

        // Tapping the dish row publishes a printItem request whose list starts with table 12.
        dishRow.findViewById(R.id.dish_layout).performClick();
        Fixture.runUntil(() -> Fixture.has(received, "printItem"));
        assertTrue(Fixture.has(received, "wo/kds/kitchen/ {\"action\":\"printItem\",\"printList\":[{\"tableNo\":\"12\""));

        // the next list no longer holds the ticket: it goes from the screen
        listener.publish("wo/kds/kitchen/", "{\"action\":\"broadcastTicketList\",\"updateListMode\":0,\"list\":[]}".getBytes(), 1, false);
        Fixture.runUntil(() -> column.getAdapter().getCount() == 0);
        // Both the adapter and the ticket list are empty once the app applies the empty list.
        assertEquals(0, TicketListInstance.getInstance().getTicketList().size());
    }

    @Test
    public void aTicketOnTwoTopicsLosesTheDishesOfATopicWhoseListLacksIt() throws Exception {
        connect("1");
        // T9 has one kitchen dish and one bar dish, each tagged with its topic.
        Ticket both = TicketListTest.ticket("T9", "9", true, new Dish("C01", "Rice", "Wok", 1, 1, 1, -1, 0, "wo/kds/kitchen/"),
                new Dish("C05", "Tea", "Bar", 1, 2, 1, -1, 0, "wo/kds/bar/"));
        TicketListInstance.getInstance().addTicket(both);
        // the kitchen's list holds another ticket, with an item of the same seq as T9's rice
        listener.publish("wo/kds/kitchen/", TICKETS.getBytes(), 1, false);
        // The wait ends at two tickets, T9 and the kitchen list's O1-DI-12; only T9's kitchen dish
        // is dropped, and its bar dish stays.
        Fixture.runUntil(() -> TicketListInstance.getInstance().getTicketList().size() == 2);
        assertEquals(1, both.dishes.size());
        assertEquals("Tea", both.dishes.get(0).getName());
    }

    @Test
    public void inMode3ACallNumberIsPushedThroughTheOrderingSystemAndHistoryLeavesTheListAsItIs() throws Exception {
        MainActivity activity = connect("3");
        // In mode 3 the first updateTicket asks with updateListMode 2.
        assertTrue(Fixture.has(received, "\"updateListMode\":2"));
        // The ticket has a null table number and order number A007, which the row below shows,
        // with its call-number push button visible.
        listener.publish("wo/kds/kitchen/", ("{\"action\":\"broadcastTicketList\",\"updateListMode\":2,\"list\":[{\"Id\":\"O7-TO-1\","
                + "\"TableNo\":null,\"OrderNo\":\"A007\",\"Time\":\"11:30:00\",\"Item\":[{\"Code\":\"C01\",\"Name\":\"Rice\","
                + "\"PrinterGroup\":\"Wok\",\"Qty\":1,\"Seq\":1,\"Round\":1,\"VoidIndex\":-1,\"Group\":-1,\"KdsStatus\":0,\"Time\":\"11:30:00\"}]}]}").getBytes(), 1, false);
        ListView column = activity.findViewById(R.id.list_ticket_1);
        Fixture.runUntil(() -> column.getAdapter().getCount() == 1);
        View row = column.getAdapter().getView(0, null, column);
        assertEquals("A007", ((TextView) row.findViewById(R.id.order_no)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.callno_push).getVisibility());

        row.findViewById(R.id.callno_push).performClick();
        Fixture.runUntil(() -> Fixture.has(received, "changeStatus"));
        // The push asks to move O7-TO-1 to status 1 within updateListMode 2.
        assertTrue(Fixture.has(received, "wo/kds/kitchen {\"action\":\"changeStatus\",\"orderId\":\"O7-TO-1\",\"updateListMode\":2,\"newStatus\":1}"));

        activity.findViewById(R.id.nav_button_history).performClick();
        // History in this mode neither switches the mode nor clears the column.
        assertEquals(KDSHelper.UPDATELIST_MODE_CALLNO, KDSHelper.instance.updateListMode);
        assertEquals(1, column.getAdapter().getCount());
    }

    /**
     * Builds the JSON of one ticket, using id as the table number as well, with one Wok dish of
     * qty 1, seq 1 and round 1, timed at time.
     */
    static String ticket(String id, String code, String name, String time) {
        return "{\"Id\":\"" + id + "\",\"TableNo\":\"" + id + "\",\"Time\":\"" + time + "\",\"Item\":[{\"Code\":\"" + code
                + "\",\"Name\":\"" + name + "\",\"PrinterGroup\":\"Wok\",\"Qty\":1,\"Seq\":1,\"Round\":1,\"VoidIndex\":-1,\"Group\":-1,\"Time\":\"" + time + "\"}]}";
    }

    @Test
    public void groupTapLocksKeypadEnterDismissesTheFocusedRowHistoryAndRefreshAskAgain() throws Exception {
        MainActivity activity = connect("1");
        listener.publish("wo/kds/kitchen/", ("{\"action\":\"broadcastTicketList\",\"updateListMode\":0,\"list\":["
                + ticket("T1", "C01", "Rice", "11:30:00") + "," + ticket("T2", "C01", "Rice", "11:31:00") + "," + ticket("T3", "C02", "Soup", "11:45:00") + "]}").getBytes(), 1, false);
        ListView second = activity.findViewById(R.id.list_ticket_2);
        // Three tickets fill the columns; the wait ends when the second column shows two rows.
        Fixture.runUntil(() -> second.getAdapter().getCount() == 2);

        // two Rice dishes make one group; a tap asks the ordering system to lock it
        ListView groups = activity.findViewById(R.id.list_group);
        // T1 and T2 each hold one C01 Rice, so the first group has quantity 2, while T3's Soup
        // stands apart.
        assertEquals(2, ((Group) groups.getAdapter().getItem(0)).getQuantity());
        groups.getAdapter().getView(0, null, groups).performClick();
        Fixture.runUntil(() -> Fixture.has(received, "lockGroup"));
        // The lock request lists the group's dishes, with T1's first.
        assertTrue(Fixture.has(received, "\"DishList\":[{\"TableNo\":\"T1\""));

        // focus to the second column's dish (row 5 of the queue), then Enter prints that dish
        received.clear();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER})
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        Fixture.runUntil(() -> Fixture.has(received, "printItem"));
        // The printed dish belongs to T3.
        assertTrue(Fixture.has(received, "\"printList\":[{\"tableNo\":\"T3\""));

        received.clear();
        activity.findViewById(R.id.nav_button_history).performClick();
        Fixture.runUntil(() -> Fixture.has(received, "\"updateListMode\":1"));
        // History switches to the normal history mode, asks with updateListMode 1, and empties the
        // current list.
        assertEquals(KDSHelper.UPDATELIST_MODE_NORMAL_HISTORY, KDSHelper.instance.updateListMode);
        assertEquals(0, TicketListInstance.getInstance().getTicketList().size());
        received.clear();
        activity.findViewById(R.id.nav_button_refresh).performClick();
        Fixture.runUntil(() -> Fixture.has(received, "updateTicket"));
        // Refresh repeats updateTicket in the current mode, here 1.
        assertTrue(Fixture.has(received, "wo/kds/kitchen {\"action\":\"updateTicket\",\"updateListMode\":1}"));
    }
}
