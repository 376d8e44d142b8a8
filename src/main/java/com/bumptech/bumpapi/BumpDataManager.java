/*
 * Keeps a single shared table of typed records, keyed by name. Setters fill in values and send
 * flags; createPostPayloadFromRecords turns the flagged records into a multipart body and can
 * clear the flags. When a record's getstatus is set to 1, BumpDataRecord calls recordReceived,
 * which runs that name's listeners. All access goes through getInstance, and initializeSessionData
 * resets the table for each session.
 */
package com.bumptech.bumpapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * @hide
 * The named records that the client and the Bump server exchange, and the listeners told when
 * the server updates one. Records the table does not name are ignored.
 */
class BumpDataManager {
	/**
	 * Written before every part, with CRLF on both sides of the dashed boundary.
	 */
	private static final String POST_BOUNDARY = "\r\n--B879ah3wiuh\r\n";

	/** Server and connection records, kept from one session to the next. */
	private static final String[] CONNECTION_RECORDS = { "servername", "servertime", "minoffset", "maxoffset",
			"serverretryactive", "serverretryidle" };

	private static BumpDataManager instance = null;

	/**
	 * Insertion order is kept, so posts list the records in the order the constructor defines
	 * them: ints, then doubles, then strings.
	 */
	private final Map<String, BumpDataRecord> records = new LinkedHashMap<String, BumpDataRecord>();
	/**
	 * One set per record name, so a listener added twice for a name is kept once.
	 */
	private final Map<String, Set<BumpDataManagerListener>> listeners = new HashMap<String, Set<BumpDataManagerListener>>();
	private AndroidHardwareAdapter hardwareAdapter;

	/**
	 * Only these names exist. rec throws on any other name, and getRecordForName returns null for
	 * it.
	 */
	private BumpDataManager() {
		define(BumpDataRecord.TYPE_INT, "appstatus", "bumpmatched", "goodbye", "gpsnew", "hello", "iconfirm",
				"mymodeproposed", "otheruserconfirms");
		define(BumpDataRecord.TYPE_DOUBLE, "bumpforce", "bumptime", "gpsaccuracy", "gpslat", "gpslong", "gpstime",
				"handsettime", "maxoffset", "minoffset", "serverretryactive", "serverretryidle", "servertime", "starttime");
		define(BumpDataRecord.TYPE_STRING, "againmessage", "apiauthmessage", "apiauthresponse", "apikey", "bumpid",
				"bumpversion", "clienterror", "hardwareid", "myname", "osid", "othermodemeta", "othername", "servername");
	}

	private void define(int type, String... names) {
		for (String name : names) {
			records.put(name, new BumpDataRecord(name, type));
		}
	}

	/**
	 * Synchronized so that two threads calling first cannot create two instances.
	 */
	public static synchronized BumpDataManager getInstance() {
		if (instance == null)
			instance = new BumpDataManager();
		return instance;
	}

	public void setHardwareAdapter(AndroidHardwareAdapter adapter) {
		hardwareAdapter = adapter;
	}

	public AndroidHardwareAdapter getHardwareAdapter() {
		return hardwareAdapter;
	}

	/**
	 * Starts a session: clears every record but the server ones and gives the client a new bump id.
	 */
	public synchronized void initializeSessionData() {
		// Records named in CONNECTION_RECORDS keep their values and flags; every other record is
		// reset to empty.
		for (BumpDataRecord record : records.values()) {
			boolean keep = false;
			for (String name : CONNECTION_RECORDS)
				keep |= name.equals(record.recName);
			if (!keep)
				record.clear();
		}
		// A random UUID with its four dashes removed gives a 32-character hex id.
		setRecString("bumpid", UUID.randomUUID().toString().replace("-", ""));
		setRecString("hardwareid", android.os.Build.MODEL);
		setRecString("osid", "android");
		// "bumpversion" is filled only if setHardwareAdapter was called before this; otherwise it
		// stays cleared.
		if (hardwareAdapter != null)
			setRecString("bumpversion", hardwareAdapter.getBuildVersion());
		// Start time in seconds since the epoch, as a double.
		setRecDouble("starttime", System.currentTimeMillis() / 1000.0);
	}

	public synchronized BumpDataRecord getRecordForName(String name) {
		return records.get(name);
	}

	/**
	 * Fails fast with IllegalArgumentException, so a misspelled name in a getter or setter is
	 * caught at once.
	 */
	private BumpDataRecord rec(String name) {
		BumpDataRecord record = records.get(name);
		if (record == null)
			throw new IllegalArgumentException("unknown bump record " + name);
		return record;
	}

	public synchronized int getRecInt(String name) {
		return rec(name).numint;
	}

	public synchronized double getRecDouble(String name) {
		return rec(name).num;
	}

	public synchronized String getRecString(String name) {
		return rec(name).string_data;
	}

	public synchronized int getRecHasData(String name) {
		return rec(name).hasdata;
	}

	/**
	 * The setters set hasdata but not sendstatus, so a value is posted only after
	 * setRecSendStatus, except for bumpid and handsettime.
	 */
	public synchronized void setRecInt(String name, int value) {
		rec(name).numint = value;
		rec(name).hasdata = 1;
	}

	public synchronized void setRecDouble(String name, double value) {
		rec(name).num = value;
		rec(name).hasdata = 1;
	}

	public synchronized void setRecString(String name, String value) {
		// A null value is stored as the empty string.
		rec(name).string_data = value == null ? "" : value;
		rec(name).hasdata = 1;
	}

	public synchronized void setRecHasData(String name, int hasData) {
		rec(name).hasdata = hasData;
	}

	public synchronized void setRecSendStatus(String name, int status) {
		rec(name).sendstatus = status;
	}

	/**
	 * Stores the message and marks it for sending in one call.
	 */
	public void setClientError(String message) {
		setRecString("clienterror", message);
		setRecSendStatus("clienterror", 1);
	}

	/**
	 * The multipart body of a post: every record marked for sending, and always the bump id and
	 * the handset time, which identify the client and its clock to the server.
	 */
	public synchronized byte[] createPostPayloadFromRecords(boolean markSent) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (BumpDataRecord record : records.values()) {
			boolean always = record.recName.equals("bumpid") || record.recName.equals("handsettime");
			// A record with no data is never sent. bumpid, once set, goes into every post whatever
			// its send flag.
			if (record.hasdata == 0 || (record.sendstatus == 0 && !always))
				continue;
			try {
				// Each part is the boundary, a form-data header, a blank line and then the value
				// bytes.
				out.write(POST_BOUNDARY.getBytes("UTF-8"));
				out.write(("Content-Disposition: form-data; name=\"" + record.recName + "\"\r\n\r\n").getBytes("UTF-8"));
				out.write(record.valueBytes());
			} catch (IOException e) {
				// The catch covers the checked exceptions of getBytes and write; the error is
				// printed and the loop moves on to the next record.
				e.printStackTrace();
			}
			// With markSent false the flags stay set, so the same records also go into the next
			// payload.
			if (markSent)
				record.sendstatus = 0;
		}
		return out.toByteArray();
	}

	/**
	 * Creates the set on first use; listeners run in the order they were added.
	 */
	public synchronized void addRecListeners(String name, BumpDataManagerListener listener) {
		Set<BumpDataManagerListener> set = listeners.get(name);
		if (set == null) {
			set = new LinkedHashSet<BumpDataManagerListener>();
			listeners.put(name, set);
		}
		set.add(listener);
	}

	public synchronized void removeRecListener(String name, BumpDataManagerListener listener) {
		Set<BumpDataManagerListener> set = listeners.get(name);
		if (set != null)
			set.remove(listener);
	}

	public synchronized void clearRecListeners() {
		listeners.clear();
	}

	/**
	 * Called when the server has set a record; listeners run outside the lock, so they may read
	 * and change records and listeners.
	 */
	void recordReceived(String name) {
		List<BumpDataManagerListener> toCall;
		synchronized (this) {
			Set<BumpDataManagerListener> set = listeners.get(name);
			if (set == null)
				return;
			// The copy is made under the lock, so listeners that add or remove listeners do not
			// change the set while it is being walked.
			toCall = new ArrayList<BumpDataManagerListener>(set);
		}
		for (BumpDataManagerListener listener : toCall) {
			// The boolean result is ignored here.
			listener.recordUpdated(name);
		}
	}
}
