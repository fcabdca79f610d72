package com.fenletor.gokds.mqtt;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.gokds.R;
import com.fenletor.gokds.common.KDSHelper;
import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.Ticket;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives broker callbacks for the service. A "broadcastTicketList" message for this device's
 * list mode is diffed against the shown tickets, the removed tickets and dishes are sent to the
 * UI, and then the full list is forwarded.
 */
public class MQTTPushCallBack implements MqttCallback {

    private MQTTService mqttService;
    private final static String TAG = MQTTPushCallBack.class.getSimpleName();

    public MQTTPushCallBack(ContextWrapper context) {
        Log.d(TAG, "start MQTTPushCallBack");
        // The context must be the MQTTService itself, or this cast throws ClassCastException at
        // construction.
        this.mqttService = (MQTTService) context;
    }

    @Override
    public void connectionLost(Throwable cause) {
        //We should reconnect here
        Log.e(TAG, "connectionLost ", cause);
        try {
            // This blocks the callback thread until a connect succeeds. Each failed round takes at
            // least 7 seconds: 5 s in sendMqttStatus plus the 2 s sleep here.
            while (!mqttService.connectToBroker()) {
                Thread.sleep(2000);
            }
        } catch (Exception e) {

            Log.e(TAG, "connectionRecover error " , e);
            return;
        }

        try {
            // connectToBroker builds a new client with no subscriptions, so every topic the
            // service has collected is subscribed again at defQOS.
            mqttService.subscribeToTopic(mqttService.topic);
        } catch (Exception e) {

            Log.e(TAG, "connectionRecover subscribe error " , e);
        }
    }

    @Override
    public synchronized void messageArrived(String topic, MqttMessage message) throws Exception {
        Log.d(TAG, "start message arrived:");
        Log.d(TAG, "message arrived topic : " + topic + " message : " + message);

        // The payload must be a JSON object with an "action" key. Otherwise a JSONException leaves
        // this method and nothing is sent to the UI.
        JSONObject msgJsonObj = new JSONObject(message.toString());
        String action = msgJsonObj.getString("action");

        // matches compares the whole string, so with these literals it acts as an exact
        // comparison.
        if (action.matches("reload")) {
            MQTTUIMessenger.getInstance().publishUpdateTickets();
        } else if (action.matches("broadcastTicketList")) {

            int updateListModeFromObj = msgJsonObj.getInt("updateListMode");
            // A list broadcast for a different updateListMode is ignored entirely.
            if (KDSHelper.instance.updateListMode == updateListModeFromObj) {

                //change list which is push from mqtt to main activity
                SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mqttService);
                // The mode is stored as a string and defaults to "1". A non-numeric value throws
                // NumberFormatException.
                int settingsMode = Integer.parseInt(defPref.getString(mqttService.getString(R.string.settings_mode), "1"));
                JSONArray listJSONArr = msgJsonObj.getJSONArray("list");

                //only process the update when settings mode is not 5
                if (settingsMode != 5) {

                    // In mode 5 no removals are computed. The list is only forwarded, to the wait
                    // list.
                    ArrayList<String> pushTicketArray = new ArrayList<String>();
                    ArrayList<String> pushDishIdArray = new ArrayList<String>();
                    ArrayList<Integer> pushDishSeqArray = new ArrayList<Integer>();

                    //get the current list and check which of the item / item seq may be removed
                    ArrayList<Ticket> ticketList = TicketListInstance.getInstance().getTicketList();
                    // Only tickets already shown that carry this message's topic are checked for
                    // removal.
                    for(int k=0; k<ticketList.size(); k++) {
                        Ticket ticket = ticketList.get(k);

                        //ignore the tickets not sending by this mqtt message
                        if (!ticket.containsTopic(topic))
                            continue;

                        boolean found = false;
                        // When the id matches, this holds that ticket's entry, because the loop
                        // stops at found. Otherwise it is an empty object.
                        JSONObject ticketJSONObj = new JSONObject();

                        //check mqtt ticket id exist in current displayed list
                        for(int i=0; i<listJSONArr.length() && !found; i++){
                            ticketJSONObj = listJSONArr.getJSONObject(i);
                            String id = ticketJSONObj.getString("Id");

                            if(ticket.getId().equals(id)){
                                found = true;
                            }
                        }

                        //if ticket has multiple topics, we assume it still exists
                        if (!found) {
                            // none of its dishes of this topic is in the list
                            ticketJSONObj = new JSONObject();
                            found = ticket.hasMultiTopics();
                        }

                        //if have to find the ticket id which is already removed from mqtt ticket list
                        if(found) {

                            //check the ticket items which may be deleted from
                            //mqtt message and so we should be triggered to delete

                            //find out dish
                            for (int i=0; i<ticket.dishes.size(); i++) {
                                Dish dish = ticket.dishes.get(i);

                                //only care about the mqtt topic of the incoming message
                                if (!dish.getTopic().matches(topic))
                                    continue;

                                // A missing "Item" array counts as empty, so every dish of this
                                // topic on the ticket is reported as removed.
                                JSONArray itemJSONArr = ticketJSONObj.optJSONArray("Item") == null ? new JSONArray() : ticketJSONObj.optJSONArray("Item");

                                boolean foundDish = false;
                                //finding dish which is already in the ticket's item array
                                for (int j=0; j<itemJSONArr.length(); j++) {
                                    JSONObject itemJSONObj = itemJSONArr.getJSONObject(j);
                                    // Every item needs an integer "Seq". One without it throws and
                                    // aborts the whole message before anything is sent.
                                    int seq = itemJSONObj.getInt("Seq");

                                    if (dish.getSeq() == seq) {
                                        // the dish still exists in the ticket
                                        foundDish = true;
                                        break;
                                    }
                                }

                                if (!foundDish) {
                                    //dish seq not exist in current ticket item list

                                    //ticket and dish seq array MUST be the same length
                                    pushDishIdArray.add(ticket.getId());
                                    // One entry goes in per removed dish, with the ticket id
                                    // repeated. Ticket "A" losing seq 2 and 3 gives Id [A, A] and
                                    // Seq [2, 3].
                                    pushDishSeqArray.add(dish.getSeq());
                                }
                            }

                        } else {

                            //simple to processing the ticket which will be pushed for deletion
                            // if the ticket not exist within mqtt ticket list

                            //record the id which will be used later
                            pushTicketArray.add(ticket.getId());
                        }
                    }

                    // Dish removals go out before ticket removals, and both go before the full
                    // list.
                    if (pushDishIdArray.size() > 0) {
                        Bundle data = new Bundle();
                        data.putStringArrayList("Id", pushDishIdArray);
                        data.putIntegerArrayList("Seq", pushDishSeqArray);
                        mqttService.sendMessageToUI(MQTTUIMessenger.MQTT_ACTION_PUSH_DISH, data);
                    }

                    if (pushTicketArray.size() > 0) {
                        Bundle data = new Bundle();
                        data.putStringArrayList("Id", pushTicketArray);
                        mqttService.sendMessageToUI(MQTTUIMessenger.MQTT_ACTION_PUSH_TICKET, data);
                    }
                }

                //send new update list to main activity
                Bundle data = new Bundle();
                data.putString("ticketList", listJSONArr.toString());
                data.putString("topic", topic);
                // The list is always forwarded, even when empty: to the wait list in mode 5, else
                // to the ticket list.
                mqttService.sendMessageToUI((settingsMode == 5) ? MQTTUIMessenger.MQTT_ACTION_UPDATE_WAITLIST
                        : MQTTUIMessenger.MQTT_ACTION_UPDATE_TICKETLIST, data);
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        try {
            Log.d(TAG, "message delivery complete : " + token.getTopics()[0] + " message : " + token.getMessage());
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
