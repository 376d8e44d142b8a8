package com.bumptech.bumpapi;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bumptech.bumpapi.http.AsyncHttpJob;
import com.bumptech.bumpapi.http.AsyncHttpQueue;
import com.bumptech.bumpapi.http.HttpJob;
import com.bumptech.bumpapi.http.HttpJobCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * This class provides the interface for the communication of actual data between
 * two matched users.  It will have to be created first, by a user authorizing a match
 * via calls to the Bump API.  Then it may be passed between Activities in an Android
 * app.  After creation, users may call setListener() to begin receiving data from the
 * connection (and to receive callbacks for disconnect events and the like).
 *
 */
public class BumpConnection implements Parcelable, HttpJobCallback {

	/**
	 * disconnect() sends this as an ordinary payload. An incoming payload equal to it ends the
	 * connection and is never delivered as data.
	 */
	private static final String GOODBYE_CHUNK =	"=+++_>BUMP-GOODBYE-BUMP<_+++=";

	private BumpAPIListener listener;
	private Handler listener_handler;

	/**
	 * Must match the boundary passed to setPostBoundary, "B879ah3wiuh".
	 */
	private final String postboundary = "\r\n--B879ah3wiuh\r\n";
	private byte[] postheader;

	private String bumpid;
	private String apikey;
	private String session;
	private String otherBumpID;
	private String otherUserName;

	private String mailboxurl;
	
	private boolean closed;

	private AsyncHttpQueue httpQueue;

	/* An internal, private constructor for use in creating these from Parcels
	 * (sent between Activities).
	 */
	private BumpConnection(Parcel in) {
		bumpid = in.readString();
		apikey = in.readString();
		otherUserName = in.readString();
		otherBumpID = in.readString();
		session = in.readString();
		mailboxurl = in.readString();

		closed = false;
		httpQueue = AsyncHttpQueue.getInstance();

		updatePostHeader();
	}

	/**
	 * Create a BumpConnection outside of a Parcel.  The app should provide the key and bumpid
	 * strings it received when authorizing against the Bump API first.
	 *
	 * @param bumpid
	 * @param apikey
	 * @param otherUserName
	 * @param otherBumpID
	 * @param session
	 * @param mailboxurl
	 */
	public BumpConnection(String bumpid, String apikey, String otherUserName,
			String otherBumpID, String session, String mailboxurl) {
		super();
		this.bumpid = bumpid;
		this.apikey = apikey;
		this.otherUserName = otherUserName;
		this.otherBumpID = otherBumpID;
		this.session = session;
		this.mailboxurl = mailboxurl;

		httpQueue = AsyncHttpQueue.getInstance();

		updatePostHeader();
	}

	/**
	 * Return a 0
	 */
	public int describeContents() {
		return 0;
	}


	/**
	 * Write the package to the parcel for transport
	 */
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in the Parcel constructor.
		out.writeString(this.bumpid);
		out.writeString(this.apikey);
		out.writeString(this.otherUserName);
		out.writeString(this.otherBumpID);
		out.writeString(this.session);
		out.writeString(this.mailboxurl);
	}

	/**
	 * An object for creating instances of this class from a Parcel.
	 */
	public static final Parcelable.Creator<BumpConnection> CREATOR = new Parcelable.Creator<BumpConnection>() {
		public BumpConnection createFromParcel(Parcel in) {
			return new BumpConnection(in);
		}

		public BumpConnection[] newArray(int size) {
			return new BumpConnection[size];
		}
	};

	/**
	 * Builds one form part: boundary, header, blank line, raw value. For key "nopoll" and value
	 * "1" it is "\r\n--B879ah3wiuh\r\nContent-Disposition: form-data; name=\"nopoll\"\r\n\r\n1".
	 * No closing boundary is added.
	 */
	private byte[] getPostString(String key, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		String head =  "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";

		try {
			out.write(postboundary.getBytes("UTF-8"));
			out.write(head.getBytes("UTF-8"));
			out.write(value);
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return out.toByteArray();
	}

	/**
	 * Built once per instance; every poll and send reuses these bytes.
	 */
	private void updatePostHeader() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			out.write(getPostString("bumpid", bumpid.getBytes("UTF-8")));
			out.write(getPostString("otherbumpid", otherBumpID.getBytes("UTF-8")));
			out.write(getPostString("apikey", apikey.getBytes("UTF-8")));
			out.write(getPostString("apisession", session.getBytes("UTF-8")));
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		postheader = out.toByteArray();
	}

	private void startLongPoll() {
		// Once closed, the next poll attempt shuts down the shared queue instead of posting.
		if (closed) {
			httpQueue.shutDown();
		} else {
			AsyncHttpJob job = new AsyncHttpJob(mailboxurl, 60000, false, this);
			job.setJobTag("api_long_poll");

			job.setRequestBody(postheader);
			job.setPostBoundary("B879ah3wiuh");

			httpQueue.submitJob(job);
		}
	}

	/**
	 * Provide a listener object to receive callbacks for various data events.
	 * The callbacks will be posted to a Handler on the calling thread.
	 * @param listener
	 */
	public void setListener(BumpAPIListener listener) {
		// new Handler() binds to the calling thread's Looper, so that thread needs one.
		setListener(listener, new Handler());
	}

	/**
	 * Provide a listener object to receive callbacks for various data events.
	 * The callbacks will be posted to the specified Handler.
	 * @param listener
	 */
	public void setListener(BumpAPIListener listener, Handler message_handler) {
		this.listener = listener;
		this.listener_handler = message_handler;

		// Each call starts another long poll.
		startLongPoll();
	}

	/**
	 * Returns the username of the other connected user.
	 * @return
	 */
	public String getOtherUserName() {
		return otherUserName;
	}

	/**
	 * Sends a byte array to the other connected user.
	 * @param data
	 */
	public void send(byte[] data) {
		final int DEFAULT_TIMEOUT_MS = 60 * 1000;

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			out.write(postheader);
			out.write(getPostString("mypayload", data));
			// Data posts are tagged api_post_data, and their responses are ignored in
			// asyncSuccessForUrl.
			out.write(getPostString("nopoll", "1".getBytes("UTF-8")));
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("BumpAPI", "Failed to send chunk");
		}

		AsyncHttpJob job = new AsyncHttpJob(mailboxurl, DEFAULT_TIMEOUT_MS, false, this);
		job.setJobTag("api_post_data");

		job.setRequestBody(out.toByteArray());
		job.setPostBoundary("B879ah3wiuh");

		AsyncHttpQueue.getInstance().submitJob(job);
	}

	/**
	 * Disconnects the connection.  When this method is called, disconnect
	 * will be called on the BumpAPIListener that was already passed in.
	 *
	 * Note: Destroying all references to the BumpConnection will not cause it
	 * to be closed permanently.  This method must be called to fully release BumpConnections.
	 */
	public void disconnect() {
		try {
			send(GOODBYE_CHUNK.getBytes("ASCII"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// This callback runs on the caller's thread, not through listener_handler. Polling stops
		// only when the next poll would start.
		if (listener != null) {
			listener.bumpDisconnect(BumpDisconnectReason.END_USER_QUIT);
		}

		closed = true;
	}

	private byte[] readFromStream(InputStream str, int amt_to_read) {
		if (amt_to_read <= 0) {
			return new byte[0];
		}

		int remaining = amt_to_read;

		// Reads in chunks of up to 8192 bytes. At end of stream it returns fewer bytes than asked,
		// and on a read error it returns nothing.
		byte[] buf = new byte[Math.min(amt_to_read, 8192)];
		ByteArrayOutputStream result = new ByteArrayOutputStream(buf.length);

		do {
			int num;
			try {
				num = str.read(buf, 0, Math.min(remaining, buf.length));
			} catch (Exception ex) {
				ex.printStackTrace();

				return new byte[0];
			}

			if (num < 0) {
				break;
			}

			result.write(buf, 0, num);
			remaining -= num;
		} while (remaining > 0);
		
		return result.toByteArray();
	}

	/**
	 * There is no retry: the queue is shut down after one failure.
	 */
	public void asyncFailureForUrl(HttpJob job, Exception ex) {
		ex.printStackTrace();

		if (listener_handler != null) {
			listener_handler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.bumpDisconnect(BumpDisconnectReason.END_LOST_NET);
					}
				}
			});
		} else if (listener != null) {
			listener.bumpDisconnect(BumpDisconnectReason.END_LOST_NET);
		}
		
		httpQueue.shutDown();
	}

	public void asyncSuccessForUrl(HttpJob job, InputStream io_stream) {
		if (job.getJobTag() == "api_post_data") {
			return;
		}

		// A poll response is "AA", an 8-digit length, one skipped byte, then len-1 header bytes
		// "type,len;type,len", one more skipped byte, then the payloads in header order.
		// "AA00000015", a byte, "otherpayload,5", a byte and 5 payload bytes is one message.
		String sysv = new String(readFromStream(io_stream, 2));

		if (!sysv.equals("AA")) {
			return;
		}

		final byte[] len = readFromStream(io_stream, 8);
		int len_int = 0;

		try {
			len_int = Integer.parseInt(new String(len, "UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();

			return;
		}

		try {
			io_stream.skip(1);
		} catch (Exception ex) { 
			ex.printStackTrace();
		}

		String chunks = new String(readFromStream(io_stream, len_int - 1));

		String[] messages = StringUtil.split(chunks, ";");

		// With no header entries, just poll again.
		if (messages == null) {
			startLongPoll();

			return;
		}

		try {
			io_stream.skip(1);
		} catch (Exception ex) {}

		for (int i = 0; i < messages.length; i++) {
			String[] msg_parts = StringUtil.split(messages[i], ",");
			if (msg_parts == null || msg_parts.length < 2) {
				// A malformed entry stops processing, and no further poll is started.
				return;
			}
			String msg_type = msg_parts[0];

			int msg_len;
			try {
				msg_len = Integer.parseInt(msg_parts[1]);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();

				return;
			}

			final byte[] fbuf = readFromStream(io_stream, msg_len);

			if (msg_type.equals("otherpayload")) {
				// first see if the other user sent the -GOODBYE-
				try {
					if (new String(fbuf, "ASCII").equals(GOODBYE_CHUNK)) {
						listener_handler.post(new Runnable() {
							public void run() {
								if (listener != null) {
									listener.bumpDisconnect(BumpDisconnectReason.END_OTHER_USER_QUIT);
								}
							}
						});

						// Returning here skips the remaining entries and the next poll.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (listener_handler != null) {
					listener_handler.post(new Runnable() {
						public void run() {
							if (listener != null) {
								listener.bumpDataReceived(fbuf);
							}
						}
					});
				} else {
					// With no handler, data is delivered on the HTTP callback's thread.
					if (listener != null) {
						listener.bumpDataReceived(fbuf);
					}
				}
			} else if (msg_type.equals("othertimedout")) {
				listener_handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.bumpDisconnect(BumpDisconnectReason.END_OTHER_USER_LOST);
						} 
					}
				});

				return;
			}
		}

		// Each fully processed response starts the next poll.
		startLongPoll();
	}
}
