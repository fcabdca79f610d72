/*
 * Sets up crash recovery and crash reporting when the process starts. A default uncaught-exception
 * handler logs the error, schedules the splash screen to open again two seconds later through
 * AlarmManager, and ends the process. ACRA is then initialised, and its report sender is replaced
 * with DeviceLogSender. DeviceLogSender builds the target URL from the server-download-URL
 * preference plus SUBMIT_LOG_URL. It turns the crash data into form fields and posts them with
 * ACRA's configured timeouts, retries and headers. The Wi-Fi helpers also get the application
 * context here, before any activity runs.
 */
package com.fenletor.gokds.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.acra.DeviceInfoDataFactory;
import com.fenletor.acra.DeviceInfoField;
import com.fenletor.gokds.R;
import com.fenletor.gokds.common.Utils;
import com.fenletor.gokds.network.WifiHelper;
import com.fenletor.gokds.network.WifiScanReceiver;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.HttpRequest;

@ReportsCrashes(formKey = "", httpMethod = org.acra.sender.HttpSender.Method.POST)
public class MainApplication extends Application {
	public static final String TAG = MainApplication.class.getSimpleName();
	public static final String SUBMIT_LOG_URL = "/service.ashx?action=saveDeviceLog";
	public static final String LOG_ACTION_CRUSH_REPORT = "crushReport";

	/**
	 * Built once in onCreate, so the crash handler only has to hand an existing intent to the
	 * alarm while the process is failing.
	 */
	PendingIntent mPendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), SplashScreen.class),
                1);

        // restart the app from the splash screen after a crash; set before ACRA.init, which keeps
        // it and hands each crash on to it once the report is sent
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
            	Log.d(TAG, "", ex);

            	AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // RTC schedules on wall-clock time without waking the device; System.exit then
                // ends this process, so the alarm opens SplashScreen in a new one.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
                System.exit(2);
            }
        });

        ACRA.init(this);
        // Swaps in DeviceLogSender so crash reports go to the configured server's device-log
        // endpoint.
        ACRA.getErrorReporter().setReportSender(new DeviceLogSender(this));

        WifiHelper.setContext(this);
        new WifiScanReceiver(this);
    }

    public class DeviceLogSender implements ReportSender {

        private final HttpSender.Method mMethod;
        private final HttpSender.Type mType;
        private Uri mFormUri;
        /**
         * Optional renaming of output keys; for any key it has no entry for, remap uses the key's
         * own name.
         */
        private Map<DeviceInfoField, String> mMapping = null;
        private final Context mContext;

        public DeviceLogSender(Context context){
        	mContext = context;
        	mMethod = HttpSender.Method.POST;
        	mType = HttpSender.Type.FORM;
        }

        @Override
        public void send(CrashReportData errorContent) throws ReportSenderException {
        	// The URL is read again on every send, so a server address that SplashScreen wrote
        	// later is used by the next report; a base B becomes B + SUBMIT_LOG_URL.
        	SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(MainApplication.this);
        	String url = defPref.getString(getString(R.string.pref_serverDownloadUrl),
        			getString(R.string.def_serverDownloadUrl));
        	url += SUBMIT_LOG_URL;
        	mFormUri = Uri.parse(url);

            try {
                URL reportUrl = new URL(mFormUri.toString());

                HttpRequest request = new HttpRequest();
    			// Connection and socket timeouts, retry count and headers all come from the active
    			// ACRA configuration.
    			request.setConnectionTimeOut(ACRA.getConfig().connectionTimeout());
    			request.setSocketTimeOut(ACRA.getConfig().socketTimeout());
    			request.setMaxNrRetries(ACRA.getConfig().maxNumberOfRequestRetries());
    			request.setHeaders(ACRA.getConfig().getHttpHeaders());

                final Map<String,String> finalReport = remap(errorContent);
                final String reportAsString = HttpRequest.getParamsAsFormString(finalReport);
                request.send(reportUrl, mMethod, reportAsString, mType);
            } catch (Exception e) {
                throw new ReportSenderException("Error while sending report to Http Post Form.", e);
            }

			// Reached only after the request was sent, since the catch rethrows; it turns the
			// combined bar back on.
			Utils.setCombinedBarVisibility(true);
        }

        /**
         * Builds one form field per device-info entry from DeviceInfoDataFactory, then adds
         * "status" = LOG_ACTION_CRUSH_REPORT and "detail" = the crash's stack trace; by default
         * that stack trace is the only crash-report field sent.
         */
        private Map<String, String> remap(Map<ReportField, String> report) {

            final Map<String, String> finalReport = new HashMap<String, String>(report.size());
        	DeviceInfoDataFactory deviceInfoDataFactory = new DeviceInfoDataFactory(mContext);
        	Map<DeviceInfoField, String> deviceInfo = deviceInfoDataFactory.createDeviceInfoData();
            for (DeviceInfoField key : deviceInfo.keySet()) {
                if (mMapping == null || mMapping.get(key) == null) finalReport.put(key.toString(), deviceInfo.get(key));
                else finalReport.put(mMapping.get(key), report.get(key));
            }

        	String key = "status";
        	String value = LOG_ACTION_CRUSH_REPORT;
        	if (mMapping == null || mMapping.get(key) == null) finalReport.put(key, value);
        	else finalReport.put(mMapping.get(key), value);
        	key = "detail";
        	value = report.get(ReportField.STACK_TRACE);
        	if (mMapping == null || mMapping.get(key) == null) finalReport.put(key, value);
        	else finalReport.put(mMapping.get(key), value);

            return finalReport;
        }
    }
}
