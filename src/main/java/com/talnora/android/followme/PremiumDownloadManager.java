/*
 * Runs as a background service that downloads queued premium files one at a time, using the
 * userPremiumDownloads table as both the queue and the progress record. addDownload inserts a row,
 * notifies listeners, starts the service if needed and asks a running one to check the queue. Once
 * started, a timer calls checkForDownloads every minute; when no download is active,
 * startNextDownload takes the first eligible row, stamps its attempt time and streams the URL to a
 * local file on a new thread. It resumes from a partial file with a Range request, and after each
 * success or exception the thread chains to the next row.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloadManager extends Service {

	public interface DownloadListener {
		void downloadsChanged();
	}
	
	/**
	 * Static, so it is shared by the whole process; a listener keeps being notified until
	 * removeListener is called.
	 */
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	public static void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}
	
	public static void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}
	
	/**
	 * Called from addDownload on the caller's thread and from the download thread after a
	 * completion, so listeners may run on either thread.
	 */
	static void notifyListeners() {
		for (DownloadListener listener : downloadListeners) {
			listener.downloadsChanged();
		}
	}
	
	/**
	 * Set in onStart and cleared in onDestroy; startServiceIfNeeded uses it to skip a new start
	 * request.
	 */
	static boolean sRunning = false;
	static PremiumDownloadManager runningService;
	
	public static boolean isRunning() {
		return sRunning;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;
		// Polls at once (delay 0) and then every 60 000 ms, that is, once a minute.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForDownloads();
			}
		}, 0, 60000);
	}
	
	Timer updateTimer = new Timer();
	/**
	 * Rowid of the download in progress; 0 means idle, the only state in which checkForDownloads
	 * starts another download.
	 */
	private int currentDownloadRowid;
	
	private void checkForDownloads() {
		if (currentDownloadRowid == 0) {
			startNextDownload();
		}
	}
	
	/**
	 * Uses the text after the last dot of the URL as the extension; for example, rowid 7 with
	 * ".../guide.pdf" gives "7-premium.pdf".
	 */
	private String getFileName(Integer rowid, String url) {
		String[] pieces = url.split("\\."); 
		return Integer.toString(rowid) + "-premium." + pieces[pieces.length - 1]; 
	}
	
	private void startNextDownload() {
		final SQLiteDatabase db = UserDatabase.getDatabase(this);
		// Eligible rows are unfinished and either never tried or last tried more than 30 minutes
		// ago (1000 * 60 * 30 = 1 800 000 ms); SQLite sorts null lastAttempt first in ascending
		// order.
		Cursor c = db.rawQuery("SELECT rowid, url FROM userPremiumDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?) ORDER BY lastAttempt", 
				new String[]{Long.toString(new Date().getTime() - 1000 * 60 * 30)});
		
		if (c.moveToNext()) {
			currentDownloadRowid = c.getInt(0);
			final String url = c.getString(1);

			File existingFile = null;
			try {
				// On API level 8 and above the file goes under WeakExternalStorage's location;
				// below that, it goes in a folder named by SyncEngine.abbreviation on external
				// storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					File storageLocation = WeakExternalStorage.getExternalStorage(this);
					existingFile = new File(storageLocation, getFileName(currentDownloadRowid, url));
				} else {
					File folder = new File(Environment.getExternalStorageDirectory(), SyncEngine.abbreviation(this));
					if (!folder.exists()) {
						folder.mkdir();
					}
					
					existingFile = new File(folder, getFileName(currentDownloadRowid, url));
				}
			} catch (Exception e) {
			}
			
			// If the external path could not be built, the same name is used in the app's private
			// file storage.
			if (existingFile == null) {
				existingFile = getFileStreamPath(getFileName(currentDownloadRowid, url));
			}

			final File existingFileFinal = existingFile;
			
			// Stamping lastAttempt before the thread starts keeps this row out of the query for 30
			// minutes, so a chained call after a failure picks a different row.
			db.execSQL("UPDATE userPremiumDownloads SET lastAttempt = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime()), Long.toString(currentDownloadRowid)});
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					FileOutputStream fos = null;
					try {
						URL myUrl = new URL(url);
						HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();
						con.setRequestMethod("GET");
						
						long existingFileSize = existingFileFinal.length();
						// A non-empty file from an earlier attempt turns this into a resume
						// request from its length; 5000 bytes on disk sends "bytes=5000-".
						if (existingFileSize > 0) {
							con.addRequestProperty("Range", "bytes=" + Long.toString(existingFileSize) + "-");
						}
										
						con.connect();
						if (con.getResponseCode() >= 200 && con.getResponseCode() <= 299) {
							InputStream is = con.getInputStream();
							
							long amountReceived = 0;
							boolean resuming = false;
							
							String contentRange = con.getHeaderField("Content-Range");
							String totalSize = con.getHeaderField("Content-Length");
							
							// A Content-Range header means the server honored the range, so the
							// file is appended to and counting starts from its size; otherwise the
							// whole body overwrites the file.
							if (contentRange != null) {
								resuming = true;
								amountReceived = existingFileSize;
							}
							
							fos = new FileOutputStream(existingFileFinal, resuming);
							
							byte[] buf = new byte[1024];
							int sizeRead = 0;
							int timesChecked = 0;
							long lastUpdateTime = System.currentTimeMillis();
							while ((sizeRead = is.read(buf)) > 0) {
								fos.write(buf, 0, sizeRead);
								amountReceived += sizeRead;
								
								// Update the database with the new position,
								// at most once every 300 ms
								if (timesChecked++ % 100 == 0 && lastUpdateTime + 300 < System.currentTimeMillis()) {
									// Reached only on reads 0, 100, 200 and so on, and only when
									// more than 300 ms have passed since the last write; the time
									// is reset before the row is updated.
									lastUpdateTime = System.currentTimeMillis();
									db.execSQL("UPDATE userPremiumDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?",
											new String[] {totalSize, Long.toString(amountReceived), Long.toString(currentDownloadRowid)});
								}
							}

							fos.close();
							
							// Setting completed = 1 with the absolute path removes the row from
							// the pending query and makes it count for the completed-download
							// queries.
							db.execSQL("UPDATE userPremiumDownloads SET completed = 1, localPath = ? WHERE rowid = ?",
									new String[] {existingFileFinal.getAbsolutePath().toString(), Long.toString(currentDownloadRowid)});
							
							notifyListeners();
							// Clears the busy marker before chaining, so the next eligible row
							// starts on this same worker thread.
							currentDownloadRowid = 0;
							startNextDownload();
						}
					} catch (Exception e) {
						// After any exception the row keeps its lastAttempt stamp, so the chained
						// call skips it for 30 minutes.
						currentDownloadRowid = 0;
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException ioe) {
						}

						startNextDownload();
					}
				}
			}).start();
		}
		c.close();	
	}

	@Override
	public void onDestroy() {
		// Clearing these lets a later addDownload start the service again instead of calling into
		// this instance.
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Inserts a row with only type, serverId, url and name set, then wakes the queue.
	 */
	public static void addDownload(Context context, String linkType, String linkId, String url, String name) {
		ContentValues cv = new ContentValues();
		cv.put("type", linkType);
		cv.put("serverId", linkId);
		cv.put("url", url);
		cv.put("name", name);
		UserDatabase.getDatabase(context).insert("userPremiumDownloads", null, cv);
		notifyListeners();
		startServiceIfNeeded(context);
		// Set only while the service runs; calling checkForDownloads here starts the new row
		// without waiting for the next minute tick, unless a download is already active.
		if (runningService != null) {
			runningService.checkForDownloads();
		}
	}
	
	public static void startServiceIfNeeded(Context context) {
		if (! isRunning()) {
			Intent intent = new Intent(context, PremiumDownloadManager.class); 
			context.startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; callers use startService and the static methods.
		return null;
	}
}
