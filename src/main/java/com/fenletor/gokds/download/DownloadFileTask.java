/*
 * Runs the given DownloadTask list one at a time on the background thread, reading the server's
 * last-modified time for each before deciding whether to fetch it. Progress is published per 8 KB
 * chunk and shown in a horizontal dialog this task creates when showProgress is set.
 * downloadSuccess is overwritten by every task, so the result sent to responseListener in
 * onPostExecute reflects only the last task processed. The listener must be set before execution,
 * since onPostExecute and onCancelled call it directly. Cancelling the caller's dialog cancels
 * this task.
 */
package com.fenletor.gokds.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.ResponseListener;
import com.fenletor.gokds.common.Utils;
import com.fenletor.gokds.network.WifiHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each task's file into the download directory, skipping files whose
 * destination already carries the server's last-modified time.
 */
public class DownloadFileTask extends AsyncTask<DownloadTask, Integer, String> {

	private static final String TAG = DownloadFileTask.class.getSimpleName();
	
	ResponseListener responseListener;
	DownloadTask[] dl_paths;
	
	boolean downloadSuccess = false;
	/**
	 * Index of the task in progress, also read by onProgressUpdate for the "n of m" message.
	 */
	int current = 0;
	int rows = 0;
	/**
	 * Content length from the HEAD request; HttpURLConnection reports -1 when the server does not
	 * send one.
	 */
	int lengthOfFile = 0;
	
	boolean showProgress = false;
	boolean debug;
	Context mContext;
	ProgressDialog mProgressDialog;
	
	DownloadTask curTask = null;
	DownloadTask[] paths;
	String downloadUrl;
	String fpath;

	/**
	 * The task's own dialog, separate from the caller's mProgressDialog.
	 */
	public ProgressDialog progressDialog;
	
	public DownloadFileTask(Context c, ProgressDialog progressDialog, boolean showProgress) {
		this.mContext = c;
		this.mProgressDialog = progressDialog;
		this.showProgress = showProgress;
		
		SharedPreferences myPref = this.mContext.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
		this.downloadUrl = myPref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, ConfigManager.DEF_SERVER_DOWNLOAD_URL);
		
		final DownloadFileTask task= this;
		if(this.mProgressDialog != null) {
			// Cancelling the caller's dialog cancels this task with interruption.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
					
				}
			});
		}
		
		if(this.showProgress) {
			// The caller's dialog is dismissed so that only this task's dialog is visible.
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			try {
				this.progressDialog = new ProgressDialog(this.mContext);
				// The task's own dialog cannot be dismissed by the user, so it stays up for the
				// whole run.
				progressDialog.setCancelable(false);
				progressDialog.setTitle("Downloading");
				progressDialog.setMessage("Downloading file..");
			    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    
				if(!progressDialog.isShowing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
			}
			
		}
	}
	public void setResponseListener(ResponseListener responseListener){
		this.responseListener = responseListener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Without a network the task cancels itself, so onCancelled runs instead of onPostExecute.
		if (!Utils.isNetworkAvailable(this.mContext)) {
			if(this.showProgress && mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			super.cancel(true);
		}
	}
	
	@Override
	protected String doInBackground(DownloadTask... paths) {
		// When the server URL cannot be reached, Wi-Fi is toggled, and the downloads are still
		// attempted afterwards.
		if (!Utils.checkConnection(this.downloadUrl)){
			Log.d(TAG, "wifi sleep!");
			WifiHelper.toggleWifiEnabled(this.mContext);
		}
		this.paths = paths;
		for(int i = 0 ; i < this.paths.length ; i++) {
			System.out.println(i+1+":  "+ this.paths[i].sourceUri);
		}
		
		this.rows = paths.length;
		// current is a field, so the loop resumes nowhere else; cancellation ends it before the
		// next task.
		while (current < rows && !isCancelled()) {
			try {
				// Resets the bar to 0 at the start of each task.
				publishProgress(0);
				this.curTask = this.paths[this.current];
				String urlName = this.curTask.sourceUri;
				URL url = new URL(urlName);
				Log.d(TAG, "downloading url :" + url.toString());
				
				File desFile = new File(this.curTask.destinationPath);
				
				long lastModified = Utils.getLastModified(urlName);
				// A zero time counts as a failure for this task: the catch sets downloadSuccess to
				// false and the loop moves on.
				if(lastModified == 0){
					throw new Exception("Connection timeout");
				}
				
				// A destination that exists with a modification time equal to the server's goes to
				// the else branch and is not fetched.
				if (!desFile.exists() || lastModified != desFile.lastModified()) {
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					
					connection.setConnectTimeout(Utils.CONNECTION_TIMEOUT);
					// HEAD is used only to read the content length before the body is requested.
					connection.setRequestMethod("HEAD");
					connection.connect();
					
					File temp = new File(urlName);
					String tempFileName = File.separator + temp.getName();
					File dl = new File(ConfigManager.LOCAL_DOWNLOAD_DIR + tempFileName);
					
					this.lengthOfFile = connection.getContentLength();
					this.curTask.srcFileSize = this.lengthOfFile;
					
					// Allows a tenth of the file's byte count in milliseconds, with a 2000 ms
					// floor: 50,000 bytes gives 5000 ms, while 10,000 bytes gives 1000, which is
					// raised to 2000.
					int readTimeout = (this.lengthOfFile/10 <= 2000 ? 2000 : this.lengthOfFile/10);
					connection.setReadTimeout(readTimeout);
					
					Log.d(TAG, "Lenght of file: " + this.lengthOfFile);
					
					// The body comes on a connection of its own, with the same timeouts.
					HttpURLConnection body = (HttpURLConnection) url.openConnection();
					body.setConnectTimeout(Utils.CONNECTION_TIMEOUT);
					body.setReadTimeout(readTimeout);
					InputStream input = new BufferedInputStream(body.getInputStream());
					OutputStream output = new FileOutputStream(ConfigManager.LOCAL_DOWNLOAD_DIR + tempFileName);
					byte data[] = new byte[1024*8];
					
					long total = 0;
					int count;
					// Cancellation is checked between reads, so a cancel stops after the current
					// chunk.
					while (((count = input.read(data)) != -1) && !isCancelled()) {
						// Percent is computed with long arithmetic, e.g. 4096 of 8192 bytes gives
						// 50.
						total += count;
						// publishing the progress....
						
						publishProgress(Math.round((total * 100) / this.lengthOfFile));
						output.write(data, 0, count);
					}
					
					output.flush();
					output.close();
					input.close();
					
					// Stamps the file written in LOCAL_DOWNLOAD_DIR with the server's time.
					dl.setLastModified(lastModified);
					this.downloadSuccess = true;
					
				} else {
					Log.d(TAG, "File up to date");
					// needUpdate is set false only here; downloaded tasks keep the true set by the
					// DownloadTask constructor.
					this.curTask.needUpdate = false;
					publishProgress(100);
					this.downloadSuccess = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "download file error : " + e.toString());
				this.downloadSuccess = false;
			}
			// Advances even after a failure, so a failed task is not retried.
			this.current++;
		}
		
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if(this.showProgress) {
			try {
				// Because progress updates arrive asynchronously, current may already equal rows,
				// and indexing the message would then go past the last task.
				if(this.current < this.rows) {
					String size = Utils.toReadableFileSize(this.lengthOfFile);
					progressDialog.setMessage("Downloading "+ this.curTask.sourceUri + "\n" +"	size : " +size + "\n" +"	"+Integer.toString(this.current + 1) + " of " + Integer.toString(this.rows));
				}
				progressDialog.setProgress(progress[0]);
			} catch (Exception e) {
				Log.d(TAG, "Error on Progress update : " + e.toString());
			}
			
		}
	}
	

	@Override
	protected void onCancelled() {
		this.downloadSuccess = false;
		
		// debug is never assigned in this class, so it stays false unless set from outside the
		// class; when true, a cancel is reported as a success.
		if(debug) {
			this.responseListener.responseSuccessfully();
		} else {
			this.responseListener.onCancelled();
		}
		
		// On cancel, every file directly inside LOST.DIR under the base directory is deleted.
		File LOST_FILE = new File(ConfigManager.LOCAL_BASE_DIR + "/LOST.DIR");
		if(LOST_FILE.exists()) {
			File[] LOST_DIR = new File(ConfigManager.LOCAL_BASE_DIR + "/LOST.DIR").listFiles();
			if(LOST_DIR.length > 0) {
				for(int i = 0 ; i < LOST_DIR.length ; i++) {
					LOST_DIR[i].delete();
				}
			}
		}
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(String unused) {
		if(this.downloadSuccess) {
			this.responseListener.responseSuccessfully();
		} else {
			this.responseListener.responseFailed("Download Fail");
		}
	}
}
