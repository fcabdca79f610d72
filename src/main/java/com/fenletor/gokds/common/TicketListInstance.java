/*
 * Keeps one shared store of Ticket objects and turns it into the rows shown in three ListViews,
 * with a fourth ListView handed to GroupListInstance. getInstance(activity, lists) must run before
 * the display methods, because it binds the activity, reads the display and sound modes, builds
 * the adapters and starts TextToSpeech. Incoming tickets go through addTicket and replaceTicket
 * into ticketList. refreshQueue then sorts that list and flattens it into displayQueue as header,
 * dish, modifier or CallNo rows, and setList tells the adapters to redraw. Dismiss methods either
 * publish the items through MQTTUIMessenger or remove them locally from ticketList, displayQueue
 * and the id-to-index map ticketHash, which must be kept in step. The navigation and highlight
 * methods move a focus of list index and row and pass it to the adapters.
 */
package com.fenletor.gokds.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ListView;

import com.fenletor.gokds.R;
import com.fenletor.gokds.adapter.TicketListAdapter;
import com.fenletor.gokds.mqtt.MQTTUIMessenger;
import com.fenletor.gokds.object.CallNo;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.ListItem;
import com.fenletor.gokds.object.Modifier;
import com.fenletor.gokds.object.Ticket;
import com.fenletor.gokds.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TicketListInstance {
    private static final String TAG = TicketListInstance.class.getSimpleName();
    /**
     * The single shared store; clearList sets it back to null so the next getInstance call builds
     * an empty one.
     */
    private static TicketListInstance instance = null;
    /**
     * refreshQueue sorts this list by ticket time, and addTicket appends to its end, so the order
     * changes only at refreshQueue.
     */
    ArrayList<Ticket> ticketList = new ArrayList<>();
    /**
     * Flattened rows built by refreshQueue; its contents depend on settingsMode, for example only
     * CallNo rows in mode 3.
     */
    List<ListItem> displayQueue = new ArrayList<>();
    List<ListView> lists = new ArrayList<>();
    GroupListInstance groupList;
    /**
     * Read from preferences with default 1; refreshQueue uses it to pick what rows each ticket
     * produces, and modes 1 and 3 also refresh the group list.
     */
    int settingsMode;

    /**
     * Read from preferences with default -1, which stays silent; 1 plays the "[dd]" earcon and 2
     * speaks dish details in addTicket.
     */
    int soundMode;
    TextToSpeech textToSpeech;

    /**
     * Index into lists of the focused ListView; focusPos is the row in it, and initList sets it to
     * -1, meaning no row is focused.
     */
    int focusList = 0;
    int focusPos = 0;
    // Start item position for each page
    ArrayList<Integer> startItemPos;
    /**
     * Set by initList when the rows run out before every slot of every list is filled.
     */
    boolean listEnd = false;

    MainActivity activity;

    /**
     * Items picked with highlightListTicketAction; membership uses contains, so equals decides
     * duplicates.
     */
    ArrayList<ListItem> highlightList = new ArrayList<>();
    boolean highlightMode = false;

    /**
     * Maps a ticket id to its index in ticketList; if two tickets share an id, the last one put
     * wins.
     */
    private HashMap<String, Integer> ticketHash = new HashMap<>();

    /**
     * Can create a bare instance with no activity, lists or adapters; refreshQueue returns at once
     * in that state.
     */
    public static TicketListInstance getInstance() {
        if (instance == null) {
            instance = new TicketListInstance();
        }
        return instance;
    }

    /**
     * Rebinds the shared instance to a new activity. lists needs at least four views: the first
     * three show tickets and the fourth goes to the group list.
     */
    public static TicketListInstance getInstance(MainActivity activity, List<ListView> lists) {
        if(instance == null) {
            instance = new TicketListInstance();
        }
        instance.activity = activity;
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Integer.parseInt throws NumberFormatException if the stored preference string is not an
        // integer.
        instance.settingsMode = Integer.parseInt(defPref.getString(activity.getString(R.string.settings_mode), "1"));
        instance.soundMode = Integer.parseInt(defPref.getString(activity.getString(R.string.sound_mode),"-1"));
        // subList returns a view backed by the caller's list, not a copy.
        instance.lists = lists.subList(0,3);
        instance.groupList = GroupListInstance.getInstance(activity, lists.get(3));
        // Paging starts over at row 0 for each new activity.
        instance.startItemPos = new ArrayList<>();
        instance.startItemPos.add(0);

        // The engine bound for an earlier activity is released before a new one is bound.
        if (instance.textToSpeech != null)
            instance.textToSpeech.shutdown();
        // Initialisation is asynchronous. onInit sets the language and registers the "[dd]" earcon
        // whatever the status value is, so addTicket may run before they are in place.
        instance.textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                instance.textToSpeech.setLanguage(new Locale("yue", "HK"));
                instance.textToSpeech.addEarcon("[dd]", "com.fenletor.gokds", R.raw.sdd);
            }
        });
        // Must come after lists and startItemPos are set, since initList reads both.
        instance.initList();
        return instance;
    }

    /**
     * Drops all tickets along with the engine; nothing is kept for the next getInstance call.
     */
    public static void clearList() {
        if (instance != null && instance.textToSpeech != null)
            instance.textToSpeech.shutdown();
        instance = null;
    }

    public ArrayList<Ticket> getTicketList() {
        return ticketList;
    }

    public List<ListItem> getDisplayQueue() {
        return displayQueue;
    }

    public List<ListView> getLists() {
        return lists;
    }

    public GroupListInstance getGroupList() {
        return groupList;
    }

    public void setGroupList(GroupListInstance groupList) {
        this.groupList = groupList;
    }

    public int getFocusList() {
        return focusList;
    }

    public int getFocusPos() {
        return focusPos;
    }

    public ArrayList<Integer> getStartItemPos() {
        return startItemPos;
    }

    public boolean isListEnd() {
        return listEnd;
    }

    /**
     * Rebuilds displayQueue from scratch. It does nothing until an activity is bound, because it
     * reads preferences through it.
     */
    public void refreshQueue() {
        if(activity == null)
            return;
        displayQueue.clear();
        // In history mode the newest ticket comes first; in every other mode the oldest comes
        // first.
        Collections.sort(ticketList, new Comparator<Ticket>() {
            @Override
            public int compare(Ticket lhs, Ticket rhs) {
                if (KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_NORMAL_HISTORY)
                    return rhs.getTimeAsDate().compareTo(lhs.getTimeAsDate());
                else
                    return lhs.getTimeAsDate().compareTo(rhs.getTimeAsDate());
            }
        });

        // Sorting moved tickets to new indices, so the id map is rebuilt right after it.
        refreshTicketHash();

        SharedPreferences pref = activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);

        Date now = new Date();
        for(int i = 0; i < ticketList.size(); i++) {
            Ticket ticket = ticketList.get(i);
            Date ticketDate = ticket.getTimeAsDate();
            // In mode 1 the else branch always runs. In mode 2, with a threshold of 60000, a
            // ticket 90000 ms old makes the condition false and gets full rows, while one 30000 ms
            // old enters this branch and adds nothing. Modes 3 and 4 always enter it, and other
            // modes add nothing.
            if (settingsMode != 1 && (settingsMode != 2 || now.getTime() - ticketDate.getTime()  < pref.getInt(ConfigManager.PREF_TIME_STATUS_1, ConfigManager.DEF_TIME_STATUS_1)) ){
                if(settingsMode == 3) {
                    CallNo callNo = new CallNo(ticket);
                    // Only CallNo entries with status 0 or 1 are shown in mode 3.
                    if(callNo.getStatus() == 0 || callNo.getStatus() == 1)
                        displayQueue.add(callNo);
                } else if(settingsMode == 4) {
                    CallNo callNo = new CallNo(ticket);
                    displayQueue.add(callNo);
                    for (int j = 0; j < ticket.dishes.size(); j++) {
                        Dish dish = ticket.dishes.get(j);
                        displayQueue.add(dish);
                        if (dish.getModifierCount() > 0) {
                            // A modifier row follows its dish when both seq and round match. The
                            // whole modifier list is scanned only if the dish reports at least one
                            // modifier.
                            for (int k = 0; k < ticket.modifiers.size(); k++) {
                                Modifier modifier = ticket.modifiers.get(k);
                                if (modifier.getSeq() == dish.getSeq() && modifier.getRound() == dish.getRound()) {
                                    displayQueue.add(modifier);
                                }
                            }
                        }
                    }
                }
            } else {
                // Full layout: a ticket header row, then each dish followed by its modifiers.
                displayQueue.add(ticket);
                for(int j = 0; j < ticket.dishes.size(); j++) {
                    Dish dish = ticket.dishes.get(j);
                    displayQueue.add(dish);
                    if(dish.getModifierCount() > 0) {
                        for(int k = 0; k < ticket.modifiers.size(); k++) {
                            Modifier modifier = ticket.modifiers.get(k);
                            if (modifier.getSeq() == dish.getSeq() && modifier.getRound() == dish.getRound()) {
                                displayQueue.add(modifier);
                            }
                        }
                    }
                }
            }
        }
        // Only modes 1 and 3 rebuild the group list; the ticket lists themselves are redrawn only
        // when setList runs.
        if(settingsMode == 1 || settingsMode == 3)
            groupList.setList();

    }

    /**
     * Rewrites every id with its current position; call it after any change that shifts indices.
     */
    private void refreshTicketHash() {
        ticketHash.clear();
        for(int i = 0; i < ticketList.size(); i++) {
            Ticket ticket = ticketList.get(i);
            ticketHash.put(ticket.getId(), i);
        }
    }

    /**
     * The adapters are not told of the change, and the highlight list and focus are left as they
     * are.
     */
    public void clearQueue() {
        displayQueue.clear();
        ticketList.clear();
        ticketHash.clear();
    }

    //adds ticket to queue
    public void addTicket(Ticket newTicket) {
        for(int i = 0; i < newTicket.dishes.size(); i++){
            Dish curDish = newTicket.dishes.get(i);
            if(curDish.getVoidIndex() != -1) {
                Dish foundDish = findDishInTicketList(curDish);
                if(foundDish != null) {
                    foundDish.incrementQuantity(curDish.getQuantity());
                    if (foundDish.getQuantity() <= 0) {
                        removeDish(foundDish);
                    }
                }
                newTicket.dishes.remove(curDish);
                i--;
            }
        }
        // A ticket left with no dishes is discarded, except in CALLNO mode. Only ticketList and
        // the map change here; displayQueue waits for refreshQueue.
        if(newTicket.dishes.size() > 0 || KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_CALLNO) {
            ticketList.add(newTicket);
            ticketHash.put(newTicket.getId(), ticketList.indexOf(newTicket));

            if(soundMode != -1) {
                if (soundMode == 1) {
                    textToSpeech.playEarcon("[dd]", TextToSpeech.QUEUE_FLUSH, null);
                } else if (soundMode == 2) {
                    // Nothing is spoken in history mode.
                    if(KDSHelper.instance.updateListMode != KDSHelper.UPDATELIST_MODE_NORMAL_HISTORY ) {
                        for (int i = 0; i < newTicket.dishes.size(); i++) {
                            Dish dish = newTicket.dishes.get(i);
                            // The first dish flushes anything still queued on the engine; later
                            // parts are appended after it.
                            if (i == 0)
                                textToSpeech.speak(dish.getName(), TextToSpeech.QUEUE_FLUSH, null);
                            else
                                textToSpeech.speak(dish.getName(), TextToSpeech.QUEUE_ADD, null);

                            // The quantity is spoken only above 1, with a suffix string after the
                            // number, for example "3" then the suffix for quantity 3.
                            if (dish.getQuantity() > 1)
                            {
                                textToSpeech.playSilence(100, TextToSpeech.QUEUE_ADD, null);
                                textToSpeech.speak(dish.getQuantity() + "個", TextToSpeech.QUEUE_ADD, null);
                            }
                            // An extra fixed phrase follows each dish when isTableOrder() is
                            // false.
                            if (!newTicket.isTableOrder())
                            {
                                textToSpeech.playSilence(100, TextToSpeech.QUEUE_ADD, null);
                                textToSpeech.speak("外賣", TextToSpeech.QUEUE_ADD, null);
                            }
                            if (newTicket.modifiers.size() > 0) {
                                for (int j = 0; j < newTicket.modifiers.size(); j++) {
                                    Modifier modifier = newTicket.modifiers.get(j);
                                    // As on the screen, a modifier belongs to the dish with the
                                    // same seq and round.
                                    if (modifier.getSeq() == dish.getSeq() && modifier.getRound() == dish.getRound()) {
                                        textToSpeech.playSilence(100, TextToSpeech.QUEUE_ADD, null);
                                        textToSpeech.speak(modifier.getName(), TextToSpeech.QUEUE_ADD, null);
                                    }
                                }
                            }
                            // A 1000 ms pause separates one dish's announcement from the next.
                            textToSpeech.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                        }
                    }
                }
            }
        }

    }

    /**
     * Order matters: rows must be rebuilt before the adapters are notified.
     */
    public void refreshList() {
        refreshQueue();
        setList();
    }

    /**
     * Returns the first match in ticket order, then dish order, using findSameDish, or null if
     * none matches.
     */
    public Dish findDishInTicketList(Dish findDish) {
        for (Ticket ticket : ticketList) {
            for (Dish dish : ticket.dishes) {
                if (dish.findSameDish(findDish))
                    return dish;
            }
        }
        return null;
    }

    /**
     * Scans every ticket, removing the dish from the first ticket where isSameDish matches. Any
     * ticket left with no dishes is dropped from the list and map, and i-- keeps the scan from
     * skipping the next ticket. displayQueue is left for refreshQueue.
     */
    public void removeDish(Dish dish) {
        for (int i = 0; i < ticketList.size(); i++) {
            Ticket ticket = ticketList.get(i);
            for (Dish curDish: ticket.dishes) {
                if (curDish.isSameDish(dish)) {
                    ticket.dishes.remove(dish);
                    break;
                }
            }
            if(ticket.dishes.size() <= 0) {
                ticketList.remove(ticket);
                ticketHash.remove(ticket.getId());
                i--;
            }
        }
    }

    /**
     * position is expected to come from doesTicketExist, where -1 means the id is unknown.
     * Otherwise the ticket already at that index calls replace with the new one and keeps its
     * place.
     */
    public void replaceTicket(Ticket ticket, int position) {
        Log.d(TAG, "replaceTicket()");
        if(position == -1)
        {
            Log.d("ReplaceTicket", "Should not reach here. Added ticket instead because no ticket to replace.");
            addTicket(ticket);
        }
        else
        {
            ticketList.get(position).replace(ticket);
            ticketHash.put(ticket.getId(),position);
        }
    }

    /**
     * Walks the rows each list would take, starting from the last saved page start, only to set
     * listEnd. With numPerList 5 and start 0, list 0 covers rows 0 to 4. If row 4 is a ticket
     * header, pushBack makes list 1 start at row 4 rather than 5. Each list then gets a fresh
     * adapter with its own index.
     */
    private void initList() {
        SharedPreferences pref = activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        int numPerList = pref.getInt(ConfigManager.PREF_NUM_PER_TICKET_LIST,ConfigManager.DEF_NUM_PER_TICKET_LIST);
        focusList = 0;
        focusPos = -1;
        listEnd = false;
        int pushBack = 0;
        for(int i = 0; i<lists.size(); i++) {
            List<ListItem> curList = new ArrayList<>();
            for(int j = 0; j < numPerList; j++) {
                int startItem = startItemPos.get(startItemPos.size()-1);
                int curTicket = i*numPerList + startItem + j - pushBack;
                if(curTicket >= displayQueue.size()) {
                    listEnd = true;
                    break;
                }
                if(j == numPerList - 1) {
                    if(displayQueue.get(curTicket) instanceof Ticket) {
                        pushBack++;
                    }
                }
            }
            lists.get(i).setAdapter(new TicketListAdapter(activity, i));
        }
    }

    /**
     * Every ListView must already hold a TicketListAdapter, which initList supplies; otherwise the
     * cast fails.
     */
    private void setList() {
        for(ListView list : lists) {
            ((TicketListAdapter) list.getAdapter()).notifyDataSetChanged();
        }
        if(activity != null)
            activity.refreshNavigateButton();
    }

    /**
     * Gathers every dish with this group number across all tickets and publishes them for
     * printing. Nothing is removed locally here.
     */
    public void dismissItemsInGroup(long gno) {
        List<Dish> groupDishes = new ArrayList<>();
        for(Ticket ticket : ticketList) {
            for(Dish dish : ticket.dishes) {
                if(dish.getGroupNo() == gno) {
                    groupDishes.add(dish);
                }
            }
        }
        MQTTUIMessenger.publishPrintItem(groupDishes);
    }
    /**
     * Only the first ticket with this id is searched.
     */
    public void dismissItem(String id, int seq) {
        ticketList = getInstance().getTicketList();
        for (Ticket ticket : ticketList) {
            // Only the first dish with this seq is dismissed, locally and without printing.
            if (ticket.getId().equals(id)) {
                for (Dish dish : ticket.dishes) {
                    if (dish.getSeq() == seq) {
                        dismissItem(dish, false);
                        return;
                    }
                }
            }
        }

    }
    /**
     * Returns 0 normally, 1 when the dish's ticket header was also removed, and 2 when the ticket
     * is not held. With print set, it only publishes and returns 0 with no local change.
     */
    public int dismissItem(Dish dish, boolean print) {
        int returnStatus = 0;
        int dishPos = displayQueue.indexOf(dish);
        boolean inDisplayQueue = dishPos != -1;
        boolean found = false;
        boolean removeTicket = false;
        if(!print) {
            // Modifier rows sit right after their dish, so once the dish is removed each one
            // shifts into dishPos. This removes getModifierCount() rows from that slot.
            if (inDisplayQueue) {
                displayQueue.remove(dish);
                for (int i = 0; i < dish.getModifierCount(); i++) {
                    displayQueue.remove(dishPos);
                }
            }
            for (Ticket ticket: ticketList) {
                if (dish.getTicket().getId().equals(ticket.getId())) {
                    // The dish's modifiers, matched by seq and round, are removed from the ticket
                    // so they do not outlive it.
                    List<Modifier> listOfDishsModifiers = ticket.getModifierList(dish.getSeq(), dish.getRound());
                    if (listOfDishsModifiers.size() > 0) {
                        ticket.modifiers.removeAll(listOfDishsModifiers);
                    }
                    ticket.dishes.remove(dish);
                    found = true;
                    if(ticket.dishes.size() == 0)
                        removeTicket = true;
                    break;
                }
            }
            if(!found) {
                Log.d(TAG, dish.getName() + " does not exist");
                return 2;
            }
            if(inDisplayQueue) {
                // After the dish rows go, the row before dishPos being a header, with nothing or
                // another header at dishPos, means the ticket has no rows left. For example, [T1,
                // D1, T2] with D1 at 1 becomes [T1, T2], so T1 is removed as well.
                if ((dishPos >= displayQueue.size() || displayQueue.get(dishPos) instanceof Ticket)
                        && displayQueue.get(dishPos - 1) instanceof Ticket) {
                    ticketList.remove(dish.getTicket());
                    // Later tickets moved down by one index, so the whole hash is rebuilt.
                    refreshTicketHash();
                    returnStatus = 1;
                    displayQueue.remove(dishPos - 1);
                }
            }

            // Rows were removed, so the focused row is clamped to the new count of its list.
            if(focusPos >= lists.get(focusList).getCount()) {
                focusPos = lists.get(focusList).getCount() - 1;
            }
            // Only mode 1 keeps dishes in the group list.
            if(settingsMode == 1)
                groupList.deleteDishFromGroup(dish);

            // A ticket whose last dish went is dismissed by id, unless its header was already
            // removed above.
            if(removeTicket && returnStatus != 1) {
                dismissTicket(dish.getTicket().getId());
            } else {
                setList();
            }
        } else {
            // The print path leaves the local lists alone; normal and CALLNO modes publish a
            // print, and history mode publishes a status change of 0.
            List<Dish> dishList = new ArrayList<>();
            dishList.add(dish);
            if(KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_NORMAL ||
                    KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_CALLNO) {
                MQTTUIMessenger.publishPrintItem(dishList);
            } else if (KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_NORMAL_HISTORY) {
                MQTTUIMessenger.publishChangeStatus(dishList, 0);
            }
        }
        return returnStatus;
    }

    /**
     * Acts only in NORMAL and CALLNO modes. It publishes every dish in the same ticket as dish
     * whose isSameCategory matches, including dish itself if it is held.
     */
    public void dismissCategory(Dish dish) {
        if(KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_NORMAL ||
                KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_CALLNO) {

            Ticket curTicket = null;
            for (Ticket ticket : ticketList) {
                if (dish.getTicket().getId().equals(ticket.getId())) {
                    curTicket = ticket;
                    break;
                }
            }
            if (curTicket == null) {
                Log.d(TAG, "Error, ticket does not exist");
                return;
            }
            List<Dish> dishList = new ArrayList<>();
            for (Dish curDish : curTicket.dishes) {
                if(curDish.isSameCategory(dish)) {
                    dishList.add(curDish);
                }
            }
            MQTTUIMessenger.publishPrintItem(dishList);
        }
    }

    /**
     * A held ticket is dismissed locally without printing. Otherwise, in mode 3, every CallNo row
     * for this id is removed. The cast holds because refreshQueue puts only CallNo rows in that
     * mode. This path does not redraw.
     */
    public void dismissTicket(String id) {
        ticketList = getInstance().getTicketList();
        for (Ticket ticket : ticketList) {
            if (ticket.getId().equals(id)) {
                dismissTicket(ticket, false);
                return;
            }
        }
        if(settingsMode == 3) {
            List<Integer> removeList = new ArrayList<>();
            for(int i = 0; i < displayQueue.size(); i++) {
                CallNo callNo = (CallNo) displayQueue.get(i);
                if(callNo.getTicket().getId().equals(id))
                    removeList.add(i);
            }
            if(removeList.size() > 0) {
                // Remove from the back so earlier indices stay valid
                for(int i = 0; i < removeList.size(); i++ ) {
                    // Indices are visited from last to first; with removeList [2, 5], row 5 goes
                    // before row 2.
                    int pos = removeList.size()- i - 1;
                    displayQueue.remove((int) removeList.get(pos));
                }
            }
        }
    }

    /**
     * With print set, EXTENDED_CALLNO also prints here, unlike in dismissItem. Without it, the
     * ticket is removed from the rows, ticketList, the map and the group list, and then the lists
     * are redrawn.
     */
    public void dismissTicket(Ticket ticket, boolean print) {
        if(print) {
            if(KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_NORMAL ||
                    KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_CALLNO ||
                    KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_EXTENDED_CALLNO) {
                MQTTUIMessenger.publishPrintItem(ticket.dishes);
            } else if (KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_NORMAL_HISTORY) {
                MQTTUIMessenger.publishChangeStatus(ticket.dishes,0);
            }
        } else {
            int ticketPos = displayQueue.indexOf(ticket);
            // Counts dishes still on the ticket; dismissItem removes dishes from it, so rows
            // already gone are not counted.
            int ticketSize = ticket.dishes.size();
            // Only modifiers shown in the queue take rows; those of voided dishes do not.
            int modifierSize = 0;
            for (Modifier modifier : ticket.modifiers) {
                if (displayQueue.contains(modifier))
                    modifierSize++;
            }
            boolean inDisplayQueue = (ticketPos != -1);

            Log.d(TAG, "displayQueue.size() " + displayQueue.size());
            Log.d(TAG, "ticketPos " + ticketPos);
            Log.d(TAG, "ticketList.size() " + ticketList.size());


            if(inDisplayQueue) {
                // Assumes the ticket's header, all its dishes and its shown modifiers form one
                // contiguous run starting at ticketPos. For example, 3 dishes and 2 modifiers
                // remove 6 rows.
                for (int i = 0; i < ticketSize + modifierSize + 1; i++) {
                    displayQueue.remove(ticketPos);
                }
            }
            // Only tickets after the removed one change index. Removing index 2 of 5 rewrites the
            // two later ids to 2 and 3.
            int decrementPos = ticketList.indexOf(ticket);
            ticketList.remove(ticket);
            ticketHash.remove(ticket.getId());

            for(int i = decrementPos; i < ticketList.size(); i++) {
                String curId = ticketList.get(i).getId();
                ticketHash.put(curId, i);
            }
            if(settingsMode == 1) {
                for (Dish dish : ticket.dishes) {
                    groupList.deleteDishFromGroup(dish);
                }
            }

            if(focusPos >= lists.get(focusList).getCount()) {
                focusPos = lists.get(focusList).getCount() - 1;
            }
            setList();
        }
    }

    /**
     * Only the focused list marks a row; the others get -1. Lists with no adapter are skipped.
     */
    public void moveHighlighter() {
        for(int i = 0; i < lists.size(); i++) {
            TicketListAdapter adapter = (TicketListAdapter) lists.get(i).getAdapter();
            if(adapter == null)
                continue;
            if(focusList == i) {
                adapter.setHighlighted(focusPos);
            } else {
                adapter.setHighlighted(-1);
            }
        }
    }

    /**
     * Counts leading non-empty lists and stops at the first empty one, so counts of 3, 0 and 2
     * give 1.
     */
    public int activeLists() {
        int count = 0;
        for (ListView list : lists) {
            if (list.getCount() == 0)
                break;
            else
                count++;
        }
        return count;
    }
    /**
     * Rows shown across all lists on the current page.
     */
    public int itemsOnPage() {
        int count = 0;
        for (ListView list : lists) {
            count += list.getCount();
        }
        return count;
    }

    // Navigate buttons
    public void downButton() {
        // Moves down a row, or to the top of the next non-empty list; at the last row of the last
        // active list focus stays put.
        ListView list = lists.get(focusList);
        if((focusPos + 1) < list.getCount()) {
            focusPos++;
        } else if(focusList + 1 < activeLists()) {
            focusPos = 0;
            focusList++;
        }
        moveHighlighter();
    }
    /**
     * At the top of a list, focus moves to the last row of the previous list, which is -1 if that
     * list is empty.
     */
    public void upButton() {
        if(focusPos -1 >= 0) {
            focusPos--;
        } else if(focusList -1 >= 0) {
            focusList--;
            ListView list = lists.get(focusList);
            focusPos = list.getCount() - 1;
        }
        moveHighlighter();
    }
    /**
     * The row number is kept when moving across, clamped to the last row of the target list.
     */
    public void leftButton() {
        if(focusList -1 >= 0) {
            focusList--;
            ListView list = lists.get(focusList);
            if(focusPos > list.getCount() - 1) {
                focusPos = list.getCount() - 1;
            }
        }
        moveHighlighter();
    }
    /**
     * The move is limited to leading non-empty lists, so focus never lands in an empty list.
     */
    public void rightButton() {
        if(focusList + 1 < activeLists()) {
            focusList++;
            ListView list = lists.get(focusList);
            if(focusPos > list.getCount() - 1) {
                focusPos = list.getCount() - 1;
            }
        }
        moveHighlighter();
    }
    /**
     * Steps back until a ticket header row is focused. At row 0 of the first list it undoes the
     * step and stops, even if that row is not a header.
     */
    public void prevTicket() {
        boolean found = false;
        while(!found) {
            focusPos--;
            ListView list = lists.get(focusList);
            if(focusPos < 0) {
                if(focusList > 0) {
                    focusList--;
                    list = lists.get(focusList);
                    focusPos = list.getCount() - 1;
                } else {
                    focusPos++;
                    break;
                }
            }
            if(list.getAdapter().getItem(focusPos) instanceof Ticket) {
                found = true;
            }
        }
        moveHighlighter();
    }
    /**
     * Steps forward through the active lists until a header is found. Past the last row of the
     * last active list it steps back once and stops on that row.
     */
    public void nextTicket() {
        boolean found = false;
        while(!found) {
            focusPos++;
            ListView list = lists.get(focusList);
            if(focusPos >= list.getCount()) {
                if(focusList + 1 < activeLists()) {
                    focusPos = 0;
                    focusList++;
                    list = lists.get(focusList);
                } else {
                    focusPos--;
                    break;
                }
            }
            if(list.getAdapter().getItem(focusPos) instanceof Ticket) {
                found = true;
            }
        }
        moveHighlighter();
    }

    /**
     * Every adapter pages together, and then the activity updates its navigation buttons.
     */
    public void prevPage() {
        for(ListView list : lists) {
            ((TicketListAdapter) list.getAdapter()).prevPage();
        }
        if(activity != null)
            activity.refreshNavigateButton();
    }
    public void nextPage() {
        for(ListView list : lists) {
            ((TicketListAdapter) list.getAdapter()).nextPage();
        }
        if(activity != null)
            activity.refreshNavigateButton();
    }
    /**
     * Unlike prevPage and nextPage, this does not refresh the navigation buttons.
     */
    public void resetPage(){
        for(ListView list : lists) {
            ((TicketListAdapter) list.getAdapter()).resetPage();
        }
    }
    /**
     * Only the first list's adapter is asked, as all lists page together; with no lists the answer
     * is false.
     */
    public boolean hasNextPage() {
        if(lists.size() > 0)
            return ((TicketListAdapter) lists.get(0).getAdapter()).hasNextPage();
        return false;
    }
    public boolean hasPrevPage() {
        if(lists.size() > 0)
            return ((TicketListAdapter) lists.get(0).getAdapter()).getPage() > 0;
        return false;
    }
    /**
     * Needs a non-empty first list and a focused row; focusPos is -1 right after initList.
     */
    public void enterButton() {
        if(activeLists() > 0 && focusPos > -1) {
            TicketListAdapter adapter = ((TicketListAdapter) lists.get(focusList).getAdapter());
            adapter.clickHighlighted(focusPos);
        }
    }

    public void addTicketToHighlightList(ListItem item) {
        if(!highlightList.contains(item)) {
            highlightList.add(item);
            Log.d(TAG, "addTicketToHighlightList");
        }
    }
    /**
     * Returns whether the item was held. Highlight mode turns off once the list empties, but only
     * if it was on.
     */
    public boolean removeTicketFromHighlightList(ListItem item) {
        boolean removed = false;
        if(highlightList.contains(item)) {
            highlightList.remove(item);
            removed = true;
            if(highlightMode)
                highlightMode = !highlightList.isEmpty();
            Log.d(TAG, "removeTicketFromHighlight");
        }
        return removed;
    }

    public boolean containsTicketInHighlightList(ListItem item) {
        return highlightList.contains(item);
    }

    /**
     * Toggles the item: removes it if held, adds it otherwise.
     */
    public void highlightListTicketAction(ListItem item) {
        if(containsTicketInHighlightList(item))
            removeTicketFromHighlightList(item);
        else
            addTicketToHighlightList(item);
    }

    /**
     * When off, mode turns on as soon as the list has items, and the activity is told either way.
     * When already on, it returns true without touching the UI.
     */
    public boolean getHighlightMode() {
        if(!highlightMode) {
            highlightMode = highlightList.size() > 0;
            if(activity != null)
                activity.setHighlightModeUI(highlightMode);
        }
        return highlightMode;
    }
    public void setHighlightMode(boolean highlightMode) {
        this.highlightMode = highlightMode;
    }
    public List<ListItem> getHighlightList() {
        return highlightList;
    }
    /**
     * A new list object replaces the old one, so a list taken earlier from getHighlightList keeps
     * its old items. The activity is called without a null check.
     */
    public void clearHighlightList() {
        highlightList = new ArrayList<>();
        setHighlightMode(false);
        activity.setHighlightModeUI(false);
    }

    /**
     * Returns the ticket's index in ticketList, or -1 if the id is unknown, matching the -1 that
     * replaceTicket treats as absent.
     */
    public int doesTicketExist(String id) {
        Integer i = ticketHash.get(id);
        return i != null? i : -1;
    }
}
