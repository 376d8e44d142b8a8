/*
 * Loads one meeting off the main thread, from the row id or meeting id in its arguments, then
 * fills the detail layout with its time, place, status, participants and messages. self() finds
 * the current user's participant entry by either of the user's two ids, and that entry decides
 * which of the accept, decline and edit buttons show. A click either opens the edit fragment for
 * the meeting's row id or goes through respond(). respond() saves the new status, queues a
 * request, starts a sync, broadcasts the change and redraws. self() and respond() need meeting to
 * be loaded first.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ConversationMessage;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows one meeting the user arranged with other attendees (userMeetingObjects): subject, time,
 * place, who takes part and how they answered, and the meeting's conversation. The user can accept
 * or decline it, and the organiser can edit it. Opened by schedule row id ("id") or by meeting id ("meetingId").
 */
public class ArbitraryMeetingDetailFragment extends TimedFragment implements View.OnClickListener {
	public static final String TAG = "ArbitraryMeetingDetailFragment";
	MeetingObject meeting;

	public ArbitraryMeetingDetailFragment() {
		fragmentTag = TAG;
	}

	/** Builds the fragment for an arMeeting link: id is the meeting's row id, meetingId its server or client id. */
	public static TimedFragment handleMeetingAction(HashMap<String, String> data) {
		Bundle args = new Bundle();
		// An "id" entry wins over "meetingId"; it must parse as a long, or parseLong throws
		// NumberFormatException.
		if (data.containsKey("id")) {
			args.putLong("id", Long.parseLong(data.get("id")));
		} else {
			args.putString("meetingId", data.get("meetingId"));
		}
		TimedFragment fragment = new ArbitraryMeetingDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.meeting_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Detail");
		setActionBarTitle(SyncEngine.localizeString(activity, "Meeting"));
		findViewById(R.id.meeting_detail_accept).setOnClickListener(this);
		findViewById(R.id.meeting_detail_decline).setOnClickListener(this);
		findViewById(R.id.meeting_detail_other).setOnClickListener(this);
		// Click listeners are set before the asynchronous load, and meeting stays null until it
		// finishes, which onClick() checks.
		load();
	}

	void load() {
		final Bundle args = getArguments();
		new AsyncTask<Void, Void, MeetingObject>() {
			@Override
			protected MeetingObject doInBackground(Void... params) {
				if (args.containsKey("id")) {
					return MeetingManager.getMeetingObject(activity, args.getLong("id"));
				}
				return MeetingManager.getMeetingObject(activity, args.getString("meetingId"));
			}

			@Override
			protected void onPostExecute(MeetingObject result) {
				meeting = result;
				// The result is kept even if the fragment is no longer attached; only the drawing
				// is skipped.
				if (isAdded()) show();
			}
		}.execute();
	}

	MeetingParticipant self() {
		for (MeetingParticipant p : meeting.participants) {
			// Matches either the user's fmid or mds id. The first matching participant is
			// returned, or null when the user is not among them.
			if (p.participantObjectId != null && (p.participantObjectId.equals(SyncEngine.getFmid(activity))
					|| p.participantObjectId.equals(SyncEngine.getMdsId(activity)))) {
				return p;
			}
		}
		return null;
	}

	void show() {
		TextView title = (TextView) findViewById(R.id.meeting_detail_title);
		if (meeting == null) {
			title.setText(SyncEngine.localizeString(activity, "Meeting not found"));
			findViewById(R.id.meeting_detail_accept).setVisibility(View.GONE);
			findViewById(R.id.meeting_detail_decline).setVisibility(View.GONE);
			findViewById(R.id.meeting_detail_other).setVisibility(View.GONE);
			return;
		}
		title.setText(meeting.subject);
		SimpleDateFormat format = Temporal.getDateTimeFormat(activity);
		format.setTimeZone(FMDatabase.getTimeZone(activity));
		SimpleDateFormat timeFormat = Temporal.getTimeFormat(activity);
		timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		if (meeting.start != null) {
			// duration is in minutes: a 10:00 start with duration 90 adds 5,400,000 ms, shown as
			// the date and 10:00 - 11:30 in the database time zone.
			Date end = new Date(meeting.start.getTime() + (long) (meeting.duration * 60000));
			((TextView) findViewById(R.id.meeting_detail_time)).setText(format.format(meeting.start) + " - " + timeFormat.format(end));
		}
		((TextView) findViewById(R.id.meeting_detail_location)).setText(meeting.location != null ? meeting.location : "");
		((TextView) findViewById(R.id.meeting_detail_status)).setText(SyncEngine.localizeString(activity, meeting.getMeetingStatus(activity)));
		// The description, if any, is followed by a blank line before the participant list.
		StringBuilder body = new StringBuilder(meeting.description != null ? meeting.description + "\n\n" : "");
		for (MeetingParticipant p : meeting.participants) {
			// Falls back to the participant id when no attendee name is known; a missing status
			// shows as pending.
			String name = p.attendeeData != null && p.attendeeData.name != null ? p.attendeeData.name : p.participantObjectId;
			body.append(name).append(" (").append(SyncEngine.localizeString(activity, p.status != null ? p.status : "pending")).append(")\n");
		}
		// The meeting's conversation, as ConversationSync stored it.
		for (ConversationMessage m : MeetingManager.getMeetingMessages(activity, meeting)) {
			String author = m.authorId;
			for (MeetingParticipant p : meeting.participants) {
				// There is no break, so if several participants share the author id, the last one
				// with a name supplies it.
				if (p.attendeeData != null && p.attendeeData.name != null && p.participantObjectId != null && p.participantObjectId.equals(m.authorId)) {
					author = p.attendeeData.name;
				}
			}
			// Each message becomes a line "author: action - message", with the action localized
			// and the message part left out when null.
			body.append('\n').append(author).append(": ").append(SyncEngine.localizeString(activity, m.action != null ? m.action : ""))
					.append(m.message != null ? " - " + m.message : "");
		}
		((TextView) findViewById(R.id.meeting_detail_body)).setText(body.toString());

		MeetingParticipant self = self();
		// Accept shows unless already accepted, and decline unless already declined. A user who is
		// not a participant sees neither, and only the initiator sees edit.
		findViewById(R.id.meeting_detail_accept).setVisibility(self != null && !"accepted".equals(self.status) ? View.VISIBLE : View.GONE);
		findViewById(R.id.meeting_detail_decline).setVisibility(self != null && !"declined".equals(self.status) ? View.VISIBLE : View.GONE);
		findViewById(R.id.meeting_detail_other).setVisibility(self != null && self.initiator ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (meeting == null) return;
		if (v.getId() == R.id.meeting_detail_other) {
			ArbitraryMeetingEditFragment edit = new ArbitraryMeetingEditFragment();
			Bundle args = new Bundle();
			args.putLong("id", meeting.rowid);
			edit.setArguments(args);
			openInMenu(activity, edit);
		} else {
			// Any other click comes from accept or decline; only the accept button counts as
			// accepting.
			respond(v.getId() == R.id.meeting_detail_accept);
		}
	}

	/** Records the user's answer, queues it and sends it, as the edit screen sends its changes. */
	void respond(boolean accept) {
		MeetingParticipant self = self();
		if (self == null) return;
		// The status is changed on the loaded object first, so show() below reflects it even if
		// saving fails.
		self.status = accept ? "accepted" : "declined";
		meeting.action = accept ? "accept" : "decline";
		try {
			MeetingManager.saveMeetingParticipants(activity, meeting);
			MeetingManager.createMeetingRequest(activity, meeting);
		} catch (Exception e) {
			// Failures are reported without stopping: sync, broadcast and redraw still run.
			FMApplication.handleSilentException(e);
		}
		ClientSyncManager.sync(activity);
		MeetingManager.broadcastMeetingUpdated(activity);
		show();
	}
}
