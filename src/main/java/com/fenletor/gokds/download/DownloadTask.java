package com.fenletor.gokds.download;

import com.fenletor.gokds.common.ConfigManager;

import java.io.File;

public class DownloadTask {
	public static final int STATUS_INITIAL = 1;
	public static final int STATUS_DOWNLOADING = 2;
	/**
	 * status starts at STATUS_INITIAL.
	 */
	public static final int STATUS_COMPLETED = 3;

	public String sourceUri;
	public String destinationPath;
	public String downloadingPath;
	public int status;
	
	public long srcFileSize;
	public long desFileSize;
	public long srcLastModified;
	public long desLastModified;
	public boolean needUpdate;
	
	/**
	 * E.g. ".../menu.zip" with "/img" yields LOCAL_DOWNLOAD_DIR + "/menu.zip" and
	 * LOCAL_PROJECT_DIR + "/img/menu.zip".
	 */
	public DownloadTask(String sourceUri, String destinationDir) {
		this.sourceUri = sourceUri;
		File temp = new File(this.sourceUri);
		String tempFileName = File.separator + temp.getName();
		this.downloadingPath = ConfigManager.LOCAL_DOWNLOAD_DIR + tempFileName;
		this.destinationPath = ConfigManager.LOCAL_PROJECT_DIR + destinationDir + tempFileName;
		// Starts true; the downloader clears it only when the destination is already current.
		this.needUpdate = true;
		this.status = STATUS_INITIAL;
	}
}
