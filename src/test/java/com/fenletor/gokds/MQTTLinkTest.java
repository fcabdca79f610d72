package com.fenletor.gokds;

import android.content.Context;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.common.TopicHelper;
import com.fenletor.gokds.mqtt.MQTTUIMessenger;
import com.fenletor.gokds.ui.MainActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MQTT link, the ticket display and a dismiss, through MainActivity, its service and mosquitto. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MQTTLinkTest {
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
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (listener != null)
            listener.disconnect();
        if (broker != null)
            broker.destroyForcibly().waitFor();
    }

    @Test
    public void connectsAsksForTheListShowsTicketsAndPublishesADismissedDish() throws Exception {
        int port = Fixture.freePort();
        broker = Fixture.startBroker(port);
        List<String> received = new CopyOnWriteArrayList<>();
        listener = Fixture.listen(port, received);
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:9");
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:" + port);
        new com.fenletor.gokds.common.ConfigManager(context);
        TopicHelper.setTopicList(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // the bind reaches the screen first; then the messenger asks its service to connect
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MQTTUIMessenger.getInstance().ConnectToBroker();
        Fixture.runUntil(() -> Fixture.has(received, "wo/kds/kitchen {\"action\":\"updateTicket\",\"updateListMode\":0}"));
        assertTrue(Fixture.has(received, "updateTicket"));
        assertEquals(Color.YELLOW, ((ColorDrawable) activity.findViewById(R.id.mqtt_status).getBackground()).getColor());

        listener.publish("wo/kds/kitchen/", TICKETS.getBytes(), 1, false);
        ListView column = activity.findViewById(R.id.list_ticket_1);
        Fixture.runUntil(() -> column.getAdapter().getCount() == 2);
        assertEquals(2, TicketListInstance.getInstance().getDisplayQueue().size());
        View dishRow = column.getAdapter().getView(1, null, column);
        assertEquals("Fried rice", ((TextView) dishRow.findViewById(R.id.dish_name)).getText().toString());

        dishRow.findViewById(R.id.dish_layout).performClick();
        Fixture.runUntil(() -> Fixture.has(received, "printItem"));
        assertTrue(Fixture.has(received, "wo/kds/kitchen/ {\"action\":\"printItem\",\"printList\":[{\"tableNo\":\"12\""));
    }
}
