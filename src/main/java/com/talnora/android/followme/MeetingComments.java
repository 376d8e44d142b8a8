/*
 * Shows the comments stored locally for one meeting and saves new ones the user adds. onCreate
 * reads the meeting id from the launching intent and the FMID preference, then setupList queries
 * meetingComments joined to meetingAttendees and copies each row into three parallel arrays that
 * MySimpleArrayAdapter renders. When a result comes back with RESULT_OK and a non-empty "comments"
 * extra, onActivityResult inserts an unsynced comment row, marks the meeting's response row
 * unsynced and rebuilds the list. The options menu offers a single "Add" item.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MeetingComments extends TimedDualPaneActivity {

	/**
	 * Read from the "Prefs" preferences and written as the attendeeId of comments added here; it
	 * is null when the preference is absent.
	 */
	private String FMID;
	private String meetingId;
	private boolean newComments;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_comments_list);
		
		// The launching intent must carry extras with "meetingid", because getExtras() returns
		// null otherwise and this line throws.
		meetingId = getIntent().getExtras().getString("meetingid");
		UserDatabase.logAction(this, "Viewing meeting comments", meetingId);
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		FMID = prefs.getString("FMID", null);
		
		setupList();
		
		defaultBar.setTitle(SyncEngine.localizeString(this, "Comments"));
		
		setTimedAction("Meeting Comments");
		setTimedId(meetingId);
	}
	
	private void setupList() {
		// The inner join drops comments whose attendeeId has no matching attendee. GROUP BY
		// mc.text folds comments with identical text into one row.
		Cursor cursor = UserDatabase.getDatabase(this).rawQuery("SELECT mc.date, ma.name, mc.text FROM meetingComments mc, meetingAttendees ma WHERE mc.meetingServerId = ? AND mc.attendeeId = ma.attendeeId GROUP BY mc.text ORDER BY mc.date", new String[]{meetingId});
		// The arrays are sized from the row count, so the index i can never run past them while
		// the cursor is walked.
		String[] names = new String[cursor.getCount()];
		String[] dates = new String[cursor.getCount()];
		String[] texts = new String[cursor.getCount()];
		int i = 0;
		SimpleDateFormat format = Temporal.getDateTimeFormat(this);
		while (cursor.moveToNext()) {
			names[i] = cursor.getString(1);
			try {
				// new Date(String) throws IllegalArgumentException on text it cannot parse. For
				// example, the "Just Now" placeholder written by onActivityResult lands in the
				// catch and is shown as is.
				dates[i] = format.format(new Date(cursor.getString(0)));
			} catch (IllegalArgumentException e) {
				dates[i] = cursor.getString(0);
			} 
			// The result is HTML, which the adapter turns back into styled text with
			// Html.fromHtml.
			texts[i] = Html.convertPlainTextToHtml(this, cursor.getString(2), 2);
			i++;
		}
		// All values are copied into the arrays before the cursor is closed, so the adapter does
		// not depend on it.
		cursor.close();
		MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, names, dates, texts);
		getListView().setAdapter(adapter);
	}
	
	/**
	 * With RESULT_OK, data must be non-null and carry extras, or the next line throws.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String comment = data.getExtras().getString("comments");
			// Empty text is discarded, so no blank comment row is stored.
			if (comment.length() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("attendeeId", FMID);
				cv.put("text", comment);
				cv.put("meetingServerId", meetingId);
				// The synced value 0 flags the row as not yet uploaded. The date is a display
				// placeholder rather than a timestamp.
				cv.put("synced", 0);
				cv.put("date", "Just Now");
				UserDatabase.getDatabase(this).insert("meetingComments", null, cv);
				// The meeting's response row is also flagged unsynced, so that the new comment is
				// picked up along with it.
				UserDatabase.getDatabase(this).execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String[]{meetingId});
				// Re-querying makes the new comment appear in the list straight away.
				setupList();
				newComments = true;
			}
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first matters because onPrepareOptionsMenu runs each time the menu is prepared;
		// without it, "Add" would be appended again on every call.
		menu.clear();
		MenuItem add = menu.add("Add");
		add.setIcon(getActionBarDrawable(R.drawable.add_ab));
		MenuItemCompat.setShowAsAction(add, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	/**
	 * No item is handled here; every selection, "Add" included, is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Row i of the list is built from names[i], dates[i] and texts[i]. Passing names to the
	 * superclass makes the row count equal to names.length, so all three arrays must have the same
	 * length.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context ctx;
		private final String[] names;
		private final String[] dates;
		private final String[] texts;

		public MySimpleArrayAdapter(Context ctx, String[] names, String[] dates, String[] texts) {
			super(ctx, R.layout.meeting_comments_row, names);
			this.ctx = ctx;
			this.names = names;
			this.dates = dates;
			this.texts = texts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call and convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.meeting_comments_row, parent, false);
			
			TextView name = (TextView) rowView.findViewById(R.id.tvNameComment);
			TextView date = (TextView) rowView.findViewById(R.id.tvDateComment);
			TextView text = (TextView) rowView.findViewById(R.id.tvTextComment);
			
			name.setText(names[position]);
			date.setText(dates[position]);
			text.setText(android.text.Html.fromHtml(texts[position]));
			
			ListUtils.enforceTextSizeLimits(ctx, name);
			ListUtils.enforceTextSizeLimits(ctx, date);
			ListUtils.enforceTextSizeLimits(ctx, text);
			
			return rowView;
		}
	}
	
}
