/*
 * Callback contract for FileDownloader: status codes for onDownloadStatusChange, and progress as a
 * percent.
 */
package com.talnelix;

public interface FileDownloaderListener
{
	static int DOWNLOAD_STARTING = 0;
	static int DOWNLOAD_INPROGRESS = 1;
	static int DOWNLOAD_ERROR = 2;
	static int DOWNLOAD_COMPLETE = 3;
	
	void onDownloadStatusChange(int status, FileDownloader downloader);
	void onProgressUpdate(int progressInPercent, FileDownloader downloader);
}
