/*
 * Compose screen for adding one comment to a meeting. InitializeMeetingCommentTask builds the
 * MessageCenterNav and its send button on the UI thread, then fills the "To" and "Subject" labels
 * from the fragment arguments. Tapping send runs SendMessageTask, which stores a non-empty body as
 * an unsynced meetingComments row with a GMT timestamp and makes sure the meeting has a
 * meetingResponses row flagged unsynced. It then notifies SyncEngine and goes back. The arguments
 * must supply "to", "subject", "attendeeid" and "meetingid".
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MeetingNewCommentFragment extends TimedFragment {
	
	public static final String TAG = "MeetingNewCommentFragment";
	
	Bundle extras;
	MessageCenterNav messageCenterNav;
	
	public MeetingNewCommentFragment() {
		this.fragmentTag = TAG;
		// useActionBar is set to false both here and in onCreateView, before the base onCreateView
		// is called.
		useActionBar = false;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		useActionBar = false;
		return onCreateView(inflater, container, savedInstanceState, R.layout.meeting_new_comment);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("New Meeting Comment");
        setHasOptionsMenu(true);
		
		// extras must be assigned before init(), because both tasks read from it.
		extras = getArguments();
		
		parentView.setBackgroundColor(Color.WHITE);
		
		init();
	}
	
	private void init() {
		InitializeMeetingCommentTask imct = new InitializeMeetingCommentTask();
		imct.execute();
	}
	
	protected void addNavbarItems() {
		ImageView reply = new ImageView(activity);
		reply.setClickable(true);
		reply.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.messages));
		reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendMessageTask smt = new SendMessageTask();
				smt.execute();
			}
		});
		
		// messageCenterNav must already exist, which is why this is called from onPreExecute right
		// after the nav is constructed.
		messageCenterNav.addMenuItem(reply);
	}
	
	private class InitializeMeetingCommentTask extends AsyncTask<Void, Void, Void> {
		
		String toText;
		String subjectText;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the navbar views can be created here.
			messageCenterNav = new MessageCenterNav(
					MeetingNewCommentFragment.this, 
					parentView.findViewById(R.id.message_center_navbar), 
					SyncEngine.localizeString(activity, "Compose"), 
					false);
			addNavbarItems();
		}

		@Override
		protected Void doInBackground(Void... params) {
			toText = SyncEngine.localizeString(activity, "To");
			subjectText = SyncEngine.localizeString(activity, "Subject");
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			((TextView) findViewById(R.id.tvTo)).setText(toText+": "+extras.getString("to"));
			((TextView) findViewById(R.id.tvSubject)).setText(subjectText+": "+extras.getString("subject"));
		}
		
	}
	
	private class SendMessageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			EditText body = (EditText) findViewById(R.id.etBody);
			// An empty body stores nothing, but onPostExecute still runs, so the screen goes back
			// all the same.
			if (body.getText().length() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("attendeeId", extras.getString("attendeeid"));
				cv.put("text", body.getText().toString());
				cv.put("meetingServerId", extras.getString("meetingid"));
				cv.put("synced", 0);
				// Comments are stamped in GMT with a fixed US-locale pattern, so the stored text
				// does not depend on the device's locale or time zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZZ", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				cv.put("date", format.format(new Date()));
				UserDatabase.getDatabase(activity).insert("meetingComments", null, cv);
				Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT synced FROM meetingResponses WHERE meetingId = ?", new String[]{extras.getString("meetingid")});
				// If a response row exists, it is reset to 0 only when it is currently 1. If there
				// is none, a new row with synced 0 is inserted, so either way the meeting ends up
				// flagged for sync.
				if (c.moveToFirst()) {
					int synced = c.getInt(0);
					if (synced == 1) {
						UserDatabase.getDatabase(activity).execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String[]{extras.getString("meetingid")});
					}
				} else {
					ContentValues cvEntry = new ContentValues();
					cvEntry.put("meetingId", extras.getString("meetingid"));
					cvEntry.put("synced", 0);
					UserDatabase.getDatabase(activity).insert("meetingResponses", null, cvEntry);
				}
				c.close();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// This runs whether or not a comment was saved, and it is followed by navigating back.
			SyncEngine.userInfoUpdated(activity);
			messageCenterNav.back();
		}
		
	}
	
}
