/*
 * Feeds tickets into the shared ticket list singleton and checks what the kitchen screen shows. It
 * covers speech for a ticket that is not a table order in sound mode 2, void dishes subtracting
 * from the dish they point at, and items leaving the paged columns when tickets or dishes are
 * pushed. It also covers row colours after view recycling, the paging buttons, and call-number
 * mode's highlights and group list. Each test starts a main screen for a given mode and sound
 * setting on a 1280 by 800 dp landscape configuration, with the list cleared first. Tickets are
 * built with helpers whose dishes point back at their ticket.
 */
package com.fenletor.gokds;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import com.fenletor.gokds.adapter.TicketListAdapter;
import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.KDSHelper;
import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.object.CallNo;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.Modifier;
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

    /**
     * The sound preference is stored before the config files and ConfigManager are set up, so it
     * is already in place when the screen is built.
     */
    private MainActivity start(String mode, String sound) throws Exception {
        Context context = Fixture.presetDevice(mode, "http://127.0.0.1:9");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.sound_mode), sound).commit();
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:9");
        new ConfigManager(context);
        // a new process of the app: no tickets yet
        TicketListInstance.clearList();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Every dish gets the ticket as its owner before it is added, and all tickets share one time
     * unless a test changes it.
     */
    static Ticket ticket(String id, String table, boolean tableOrder, Dish... dishes) {
        Ticket ticket = new Ticket(id, table, "", "11:30:00", tableOrder);
        for (Dish dish : dishes) {
            dish.setTicket(ticket);
            ticket.addDish(dish);
        }
        return ticket;
    }

    /**
     * After the name come quantity, sequence and void index; -1 marks an ordinary dish, and the
     * tests use a positive index equal to the sequence of the dish being voided.
     */
    static Dish dish(String code, String name, int qty, int seq, int voidIndex) {
        return new Dish(code, name, "Wok", qty, seq, 1, voidIndex, 0, "wo/kds/kitchen/");
    }

    @Test
    public void soundMode2SpeaksTheDishesOfANewTicket() throws Exception {
        start("1", "2");
        TicketListInstance tickets = TicketListInstance.getInstance();
        tickets.addTicket(ticket("T1", "1", false, dish("C01", "Fried rice", 1, 1, -1)));

        // The speech engine is a private field, so reflection reads it to reach its shadow.
        Field field = TicketListInstance.class.getDeclaredField("textToSpeech");
        field.setAccessible(true);
        ShadowTextToSpeech speech = Shadow.extract((TextToSpeech) field.get(tickets));
        // This ticket is not a table order, and the spoken text is the one asserted here, not the
        // dish name.
        assertEquals("外賣", speech.getLastSpokenText());
    }

    @Test
    public void aVoidDishTakesItsQuantityFromTheDishItVoids() throws Exception {
        start("1", "-1");
        TicketListInstance tickets = TicketListInstance.getInstance();
        tickets.addTicket(ticket("T1", "1", true, dish("C01", "Fried rice", 3, 1, -1), dish("C02", "Soup", 1, 2, -1)));
        tickets.addTicket(ticket("T1-void", "1", true, dish("C01", "Fried rice", -1, 3, 1)));
        // Worked example: quantity 3 minus the void's 1 leaves 2, and the void ticket merges into
        // T1 instead of adding a ticket.
        assertEquals(2, tickets.getTicketList().get(0).dishes.get(0).getQuantity());
        assertEquals(1, tickets.getTicketList().size());

        tickets.addTicket(ticket("T1-void2", "1", true, dish("C01", "Fried rice", -2, 4, 1)));
        // A second void of 2 brings the dish to 0, so it leaves the ticket and only Soup remains.
        assertEquals(1, tickets.getTicketList().get(0).dishes.size());
        assertEquals("Soup", tickets.getTicketList().get(0).dishes.get(0).getName());

        // codes are compared as text: a void of "C01(L)" finds it and empties its ticket
        tickets.addTicket(ticket("T2", "2", true, dish("C01(L)", "Fried rice", 1, 1, -1)));
        tickets.addTicket(ticket("T2-void", "2", true, dish("C01(L)", "Fried rice", -1, 2, 1)));
        // T2 empties and leaves the list, so only T1 is left.
        assertEquals(1, tickets.getTicketList().size());
    }

    @Test
    public void pushedDishesAndTicketsLeaveTheColumnsAndLaterTicketsStayFoundById() throws Exception {
        MainActivity activity = start("1", "-1");
        TicketListInstance tickets = TicketListInstance.getInstance();
        // T1's second dish is voided, and the modifier of that dish stays on the ticket unseen
        Ticket t1 = ticket("T1", "1", true, dish("C01", "Rice", 1, 1, -1), dish("C02", "Soup", 1, 2, -1));
        Modifier modifier = new Modifier("Less salt", 2, 1);
        modifier.setTicket(t1);
        t1.addModifier(modifier);
        tickets.addTicket(t1);
        tickets.addTicket(ticket("T1-void", "1", true, dish("C02", "Soup", -1, 3, 2)));
        for (int i = 2; i <= 4; i++) {
            Ticket ticket = ticket("T" + i, "" + i, true, dish("C01", "Rice", 1, 1, -1));
            ticket.setTime("11:3" + i + ":00", true);
            tickets.addTicket(ticket);
        }
        tickets.refreshList();
        // Eight items: T1's header and rice (the voided soup and its modifier show nothing), plus
        // a header and a dish for each of T2 to T4.
        assertEquals(8, tickets.itemsOnPage());

        // as MQTTUIMessenger applies a pushed ticket, a pushed dish, then the next list
        tickets.dismissTicket("T1");
        // Dismissing T1 removes its two items, taking the count from 8 to 6, and T2 now heads the
        // display queue.
        assertEquals(6, tickets.itemsOnPage());
        assertEquals("T2", ((Ticket) tickets.getDisplayQueue().get(0)).getId());
        tickets.dismissItem("T2", 1);
        // Pushing T2's only dish removes both the dish and its now empty header, taking the count
        // from 6 to 4.
        assertEquals(4, tickets.itemsOnPage());
        // Only T3 and T4 remain, so after the replace T4 sits at index 1 with the new table.
        tickets.replaceTicket(ticket("T4", "4b", true, dish("C01", "Rice", 1, 1, -1)), tickets.doesTicketExist("T4"));
        assertEquals("4b", tickets.getTicketList().get(1).getTable());
    }

    @Test
    public void aRecycledTicketRowTakesTheColourOfItsOwnTicket() throws Exception {
        MainActivity activity = start("1", "-1");
        // a ticket is late (status 2) from its own time on
        activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE).edit().putInt(ConfigManager.PREF_TIME_STATUS_2, 0).commit();
        TicketListInstance tickets = TicketListInstance.getInstance();
        // The earliest possible time makes this ticket the aged one, while the latest possible
        // time below keeps the other at the starting colour, as asserted.
        Ticket aged = new Ticket("T1", "1", "", "00:00:00", true);
        aged.addDish(dish("C01", "Rice", 1, 1, -1));
        aged.dishes.get(0).setTicket(aged);
        Ticket fresh = new Ticket("T2", "2", "", "23:59:59", true);
        fresh.addDish(dish("C01", "Rice", 1, 1, -1));
        fresh.dishes.get(0).setTicket(fresh);
        tickets.addTicket(aged);
        tickets.addTicket(fresh);
        tickets.refreshList();
        ListView first = activity.findViewById(R.id.list_ticket_1);
        View agedRow = first.getAdapter().getView(0, null, first);
        assertEquals(activity.getColor(R.color.timer2), ((ColorDrawable) agedRow.getBackground()).getColor());
        // Position 2 is T2's header, after T1's header and dish; passing the aged row as the
        // recycled view checks that the late colour is replaced, not kept.
        View freshRow = first.getAdapter().getView(2, agedRow, first);
        assertEquals(activity.getColor(R.color.timer0), ((ColorDrawable) freshRow.getBackground()).getColor());
    }

    @Test
    public void theColumnsPageTogetherAndTheButtonsFollowThePages() throws Exception {
        MainActivity activity = start("1", "-1");
        TicketListInstance tickets = TicketListInstance.getInstance();
        // Eight tickets with one dish each make sixteen display items.
        for (int i = 0; i < 8; i++)
            tickets.addTicket(ticket("T" + i, "" + i, true, dish("C0" + i, "Dish " + i, 1, 1, -1)));
        tickets.refreshList();
        assertFalse(activity.findViewById(R.id.nav_button_prev_page).isEnabled());
        assertTrue(activity.findViewById(R.id.nav_button_next_page).isEnabled());

        activity.findViewById(R.id.nav_button_next_page).performClick();

        ListView first = activity.findViewById(R.id.list_ticket_1);
        assertEquals(1, ((TicketListAdapter) first.getAdapter()).getPage());
        // After one page forward, the first column starts at display-queue entry 4 and no page is
        // left after it, so the previous button is enabled and the next button is not.
        assertEquals(tickets.getDisplayQueue().get(4), first.getAdapter().getItem(0));
        assertTrue(activity.findViewById(R.id.nav_button_prev_page).isEnabled());
        assertFalse(activity.findViewById(R.id.nav_button_next_page).isEnabled());
    }

    @Test
    public void aLongPressOnACallNumberStartsHighlightModeAndTapsThenToggleHighlights() throws Exception {
        MainActivity activity = start("3", "-1");
        // Mode "3" puts the list in call-number mode.
        assertEquals(KDSHelper.UPDATELIST_MODE_CALLNO, KDSHelper.instance.updateListMode);
        TicketListInstance tickets = TicketListInstance.getInstance();
        for (String id : new String[] {"T1", "T2"}) {
            Ticket ticket = ticket(id, id, true, dish("C01", "Rice", 1, 1, -1));
            // Both tickets get status 0, and the first column lists them as call numbers.
            ticket.setKdsStatus(0);
            tickets.addTicket(ticket);
        }
        tickets.refreshList();
        ListView first = activity.findViewById(R.id.list_ticket_1);
        CallNo callNo = (CallNo) first.getAdapter().getItem(0);

        // The long press adds this call number to the highlight list and also turns highlight mode
        // on.
        first.getAdapter().getView(0, null, first).performLongClick();
        assertTrue(tickets.containsTicketInHighlightList(callNo));
        assertTrue(tickets.getHighlightMode());

        CallNo other = (CallNo) first.getAdapter().getItem(1);
        // While highlight mode is on, a tap adds a call number that is not highlighted and removes
        // one that is.
        first.getAdapter().getView(1, null, first).performClick();
        assertTrue(tickets.containsTicketInHighlightList(other));
        first.getAdapter().getView(0, null, first).performClick();
        assertFalse(tickets.containsTicketInHighlightList(callNo));

        // a row recycled from a pushed call number, bound to a new one, loses the pushed colour
        tickets.clearHighlightList();
        ((CallNo) first.getAdapter().getItem(0)).getTicket().setKdsStatus(1);
        View pushed = first.getAdapter().getView(0, null, first);
        // Status 1 gives the pushed colour, timer1.
        assertEquals(activity.getColor(R.color.timer1), ((ColorDrawable) pushed.getBackground()).getColor());
        View recycled = first.getAdapter().getView(1, pushed, first);
        assertEquals(activity.getColor(R.color.timer0), ((ColorDrawable) recycled.getBackground()).getColor());
    }

    @Test
    public void theCallNumberListGoesBackAPageWhenItsPageEmpties() throws Exception {
        MainActivity activity = start("3", "-1");
        TicketListInstance tickets = TicketListInstance.getInstance();
        for (int i = 0; i < 8; i++) {
            Ticket ticket = ticket("T" + i, "A00" + i, true, dish("C01", "Rice", 1, 1, -1));
            ticket.setKdsStatus(2);
            tickets.addTicket(ticket);
        }
        tickets.refreshList();
        // Eight call numbers at status 2 fill the group list, and its second page holds 2 of them.
        tickets.getGroupList().nextPage();
        ListView done = activity.findViewById(R.id.list_group);
        assertEquals(2, done.getAdapter().getCount());

        for (int i = 0; i < 5; i++)
            tickets.dismissTicket("T" + i);
        tickets.refreshList();
        // With five dismissed, three remain and fit on the first page, so the list has moved back
        // to its start rather than showing an empty second page.
        assertEquals(3, done.getAdapter().getCount());
        assertTrue(tickets.getGroupList().isListStart());
    }
}
