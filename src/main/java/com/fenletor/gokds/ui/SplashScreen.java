/*
 * Runs the start-up sequence before the app's main screen opens. onCreate hides the system bars,
 * creates the project folders and reads the settings mode. It then starts a worker thread with its
 * own Looper that installs the last matching wificonfig XML from Downloads, configures and enables
 * Wi-Fi, and chooses the server URL. If the URL changed or a needed file is missing, the files are
 * downloaded: success schedules a relaunch and exits, while failure or cancel moves the downloaded
 * files into place and runs InitCheckAsync. Otherwise InitCheckAsync is started on the UI thread.
 * It loads the configuration and topics (and the wait path in mode 5), then opens WaitActivity for
 * mode 5 or MainActivity for any other mode.
 */
package com.fenletor.gokds.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenletor.gokds.R;
import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.ResponseListener;
import com.fenletor.gokds.common.TopicHelper;
import com.fenletor.gokds.common.Utils;
import com.fenletor.gokds.common.WaitListHelper;
import com.fenletor.gokds.download.DownloadFileTask;
import com.fenletor.gokds.download.DownloadTask;
import com.fenletor.gokds.network.WifiHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * display splash screen
 *
 */
public class SplashScreen extends Activity {
	static final String TAG = SplashScreen.class.getSimpleName();

	protected int _splashTime = 5000;

	/**
	 * Created once in onCreate; an AsyncTask instance can execute only once, and only one of the
	 * download callbacks or the direct path ever reaches its execute call.
	 */
	private InitCheckAsync initCheckTask = null;

	/**
	 * Parsed from the settings_mode preference string with default "1"; 5 selects wait-list mode
	 * (extra mapping file, WaitListHelper, WaitActivity), and a non-numeric value makes parseInt
	 * throw here.
	 */
	int settingsMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide status/navigation bar and back/recent button
		Utils.setCombinedBarVisibility(false);

		setContentView(R.layout.activity_splash);

		initCheckTask = new InitCheckAsync();
		// create project folder
		ConfigManager.initProjectFolders();

		SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
		settingsMode = Integer.parseInt(defPref.getString(getString(R.string.settings_mode), "1"));


		// checking wifi network
		Thread initThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Toast.makeText needs a Looper on the calling thread; the matching Looper.loop at
				// the end keeps this thread processing messages instead of ending.
				Looper.prepare();
				final String wificonfigfileName = "wificonfig";

				// Matches "wificonfig.xml" or a name with digits and hyphens before ".xml", such
				// as "wificonfig2-1.xml".
				File[] wificonfigfiles = Utils.listFilesMatching(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), wificonfigfileName + "([0-9-]+|).xml");

				if (wificonfigfiles.length > 0) {
					Log.d(TAG, "wificonfig found!");

					for (File f : wificonfigfiles) {
						Log.d(TAG, f.getAbsolutePath());
					}
					// always use the last one
					File s = wificonfigfiles[ wificonfigfiles.length - 1 ];
					File d = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
					// Moving the file out of Downloads, rather than copying it, keeps the same
					// file from being applied again on the next start.
					s.renameTo(d);
				}

				// Network and channel mapping are set first; the stored configurations are added
				// only when no network is available.
				WifiHelper.setWifiNetwork();
				WifiHelper.setChannelMapping(getResources());

				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (!Utils.isNetworkAvailable(getApplicationContext())) {
					WifiHelper.addWifiConfigures(wifiManager);
					//wait for the system response to the wifi config update
					try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
				}

				// True means the device is already on Wi-Fi; an exception during the check also
				// sets it, which skips turning Wi-Fi on.
				boolean checkWifi = false;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				try {
					// check whether already connected to a wifi network
			        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			            checkWifi = true;
			        }
				} catch (Exception e) {
					Log.e(TAG, "check wifi", e);
					checkWifi = true;
				}

				if (!checkWifi) {
					Log.d(TAG, "turn on wifi");
					wifiManager.setWifiEnabled(true);
					// At most 10 s: Wi-Fi that cannot be turned on does not hold the start.
					for (int i = 0; i < 100 && !wifiManager.isWifiEnabled(); i++) {
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
					}

					// The connection wait runs only if some network was active before Wi-Fi was
					// enabled; it ends once no network is active or the active one is connected.
					if (networkInfo != null) {
						Log.d(TAG, "connecting to wifi");
						// The network is asked again each time: networkInfo is a snapshot.
						while (cm.getActiveNetworkInfo() != null && !cm.getActiveNetworkInfo().isConnected()) {
							try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
						}
					}
				}


				// set download url
				SharedPreferences configPref = getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
				SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
				SharedPreferences.Editor confEditor = configPref.edit();
				SharedPreferences.Editor defEditor = defPref.edit();

				// When true, the URL from preferences is kept; when false, the server is derived
				// from the device's own IP address.
				boolean localSettings = defPref.getBoolean(getString(R.string.pref_useLocalSettings), false);
				String prefDownloadUrl = defPref.getString(getString(R.string.pref_serverDownloadUrl), getString(R.string.def_serverDownloadUrl));
				// Read before the write below, so comparing it with newDownloadUrl shows whether
				// the server changed since the last start.
				String confDownloadUrl = configPref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, getString(R.string.def_serverDownloadUrl));
				String newDownloadUrl = prefDownloadUrl;

				Log.d(TAG, "downloadUrl : " + newDownloadUrl);
				if (!localSettings) {
					// use host .235 of the local subnet as the server
					if (Utils.isNetworkAvailable(SplashScreen.this)) {
						String ip = WifiHelper.getLocalIpAddress();
						if (ip != null && !ip.isEmpty()) {
							String tempUrl = "http://"+ip.replaceFirst(".[0-9]+$", ".235");

							Log.d(TAG, String.format("tempUrl : %1$s", tempUrl));
							newDownloadUrl = tempUrl;
						}
					}
				}
				// Both stores get the same URL: ConfigManager reads the private config
				// preferences, and MainApplication's crash sender reads the default preferences.
				confEditor.putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, newDownloadUrl).commit();
				defEditor.putString(getString(R.string.pref_serverDownloadUrl), newDownloadUrl).commit();

				Toast.makeText(getApplicationContext(), "Connected to " + newDownloadUrl, Toast.LENGTH_LONG).show();


				File topicFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.TOPIC_FILE_NAME);
				File configFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.CONFIG_FILE_NAME);
				File ipConfigFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.IP_CONFIG_FILE_NAME);
				File waitMappingFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WAIT_MAPPING_FILE_NAME);

				// "&&" binds tighter than "||", so the last condition means mode 5 with a missing
				// wait-mapping file; the other files are needed in every mode.
				if (!confDownloadUrl.equals(newDownloadUrl) ||
						!configFile.exists() ||
						!topicFile.exists() ||
						!ipConfigFile.exists() ||
						settingsMode == 5 && !waitMappingFile.exists()) {

					// Reads back the URL just committed, so the files are fetched from
					// newDownloadUrl.
					String serverUrl = configPref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL,
						ConfigManager.DEF_SERVER_DOWNLOAD_URL);
					String serverDownloadFolder = configPref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_FOLDER,
							ConfigManager.DEF_SERVER_DOWNLOAD_FOLDER);

					final ArrayList<DownloadTask> downloadTaskArrayList = new ArrayList<DownloadTask>();
					downloadTaskArrayList.add(new DownloadTask(serverUrl+serverDownloadFolder+ConfigManager.CONFIG_FILE_NAME, ""));
					downloadTaskArrayList.add(new DownloadTask(serverUrl+serverDownloadFolder+ConfigManager.IP_CONFIG_FILE_NAME, ""));
					downloadTaskArrayList.add(new DownloadTask(serverUrl+serverDownloadFolder+ConfigManager.TOPIC_FILE_NAME, ""));
					if (settingsMode == 5) {
						downloadTaskArrayList.add(new DownloadTask(serverUrl+serverDownloadFolder+ConfigManager.WAIT_MAPPING_FILE_NAME, ""));
					}

					final DownloadTask[] downloadTaskList = downloadTaskArrayList.toArray(new DownloadTask[downloadTaskArrayList.size()]);

					DownloadFileTask downloadFileTask = new DownloadFileTask(SplashScreen.this, null, false);
					downloadFileTask.setResponseListener(new ResponseListener() {
						@Override
						public void responseSuccessfully() {

							// Each downloaded file replaces its destination; after the restart,
							// the URL matches and the files exist, so the next run goes straight
							// to InitCheckAsync.
							for (int i=0; i<downloadTaskList.length; i++) {
								File dl = new File(downloadTaskList[i].downloadingPath);
								File f = new File(downloadTaskList[i].destinationPath);
								Log.d(TAG, "replace file to : " + f.getAbsolutePath());
								dl.renameTo(f);
							}

							Intent mStartActivity = new Intent(SplashScreen.this, SplashScreen.class);
				            int mPendingIntentId = 123456;
				            // FLAG_CANCEL_CURRENT replaces any pending relaunch registered with
				            // this request code; the alarm fires 100 ms later, after System.exit
				            // has ended this process.
				            PendingIntent mPendingIntent = PendingIntent.getActivity(SplashScreen.this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				            AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
				            System.exit(0);
						}

						@Override
						public void responseFailed(String note) {
							// Failure still moves whatever files arrived into place and continues
							// initialisation; renameTo on a file that was never downloaded returns
							// false and changes nothing.
							for (int i=0; i<downloadTaskList.length; i++) {
								File dl = new File(downloadTaskList[i].downloadingPath);
								File f = new File(downloadTaskList[i].destinationPath);
								Log.d(TAG, "replace file to : " + f.getAbsolutePath());
								dl.renameTo(f);
							}

							initCheckTask.execute();
						}

						@Override
						public void onCancelled() {
							// Cancel is handled like a failure.
							for (int i=0; i<downloadTaskList.length; i++) {
								File dl = new File(downloadTaskList[i].downloadingPath);
								File f = new File(downloadTaskList[i].destinationPath);
								Log.d(TAG, "replace file to : " + f.getAbsolutePath());
								dl.renameTo(f);
							}
							initCheckTask.execute();
						}
					});
					downloadFileTask.execute(downloadTaskList);
				}
				else {
					// Initialization task
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initCheckTask.execute();
						}
					});
				}


				// Blocks this worker thread for the rest of the process's life, handling the
				// messages posted to its Looper.
				Looper.loop();
			}});
		initThread.start();


	      //show the splash screen with fade in and out effect
	      final ImageView splash = (ImageView) findViewById(R.id.splash);
	      // Each fade lasts 2000 ms and its end starts the other one, beginning with fadeout, so
	      // the image keeps pulsing until the activity finishes.
	      final Animation fadein = new AlphaAnimation(0.0f,1.0f);
	      final Animation fadeout = new AlphaAnimation(1.0f,0.0f);

	      fadein.setDuration(2000);
	      fadein.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				splash.startAnimation(fadeout);
			}
	      });

	      fadeout.setDuration(2000);
	      fadeout.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				splash.startAnimation(fadein);
			}
	      });

	      splash.startAnimation(fadeout);
	}


	/**
	 * A background task that will process the configuration files
	 *
	 */
	public class InitCheckAsync extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the calling (main) thread before doInBackground, so the configuration is
			// loaded before topics are read.
			ConfigManager cm = new ConfigManager(SplashScreen.this);
			cm.InitConfig();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// set up topic list from file
			TopicHelper.setTopicList(getApplicationContext());

			if (settingsMode == 5) {
				WaitListHelper.instance.setWaitPath(getApplicationContext());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stored only on normal completion; a cancelled run skips this flag.
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
				.putBoolean("initialized", true).commit();

			// determine next activity by settings mode
			Class<?> activityClass;
			switch(settingsMode) {
				case 5: activityClass = WaitActivity.class; break;
				default: activityClass = MainActivity.class;
			}
			Intent i = new Intent(getBaseContext(), activityClass);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Finishing first removes the splash screen from the back stack, so Back from the next
			// activity does not return to it.
			finish();
			startActivity(i);

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// determine next activity by settings mode
			Class<?> activityClass;
			switch(settingsMode) {
				case 5: activityClass = WaitActivity.class; break;
				default: activityClass = MainActivity.class;
			}
			Intent i = new Intent(getBaseContext(), activityClass);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			finish();
			startActivity(i);
		}

	}
}
