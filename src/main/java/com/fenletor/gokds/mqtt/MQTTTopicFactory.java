/*
 * Persists the MQTT topic list in the default SharedPreferences and exposes it through one lazily
 * created, process-wide instance. getInstance rebinds prefs to the given context on every call, so
 * it must be called before any other method. appendTopic and removeTopic read the stored list,
 * merge or strip it with Utils, and write it back, while setTopic overwrites it. Storage is a set,
 * so duplicates collapse and order is not kept.
 */
package com.fenletor.gokds.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fenletor.gokds.common.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MQTTTopicFactory {
    /**
     * Volatile so the double-checked creation in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile MQTTTopicFactory instance = null;
    private final static String TAG = MQTTTopicFactory.class.getSimpleName();
    public final static String PREF_MQTT_TOPICS = "mqttTopics";
    private SharedPreferences prefs;

    public static MQTTTopicFactory getInstance(Context context) {

        // double-checked lazy creation of the shared instance
        if (instance == null) {

            synchronized (MQTTTopicFactory.class) {

                if (instance == null)
                    instance = new MQTTTopicFactory();
            }
        }

        // Reassigned on every call, so the last context passed in decides which preferences file
        // is used.
        instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return instance;
    }

    private void saveTopic(String[] topic) {
        putStringSet(PREF_MQTT_TOPICS, topic);

        android.util.Log.d(TAG, "TOPIC subscribed");
        for (String T : topic) {
            android.util.Log.d(TAG, T);
        }
    }

    public void appendTopic(String[] topic) {
        for (String T : topic) {
            android.util.Log.d(TAG,"append " + T);
        }

        String[] curTopic =  getTopic();
        curTopic = Utils.unique(Utils.concat(curTopic, topic));
        saveTopic(curTopic);
    }

    public void removeTopic(String[] topic) {
        for (String T : topic) {
            android.util.Log.d(TAG, "remove " + T);
        }

        String[] curTopic =  getTopic();
        curTopic = Utils.removeAllMatch(curTopic, topic);
        saveTopic(curTopic);
    }

    /**
     * Returns an empty array when nothing has been saved yet.
     */
    public String[] getTopic() {
        Set<String> topicSet = getStringSet(PREF_MQTT_TOPICS);
        return topicSet.toArray(new String[topicSet.size()]);
    }

    public void setTopic(String[] topic) {
        for (String T : topic) {
            android.util.Log.d(TAG,"set " + T);
        }

        saveTopic(topic);
    }

    public Set<String> getStringSet(String key) {
        Set<String> topicSet = new HashSet<String>();

        // From API 11 a native string set is used. Older devices store a count plus indexed keys,
        // such as "mqttTopics_size" = 2, "mqttTopics_0" and "mqttTopics_1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            topicSet = prefs.getStringSet(key, new HashSet<String>());
        } else {
            int size = prefs.getInt(key + "_size", 0);
            for (int i = 0; i < size; i++) {
                topicSet.add(prefs.getString(key + "_" + i, ""));
            }
        }

        return topicSet;
    }

    public void putStringSet(String key, String[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Set<String> stringSet = new HashSet<String>(Arrays.asList(value));
            // commit writes synchronously, so a getTopic call that follows sees the new set.
            prefs.edit().putStringSet(key, stringSet).commit();
        } else {
            // The old indexed keys are removed first, so a shorter list leaves no stale entries.
            // With 3 stored and 2 new, _0 to _2 are removed, then _size=2, _0 and _1 are written.
            int size = prefs.getInt(key + "_size", 0);
            for (int i = 0; i < size; i++) {
                prefs.edit().remove(key + "_" + i).commit();
            }

            prefs.edit().putInt(key + "_size", value.length).commit();
            for (int i = 0; i < value.length; i++) {
                prefs.edit().putString(key + "_" + i, value[i]).commit();
            }
        }
    }

}
