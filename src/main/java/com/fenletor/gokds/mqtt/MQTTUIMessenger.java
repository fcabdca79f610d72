/*
 * Connects the app's screens to a bound MQTTService through Android Messengers. Outgoing requests
 * are packed into Bundles and sent from short-lived threads once the binding is ready. Replies
 * arrive on IncomingHandler, which updates the shared ticket list, the wait-screen ticket or the
 * connection icon. All state is static: mContext is the current screen, set by
 * getInstance(Context), while mService and mIsBound follow the binding through doBindService, the
 * ServiceConnection callbacks and doUnbindService. The publish methods build one JSON message per
 * topic from TopicHelper under the "wo/kds/" prefix and ask the service to publish it. Sends only
 * complete after doBindService has been called and the service has connected.
 */
package com.fenletor.gokds.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenletor.gokds.common.KDSHelper;
import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.common.TopicHelper;
import com.fenletor.gokds.common.WaitListHelper;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.Group;
import com.fenletor.gokds.object.Modifier;
import com.fenletor.gokds.object.Ticket;
import com.fenletor.gokds.ui.MainActivity;
import com.fenletor.gokds.ui.WaitActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although there is a singleton instance, most members are static, so the publish methods work
 * without it. The instance methods still use the static mContext and binding state.
 */
public class MQTTUIMessenger {
	private static final String TAG = MQTTUIMessenger.class.getSimpleName();

	/**
	 * getInstance() returns null until getInstance(Context) has run at least once.
	 */
	private static volatile MQTTUIMessenger instance = null;
    /**
     * Replaced on every getInstance(Context) call, so the activity that called it last receives
     * handler updates. The handler and publish methods cast it to MainActivity or WaitActivity to
     * reach the screen.
     */
    private static Context mContext;

    /**
     * These are the msg.what codes IncomingHandler expects from the service. Any code not listed
     * here falls into the same default branch as MQTT_ACTION_ADD_TICKET.
     */
    public static final int MQTT_ACTION_ADD_TICKET = 1;
    public static final int MQTT_ACTION_PUSH_TICKET = 2;
    public static final int MQTT_ACTION_PUSH_DISH = 3;
    public static final int MQTT_ACTION_STATUS = 4;
    public static final int MQTT_ACTION_UPDATE_TICKETLIST = 5;
    public static final int MQTT_ACTION_UPDATE_WAITLIST = 6;

	public static MQTTUIMessenger getInstance() {
		return instance;
	}

	/**
	 * Creates the instance lazily, but replaces the context on every call, even when the instance
	 * already exists.
	 */
	public static MQTTUIMessenger getInstance(Context context) {
		if (instance == null)
			instance = new MQTTUIMessenger();
		mContext = context;
		return instance;
	}

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, here
     * the thread that first loads this class. Replies therefore run on that thread. The service
     * sees this messenger as replyTo on every outgoing message.
     */
    final static Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Stays null until onServiceConnected runs, and becomes null again on disconnect or unbind.
     * sendMessageToService polls this field together with mIsBound.
     */
    static volatile Messenger mService = null;

    /**
     * Set to true both by doBindService, before the connection exists, and by onServiceConnected.
     * For that reason senders also require mService to be non-null.
     */
    static volatile boolean mIsBound;

    /**
     * This is the callback object passed to bindService and unbindService, so the same instance
     * must be used for both calls.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            // Android binds again after the service's process died; the binding is still held.
            mIsBound = true;

            Log.d(TAG, "Attached.");
            try {
                // This registers mMessenger as the reply target. doUnbindService sends
                // MSG_UNREGISTER_CLIENT to undo the registration.
                Message msg = Message.obtain(null, MQTTService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
// This is called when the connection with the service has
// been unexpectedly disconnected - process crashed.
            mService = null;
            // Pending sender threads keep polling after this until a later onServiceConnected sets
            // the messenger again.
            mIsBound = false;
            Log.d(TAG, "Disconnected.");
        }
    };
    // Message handler
    static class IncomingHandler extends Handler {
        @Override
        synchronized public void handleMessage(Message msg) {
            if (mContext instanceof MainActivity){
                ((MainActivity) mContext).setLockAction(false);
            }
            // The returned list is not used here.
            TicketListInstance.getInstance().getTicketList();
            // This is read for every message but used only by the default branch. It is null when
            // the bundle carries no "ticket".
            Ticket newTicket = (Ticket) msg.getData().getSerializable("ticket");
            switch (msg.what) {
                case MQTT_ACTION_PUSH_TICKET:
                    // Each id in the list is dismissed as a whole ticket, one call at a time.
                    ArrayList<String> ids = msg.getData().getStringArrayList("Id");
                    for (String id : ids) {
                        TicketListInstance.getInstance().dismissTicket(id);
                    }
                    break;
                case MQTT_ACTION_PUSH_DISH:
                    // Id and Seq are parallel lists, where index i pairs a ticket id with an item
                    // seq. For example, Id [A, A, B] with Seq [1, 2, 1] dismisses items 1 and 2 of
                    // A and item 1 of B. Seq must be at least as long as Id.
                    ArrayList<String> idList = msg.getData().getStringArrayList("Id");
                    ArrayList<Integer> pushSeqList = msg.getData().getIntegerArrayList("Seq");
                    for (int i = 0; i < idList.size(); i++) {
                        TicketListInstance.getInstance().dismissItem(idList.get(i), pushSeqList.get(i));
                    }
                    break;
                case MQTT_ACTION_STATUS:
                    // Bundle.getBoolean returns false when the key is absent, so a message without
                    // a status turns the icon off.
                    boolean status = msg.getData().getBoolean("status");

                    if (status) {
                        if (mContext instanceof MainActivity){
                            ((MainActivity) mContext).mqttIconOn();
                        }else if(mContext instanceof WaitActivity){
                            ((WaitActivity) mContext).mqttIconOn();
                        }
                    } else {
                        if (mContext instanceof MainActivity){
                            ((MainActivity) mContext).mqttIconOff();
                        }else if(mContext instanceof WaitActivity){
                            ((WaitActivity) mContext).mqttIconOff();
                        }
                    }
                    break;
                case MQTT_ACTION_UPDATE_TICKETLIST:
                    // ticketList is a JSON array string of tickets. The topic is stored on every
                    // Dish built from it, and the publish methods later use it to choose which
                    // dishes go to which topic.
                    String newTicketList = msg.getData().getString("ticketList");
                    String topic = msg.getData().getString("topic");
                    try {
                        JSONArray listJSONArr = new JSONArray(newTicketList);
                        for (int i = 0; i < listJSONArr.length(); i++) {
                            JSONObject ticketJSONObj = listJSONArr.getJSONObject(i);
                            String Id, TableNo, TableSubCode, Time;
                            boolean tableOrder;
                            Id = ticketJSONObj.getString("Id");

                            // check mode
                            if(KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_CALLNO ||
                                    KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_EXTENDED_CALLNO){
                                // modes 2 and 3 show the order number
                                TableNo = ticketJSONObj.getString("OrderNo");
                                tableOrder = false;
                            }else{
                                // org.json returns the text "null" for a JSON null value, so this
                                // test treats both a null TableNo and the literal string as having
                                // no table. A missing key throws instead.
                                if (!ticketJSONObj.getString("TableNo").matches("null")){
                                    // table order
                                    TableNo = ticketJSONObj.getString("TableNo");
                                    tableOrder = true;
                                }else{
                                    // no table: use the order number
                                    TableNo = ticketJSONObj.getString("OrderNo");
                                    // The second dash-separated part of the Id gives the order
                                    // type. For example, "12-TO-3" gives "TO" and is not a table
                                    // order, while "12-DI-3" is. An Id without a dash throws here,
                                    // and the broad catch below then abandons the rest of the
                                    // batch.
                                    String[] splittedIds = Id.split("-");
                                    String type = splittedIds[1];
                                    // String.matches tests the whole string, so "FT" or "TO" must
                                    // be the entire segment.
                                    if(type.matches("FT")|| type.matches("TO")){
                                        tableOrder = false;
                                    }else{
                                        tableOrder = true;
                                    }
                                }
                            }
                            // optString yields an empty string when the key is absent, so these
                            // two fields are optional, unlike Id and the table fields.
                            TableSubCode = ticketJSONObj.optString("TableSubCode");
                            Time = ticketJSONObj.optString("Time");

                            Ticket ticket = new Ticket(Id, TableNo, TableSubCode, Time, tableOrder);

                            // add dish
                            // mode 2 has no items
                            if(KDSHelper.instance.updateListMode != KDSHelper.UPDATELIST_MODE_CALLNO){
                                JSONArray itemJsonArr = ticketJSONObj.getJSONArray("Item");
                                for (int j = 0; j < itemJsonArr.length(); j++) {
                                    JSONObject itemJsonObj = itemJsonArr.getJSONObject(j);
                                    String Code, Name, Category;
                                    int Qty, Seq, Round, VoidIndex, KdsStatus;
                                    long Group;
                                    Code = itemJsonObj.getString("Code");
                                    Name = itemJsonObj.getString("Name");
                                    Category = itemJsonObj.getString("PrinterGroup");

                                    Qty = itemJsonObj.getInt("Qty");
                                    Seq = itemJsonObj.getInt("Seq");
                                    Round = itemJsonObj.getInt("Round");
                                    VoidIndex = itemJsonObj.getInt("VoidIndex");
                                    Group = itemJsonObj.getLong("Group");
                                    // optInt gives 0 when KdsStatus is missing, while the other
                                    // item fields are required.
                                    KdsStatus = itemJsonObj.optInt("KdsStatus");

                                    Dish dish = new Dish(Code, Name, Category, Qty, Seq, Round, VoidIndex, KdsStatus, topic);
                                    dish.setTicket(ticket);
                                    dish.setGroupNo(Group);
                                    ticket.addDish(dish);
                                    // The ticket time is overwritten by each item, so the last
                                    // item's Time wins. For items timed t1 then t2, the ticket
                                    // ends with t2.
                                    ticket.setTime(itemJsonObj.getString("Time"));
                                    // In extended call-number mode the ticket status likewise ends
                                    // as the status of the last item.
                                    if(KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_EXTENDED_CALLNO){
                                        ticket.setKdsStatus(KdsStatus);
                                    }
                                }
                            }else{
                                // mode 2 only carries the status and the dismiss time
                                int KdsStatus = ticketJSONObj.optInt("KdsStatus");
                                ticket.setKdsStatus(KdsStatus);
                                // Only status 2 reads the dismiss time. Other statuses keep the
                                // Time read from the ticket above.
                                if(KdsStatus == 2){
                                    ticket.setTime(ticketJSONObj.optString("dismissTime"),true);
                                }
                            }

                            // add modifier
                            if (ticketJSONObj.has("Modifier")) {
                                JSONArray modifierJsonArr = ticketJSONObj.getJSONArray("Modifier");
                                for (int j = 0; j < modifierJsonArr.length(); j++) {
                                    JSONObject modifierJsonObj = modifierJsonArr.getJSONObject(j);
                                    String Name;
                                    int Seq, Round;
                                    Name = modifierJsonObj.getString("Name");
                                    Seq = modifierJsonObj.getInt("Seq");
                                    Round = modifierJsonObj.getInt("Round");

                                    // When the ticket returns an existing row for this Seq and
                                    // Round, the name is added to it. Otherwise a new row is
                                    // created and attached.
                                    Modifier modifier = ticket.getExistingModifierRow(mContext, Seq, Round);
                                    if(modifier != null){
                                        modifier.addName(Name);
                                    }else{
                                        modifier = new Modifier(Name, Seq, Round);
                                        modifier.setTicket(ticket);
                                        ticket.addModifier(modifier);
                                    }
                                }

                            }

                            // add ticket
                            int ticketPos = TicketListInstance.getInstance().doesTicketExist(Id);
                            if (ticketPos == -1) {
                                TicketListInstance.getInstance().addTicket(ticket);
                            }else{
                                TicketListInstance.getInstance().replaceTicket(ticket, ticketPos);
                            }
                        }
                        // Refreshes once after the whole batch. If any ticket throws, tickets
                        // already added stay in the list, but this refresh is skipped.
                        TicketListInstance.getInstance().refreshList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MQTT_ACTION_UPDATE_WAITLIST:
                    String waitTicketList = msg.getData().getString("ticketList");
                    String waitTopic = msg.getData().getString("topic");
                    try {
                        boolean found = false;
                        JSONArray listJSONArr = new JSONArray(waitTicketList);
                        for (int i = 0; i < listJSONArr.length(); i++) {
                            JSONObject ticketJSONObj = listJSONArr.getJSONObject(i);
                            // Only entries tagged with a "bot" are considered for the wait screen.
                            if (!ticketJSONObj.has("bot")) {
                                continue;
                            }
                            // The helper's bot value is used as a regular expression that must
                            // match the entry's whole bot string. Plain text with no regex
                            // characters therefore needs an exact match.
                            if (!ticketJSONObj.getString("bot").matches(WaitListHelper.instance.bot)) {
                                continue;
                            }

                            String Id, TableNo, TableSubCode, Time;
                            // Wait-list tickets are always marked as table orders, and TableNo is
                            // required, unlike the ticket-list branch.
                            boolean tableOrder = true;
                            Id = ticketJSONObj.getString("Id");
                            TableNo = ticketJSONObj.getString("TableNo");
                            TableSubCode = ticketJSONObj.optString("TableSubCode");
                            Time = ticketJSONObj.optString("Time");
                            Ticket ticket = new Ticket(Id, TableNo, TableSubCode, Time, tableOrder);

                            // add dish
                            JSONArray itemJsonArr = ticketJSONObj.getJSONArray("Item");
                            for (int j = 0; j < itemJsonArr.length(); j++) {
                                JSONObject itemJsonObj = itemJsonArr.getJSONObject(j);
                                String Code, Name, Category;
                                int Qty, Seq, Round, VoidIndex, KdsStatus;
                                long Group;
                                Code = itemJsonObj.getString("Code");
                                Name = itemJsonObj.getString("Name");
                                Category = itemJsonObj.getString("PrinterGroup");

                                Qty = itemJsonObj.getInt("Qty");
                                Seq = itemJsonObj.getInt("Seq");
                                Round = itemJsonObj.getInt("Round");
                                VoidIndex = itemJsonObj.getInt("VoidIndex");
                                Group = itemJsonObj.getLong("Group");
                                KdsStatus = itemJsonObj.optInt("KdsStatus");

                                Dish dish = new Dish(Code, Name, Category, Qty, Seq, Round, VoidIndex, KdsStatus, waitTopic);
                                dish.setTicket(ticket);
                                dish.setGroupNo(Group);
                                ticket.addDish(dish);
                                ticket.setTime(itemJsonObj.getString("Time"));
                            }
                            // The first matching entry wins. The loop breaks after handing it to
                            // the wait panel, so later matches are ignored.
                            found = true;
                            WaitListHelper.instance.ticket = ticket;
                            ((WaitActivity) mContext).updatePanel();
                            break;
                        }
                        // When no entry matches this bot, the panel is cleared by setting the
                        // helper's ticket to null before the redraw.
                        if(!found)
                        {
                            WaitListHelper.instance.ticket = null;
                            ((WaitActivity) mContext).updatePanel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MQTT_ACTION_ADD_TICKET:
                default:
                    // This branch needs a "ticket" in the bundle. For codes other than
                    // MQTT_ACTION_ADD_TICKET the lookup still runs, but the list is left
                    // unchanged.
                    int pos = TicketListInstance.getInstance().doesTicketExist(newTicket.getId());
                    // only add-ticket messages change the list
                    if (msg.what == MQTT_ACTION_ADD_TICKET) {
                        if(pos!= -1){
                            TicketListInstance.getInstance().replaceTicket(newTicket, pos);
                        }else{
                            TicketListInstance.getInstance().addTicket(newTicket);
                        }
                    }
                    break;
            }
        }
    }

    static int  sendMessageToServiceRetry=0;

    /**
     * Each send runs on its own new thread, so callers never block while the service is still
     * binding. Because the threads compete for the class lock, messages queued together are not
     * guaranteed to reach the service in call order.
     */
    private static void sendMessageThread(final int message, final Bundle data){
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendMessageToService(message, data);
            }
        }).start();
    }

    /**
     * Being static and synchronized, this method holds the class lock while it waits. Other sender
     * threads queue behind it until the binding is up.
     */
    synchronized private static void sendMessageToService(int message, Bundle data) {
        // wait until mqtt service is ready
        while (!mIsBound || mService == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Re-checks the state, since doUnbindService or a disconnect can clear it between the loop
        // and here.
        if (mIsBound && mService != null) {
            try {
                Message msg = Message.obtain(null,
                        message);
                // With replyTo set, the service can answer this request through IncomingHandler.
                msg.replyTo = mMessenger;
                msg.setData(data);
                // A RemoteException from send is swallowed, so that message is simply lost.
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    // action messages
    public static void publishUpdateTickets() {
        Log.d(TAG,"publishUpdateTickets");

        // One publish request is queued per configured topic. An empty topic list sends nothing.
        List<String> topics = TopicHelper.getTopicList();
        try {
            for(int i = 0 ; i < topics.size();i++){
                Bundle data = new Bundle();
                // This topic has no trailing slash, unlike the dish-filtered methods, which
                // publish to "wo/kds/<topic>/".
                data.putString("topic", "wo/kds/" + topics.get(i));
                JSONObject reply = new JSONObject();
                reply.put("action", "updateTicket");
                reply.put("updateListMode",KDSHelper.instance.updateListMode);
                data.putString("message", reply.toString());
                sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, data);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void publishPrintItem(List<Dish> dishList){
        // Locks MainActivity's actions until the next message arrives from the service, which
        // clears the lock in IncomingHandler.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).setLockAction(true);
        }

        List<String> topics = TopicHelper.getTopicList();
        try {
            for(int i = 0; i < topics.size();i++){
                Bundle data = new Bundle();
                // The trailing slash is part of the compared value, so a dish is sent only when
                // its stored topic, used as a regex, matches the whole string. For example, topic
                // entry "k1" gives "wo/kds/k1/", which a dish stored with topic "wo/kds/k1/"
                // matches.
                String tempTopic = "wo/kds/" + topics.get(i) + "/";
                data.putString("topic", tempTopic);
                JSONObject reply = new JSONObject();
                JSONArray replyArr = new JSONArray();

                reply.put("action", "printItem");

                // A topic with no matching dishes still gets a message, with an empty printList.
                for(Dish dish:dishList){
                    if(!tempTopic.matches(dish.getTopic())){
                        continue;
                    }
                    JSONObject replyJson = new JSONObject();
                    // Each entry identifies the item by table, sub code, seq and round, with the
                    // ticket Id sent as orderNo.
                    replyJson.put("tableNo", dish.getTicket().getTable());
                    replyJson.put("tableSubCode", dish.getTicket().getTableSubCode());
                    replyJson.put("seq", dish.getSeq());
                    replyJson.put("round", dish.getRound());
                    replyJson.put("orderNo", dish.getTicket().getId());
                    replyJson.put("tableOrder", dish.getTicket().isTableOrder());
                    replyArr.put(replyJson);
                }
                reply.put("printList", replyArr);
                reply.put("updateListMode",KDSHelper.instance.updateListMode);
                data.putString("message", reply.toString());
                sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, data);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * This works like publishPrintItem but puts the filtered dishes under "pendingList" and adds
     * the requested status.
     */
    public static void publishChangeStatus(List<Dish> dishList, int newStatus){
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).setLockAction(true);
        }

        List<String> topics = TopicHelper.getTopicList();
        try {
            for(int i = 0 ; i < topics.size();i++){
                Bundle data = new Bundle();
                String tempTopic = "wo/kds/" + topics.get(i) + "/";
                data.putString("topic", tempTopic);
                JSONObject reply = new JSONObject();
                JSONArray replyArr = new JSONArray();

                reply.put("action", "changeStatus");

                for(Dish dish:dishList){
                    if(!tempTopic.matches(dish.getTopic())){
                        continue;
                    }
                    JSONObject replyJson = new JSONObject();
                    replyJson.put("tableNo", dish.getTicket().getTable());
                    replyJson.put("tableSubCode", dish.getTicket().getTableSubCode());
                    replyJson.put("seq", dish.getSeq());
                    replyJson.put("round", dish.getRound());
                    replyJson.put("orderNo", dish.getTicket().getId());
                    replyJson.put("tableOrder", dish.getTicket().isTableOrder());
                    replyArr.put(replyJson);
                }
                reply.put("pendingList", replyArr);
                reply.put("updateListMode",KDSHelper.instance.updateListMode);
                // newStatus is passed through as given. No range is checked here.
                reply.put("newStatus",newStatus);
                data.putString("message", reply.toString());
                sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, data);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * This ticket-level variant sends only the order Id, with no dish list, to every topic without
     * the trailing slash. The ticket's time is included only when time is true.
     */
    public static void publishChangeStatus(Ticket ticket, int newStatus, boolean time){
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).setLockAction(true);
        }

        List<String> topics = TopicHelper.getTopicList();
        try {
            for(int i = 0 ; i < topics.size();i++){
                Bundle data = new Bundle();
                data.putString("topic", "wo/kds/" + topics.get(i));
                JSONObject reply = new JSONObject();
                reply.put("action", "changeStatus");
                reply.put("orderId", ticket.getId());
                reply.put("updateListMode",KDSHelper.instance.updateListMode);
                if(time){
                    reply.put("time", ticket.getTime());
                }
                reply.put("newStatus",newStatus);
                data.putString("message", reply.toString());
                sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, data);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the "skipAllCallNo" action with the current list mode to every topic. It also locks
     * the screen until the service replies.
     */
    public static void publishSkipAll(){
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).setLockAction(true);
        }

        List<String> topics = TopicHelper.getTopicList();
        try {
            for(int i = 0 ; i < topics.size();i++){
                Bundle data = new Bundle();
                data.putString("topic", "wo/kds/" + topics.get(i));
                JSONObject reply = new JSONObject();
                reply.put("action", "skipAllCallNo");
                reply.put("updateListMode",KDSHelper.instance.updateListMode);
                data.putString("message", reply.toString());
                sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, data);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Dishes from the group are filtered by topic in the same way as publishPrintItem.
     */
    public static void publishLockGroup(Group group){
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).setLockAction(true);
        }

        List<String> topics = TopicHelper.getTopicList();
        try {
            for(int i = 0 ; i < topics.size();i++){
                Bundle data = new Bundle();
                String tempTopic = "wo/kds/" + topics.get(i) + "/";
                data.putString("topic", tempTopic);
                JSONObject reply = new JSONObject();

                reply.put("action", "lockGroup");

                JSONArray DishArray = new JSONArray();
                for(Dish dish:group.getDishList()){
                    if(!tempTopic.matches(dish.getTopic())){
                        continue;
                    }
                    JSONObject dishJson = new JSONObject();
                    // These keys are capitalised (TableNo, TableSubCode, Seq, Round), unlike the
                    // lower-case keys used by the print and status messages.
                    dishJson.put("TableNo", dish.getTicket().getTable());
                    dishJson.put("TableSubCode", dish.getTicket().getTableSubCode());
                    dishJson.put("Seq", dish.getSeq());
                    dishJson.put("Round", dish.getRound());
                    dishJson.put("orderNo", dish.getTicket().getId());
                    dishJson.put("tableOrder", dish.getTicket().isTableOrder());
                    DishArray.put(dishJson);
                }   
                reply.put("DishList", DishArray);
                reply.put("updateListMode",KDSHelper.instance.updateListMode);
                data.putString("message", reply.toString());
                sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, data);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * This does not lock the screen.
     */
    public static void publishUnlockCart(){
        Log.d(TAG,"publishUnlockCart");

        Bundle data = new Bundle();
        // Targets a per-bot unlock topic and sends an empty JSON object ("{}") as the message.
        data.putString("topic", "wo/bot/"+ WaitListHelper.instance.bot+"/unlock");
        JSONObject reply = new JSONObject();
        data.putString("message", reply.toString());
        sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, data);
    }

    public void publishToBroker(String topic, String message) {
        // A replyWhat of 0 is passed to the service when the caller gives none.
        publishToBroker(topic, message, 0);
    }

    /**
     * Unlike the static publish methods, this passes the topic and message through unchanged,
     * along with a replyWhat code for the service.
     */
    public void publishToBroker(String topic, String message, int replyWhat) {
        // Send data to service
        Bundle data = new Bundle();
        data.putString("topic", topic);
        data.putString("message", message);
        data.putInt("replyWhat", replyWhat);
        sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROKER, data);
    }

    // connect to MQTT server
    public void ConnectToBroker() {
        // The reconnect request carries an empty bundle.
        sendMessageThread(MQTTService.MSG_RECONNECT_TO_BROKER, new Bundle());
    }

    // subscribe mqtt message
    public void subscribeToBroker(String[] topic) {
        // The topics are recorded in MQTTTopicFactory before the request is queued, so they are
        // stored even if the service never connects.
        MQTTTopicFactory.getInstance(mContext).appendTopic(topic);
        Bundle data = new Bundle();
        data.putStringArray("topic", topic);
        sendMessageThread(MQTTService.MSG_SUBSCRIBE_TO_BROKER, data);
    }

    // unsubscribe mqtt message
    public void unsubscribeToBroker(String[] topic) {
        // The topics are removed from MQTTTopicFactory before the unsubscribe request is queued.
        MQTTTopicFactory.getInstance(mContext).removeTopic(topic);
        Bundle data = new Bundle();
        data.putStringArray("topic", topic);
        sendMessageThread(MQTTService.MSG_UNSUBSCRIBE_TO_BROKER, data);
    }

    // bind service
    public void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. Connection is then reported
        // asynchronously through mConnection.
        Log.d(TAG, "Binding.");
        mContext.bindService(new Intent(mContext,
                MQTTService.class), mConnection, Context.BIND_AUTO_CREATE);
        // This is set before onServiceConnected, so doUnbindService can unbind even before the
        // service has connected. Senders keep waiting until mService exists.
        mIsBound = true;
    }

    // unbind service
    public void doUnbindService() {
        // Does nothing when the bound flag is already false, for example after
        // onServiceDisconnected.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MQTTService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed
                }
            }
            // unbindService does not call onServiceDisconnected, so mService is cleared here and
            // senders wait for the next binding.
            mContext.unbindService(mConnection);
            // Sender threads that start after this point wait for a new doBindService and
            // connection.
            mService = null;
            mIsBound = false;
        }
        Log.d(TAG, "Unbinding.");
    }
}
