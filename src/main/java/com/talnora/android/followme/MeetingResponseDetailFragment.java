/*
 * Shows one meeting request, read from the meetings table by its server id, and records the user's
 * answer. show reads the meeting row and settles its status from three sources: the stored status,
 * the "declined" argument and any queued response. It also lists the meeting's comments. respond
 * writes or replaces the queued response, mirrors it in the meeting's status and calls show again,
 * so the status line and buttons follow. onActivityCreated must set meetingId before show runs,
 * since every query keys on it.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows an exhibitor meeting request (the meetings table) with its comments, and lets the user
 * accept or decline it or add a comment. The answer is queued in meetingResponses for the next
 * sync. Arguments: "meetingid" (the meeting's server id), "declined" when the meeting was declined.
 */
public class MeetingResponseDetailFragment extends TimedFragment implements View.OnClickListener {
	public static final String TAG = "MeetingResponseDetailFragment";
	/** meetingResponses.response codes; 1 (propose changes) is written by MeetingRequestDetailFragment. */
	static final int RESPONSE_ACCEPT = 2;
	static final int RESPONSE_DECLINE = 3;

	String meetingId;
	String topic, name;

	public MeetingResponseDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.meeting_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read first, because show, respond and the comment button all key their queries on this
		// id.
		meetingId = getArguments().getString("meetingid");
		setTimedAction("Meeting Response Detail");
		setTimedId(meetingId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Meeting"));
		findViewById(R.id.meeting_detail_accept).setOnClickListener(this);
		findViewById(R.id.meeting_detail_decline).setOnClickListener(this);
		Button comment = (Button) findViewById(R.id.meeting_detail_other);
		comment.setText(SyncEngine.localizeString(activity, "Comment"));
		comment.setOnClickListener(this);
		show();
	}

	/** Meeting dates are stored as GMT "yyMMddHHmm" or as a full date string. */
	static Date parseDate(String value) {
		if (value == null) return null;
		// The compact form is ten digits, two each for year, month, day, hour and minute, read in
		// GMT. SimpleDateFormat places a two-digit year within 80 years before and 20 years after
		// the time the format is made.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return sdf.parse(value);
		} catch (ParseException e) {
			// Anything the compact pattern rejects falls back to the Date string constructor. Text
			// that neither form reads gives null, and the time line is then left unset.
			try {
				return new Date(value);
			} catch (IllegalArgumentException e2) {
				return null;
			}
		}
	}

	void show() {
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		Cursor c = db.rawQuery("SELECT topic, name, location, date, duration, status FROM meetings WHERE serverId = ?", new String[]{meetingId});
		String status = null;
		if (c.moveToFirst()) {
			topic = c.getString(0);
			name = c.getString(1);
			((TextView) findViewById(R.id.meeting_detail_title)).setText((topic != null ? topic : "") + (name != null ? " - " + name : ""));
			((TextView) findViewById(R.id.meeting_detail_location)).setText(c.getString(2) != null ? c.getString(2) : "");
			Date start = parseDate(c.getString(3));
			if (start != null) {
				SimpleDateFormat format = Temporal.getDateTimeFormat(activity);
				format.setTimeZone(FMDatabase.getTimeZone(activity));
				((TextView) findViewById(R.id.meeting_detail_time)).setText(format.format(start) + " (" + c.getInt(4) + " " + SyncEngine.localizeString(activity, "minutes") + ")");
			}
			status = c.getString(5);
		} else {
			((TextView) findViewById(R.id.meeting_detail_title)).setText(SyncEngine.localizeString(activity, "Meeting not found"));
		}
		c.close();
		// Status precedence: the meeting row, then the declined argument, then a queued accept or
		// decline, each overriding the one before. A queued response with any other code, such as
		// 1, leaves the status as it was.
		if (getArguments().getBoolean("declined", false)) {
			status = "declined";
		}
		Cursor r = db.rawQuery("SELECT response FROM meetingResponses WHERE meetingId = ? AND response IS NOT NULL", new String[]{meetingId});
		if (r.moveToFirst()) {
			status = r.getInt(0) == RESPONSE_ACCEPT ? "accepted" : r.getInt(0) == RESPONSE_DECLINE ? "declined" : status;
		}
		r.close();
		((TextView) findViewById(R.id.meeting_detail_status)).setText(status != null ? SyncEngine.localizeString(activity, status) : "");
		// Each button is hidden only while its own answer is current, so a pending or unknown
		// status shows both.
		findViewById(R.id.meeting_detail_accept).setVisibility(!"accepted".equals(status) ? View.VISIBLE : View.GONE);
		findViewById(R.id.meeting_detail_decline).setVisibility(!"declined".equals(status) ? View.VISIBLE : View.GONE);

		// Comments, as MeetingComments lists them.
		StringBuilder body = new StringBuilder();
		// The LEFT JOIN keeps comments whose attendee row is missing, and their null name is shown
		// as the localized "Me". Ordering by rowid lists comments in the order they were inserted.
		Cursor comments = db.rawQuery("SELECT ma.name, mc.text FROM meetingComments mc LEFT JOIN meetingAttendees ma ON mc.attendeeId = ma.attendeeId"
				+ " AND ma.meetingServerId = mc.meetingServerId WHERE mc.meetingServerId = ? ORDER BY mc.rowid", new String[]{meetingId});
		while (comments.moveToNext()) {
			body.append(comments.isNull(0) ? SyncEngine.localizeString(activity, "Me") : comments.getString(0)).append(": ").append(comments.getString(1)).append("\n");
		}
		comments.close();
		((TextView) findViewById(R.id.meeting_detail_body)).setText(body.toString());
	}

	@Override
	public void onClick(View v) {
		// Three buttons share this listener. Any click other than the comment button is an answer:
		// decline for every id except accept.
		if (v.getId() == R.id.meeting_detail_other) {
			MeetingNewCommentFragment frag = new MeetingNewCommentFragment();
			Bundle args = new Bundle();
			args.putString("to", name);
			args.putString("subject", topic);
			args.putString("meetingid", meetingId);
			// FMID from the private Prefs preferences names the commenter; it is null when that
			// key is absent.
			args.putString("attendeeid", ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("FMID", null));
			frag.setArguments(args);
			openInMenu(activity, frag);
			return;
		}
		respond(v.getId() == R.id.meeting_detail_accept ? RESPONSE_ACCEPT : RESPONSE_DECLINE);
	}

	/** Stores the answer as the meeting's unsynced response and shows the new state. */
	void respond(int response) {
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		ContentValues values = new ContentValues();
		values.put("meetingId", meetingId);
		values.put("response", response);
		values.put("synced", 0);
		// Update then insert keeps one response row per meeting, so a second answer replaces the
		// first. synced 0 marks the row as not yet sent.
		if (db.update("meetingResponses", values, "meetingId = ?", new String[]{meetingId}) == 0) {
			db.insert("meetingResponses", null, values);
		}
		// The meeting row is changed too, so its status matches the answer before the next sync.
		db.execSQL("UPDATE meetings SET status = ? WHERE serverId = ?", new Object[]{response == RESPONSE_ACCEPT ? "accepted" : "declined", meetingId});
		SyncEngine.userInfoUpdated(activity);
		show();
	}
}
