/*
 * Holds the app's path and preference-key constants, imports JSON config files from external
 * storage into the named SharedPreferences, and runs the app's self-update check. Constructing an
 * instance stores the Context in a static field and imports config.json, then config-ip.json.
 * InitConfig relies on that field. The update check fetches a revision file on a background thread
 * and compares its versionCode with the installed one. When a download is needed, DownloadFileTask
 * fetches the APK, and its listener checks the version and signature before installing through a
 * root shell or the system package installer. An ExecuteTimeoutReceiver alarm, armed at the end of
 * setup, tears the whole sequence down if it is still running when the alarm fires.
 */
package com.fenletor.gokds.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;
import com.fenletor.gokds.R;
import com.fenletor.gokds.download.DownloadFileTask;
import com.fenletor.gokds.download.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Finals]
    ////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = ConfigManager.class.getSimpleName();

    public static final boolean DEBUG_MODE = false;

    public static final int DOWNLOAD_RETRY_COUNT = 6;
    public static final int ASYNC_WEBSERVICE_CALL_TIMEOUT = 10000;

    /**
     * 10 * 60 * 1000 = 600,000, which is ten minutes if read as milliseconds.
     */
    public static final int APK_VERSION_CHECKER_TIMER_INTERVAL = 10 * 60 * 1000;

    /**
     * Evaluated once at class load; every local directory constant below is built on this external
     * storage root.
     */
    public static final String LOCAL_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String LOCAL_PROJECT_FOLDER = File.separator + "goMenu";
    /**
     * The external storage root followed by "/goMenu"; the config JSON files and the apk and dl
     * folders all live under it.
     */
    public static final String LOCAL_PROJECT_DIR = LOCAL_BASE_DIR + LOCAL_PROJECT_FOLDER;

    public static final String LOCAL_APK_FOLDER = File.separator + "apk";
    /**
     * Local folder for the update APK: the project directory followed by "/apk".
     */
    public static final String LOCAL_APK_DIR = LOCAL_PROJECT_DIR + LOCAL_APK_FOLDER;
    /**
     * On the server this folder sits under the configured download folder. With the default
     * folder, the APK URL path becomes "/data/goKDS_apk/goKDS.apk".
     */
    public static final String REMOTE_APK_FOLDER = File.separator + "goKDS_apk";

    public static final String LOCAL_FONTS_DIR = LOCAL_PROJECT_DIR + File.separator + "fonts";

    /**
     * File names start with a separator so they can be appended straight to a directory path, as
     * in LOCAL_APK_DIR + APK_FILE_NAME.
     */
    public static final String APK_FILE_NAME = File.separator + "goKDS.apk";
    public static final String REVISION_FILE_NAME = File.separator + "revision.txt";

    public static final String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
    public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + LOCAL_DOWNLOAD_FOLDER;

    /**
     * Read by convertConfig; config-ip.json is read by convertConfigIP. All four JSON names below
     * are deleted together by removeFiles.
     */
    public static final String CONFIG_FILE_NAME = File.separator + "config.json";
    public static final String IP_CONFIG_FILE_NAME = File.separator + "config-ip.json";
    public static final String TOPIC_FILE_NAME = File.separator + "topics.json";
    public static final String WAIT_MAPPING_FILE_NAME = File.separator + "bot-mapping.json";
    public static final String WIFI_CONFIG_FILE_NAME = File.separator + "wificonfig.json";

    //endregion

    /////////////////////////////////////////////////////////////////////////////////////
    //region [Preference entries]
    /////////////////////////////////////////////////////////////////////////////////////

    public static String PREF_NAME = "goKDS";

    /**
     * The named preference file is opened in private mode by every reader and writer in this
     * class.
     */
    public static int PRIVATE_MODE = Context.MODE_PRIVATE;

    /**
     * Written from config-ip.json by convertConfigIP; the default URL is not used in this class.
     */
    public static String PREF_MQTT_BROKER_URL = "mqttBrokerUrl";    // MQTT
    public static String DEF_MQTT_BROKER_URL = "tcp://10.0.0.235:1883";

    public static String PREF_USE_MQTT = "useMqtt";

    /**
     * Read with its default when building the revision and APK URLs in checkApplicationUpdate.
     */
    public static String PREF_SERVER_DOWNLOAD_URL = "serverDownloadUrl";    // Server url
    public static String DEF_SERVER_DOWNLOAD_URL = "http://10.0.0.235";

    /**
     * Written by InitConfig from the default preferences and read in checkApplicationUpdate to
     * build both remote URLs.
     */
    public static String PREF_SERVER_DOWNLOAD_FOLDER = "serverDownloadFolder";  // Folder
    public static String DEF_SERVER_DOWNLOAD_FOLDER = File.separator + "data";

    public static String PREF_SCHEDULE_PING_INTERVAL = "schedulePingInterval";
    /**
     * Stored with putLong by convertConfig, so readers must use getLong for this key.
     */
    public static long DEF_SCHEDULE_PING_INTERVAL = 15;

    public static String PREF_NUM_PER_TICKET_LIST = "kdsNumPerTicketList"; // count
    public static int DEF_NUM_PER_TICKET_LIST = 10;

    public static String PREF_NUM_PER_GROUP_LIST = "kdsNumPerGroupList"; // count
    public static int DEF_NUM_PER_GROUP_LIST = 6;

    public static String PREF_MAX_QUANTITY_PER_GROUP = "kdsMaxQuantityPerGroup"; // count
    public static int DEF_MAX_QUANTITY_PER_GROUP = 15;

    public static String PREF_GROUP_ONE_TOUCH = "groupOneTouchMode"; // boolean
    public static boolean DEF_GROUP_ONE_TOUCH = false;

    /**
     * Not stored itself; it is the config entry name that carries the time1 and time2 values
     * written under the two keys below.
     */
    public static String PREF_TIME_STATUS = "kdsTimeStatus";
    public static String PREF_TIME_STATUS_1 = "timeStatus1"; // milliseconds
    public static String PREF_TIME_STATUS_2 = "timeStatus2"; // milliseconds
    public static int DEF_TIME_STATUS_1 = 600;
    public static int DEF_TIME_STATUS_2 = 300;

    public static String PREF_MAX_MODIFIERS_PER_LINE = "kdsMaxModifiersPerLine";
    public static int DEF_MAX_MODIFIERS_PER_LINE = 4;

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Variables]
    ////////////////////////////////////////////////////////////////////////////////////

    private static Context mContext;

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Constructor]
    ////////////////////////////////////////////////////////////////////////////////////

    public ConfigManager(Context context) {
        // The field is static, so constructing another instance replaces the Context that
        // InitConfig and the import methods use.
        mContext = context;

        // The imports run on every construction. A file that is still present is re-applied over
        // whatever the preferences currently hold.
        convertConfig();
        convertConfigIP();
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [configuration from json]
    ////////////////////////////////////////////////////////////////////////////////////

    private void convertConfig() {
        // Reads the project directory's config.json and copies known entries into the named
        // preferences. Entries with unknown names are ignored.
        File UpdateConfigFile = new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME);

        // A missing file is only logged; the stored preferences keep their current values.
        if (! UpdateConfigFile.exists()) {
            Log.d(TAG, "Config file not found");
        }
        else {
            try {
                FileInputStream stream = new FileInputStream(UpdateConfigFile);
                String jsonStr = null;

                try {
                    FileChannel fc = stream.getChannel();
                    // Maps the whole file read-only and decodes it with the platform's default
                    // charset into one string.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                    jsonStr = Charset.defaultCharset().decode(bb).toString();
                }
                finally {
                    // Closing the stream in finally releases the file even if mapping fails. The
                    // mapping and the decoded string stay usable after the close.
                    stream.close();
                }

                // Expected shape: {"configs": {"config": [{"name": ..., "content": ...}, ...]}},
                // where each entry is matched by its name.
                JSONObject rootJSONObj = new JSONObject(jsonStr);
                JSONObject configsJSONObj = rootJSONObj.getJSONObject("configs");
                JSONArray configJSONArr = configsJSONObj.getJSONArray("config");

                // Edits pile up in one editor and are written only by the commit after the loop. A
                // missing key, a wrong type or bad JSON jumps to the catch, so none of that file's
                // entries are saved.
                SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();

                for (int j = 0; j < configJSONArr.length(); j++) {
                    JSONObject obj = configJSONArr.getJSONObject(j);

                    // If the same name appears twice, the later entry's value overwrites the
                    // earlier one in the editor before the commit.
                    String itemName = obj.getString("name");

                    if (itemName.equals(PREF_SCHEDULE_PING_INTERVAL)) {
                        editor.putLong(PREF_SCHEDULE_PING_INTERVAL, obj.getLong("content"));
                    }
                    else if (itemName.equals(PREF_NUM_PER_TICKET_LIST)) {
                        editor.putInt(PREF_NUM_PER_TICKET_LIST, obj.getInt("content"));
                    }
                    else if (itemName.equals(PREF_NUM_PER_GROUP_LIST)) {
                        editor.putInt(PREF_NUM_PER_GROUP_LIST, obj.getInt("content"));
                    }
                    else if (itemName.equals(PREF_MAX_QUANTITY_PER_GROUP)) {
                        editor.putInt(PREF_MAX_QUANTITY_PER_GROUP, obj.getInt("content"));
                    }
                    else if (itemName.equals(PREF_GROUP_ONE_TOUCH)) {
                        editor.putBoolean(PREF_GROUP_ONE_TOUCH, obj.getBoolean("content"));
                    }
                    else if (itemName.equals(PREF_TIME_STATUS)) {
                        // This entry carries time1 and time2 instead of content, and both are
                        // multiplied by 1000 before being stored. For example, time1 10 is saved
                        // as 10000.
                        editor.putInt(PREF_TIME_STATUS_1, obj.getInt("time1") * 1000);
                        editor.putInt(PREF_TIME_STATUS_2, obj.getInt("time2") * 1000);

                        Log.d("Time", "TIME1: " + obj.getInt("time1") * 1000);
                        Log.d("Time", "TIME2: " + obj.getInt("time2") * 1000);
                    }
                    else if (itemName.equals(PREF_MAX_MODIFIERS_PER_LINE)) {
                        editor.putInt(PREF_MAX_MODIFIERS_PER_LINE, obj.getInt("content"));
                    }
                }

                // commit writes synchronously on the calling thread, so the values are on disk
                // when the constructor returns.
                editor.commit();
            }
            catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Same read-and-parse path as convertConfig, but only an entry named for the MQTT broker URL
     * is copied, as a string.
     */
    private void convertConfigIP() {
        File UpdateConfigFile = new File(LOCAL_PROJECT_DIR + IP_CONFIG_FILE_NAME);

        if (! UpdateConfigFile.exists()) {
            Log.d(TAG, "IP Config file not found");
        }
        else {
            try {
                FileInputStream stream = new FileInputStream(UpdateConfigFile);
                String jsonStr = null;

                try {
                    FileChannel fc = stream.getChannel();
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                    jsonStr = Charset.defaultCharset().decode(bb).toString();
                }
                finally {
                    stream.close();
                }

                JSONObject rootJSONObj = new JSONObject(jsonStr);
                JSONObject configsJSONObj = rootJSONObj.getJSONObject("configs");
                JSONArray configJSONArr = configsJSONObj.getJSONArray("config");

                SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();

                for (int j = 0; j < configJSONArr.length(); j++) {
                    JSONObject obj = configJSONArr.getJSONObject(j);

                    String itemName = obj.getString("name");

                    if (itemName.equals(PREF_MQTT_BROKER_URL)) {
                        editor.putString(PREF_MQTT_BROKER_URL, obj.getString("content"));
                    }
                }

                editor.commit();
            }
            catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Project directories]
    ////////////////////////////////////////////////////////////////////////////////////

    public static void initProjectFolders() {
        // mkdirs also creates any missing parents, so this creates the project directory as well
        // as dl.
        if (! new File(LOCAL_DOWNLOAD_DIR).exists())
            new File(LOCAL_DOWNLOAD_DIR).mkdirs();

        if (! new File(LOCAL_APK_DIR).exists())
            new File(LOCAL_APK_DIR).mkdirs();

        // Creates the public Downloads directory if its parent exists; the boolean result is
        // ignored.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Clear config and topic]
    ////////////////////////////////////////////////////////////////////////////////////
    public static void removeFiles() {
        // Deletes the four JSON files. A file that is already gone is skipped silently. The next
        // construction then finds no file and keeps the current preferences.
        new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME).delete();
        new File(LOCAL_PROJECT_DIR + IP_CONFIG_FILE_NAME).delete();
        new File(LOCAL_PROJECT_DIR + TOPIC_FILE_NAME).delete();
        new File(LOCAL_PROJECT_DIR + WAIT_MAPPING_FILE_NAME).delete();
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Init config]
    ////////////////////////////////////////////////////////////////////////////////////

    public void InitConfig() {
        // Needs the Context stored by the constructor. Copies the server download folder from the
        // default preferences, looked up under a key from resources, into the named preferences,
        // falling back to the resource default.
        Resources mRes = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(PREF_SERVER_DOWNLOAD_FOLDER, defPref.getString(mRes.getString(R.string.pref_serverDownloadFolder), mRes.getString(R.string.def_serverDownloadFolder)));

        editor.commit();
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [goService functions]
    ////////////////////////////////////////////////////////////////////////////////////

    public static void checkApplicationUpdate(Context context) {
        // A normal check: the download happens only if the server's revision is newer than the
        // installed one.
        checkApplicationUpdate(context, false);
    }

    /**
     * Returns true only if the archive parses, has signatures and has the given package name, and
     * if its set of signatures equals the installed package's set. Set comparison ignores order
     * and duplicates. It throws if the package is not installed.
     */
    private static boolean isSignedLikeInstalled(PackageManager pm, String archivePath, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0 || ! packageName.equals(archiveInfo.packageName)) {
            return false;
        }
        PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
    }

    /**
     * With forceDownload false, a background thread fetches the revision file and starts the
     * download only for a newer versionCode. With it true, the download starts at once and the
     * later version comparison is skipped. Either way the downloaded APK must be signed like the
     * installed app before it is installed.
     */
    public static void checkApplicationUpdate(final Context context, final boolean forceDownload) {
        try
        {
            Log.d(TAG, "checkApplicationUpdate");

            // The dialog is non-cancelable and is dismissed from the listener, thread or timeout
            // paths as they finish.
            final ProgressDialog checkUpdate = new ProgressDialog(context, 0);
            checkUpdate.setMessage("Checking update....");
            checkUpdate.setCancelable(false);
            checkUpdate.show();

            SharedPreferences configPref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);

            final String serverUrl = configPref.getString(PREF_SERVER_DOWNLOAD_URL, DEF_SERVER_DOWNLOAD_URL);
            final String serverFolder = configPref.getString(PREF_SERVER_DOWNLOAD_FOLDER, DEF_SERVER_DOWNLOAD_FOLDER);

            // The receiver registers itself here; stop() unregisters it.
            final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(context);

            // Server-relative APK path. With the default folder, "/data" + "/goKDS_apk" +
            // "/goKDS.apk" gives "/data/goKDS_apk/goKDS.apk", and the full URL is the server URL
            // followed by this path.
            final String apkUrl = serverFolder + ConfigManager.REMOTE_APK_FOLDER + ConfigManager.APK_FILE_NAME;

            // The installer reads the APK from this local path after the download and rename.
            final String apkPath = LOCAL_APK_DIR + APK_FILE_NAME;
            final String apkPathUri = "file://" + apkPath;

            // A single download: the full APK URL, paired with the local apk folder name.
            final DownloadTask[] downloadTaskList = new DownloadTask[] {
                    new DownloadTask(serverUrl + apkUrl, LOCAL_APK_FOLDER)
            };

            // The check dialog is handed to the download task.
            final DownloadFileTask mDownloadFileTask = new DownloadFileTask(context, checkUpdate, false);

            mDownloadFileTask.setResponseListener(new ResponseListener() {
                @Override
                public void responseSuccessfully() {
                    // Moves each finished download from its downloading path to its destination
                    // path. A failed rename is not detected here, but the existence check below
                    // then fails.
                    for (int i = 0; i < downloadTaskList.length; i++) {
                        File dl = new File(downloadTaskList[i].downloadingPath);
                        File f = new File(downloadTaskList[i].destinationPath);

                        Log.d(TAG, "replace file to : "+f.getAbsolutePath());

                        dl.renameTo(f);
                    }

                    try {
                        if (new File(apkPath).exists())
                        {
                            PackageManager mPackageManager = context.getPackageManager();
                            // Flags 0 are enough to read the archive's version code. If the file
                            // is not a package, this returns null and the NullPointerException is
                            // caught below.
                            PackageInfo dlPackageInfo = mPackageManager.getPackageArchiveInfo(apkPath, 0);
                            PackageInfo curPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), 0);

                            int dlPackageVersionCode = dlPackageInfo.versionCode;
                            final int curPackageVersionCode = curPackageInfo.versionCode;

                            // Without force, an APK whose versionCode is not above the installed
                            // one is skipped. For example, installed 12 and downloaded 12 is
                            // skipped, while a forced run with the same numbers goes on to the
                            // signature check.
                            if (! forceDownload && curPackageVersionCode >= dlPackageVersionCode)
                            {
                                Log.d(TAG,
                                        String.format("Current package is the latest version!\nCurrent Version : %1$s(%2$d)!", curPackageInfo.versionName, curPackageVersionCode));
                            }
                            else if (! isSignedLikeInstalled(mPackageManager, apkPath, context.getPackageName()))
                            {
                                Log.d(TAG, "Downloaded package does not match the installed package signature!");
                            }
                            else
                            {
                                // ROOT
                                if (RootTools.isRootAvailable()) {
                                    final ProgressDialog installProgress = new ProgressDialog(context, 0);
                                    try {
                                        installProgress.setMessage(context.getString(R.string.sys_updateApp_installing));
                                        installProgress.setCancelable(false);
                                        installProgress.show();

                                        // Both overrides dismiss the install dialog, whether the
                                        // shell command completes or is terminated.
                                        Command command = new Command(0, "su -c pm install -r -d " + apkPath) {

                                            @Override
                                            public void commandCompleted(int id, int exitcode) {
                                                super.commandCompleted(id, exitcode);

                                                if (installProgress != null) {
                                                    installProgress.dismiss();
                                                }
                                            }

                                            @Override
                                            public void commandTerminated(int id, String reason) {
                                                super.commandTerminated(id, reason);

                                                if (installProgress != null) {
                                                    installProgress.dismiss();
                                                }
                                            }
                                        };
                                        RootTools.runShellCommand(RootTools.getShell(true), command);

                                        // The app's own launch intent. flattenToString gives the
                                        // package/class form that "am start -n" expects.
                                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                                        Command command1 = new Command(0, "am start -n " + launchIntent.getComponent().flattenToString());
                                        RootTools.runShellCommand(RootTools.getShell(true), command1);
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                        installProgress.dismiss();
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                        installProgress.dismiss();
                                    } catch (RootDeniedException e) {
                                        e.printStackTrace();
                                        installProgress.dismiss();
                                    }
                                }
                                else {
                                    // Without root, the APK is handed to the system package
                                    // installer for the user to confirm. FLAG_ACTIVITY_NEW_TASK is
                                    // needed because the Context may not be an Activity.
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(apkPathUri), "application/vnd.android.package-archive");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }

                            // Cancels the timeout alarm and unregisters the receiver, whichever
                            // install branch ran, then closes the check dialog if it is still up.
                            executeTimeoutReceiver.stop();

                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                        }
                        else
                        {
                            Log.d(TAG, "APK not exist!");

                            executeTimeoutReceiver.stop();
                            checkUpdate.dismiss();
                        }
                    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                        // A file that is no package has no archive info.
                        Log.e(TAG, "", e);

                        executeTimeoutReceiver.stop();
                        checkUpdate.dismiss();
                    }
                }

                @Override
                public void responseFailed(String note) {
                    // Any download failure ends the check here, with the same cleanup as the other
                    // exits.
                    Log.d(TAG, "Update Fail! Apk not exist on server!");

                    executeTimeoutReceiver.stop();
                    checkUpdate.dismiss();
                }

                @Override
                public void onCancelled() {
                    executeTimeoutReceiver.stop();
                    checkUpdate.dismiss();
                }
            });

            // Looper.prepare gives this thread a message queue. Nothing is left for it once the
            // check is done, so the looper quits and Looper.loop at the end returns.
            final Thread checkUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    // Revision URL, for example the server URL followed by
                    // "/data/goKDS_apk/revision.txt" with the default folder.
                    final String URLName = serverUrl + serverFolder + REMOTE_APK_FOLDER + REVISION_FILE_NAME;

                    Log.d(TAG, URLName);
                    // If the revision file is reported missing, the check ends with no download;
                    // the dialog is closed and the timer is stopped.
                    if (! Utils.checkUrlExistable(URLName)) {
                        Log.d(TAG, URLName + " not exists!");

                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }

                        executeTimeoutReceiver.stop();
                    }
                    else {
                        Log.d(TAG, URLName + " exists!");

                        String json = Utils.getUrlResponse(URLName);

                        boolean needDownload = false;

                        try {
                            // The revision file must be a JSON object with an integer versionCode.
                            JSONObject jsonObject = new JSONObject(json);

                            int versionCode = jsonObject.getInt("versionCode");

                            final PackageManager mPackageManager = context.getPackageManager();

                            final PackageInfo curPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), 0);
                            int curPackageVersionCode = curPackageInfo.versionCode;

                            // Only a strictly higher remote versionCode triggers the download. For
                            // example, remote 13 against installed 12 downloads, while 12 against
                            // 12 does not.
                            if (versionCode > curPackageVersionCode) {
                                needDownload = true;
                            }

                            if (needDownload) {
                                // The download runs through the task's listener above, which
                                // handles cleanup from here on.
                                mDownloadFileTask.execute(downloadTaskList);
                            }
                            else
                            {
                                if (checkUpdate.isShowing()) {
                                    checkUpdate.dismiss();
                                }

                                executeTimeoutReceiver.stop();

                                Log.d(TAG, String.format("Current package is the latest version!\nCurrent Version : %1$d(%2$s)!", curPackageVersionCode, curPackageInfo.versionName));
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "parse json error", e);

                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(TAG, "get package error", e);

                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                        }
                        catch (NullPointerException e) {
                            Log.e(TAG, "parse json error", e);

                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                        }

                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }
            });

            // A forced run skips the revision check and starts the download from the calling
            // thread.
            if (forceDownload)
            {
                mDownloadFileTask.execute(downloadTaskList);
            }
            else {
                checkUpdateThread.start();
            }

            // The listener is attached before setTimeout arms the alarm, so the alarm's broadcast
            // always finds it. It closes the dialog, cancels a running download, interrupts the
            // check thread and stops the receiver.
            executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
                @Override
                public void onTimeout() {
                    try {
                        if (checkUpdate.isShowing())
                        {
                            checkUpdate.dismiss();
                        }
                        // Only a running task is cancelled; its progress dialog, if it shows one,
                        // is dismissed first.
                        if (mDownloadFileTask.getStatus() == AsyncTask.Status.RUNNING)
                        {
                            if (mDownloadFileTask.progressDialog != null && mDownloadFileTask.progressDialog.isShowing())
                            {
                                mDownloadFileTask.progressDialog.dismiss();
                            }
                            mDownloadFileTask.cancel(true);
                        }
                        if (checkUpdateThread.isAlive())
                        {
                            checkUpdateThread.interrupt();
                        }
                        executeTimeoutReceiver.stop();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            });

            // Arms the receiver's default timeout of 5 * 60 * 1000 ms, which is five minutes.
            executeTimeoutReceiver.setTimeout();
        }
        catch (Exception e)
        {
            Log.e(TAG,e.toString(),e);
        }
    }

    //endregion
}
