/*
 * An Android bound service that owns one Paho MQTT client, keeps it connected and passes broker
 * traffic on to UI clients that talk to it through a Messenger. onCreate builds the topic list (a
 * broadcast topic, a per-device topic and the helper topics) and stores it in MQTTTopicFactory.
 * onStartCommand then posts a job to ServiceHandler, which runs on its own background thread,
 * retries connectToBroker until it connects or the service is destroyed, and subscribes to the
 * stored topics. UI requests arrive on IncomingHandler, and broker messages go to
 * MQTTPushCallBack, which reports back through sendMessageToUI. The topic field and the mClients
 * list are shared across these threads and are changed under the service's monitor.
 */
package com.fenletor.gokds.mqtt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.TopicHelper;
import com.fenletor.gokds.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class MQTTService extends Service {

    private ServiceHandler mServiceHandler;
    private android.os.Looper mServiceLooper;
    private MQTTPushCallBack mPushCallBack;
    // onBind hands out this Messenger's binder. IncomingHandler is built with no Looper argument,
    // so it runs on the Looper of the thread that constructs the service.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Replaced by a new client on each connect attempt in connectToBroker, while
    // isAlreadyConnected is false.
    public MqttAsyncClient mqttClient;
    public MqttPublish mqttPublish;
    private MqttConnectOptions mqttConnectOptions;

    private final static String TAG = MQTTService.class.getSimpleName();
    public static final String MAIN_TOPIC = "wo/kds/";
    public static final String UNLOCK_TOPIC = "wo/bot/";

    // The topic list as this service last set it: filled in onCreate, then merged and pruned by
    // subscribeToTopic and unsubscribeToTopic. MQTTPushCallBack resubscribes to it after a lost
    // connection.
    public String[] topic = new String[0];
    public int[] qos =  new int[0];
    // QoS 2 (exactly once) is used wherever the caller gives no QoS, and for every publish made by
    // publishToTopic.
    int defQOS = 2;
    // Static, and overwritten from preferences on every connect attempt, so it holds the URL of
    // the most recent attempt.
    public static String BROKER_URL = "";
    public static final int MAX_MQTT_CLIENTID_LENGTH = 22;

    /*Messages*/
    static final int MSG_REGISTER_CLIENT = 1;
    // The codes below are matched against Message.what in IncomingHandler.
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SUBSCRIBE_TO_BROKER = 3;
    static final int MSG_UNSUBSCRIBE_TO_BROKER = 4;
    static final int MSG_PUBLISH_TO_BROKER = 5;
    static final int MSG_RECONNECT_TO_BROKER = 6;
    static final int MSG_PUBLISH_NOTIFICATION_TO_TOPIC = 7;

    // The replyTo Messengers of registered UI clients. They are added and removed under the
    // service monitor, and sendMessageToUI, which is synchronized on the service, walks the list.
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    // Static, so the id is worked out once per process and reused by later service instances.
    public static String mqttClientId = null;

    // Volatile because onDestroy writes it on the main thread while the ServiceHandler loop reads
    // it on the background thread.
    private volatile boolean isDestroy = false;
    // Milliseconds between failed connect attempts. Each failed attempt also costs 5 s in
    // sendMqttStatus, so one retry cycle takes about 15 s.
    private short retryToBroker = 10000;
    private short keepAliveInterval = 15; //secs

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return mMessenger.getBinder();
    }

    // Every client gets its own Message from obtain, because a sent Message belongs to the
    // receiving queue and cannot be sent again. All the messages carry the same Bundle.
    public synchronized void sendMessageToUI(int message, Bundle data) {
        android.util.Log.e(TAG, "sendMessageToUI");

        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                android.os.Message msg = android.os.Message.obtain(null, message);
                msg.setData(data);
                mClients.get(i).send(msg);

            } catch (RemoteException e) {
                // The client is dead. Remove it from the list; we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                mClients.remove(i);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
	@Override
    public void onCreate() {
        android.util.Log.d(TAG, "onCreate");

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler 
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        // One callback instance is made here and set on each client that connectToBroker creates.
        mPushCallBack = new MQTTPushCallBack(this);

        List<String> topicList = TopicHelper.getTopicList();
        // Two slots are reserved for the fixed topics. For helper topics ["a","b"] the array
        // becomes "wo/kds/all/", "wo/kds/<clientId>/", "wo/kds/a/", "wo/kds/b/".
        topic = new String[topicList.size() + 2];
        topic[0] =  MAIN_TOPIC + "all/";
        topic[1] =  MAIN_TOPIC + generateClientId() + "/";

        for (int i = 0; i < topicList.size(); ++i) {
            topic[i + 2] =  MAIN_TOPIC + topicList.get(i) + "/";
        }

        // The handler reads the topics back from the factory, not from this field, when it
        // subscribes. The factory stores them as a set, so their order is not kept.
        MQTTTopicFactory.getInstance(this).setTopic(topic);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.d(TAG, "onStartCommand");
        Toast.makeText(MQTTService.this, "service starting", Toast.LENGTH_SHORT).show();
        // For each start request, send a message to start a job and deliver the
        // start ID
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // Each start request queues one job on the handler thread, so connect jobs run one after
        // another. A repeated start finds the client connected, still waits 5 s in sendMqttStatus,
        // then subscribes again.
        mServiceHandler.sendMessage(msg);
        
        // If the process is killed, the system does not recreate the service until someone starts
        // it again.
        return START_NOT_STICKY;
    }

    // Runs on a background HandlerThread. handleMessage blocks inside the connect loop, so later
    // jobs wait until it returns.
    private final class ServiceHandler extends android.os.Handler {
        public ServiceHandler(android.os.Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            android.util.Log.d(TAG, "handleMessage");

            try {
                // connectToBroker blocks until the broker answers or fails. isDestroy is checked
                // only after a failed attempt, so one blocking attempt can still run after
                // onDestroy.
                while (!connectToBroker()) {
                    if (isDestroy) {
                        return;
                    }

                    Thread.sleep(retryToBroker);
                }

                // Reads from preferences, so this includes topics that other code appended through
                // the factory, not only those set in onCreate.
                String[] topic = MQTTTopicFactory.getInstance(getApplicationContext()).getTopic();
                int[] qos = new int[topic.length];

                for (int i = 0; i < topic.length; ++i) {
                    qos[i] = defQOS;
                }

                // Merges these into the topic field and asks the UI to reload its tickets.
                subscribeToTopic(topic, qos);

                Toast.makeText(getApplicationContext(), "Mqtt start normal", Toast.LENGTH_SHORT).show();
                android.util.Log.d(TAG, "Mqtt start normal");
            } catch (InterruptedException e) {
                Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
                android.util.Log.e(TAG, "Something went wrong!", e);
            }
        }
    }

    //Handle incoming messages from UI
    class IncomingHandler extends android.os.Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            android.util.Log.e(TAG, "handleMessage");

            try {
                // Any exception in a case, including a missing bundle entry or a failed reply
                // send, ends in the catch below, which only logs it.
                switch (msg.what) {

                    case MSG_REGISTER_CLIENT:
                        // Locked on the service because sendMessageToUI may walk mClients at the
                        // same time from the MQTT callback thread.
                        synchronized (MQTTService.this) {
                            mClients.add(msg.replyTo);
                        }
                        break;
                    case MSG_UNREGISTER_CLIENT:
                        synchronized (MQTTService.this) {
                            mClients.remove(msg.replyTo);
                        }
                        break;
                    case MSG_SUBSCRIBE_TO_BROKER:
                        String subTopic[] = msg.getData().getStringArray("topic");

                        int subQOS[] = msg.getData().getIntArray("qos");
                        // The "qos" array is optional. Without it, every requested topic gets
                        // defQOS.
                        if (subQOS == null) { // if not passed, default
                            subQOS = new int[subTopic.length];
                            for (int i = 0; i < subTopic.length; ++i) {
                                subQOS[i] = defQOS;
                            }
                        }

                        subscribeToTopic(subTopic, subQOS);
                        break;
                    case MSG_UNSUBSCRIBE_TO_BROKER:
                        String unsubTopic[] = msg.getData().getStringArray("topic");
                        unsubscribeToTopic(unsubTopic);
                        break;
                    case MSG_PUBLISH_TO_BROKER:
                        String pubTopic = msg.getData().getString("topic");
                        String pubMessage = msg.getData().getString("message");
                        // A replyWhat of 0 means no reply is wanted. A reply is sent only when the
                        // publish fails, with status false, and it goes to msg.replyTo.
                        int replyWhat = msg.getData().getInt("replyWhat");
                        boolean status = publishToTopic(pubTopic, pubMessage);

                        if (replyWhat != 0 && !status) {
                            android.os.Message replyMsg = android.os.Message.obtain(null, replyWhat);
                            Bundle replyData = new Bundle();
                            replyData.putBoolean("status", status);
                            replyMsg.setData(replyData);

                            msg.replyTo.send(replyMsg);
                        }

                        break;
                    case MSG_RECONNECT_TO_BROKER:
                        // Only acts while disconnected. Otherwise an ongoing or finished connect
                        // job is left alone.
                        if (!isAlreadyConnected()) {
                            // The thread of the earlier connect ends once its work is done.
                            mServiceLooper.quitSafely();
                            // A new thread and handler are needed because a quit Looper takes no
                            // more messages. The empty message starts the connect loop again.
                            HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            thread.start();
                            mServiceLooper = thread.getLooper();
                            mServiceHandler = new ServiceHandler(mServiceLooper);
                            mServiceHandler.sendEmptyMessage(0);
                        }
                        break;
                    case MSG_PUBLISH_NOTIFICATION_TO_TOPIC:  //SEND KDS notification message
                        String notiTopic = msg.getData().getString("topic");
                        String notiMessage = msg.getData().getString("message");
                        // Uses the MqttMessage defaults rather than defQOS, and sends no reply
                        // either way. The string is encoded with the platform default charset.
                        MqttMessage mqttMessage = new MqttMessage(notiMessage.getBytes());
                        mqttClient.publish(notiTopic, mqttMessage);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                android.util.Log.d(TAG, "IncomingHandler", e);
            }
        }
    }

    // Unless a client is connected, reads the broker URL from preferences and builds a new client,
    // then blocks until the connect finishes. It always ends with sendMqttStatus, which adds 5 s.
    public boolean connectToBroker() {
        boolean connected;
        // A connected client is kept: a second one with the same id would make the broker drop it.
        if (isAlreadyConnected()) {
            sendMqttStatus(true);
            return true;
        }
        try {
            // The URL is read again on every attempt, so a changed broker setting takes effect at
            // the next connect.
            SharedPreferences pref = getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
            BROKER_URL = pref.getString(ConfigManager.PREF_MQTT_BROKER_URL, ConfigManager.DEF_MQTT_BROKER_URL);
            // Each attempt makes a new client with the same client id. MemoryPersistence keeps
            // in-flight QoS state only for the life of the process.
            mqttClient = new MqttAsyncClient(BROKER_URL, generateClientId(),new MemoryPersistence());
            android.util.Log.d(TAG, "start to connect broker : " + BROKER_URL);

            mqttConnectOptions = new MqttConnectOptions();

            // The number of seconds between sending PING commands to the broker for the purposes of determining if the connection has silently dropped.
            mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);
            // The callback is set before connect, so connectionLost and messageArrived reach
            // MQTTPushCallBack from the first moment.
            mqttClient.setCallback(mPushCallBack);

            IMqttToken connectToken = mqttClient.connect(mqttConnectOptions);
            // Blocks the calling thread, which is the handler thread or the callback thread in
            // connectionLost, and throws MqttException if the connect fails.
            connectToken.waitForCompletion();
            connected = true;
        } catch (MqttException e) {
            android.util.Log.e(TAG, "connect broker " + e.toString());

            connected = isAlreadyConnected();
        }

        sendMqttStatus(connected);
        return connected;
    }

    private boolean isAlreadyConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    // Gives every topic defQOS, then delegates to the two-array form.
    public void subscribeToTopic(String[] topicName) {
        int[] qualitiesOfService = new int[topicName.length];

        for( int i = 0; i < topicName.length; ++i ) {
            qualitiesOfService[i] = defQOS;
        }

        subscribeToTopic(topicName, qualitiesOfService);
    }

    // When the client is not connected, this only logs and leaves the topic field unchanged.
    public synchronized void subscribeToTopic(String[] topicName, int[] qualitiesOfService) {

        if (!isAlreadyConnected()) {
            android.util.Log.e(TAG, "Unable to subscribe as we are not connected");
        } else {
            try {
                // The field is updated before the broker call, so it already lists the new topics
                // even if subscribe then throws.
                topic =  Utils.unique(Utils.concat(topic,topicName));
                android.util.Log.d(TAG, "TOPIC subscribed");
                for (String T : topic) {
                    android.util.Log.d(TAG, T);
                }
                // Only the topics passed in are sent to the broker, not the whole merged list.
                mqttClient.subscribe(topicName, qualitiesOfService);
                android.util.Log.d(TAG,"subscribe");

                // update the displayed tickets
                MQTTUIMessenger.getInstance().publishUpdateTickets();
            } catch (IllegalArgumentException e) {
                android.util.Log.e(TAG, "subscribe failed - illegal argument", e);
            } catch (MqttException e) {
                android.util.Log.e(TAG, "subscribe failed - MQTT exception", e);
            } catch (Exception e) {
                android.util.Log.e(TAG, "subscribe failed", e);
            }
        }
    }

    public synchronized void unsubscribeToTopic(String[] topicName) {
        if (!isAlreadyConnected()) {
            android.util.Log.e(TAG, "Unable to unsubscribe as we are not connected");
        } else {
            try {
                // The field is pruned before the broker call, just as in subscribeToTopic.
                topic =  Utils.removeAllMatch(topic,topicName);
                android.util.Log.d(TAG, "TOPIC subscribed");
                for (String T : topic) {
                    android.util.Log.d(TAG, T);
                }
                mqttClient.unsubscribe(topicName);
                android.util.Log.d(TAG,"unsubscribe");

            } catch (IllegalArgumentException e) {
                android.util.Log.e(TAG, "unsubscribe failed - illegal argument", e);
            } catch (MqttException e) {
                android.util.Log.e(TAG, "unsubscribe failed - MQTT exception", e);
            } catch (Exception e) {
                android.util.Log.e(TAG, "unsubscribe failed", e);
            }

        }
    }

    // Picks out every current topic whose text contains "table", for example "wo/kds/table5/", and
    // unsubscribes them in one call. Nothing is sent when none match.
    public void unsubscribeAllTables() {
        ArrayList<String> tableTopics = new ArrayList<>();

        for (String t : topic) {
            if (t.contains("table")) {
                tableTopics.add(t);
            }
        }

        if (tableTopics.size() > 0) {
            unsubscribeToTopic(tableTopics.toArray(new String[tableTopics.size()]));
        }
    }

    @SuppressLint("DefaultLocale")
    private String generateClientId() {
        // ANDROID_ID is upper-cased with the default locale and cut to MAX_MQTT_CLIENTID_LENGTH
        // characters. A 30-character id keeps its first 22, and a 16-character id is used as is.
        if (mqttClientId == null) {
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            mqttClientId = android_id.toUpperCase(Locale.getDefault());
            if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH)
                mqttClientId = mqttClientId.substring(0, MAX_MQTT_CLIENTID_LENGTH);
        }
        return mqttClientId;
    }

    // Returns true only when delivery finished within the wait. A delivery that takes longer than
    // 1000 ms returns false even though it may still complete later.
    public boolean publishToTopic(String topic, String message) {
        if (!isAlreadyConnected()) {
            android.util.Log.e(TAG, "Unable to publish as we are not connected");
        } else {
            try {
                android.util.Log.d(TAG, "publish start");

                // Sent at defQOS with retained false. The message is encoded with the platform
                // default charset.
                IMqttDeliveryToken token = mqttClient.publish(topic, message.getBytes(), defQOS, false, null, null);
                token.waitForCompletion(1000);

                android.util.Log.d(TAG, "publish complete");
                return token.isComplete();
            } catch (IllegalArgumentException e) {
                android.util.Log.e(TAG, "publish failed - illegal argument", e);
            } catch (MqttException e) {
                android.util.Log.e(TAG, "publish failed - MQTT exception", e);
            } catch (Exception e) {
                android.util.Log.d(TAG, "publish failed", e);
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
    	// Set first so a running connect loop stops after its current attempt. quit then drops any
    	// jobs still queued on the handler thread.
    	isDestroy = true;
        mServiceLooper.quit();
        if (!isAlreadyConnected()){
            android.util.Log.e(TAG, "Unable to disconnect as we are not connected");
        } else {
            try {
                // A quiesce timeout of 0 disconnects without waiting for in-flight work to finish.
                mqttClient.disconnect(0);
                Toast.makeText(MQTTService.this, "mqtt disconnect", Toast.LENGTH_SHORT).show();
                android.util.Log.d(TAG, "mqtt disconnect");
            } catch (MqttException e) {
                Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
                android.util.Log.e(TAG, "Something went wrong!", e);
            }
        }
    }

    // Called after every connect attempt. Any exception, including an interrupted sleep, is
    // swallowed, and then no status is sent.
    public void sendMqttStatus(boolean status) {
        try {
            // Sleeps 5 s on the caller's thread before every status report.
            Thread.sleep(5000);
            Bundle data = new Bundle();
            data.putBoolean("status", status);
            sendMessageToUI(MQTTUIMessenger.MQTT_ACTION_STATUS, data);
        }
        catch (Exception e)
        {
        }
    }

}
