/*
 * Holds one shared list of topic strings and refills it from a JSON file keyed by the device's
 * Android ID. The list is created lazily and reused, so a reference obtained from getTopicList
 * sees each later refill. Refilling always clears the list first, so a missing file or an ID
 * absent from the file leaves it empty.
 */
package com.fenletor.gokds.common;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicHelper{
	private static final String TAG = TopicHelper.class.getSimpleName();
	private static List<String> topicList;
	
	/**
	 * Lazily creates the single Vector, whose methods are synchronized, and returns the same
	 * instance on every call.
	 */
	public static List<String> getTopicList() {
		if(topicList == null) {
			topicList= new Vector<String>();
		}
		
		return topicList;
	}
	
	/**
	 * Loads the printer topics listed for this device's Android ID in the topic file.
	 */
	public static void setTopicList(Context context) {
		topicList = getTopicList();
		topicList.clear();
		try {
			File file = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.TOPIC_FILE_NAME);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				String jsonStr = null;
				try {
					FileChannel fc = fis.getChannel();
					// Maps the whole file read-only and decodes it with the platform default
					// charset.
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					jsonStr = Charset.defaultCharset().decode(bb).toString();
				} finally {
					fis.close();
				}
				String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				JSONObject fileJSONObj = new JSONObject(jsonStr);
				// The expected shape is {"<android id>": {"printers": ["a", "b"]}}, which adds "a"
				// then "b".
				if (fileJSONObj.has(android_id)) {
					JSONObject serialJSONObj = fileJSONObj.getJSONObject(android_id);
					JSONArray topicsJSONArr = serialJSONObj.getJSONArray("printers");
					for (int i = 0; i < topicsJSONArr.length(); i++) {
						String topic = topicsJSONArr.getString(i);
						topicList.add(topic);
					}
				}
			}
		} catch (Exception e) {
			// Errors are only printed, so entries added before a failure inside the loop stay in
			// the list.
			e.printStackTrace();
		}
	}
}
