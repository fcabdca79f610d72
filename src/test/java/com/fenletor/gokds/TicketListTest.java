package com.fenletor.gokds;

import android.content.Context;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.fenletor.gokds.adapter.TicketListAdapter;
import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.KDSHelper;
import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.object.CallNo;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.Ticket;
import com.fenletor.gokds.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The kitchen screen's list rules, fed as MQTTUIMessenger feeds them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TicketListTest {

    private MainActivity start(String mode, String sound) throws Exception {
        Context context = Fixture.presetDevice(mode, "http://127.0.0.1:9");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.sound_mode), sound).commit();
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:9");
        new ConfigManager(context);
        // a new process of the app: no tickets yet
        TicketListInstance.clearList();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Ticket ticket(String id, String table, boolean tableOrder, Dish... dishes) {
        Ticket ticket = new Ticket(id, table, "", "11:30:00", tableOrder);
        for (Dish dish : dishes) {
            dish.setTicket(ticket);
            ticket.addDish(dish);
        }
        return ticket;
    }

    static Dish dish(String code, String name, int qty, int seq, int voidIndex) {
        return new Dish(code, name, "Wok", qty, seq, 1, voidIndex, 0, "wo/kds/kitchen/");
    }

    @Test
    public void soundMode2SpeaksTheDishesOfANewTicket() throws Exception {
        start("1", "2");
        TicketListInstance tickets = TicketListInstance.getInstance();
        tickets.addTicket(ticket("T1", "1", false, dish("C01", "Fried rice", 1, 1, -1)));

        Field field = TicketListInstance.class.getDeclaredField("textToSpeech");
        field.setAccessible(true);
        ShadowTextToSpeech speech = Shadow.extract((TextToSpeech) field.get(tickets));
        assertEquals("外賣", speech.getLastSpokenText());
    }

    @Test
    public void aVoidDishTakesItsQuantityFromTheDishItVoids() throws Exception {
        start("1", "-1");
        TicketListInstance tickets = TicketListInstance.getInstance();
        tickets.addTicket(ticket("T1", "1", true, dish("C01", "Fried rice", 3, 1, -1), dish("C02", "Soup", 1, 2, -1)));
        tickets.addTicket(ticket("T1-void", "1", true, dish("C01", "Fried rice", -1, 3, 1)));
        assertEquals(2, tickets.getTicketList().get(0).dishes.get(0).getQuantity());
        assertEquals(1, tickets.getTicketList().size());

        tickets.addTicket(ticket("T1-void2", "1", true, dish("C01", "Fried rice", -2, 4, 1)));
        assertEquals(1, tickets.getTicketList().get(0).dishes.size());
        assertEquals("Soup", tickets.getTicketList().get(0).dishes.get(0).getName());
    }

    @Test
    public void theColumnsPageTogetherAndTheButtonsFollowThePages() throws Exception {
        MainActivity activity = start("1", "-1");
        TicketListInstance tickets = TicketListInstance.getInstance();
        for (int i = 0; i < 8; i++)
            tickets.addTicket(ticket("T" + i, "" + i, true, dish("C0" + i, "Dish " + i, 1, 1, -1)));
        tickets.refreshList();
        assertFalse(activity.findViewById(R.id.nav_button_prev_page).isEnabled());
        assertTrue(activity.findViewById(R.id.nav_button_next_page).isEnabled());

        activity.findViewById(R.id.nav_button_next_page).performClick();

        ListView first = activity.findViewById(R.id.list_ticket_1);
        assertEquals(1, ((TicketListAdapter) first.getAdapter()).getPage());
        assertEquals(tickets.getDisplayQueue().get(4), first.getAdapter().getItem(0));
        assertTrue(activity.findViewById(R.id.nav_button_prev_page).isEnabled());
        assertFalse(activity.findViewById(R.id.nav_button_next_page).isEnabled());
    }

    @Test
    public void aLongPressOnACallNumberStartsHighlightModeAndTapsThenToggleHighlights() throws Exception {
        MainActivity activity = start("3", "-1");
        assertEquals(KDSHelper.UPDATELIST_MODE_CALLNO, KDSHelper.instance.updateListMode);
        TicketListInstance tickets = TicketListInstance.getInstance();
        for (String id : new String[] {"T1", "T2"}) {
            Ticket ticket = ticket(id, id, true, dish("C01", "Rice", 1, 1, -1));
            ticket.setKdsStatus(0);
            tickets.addTicket(ticket);
        }
        tickets.refreshList();
        ListView first = activity.findViewById(R.id.list_ticket_1);
        CallNo callNo = (CallNo) first.getAdapter().getItem(0);

        first.getAdapter().getView(0, null, first).performLongClick();
        assertTrue(tickets.containsTicketInHighlightList(callNo));
        assertTrue(tickets.getHighlightMode());

        CallNo other = (CallNo) first.getAdapter().getItem(1);
        first.getAdapter().getView(1, null, first).performClick();
        assertTrue(tickets.containsTicketInHighlightList(other));
        first.getAdapter().getView(0, null, first).performClick();
        assertFalse(tickets.containsTicketInHighlightList(callNo));
    }
}
