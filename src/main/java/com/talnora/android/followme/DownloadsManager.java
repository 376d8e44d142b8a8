/*
 * Runs as a started Android service that polls the userDownloads table once a minute and streams
 * one queued URL at a time to a local file on a background thread. The static currentDownloadRowid
 * is the single shared slot: checkForDownloads starts a download only when it is 0, the download
 * thread writes progress against it, and zeroing it from deleteDownloadedFile cancels the running
 * transfer. Each finished or failed transfer calls startNextDownload again, so the queue drains
 * without waiting for the timer. The status column goes from 0 (queued or restarted) to null while
 * a transfer runs, then to 1 on success or 2 on failure. The poll also deletes handout downloads
 * whose handout row is gone or expired.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadsManager extends Service {
	
	/**
	 * Set in onStart and cleared in onDestroy and stopService; the static entry points use it to
	 * run checkForDownloads on the live instance.
	 */
	static DownloadsManager runningService;
	/**
	 * Read by the timer task before each poll, so clearing it stops the polling work even while
	 * the timer thread is still alive.
	 */
	static  boolean sRunning;
	Timer updateTimer;
	/**
	 * Rowid of the download now in flight, or 0 when none; the timer thread, the download thread
	 * and callers of deleteDownloadedFile all read and write it.
	 */
	private static int currentDownloadRowid;
	
	public static interface DownloadListener {
		public void downloadsChanged();
	}
	/**
	 * Listeners run on whichever thread calls notifyListeners, which includes the download thread
	 * after each transfer ends, so a listener that touches views must switch threads itself.
	 */
	static ArrayList<DownloadListener> downloadListeners;
	static {
		downloadListeners = new ArrayList<DownloadListener>();
	}
	public static void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}
	public static void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}
	static void notifyListeners() {
		for (DownloadListener listener : downloadListeners) {
			listener.downloadsChanged();
		}
	}
	
	
	public DownloadsManager() {
		super();
		updateTimer = new Timer();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public static boolean isRunning() {
		return sRunning;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;
		// The first poll runs at once and then every 60,000 ms.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
            public void run() {
            	if (isRunning()) {
            		checkForDownloads();
            	}
            }
        }, 0, 60000);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric rowid before anything is
	 * touched.
	 */
	public static void deleteDownloadedFile(String rowid, Context context) {
		// Zeroing the shared slot makes the download loop stop at its next chunk and skip its
		// final status update, which only runs while the slot is nonzero.
		if (currentDownloadRowid == Integer.parseInt(rowid)) {
			currentDownloadRowid = 0;
		}
		String path = null;
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(context).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] {rowid});
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		// localPath is written only when a download completes, so for a row that never finished
		// this step finds no path and only the row is removed.
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
		UserDatabase.getDatabase(context).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {rowid});
	}
	
	/**
	 * Called by the timer, addDownload and restartDownload; it starts the next queued download
	 * only when no transfer holds the slot, then prunes handout downloads.
	 */
	private void checkForDownloads() {
		Cursor c = null;
		try {
			if (currentDownloadRowid == 0) {
				startNextDownload();
			}
			// Only the two handout types are checked; other download types are never pruned here.
			c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout' OR type = 'exhibitorHandout'", null);
			while (c.moveToNext()) {
				// Check to make sure the download is for a session or exhibitor that is still in the database
				if (c.isNull(2)) {
					// A row without an owning server id cannot be matched against handouts, so it
					// is left alone.
					continue;
				}
				// A handout still counts if removeAfter is empty or later than now, with now taken
				// in whole seconds (milliseconds divided by 1000).
				QueryResults rs = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM handouts WHERE assignedId = ? AND serverId = ? AND (removeAfter IS NULL OR removeAfter > ?)", new String[] {c.getString(2) , c.getString(1), Long.toString(new Date().getTime() / 1000)});
				if (rs == null || !rs.moveToFirst()) {
					try {
						// A null localPath, as on unfinished rows, makes new File throw; the empty
						// catch absorbs it so the row is still deleted.
						new File(c.getString(3)).delete();
					}
					catch (Exception e) { } // It's okay if this fails. There isn't anything we can do about it anyways
					UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {c.getString(0)});
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	/**
	 * The rowid keeps two downloads with the same name apart. For example, rowid 7, name "My File:
	 * v2" and a URL ending in "a.pdf" give "My_File__v2_7.pdf": spaces and then the listed
	 * punctuation become underscores, and the text after the URL's last dot is the extension.
	 */
	private String getFileName(long rowId, String originalName, String urlString) {
		String[] urlPieces = urlString.split("\\.");
		String fileName = originalName.replaceAll(" ", "_");
		String sanitizedName = fileName.replaceAll("[;/:*?\"<>|&'\']", "_");
		return sanitizedName + "_" + Long.toString(rowId) + "." + urlPieces[urlPieces.length - 1];
	}
	/**
	 * Handles at most one row per call: every path inside the loop returns, so the while acts as
	 * an if on the first row.
	 */
	private void startNextDownload() {
		Cursor c = null;
		try {
			// Eligible rows are unfinished and either never tried, last tried more than 30 minutes
			// ago (lastAttempt is in milliseconds), or flagged status 0 by addDownload or
			// restartDownload; SQLite sorts NULL first, so never-tried rows lead.
			c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, url, lastAttempt, name FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL OR lastAttempt < ? OR status = 0) ORDER BY lastAttempt", new String[] {Long.toString((new Date().getTime()) - (1000 * 60 * 30))});
			while (c.moveToNext()) {
				currentDownloadRowid = c.getInt(0);
				String urlString = c.getString(1);
				
				
				// The row is marked failed with a fresh lastAttempt so the re-run query skips it.
				if (urlString == null) {
					UserDatabase.getDatabase(this).execSQL("UPDATE userDownloads SET lastAttempt = ?, status = 2 WHERE rowid = ?", new Object[] {new Date().getTime(), currentDownloadRowid});
					startNextDownload();
					return;
				}
				
				// A URL with no scheme or a scheme not starting with http is deleted rather than
				// marked failed, so it never returns to the queue.
				Uri uri = Uri.parse(urlString);
				if (uri.getScheme() == null || !uri.getScheme().startsWith("http")) {
					// Delete all downloads with invalid URL schemes ('0' uri or mailto: oe callto: links for instance)
					UserDatabase.getDatabase(getApplicationContext()).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new Object[] {currentDownloadRowid});
					startNextDownload();
					return;
				}
				
				String name = c.getString(3);
				
				// The file goes to external storage when that path can be built, and falls back to
				// the app's private files directory only if building it throws.
				File file = null;
				try {
					file = new File(WeakExternalStorage.getExternalStorage(this), getFileName(currentDownloadRowid, name, urlString));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (file == null) {
					try {
						file = this.getFileStreamPath(getFileName(currentDownloadRowid, name, urlString));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Stamping lastAttempt and clearing status before the thread starts keeps the
				// query above from choosing this row again for 30 minutes, even if the process
				// dies mid-transfer.
				UserDatabase.getDatabase(this).execSQL("UPDATE userDownloads SET lastAttempt = ?, completed = null, status = null WHERE rowid = ?", new Object[] {new Date().getTime(), currentDownloadRowid});
				
				final File existingFile = file;
				final String url = urlString;
				
				new Thread(new Runnable() {
	
					public void run() {
						UserDatabase.logAction(DownloadsManager.this, "Download Started", url);
						Log.d("DownloadsManager", "Download Started: " + url);
						Long filesize = 0L;
						FileOutputStream fos = null;
						long amountCompleted = 0;
						try {
							// File.length() is 0 for a missing file, so a fresh download sends no
							// Range header and an interrupted one resumes from its byte count.
							amountCompleted = existingFile.length();
							String serverUrl = url;
							// Requests to this one static host are switched from http to https
							// before connecting.
							if (serverUrl.contains("http://static.cdn.example")) {
								serverUrl = url.replace("http", "https");
							}
							// Loops only to follow 301/302 redirects; every other branch returns,
							// except a bad response, which breaks out to mark the row failed.
							while (true) {
								URL u = new URL(serverUrl);
								HttpURLConnection conn = (HttpURLConnection)u.openConnection();
								conn.setInstanceFollowRedirects(true);
								conn.setConnectTimeout(10000);
								conn.setReadTimeout(240000);
								conn.setRequestMethod("GET");
								if (amountCompleted > 0) {
									// We have a partial download, do a range query
									conn.setRequestProperty("Range", "bytes=" + Long.toString(amountCompleted) + "-");
								}
								
								int httpResponseCode = conn.getResponseCode();
							    // Redirects reach this branch when the connection does not follow
							    // them itself, for instance between http and https; the loop then
							    // retries with the new address.
							    if (httpResponseCode == HttpURLConnection.HTTP_MOVED_PERM || httpResponseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
							        // The Location header is URL-decoded and then resolved against
							        // the original url, so a relative value such as "/files/b.pdf"
							        // keeps the original host.
							        String redirectUrl = URLDecoder.decode(conn.getHeaderField("Location"), "UTF-8");
							        
							        URL oldUrl = new URL(url);
							        // Handle relative redirect urls
							       
							        serverUrl = new URL(oldUrl, redirectUrl).toExternalForm();
							        Log.d("DownloadsManager", "Download Redirected: " + httpResponseCode + " " + serverUrl);
							    } else if (httpResponseCode >= 200 && httpResponseCode <= 299) {
							    	InputStream is = conn.getInputStream();
							    	// A missing Content-Length yields 0, which also lets the
							    	// storage check below pass.
							    	int size = conn.getHeaderFieldInt("Content-Length", 0);
							    	boolean append = false;
							    	
							    	int bytesRead;
							    	// A Content-Range header means the server honoured the Range
							    	// request, so bytes are appended to the partial file; without
							    	// one the file is rewritten from its start.
							    	if (conn.getHeaderField("Content-Range") != null) {
							    		append = true;
							    	}
							    	else {
							    		// No range in the response, so the whole file is sent again
							    		amountCompleted = 0;
							    	}
							    	// startOffset keeps the bytes already on disk before this
							    	// response: resuming at 4000 bytes with a ranged
							    	// Content-Length of 6000, completion needs 10000 bytes.
							    	long startOffset = amountCompleted;
							    	
							    	filesize = (long) size;
							    	
							    	if (!existingFile.getParentFile().exists()) {
							    		existingFile.getParentFile().mkdirs();
							    	}
							    	// On low space the row is deleted, the slot freed and stale
							    	// queued rows dropped; this path returns without notifying
							    	// listeners or starting another download.
							    	if (SyncEngine.getStorageSpace(existingFile.getParent()) < size) {
							    		notifyOutOfSpaceError();
							    		UserDatabase.getDatabase(getApplicationContext()).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new Object[] {currentDownloadRowid});
							    		currentDownloadRowid  = 0;
							    		removePendingDownloads();
							    		Log.d("DownloadsManager", "Download Failed: Low Storage: " + url);
							    		return;
							    	}
							    	fos = new FileOutputStream(existingFile, append);
						            byte[] buf = new byte[1024];
						            long lastSaved = System.currentTimeMillis();
						            int counter = 0;
						            while ((bytesRead = is.read(buf)) > 0) {
						                fos.write(buf, 0, bytesRead);
						                
						                amountCompleted += bytesRead;
						                if (currentDownloadRowid == 0) {
						                	// Break out of download if the download has been manually cancelled
						                	break;
						                }
						                // Progress is saved only on the 1st, 101st, 201st and
						                // later hundredth chunks, and only when more than 300 ms
						                // have passed since the last save, which caps database
						                // writes on fast transfers.
						                if (counter++ % 100 == 0 && (lastSaved + 300) < System.currentTimeMillis()) {
						                	lastSaved = System.currentTimeMillis();
						                	UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?", new Object[] {filesize, amountCompleted, currentDownloadRowid});
						                }
						            }
						            if (currentDownloadRowid != 0) {
						                // size comes from Content-Length, which for a ranged reply
						                // covers only the remaining bytes, so it is added to the
						                // bytes already on disk; a missing header gives 0, so any
						                // finished read counts as complete.
						                if (amountCompleted >= startOffset + size) {
						                	fos.close();
						                	// This is the only place localPath is written, and
						                	// deleteDownloadedFile reads it to find the file to
						                	// remove.
						                	UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET completed = 1, status = 1, localPath = ? WHERE rowid = ?", new Object[] {existingFile.getAbsolutePath(), currentDownloadRowid});
						                	UserDatabase.logAction(DownloadsManager.this, "Download Completed", url);
						                	Log.d("DownloadsManager", "Download Completed: " + url);
						                }
						                else {
						                	// A short read leaves status 2 with completed still
						                	// null, so the row becomes eligible again after 30
						                	// minutes or on restartDownload and then resumes from
						                	// the partial file.
						                	UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {currentDownloadRowid});
						                	Log.d("DownloadsManager", "Download Failed: Unexpected End of File: " + url);
						                }
						            }
						            // Runs after success, short read and cancellation alike, then
						            // chains straight into the next queued download.
						            notifyListeners();
						            currentDownloadRowid = 0;
						            startNextDownload();
						            return;
							    }
							    else {
							    	Log.d("DownloadsManager", "Download Failed: Bad server Response: " + conn.getResponseCode() + " " + url);
							    	// Breaking out of the redirect loop falls through to the
							    	// shared failure handling after the catch blocks.
							    	break;
							    }
							}
						}
						catch (IOException ie) {
							ie.printStackTrace();
							Log.d("DownloadsManager", "Download Failed: " + url);
							// Free space below the expected size is treated as out-of-space: the
							// row and the partial file are removed instead of the row being marked
							// failed; filesize is still 0 if the error came before a 2xx response.
							if (SyncEngine.getStorageSpace(existingFile.getParent()) < filesize) {
					    		notifyOutOfSpaceError();
					    		UserDatabase.getDatabase(getApplicationContext()).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new Object[] {currentDownloadRowid});
					    		if (existingFile != null) {
					    			existingFile.delete();
					    		}
					    		currentDownloadRowid  = 0;
					    		if (fos != null) {
						    		try {
						    			fos.close();
						    		}
						    		catch (IOException ie2) { }
					    		}
					    		removePendingDownloads();
					    		return;
					    	}
							FMApplication.handleSilentException(ie);
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
							Log.d("DownloadsManager", "Download Failed: " + url);
						}
						// Reached after any exception that did not return, or a bad server
						// response: the row is marked
						// failed (status 2) and the queue moves on.
						UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {currentDownloadRowid});
						// Clearing the slot lets the chained call pick another row; the failed row
						// itself waits 30 minutes because its lastAttempt is recent.
						currentDownloadRowid = 0;
						if (fos != null) {
				    		try {
				    			fos.close();
				    		}
				    		catch (IOException ie) { }
			    		}
						startNextDownload();
					}
					
				}).start();
				return;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
    		// Without this, an exception before the thread starts would leave the slot held and
    		// keep checkForDownloads from starting anything.
    		if (currentDownloadRowid > 0) {
    			UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {currentDownloadRowid});
    			currentDownloadRowid  = 0;
    		}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Clearing the flags stops the static entry points from reaching this instance and makes the
	 * timer task skip its polls.
	 */
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		super.onDestroy();
	}
	
	protected void notifyOutOfSpaceError() {
		FMPanesActivity.onOutOfSpace(this);
	}
	
	/**
	 * Drops every unfinished row that was never attempted or last attempted over 30 minutes ago; a
	 * row attempted within that window, such as one just started, survives.
	 */
	protected void removePendingDownloads() {
		Cursor c = null;
		try {
			UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?)", new Object[] {Long.toString((new Date().getTime()) - (1000 * 60 * 30))});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}	
	}
	
	public static void addDownload(Context c, String type, String owningServerId, String owningName, String serverId, String name, String url) {
		// New rows get status 0, which makes them eligible in startNextDownload at once.
		UserDatabase.getDatabase(c).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url, status) values (?, ?, ?, ?, ?, ?, 0)", new String[] {type, owningServerId, owningName, serverId, name, url});
		notifyListeners();
		startServiceIfNeeded(c);
		// The immediate check runs on the caller's thread and only when the service instance
		// exists and SyncEngine.abbreviation is non-empty; otherwise the timer started in onStart
		// picks the row up.
		if (runningService != null && SyncEngine.abbreviation(c) != null && SyncEngine.abbreviation(c).length() > 0) {
			runningService.checkForDownloads();
		}
	}
	
	public static void restartDownload(Context c, Long rowid) {
		// Status 0 makes the row eligible again even though its lastAttempt is recent.
		UserDatabase.getDatabase(c).execSQL("UPDATE userDownloads SET status = 0 WHERE rowid = ?", new String[] {Long.toString(rowid)});
		notifyListeners();
		startServiceIfNeeded(c);
		if (runningService != null && SyncEngine.abbreviation(c) != null && SyncEngine.abbreviation(c).length() > 0) {
			runningService.checkForDownloads();
		}
	}
	
	public static void stopService(Context context) {
		if (isRunning()) {
			// The flags are cleared before stopping so the timer task stops polling without
			// waiting for onDestroy.
			sRunning = false;
			runningService = null;		
			context.stopService(new Intent(context, DownloadsManager.class));
		}
	}
	
	public static void startServiceIfNeeded(Context context) {
		if (!isRunning()) {
			context.startService(new Intent(context, DownloadsManager.class));
		}
	}
	
	/**
	 * True while any row lacks completed, which covers queued and failed rows as well as the one
	 * in flight.
	 */
	public static boolean hasActiveDownload(Context c) {
		return UserDatabase.queryHasResults(c, "SELECT rowId FROM userDownloads WHERE completed IS NULL LIMIT 1", null);
	}
}
