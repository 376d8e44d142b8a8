/*
 * Provides the note editor screen for a linked item or a map point. Factory methods turn a string
 * map into fragment arguments. When the activity is created, a background task reads those
 * arguments, resolves a display name and loads any stored text into the edit box. Ordinary notes
 * are written to userNotes, keyed by rowid or by linkedId plus noteType. Map notes are written to
 * userMapNotes, keyed by row id or inserted at a new x/y point. A self-restarting countdown
 * autosaves while the fragment is started. Back and cancel compare the box with the stored row and
 * ask before leaving. The shared fields type, linkedId, noteId and mapNoteId are set by the task
 * and updated by saves, so later saves hit the same row.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

public class NotesFragment extends TimedFragment implements MessageCenterNav.Callback  {

	public static final String TAG = NotesFragment.class.getSimpleName();

    /**
     * String values used as the "type" argument and stored in the noteType column; every
     * comparison against them uses equals.
     */
    public class Type {
		public static final String EXHIBITOR = "exhibitor";
		public static final String FRIEND = "friend";
		public static final String MEETING = "meeting";
		public static final String ARMEETING = "ar_meeting";
		public static final String EVENT = "event";
		public static final String LEAD = "lead";
		public static final String MAP = "map";
		public static final String HANDOUT = "handout";
		public static final String PRESENTATION = "presentation";
		public static final String GENERAL = "general";
	}
	/**
	 * Copied from the "type" argument; save, back and menu paths call equals on it to branch on
	 * MAP, so it must be set before any of them run.
	 */
	private String type;
	private String linkedId;
	private String exhibitorId;
	private String linkedName;
	/**
	 * Rowid of the userNotes row as a string. It is null until given in the arguments or set after
	 * the first insert, so later saves of a general note update that row instead of inserting
	 * again.
	 */
	private String noteId;
	/**
	 * Localized, capitalized label such as "Event", built by setNoteTypeLabel and used in the
	 * screen title.
	 */
	String noteType = null;

	MessageCenterNav messageCenterNav;
	
	/**
	 * Passed to every localizeString call. The background task sets it to "Maps" for map notes and
	 * null otherwise, so strings localized before that see the older value.
	 */
	private String captionContext;
	
	private CountDownTimer autosaveTimer;
	/**
	 * Gate read by SaveCountDown.onFinish both before saving and before restarting, so
	 * stopAutosaveTimer ends the cycle even if a finish callback is already queued.
	 */
	boolean autoSaveActive = false;

	TextView cancelButton;

	/**
	 * Row id in userMapNotes. -1 marks a new note placed at noteX/noteY; after the first
	 * successful insert it holds the new rowid.
	 */
	private Long mapNoteId;
	private String placeId;
	/**
	 * "x,y" string passed to action logging; it is only built for new map notes, e.g. "120" and
	 * "45" give "120,45".
	 */
	private String noteXY;
	private String noteX;
	private String noteY;
	private boolean moveMapNoteOnClose = false;
	
	/**
	 * fragmentTag and leftPaneFragment are base-class fields, set here before any arguments exist.
	 */
	public NotesFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Precedence: an explicit "type" key wins, then the first of meeting, map, exhibitor, event,
	 * lead, friend, handout present, else general. For example, {"event":"42","lead":"7"} gives
	 * type "event" and linkedId "42".
	 */
	public static TimedFragment handleNotesAction(HashMap<String, String> args) {
		Bundle extras = new Bundle();
		if (args.containsKey("type")) {
			extras.putString("type",  args.get("type"));
			// Copied even when absent, which stores a null linkedId.
			extras.putString("linkedId", args.get("linkedId"));
		} else if (args.containsKey("meeting")) {
			extras.putString("type", "meeting");
			extras.putString("linkedId", args.get("meeting"));
		} else if (args.containsKey("map")) {
			extras.putString("type", "map");
			extras.putString("linkedId", args.get("map"));
		} else if (args.containsKey("exhibitor")) {
			extras.putString("type", "exhibitor");
			extras.putString("linkedId", args.get("exhibitor"));
		} else if (args.containsKey("event")) {
			extras.putString("type", "event");
			extras.putString("linkedId", args.get("event"));
		} else if (args.containsKey("lead")) {
			extras.putString("type", "lead");
			extras.putString("linkedId", args.get("lead"));
		} else if (args.containsKey("friend")) {
			extras.putString("type", "friend");
			extras.putString("linkedId", args.get("friend"));
		} else if (args.containsKey("handout")) {
			extras.putString("type", "handout");
			extras.putString("linkedId", args.get("handout"));
		} else {
			// In the general fallback, linkedId is only added when present, so such notes are
			// found by noteId or not at all.
			extras.putString("type", Type.GENERAL);
			if (args.containsKey("linkedId")) {
				extras.putString("linkedId", args.get("linkedId"));
			}
		}
		// noteId, exhibitorId and linkedName carry over whichever type branch matched.
		if (args.containsKey("noteId")) {
			extras.putString("noteId", args.get("noteId"));
		}
		if (args.containsKey("exhibitorId")) {
			extras.putString("exhibitorId", args.get("exhibitorId"));
		}
		if (args.containsKey("linkedName")) {
			extras.putString("linkedName", args.get("linkedName"));
		}
		Fragment pf = new NotesFragment();
		pf.setArguments(extras);
		return (TimedFragment)pf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The custom background is turned off before the notes layout is inflated through the base
		// class's four-argument onCreateView.
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.notes);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Notes");
		parentView.setBackgroundColor(Color.WHITE);
		Bundle args = getArguments();
		if(args != null) {
			// A "menuFragment" key switches to sidebar mode, so titles and buttons go to
			// MessageCenterNav instead of the action bar.
			if (args.containsKey("menuFragment")) {
				useActionBar = false;
				inSidebar = true;
			}

			type = args.getString("type");
			linkedId = args.getString("linkedId");
			exhibitorId = args.getString("exhibitorId");
			// Must run before init, because onPreExecute reads noteType on this thread as soon as
			// execute is called; captionContext is still unset by the task at this point.
			setNoteTypeLabel(type);
		}
		init();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Autosave runs only between onStart and onStop, so nothing is written while the fragment
		// is stopped.
		startAutosaveTimer();
	}

	@Override 
	public void onStop() {
		super.onStop();
		stopAutosaveTimer();
	}


	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume; the button view is created once and re-added to the bar each time.
		addCancelButton();
	}

	//Resume Autosave
	protected void startAutosaveTimer() {
		autoSaveActive = true;
		autosaveTimer = new SaveCountDown();
		autosaveTimer.start();
	}

	/**
	 * The null check makes a second call return at once, since the field is cleared by the first.
	 */
	protected void stopAutosaveTimer() {
		if (autosaveTimer != null) {
			autoSaveActive = false;
			autosaveTimer.cancel();
			autosaveTimer = null;
		}
	}

	/**
	 * A one-shot countdown used as a repeating timer: onFinish saves and then restarts the same
	 * instance. Its length comes from getAutoSaveInterval, 10000 ms by default; ticks every second
	 * are ignored.
	 */
	protected class SaveCountDown extends CountDownTimer {

		public SaveCountDown() {
			super(getAutoSaveInterval() , 1000);
		}

		@Override
		public void onFinish() {
			// When the fragment is detached or hidden, nothing is saved and the timer is not
			// restarted, so autosave stays off until startAutosaveTimer runs again.
			if (autoSaveActive && isAdded() && !isHidden()) {
				try {
					Log.d("Notes", "Automatically Saving Notes");
					autoSave();
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (autosaveTimer != null && autoSaveActive) {
						autosaveTimer.start();
					}
				}
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {
			//nothing to do here
		}

	}//END SaveCountDown class

	/**
	 * onPreExecute runs on the calling thread, doInBackground off it, and onPostExecute back on
	 * the main thread.
	 */
	private void init() {
		InitializeNotesTask initTask = new InitializeNotesTask();
		initTask.execute();
	}

	private class InitializeNotesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stored text read in doInBackground and applied to the edit box in onPostExecute.
		 */
		String previousNoteText;
		@Override
		protected void onPreExecute() {
			String title = "";
			// The title is "Notes for <label>" when a label exists, else "Notes".
			if (noteType != null) {
				title = SyncEngine.localizeString(activity, "Notes for", "Notes for", captionContext) + " " + noteType;
			} else {
				title =  SyncEngine.localizeString(activity, "Notes", "Notes", captionContext);
			}

			// In sidebar mode the MessageCenterNav is built here with this fragment as callback;
			// addNavbarItems and addCancelButton rely on it existing.
			if (useActionBar) {
				setActionBarTitle(title);
			} else {
				messageCenterNav = new MessageCenterNav(NotesFragment.this, parentView.findViewById(R.id.message_center_navbar), title, false);
				messageCenterNav.setCallback(NotesFragment.this);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Re-reads the arguments, adding noteId and linkedName, which onActivityCreated did
			// not read.
			Bundle args = getArguments();
			type = args.getString("type");
			linkedId = args.getString("linkedId");
			exhibitorId = args.getString("exhibitorId");
			if (args.containsKey("noteId")) {
				noteId = args.getString("noteId");
			} else {
				noteId = null;
			}
			if (args.containsKey("linkedName")) {
				linkedName = args.getString("linkedName");
			}
			// With no usable name, it takes the exhibitor name by exhibitorId when that key
			// exists. Otherwise, for meetings, it takes the subject of a meeting whose serverId or
			// clientId equals linkedId.
			if (linkedName == null || linkedName.trim().length() == 0) {
				if (args.containsKey("exhibitorId")) {
					QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { exhibitorId });
					if (results.moveToFirst() && !results.isNull(0)) {
						linkedName = results.getString(0);
					}
				} else if (Type.MEETING.equals(type)) {
					Cursor query = UserDatabase.getDatabase(activity).rawQuery("SELECT subject FROM userMeetingObjects WHERE serverId = ? OR clientId = ?", new String[]{linkedId, linkedId});
					try {
						if (query.moveToFirst() && !query.isNull(0)) {
							linkedName = query.getString(0);
						}
					} finally {
						if (query != null) {
							query.close();
						}

					}
				}
			}


			Cursor noteSqlResult = null;
			// Map branch: mapNoteId is parsed from the argument string or set to -1, linkedName is
			// cleared and captionContext becomes "Maps". Coordinates are kept only for new notes;
			// the row is then queried by mapNoteId, -1 included.
			if (type.equals(Type.MAP)) {
				mapNoteId = args.containsKey("mapNoteId") ? Long.valueOf(args.getString("mapNoteId")) : -1;
				placeId = args.getString("placeId");
				linkedName = "";
				captionContext = "Maps";
				if (mapNoteId == -1) {
					noteX = args.getString("noteX");
					noteY = args.getString("noteY");
					noteXY = noteX + "," + noteY;
				}
				noteSqlResult = UserDatabase.getDatabase(activity).rawQuery("SELECT notes from userMapNotes WHERE rowid = ?", new String[]{Long.toString(mapNoteId)});
			} else {
				// Non-map notes are looked up by rowid when noteId is given, else by linkedId plus
				// type. With neither, no query runs and the box starts empty.
				if (noteId != null) {
					captionContext = null;
					noteSqlResult = UserDatabase.getDatabase(activity).rawQuery("SELECT notes from userNotes WHERE rowid = ?", new String[]{ noteId });
				} else if (linkedId != null && !linkedId.isEmpty()) {
					captionContext = null;
					noteSqlResult = UserDatabase.getDatabase(activity).rawQuery("SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[]{ linkedId, type });
				}
			}
			if (noteSqlResult != null) {
				// Only the first row is read; if several rows share linkedId and type, the first
				// returned one is edited.
				if (noteSqlResult.moveToNext()) {
					previousNoteText = noteSqlResult.getString(0);
				}
				noteSqlResult.close();
			}


			return null;
		}

		@Override
		public void onPostExecute(Void arg) {
			EditText messageText = (EditText)parentView.findViewById(R.id.noteEditText);
			// Stored text replaces the box only when a row was found. The cursor moves to the end
			// and the keyboard is requested only if focus was granted.
			if(previousNoteText != null) {
				messageText.setText(previousNoteText);
			}
			if(messageText.requestFocus()) {
				messageText.setSelection(messageText.getText().length());
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(messageText, InputMethodManager.SHOW_IMPLICIT);
			}

			// Action-bar mode gets its buttons through populateActionBarMenuItems instead.
			if(!useActionBar) {
				addNavbarItems();
			}
		}
	}

	//Create note type label ie: "Notes for Exhibitor/Event/Friend"
	protected void setNoteTypeLabel(String notesFor) {
		// Lowercases the type and maps "ar_meeting" to "meeting", since capitalizeFully splits
		// only on whitespace and would give "Ar_meeting". For example, "EVENT" becomes "event",
		// then "Event", then its localized form.
		String tempNotesType = notesFor.toLowerCase();

		if (tempNotesType.equals(Type.ARMEETING)) {
			tempNotesType = "meeting";
		}

		String notesType = WordUtils.capitalizeFully(tempNotesType);
		this.noteType = SyncEngine.localizeString(activity, notesType, notesType, captionContext);
	}

	/**
	 * Map notes get a settings icon that opens the action menu; all others get an email button.
	 * Both get a Save label that writes the note and calls messageCenterNav.back() without an
	 * argument.
	 */
	protected void addNavbarItems() {
		Bundle args = getArguments();
		if (args.getString("type").equals(Type.MAP)) {
			ImageView settings = new ImageView(activity);
			settings.setClickable(true);
			settings.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.settings_small));
			settings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					displayNoteActionMenu();
				}

			});

			messageCenterNav.addMenuItem(settings);
		} else {
			ImageView emailButton = new ImageView(activity);
			emailButton.setClickable(true);
			emailButton.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.messages));
			emailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					emailNotes();
				}

			});

			messageCenterNav.addMenuItem(emailButton);
		}

		TextView doneButton = new TextView(activity);
		doneButton.setText(SyncEngine.localizeString(activity, "Save", "Save", captionContext));
		doneButton.setTextColor(Color.WHITE);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText noteText = (EditText)parentView.findViewById(R.id.noteEditText);
				if (type.equals(Type.MAP)) {
					saveMapNote(noteText.getText().toString());
				} else {
					saveNote(type, linkedId, noteText.getText().toString());
				}
				messageCenterNav.back();
			}
		});

		messageCenterNav.addMenuItem(doneButton);
	}

	/**
	 * Mirrors addNavbarItems with a different map icon. Here Save pops the fragment in action-bar
	 * mode or calls back(true) on the navbar.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		Bundle args = getArguments();
		if (args.getString("type").equals(Type.MAP)) {
			ImageView settings = new ImageView(activity);
			settings.setClickable(true);
			settings.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.android_menu_icon_white_square));
			settings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					displayNoteActionMenu();
				}

			});

			items.add(settings);
		} else {
			ImageView emailButton = new ImageView(activity);
			emailButton.setClickable(true);
			emailButton.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.messages));
			emailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					emailNotes();
				}

			});

			items.add(emailButton);
		}

		TextView doneButton = new TextView(activity);
		doneButton.setText(SyncEngine.localizeString(activity, "Save", "Save", captionContext));
		doneButton.setTextColor(Color.WHITE);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText noteText = (EditText)parentView.findViewById(R.id.noteEditText);
				if (type.equals(Type.MAP)) {
					saveMapNote(noteText.getText().toString());
				} else {
					saveNote(type, linkedId, noteText.getText().toString());
				}
				if (useActionBar) {
					popLastFragment();
				} else {
					messageCenterNav.back(true);
				}
			}
		});

		items.add(doneButton);
	}

	/**
	 * Cancel calls onBackPressed(false), so it runs the same change check as the back key. The bar
	 * icon is disabled while the button is shown.
	 */
	private void addCancelButton() {
		//Create the cancel button only once
		if (cancelButton == null) {
			cancelButton = new TextView(activity);
			cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
			cancelButton.setTextColor(Color.WHITE);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed(false);
				}
			});
		}
		if (inSidebar) {
			messageCenterNav.setIconEnabled(false);
			messageCenterNav.addRightMenuItem(cancelButton);
		} else {
			defaultBar.setIconEnabled(false);
			defaultBar.addViewToRight(cancelButton);
			defaultBar.invalidateMenu();
		}
	}

	//Remove cancel button if user saves/cancels their edit
	private void removeCancelButton() {
		//If cancel button doesn't exist when the user backs out of notes then no need to remove it from action bar 
		if (cancelButton == null) {
			// cancelButton is only created in addCancelButton, so before that there is nothing to
			// remove.
			return;
		}
		if (inSidebar) {
			messageCenterNav.setIconEnabled(true);
			messageCenterNav.removeRightMenuItem(cancelButton);
		} else {
			defaultBar.setIconEnabled(true);
			defaultBar.removeViewFromRight(cancelButton);
		}
	}

	@Override
	public void onBackPressed(boolean backPressed) {
		// While the side menu is open and this fragment is not in the sidebar, back only closes
		// the menu; otherwise the change check runs.
		if (((PanesActivity)activity).isMenuOpen() && !inSidebar) {
			((PanesActivity)activity).hideMenu();
		} else {
			if (type.equals(Type.MAP)) {
				checkMapNoteChanges();
			} else {
				saveChangesAndFinish();
			}
		}
	}
	/**
	 * Finds the stored row with the same key rule as saveNote and compares it with the box to
	 * decide whether to ask before leaving.
	 */
	private void saveChangesAndFinish() {
		boolean hasChanges = false;
		String currentNoteText = null;
		final EditText noteText = (EditText) findViewById(R.id.noteEditText);

		final Cursor noteSqlResult;

		//handle general note case
		if (type.equals(Type.GENERAL) && (noteId != null)) {
			noteSqlResult = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT notes from userNotes WHERE rowid = ?",
					new String[] {noteId});
		} else if (linkedId == null) {
			// "WHERE 0" matches no row, so without a linkedId any non-empty text counts as a
			// change.
			noteSqlResult = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT notes from userNotes WHERE 0",
					new String[0]);
		} else {
			noteSqlResult = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?",
					new String[] { linkedId, type});
		}
		boolean hasPreviousNote = noteSqlResult.moveToFirst();

		if (noteText.getText() != null) {
			currentNoteText = noteText.getText().toString();
		}

		// No stored row and non-empty text is a change. With a stored row, an empty box is a
		// change only when the stored text is non-empty. Non-empty text is a change when the
		// stored value is null or different. For example, stored "a" with an empty box is changed;
		// stored null with an empty box is not.
		if (currentNoteText != null && currentNoteText.length() > 0 && !hasPreviousNote) {
			hasChanges = true;
		} else if (hasPreviousNote) {
			if ((currentNoteText != null && currentNoteText.length() == 0) || (currentNoteText == null)) {
				if (!noteSqlResult.isNull(0)) {
					if (noteSqlResult.getString(0).length() > 0) {
						hasChanges = true;
					}
				}
			} else if (currentNoteText != null && currentNoteText.length() > 0) {
				if (noteSqlResult.isNull(0)) {
					hasChanges = true;
				} else {
					String colValue = noteSqlResult.getString(0);
					if (!currentNoteText.equals(colValue)) {
						hasChanges = true;
					}
				}
			}
		} 

		// Cancel keeps editing, No logs the cancellation and leaves unsaved, and Yes saves the box
		// text and leaves. Both leaving paths remove the cancel button first.
		if (hasChanges) {
			new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", captionContext))
			.setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?", captionContext))
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", captionContext), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setNeutralButton(SyncEngine.localizeString(activity, "No", "No", captionContext), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(activity, "Note Edit Cancelled", linkedId);
					dialog.dismiss();
					if(useActionBar) {
						removeCancelButton();
						popLastFragment();
					} else {
						removeCancelButton();
						messageCenterNav.back(true);
					}
				}
			})
			.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", captionContext), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String messageText = "";
					if (noteText.getText() != null) {
						messageText = noteText.getText().toString();
					}
					saveNote(type, linkedId, messageText);
					dialog.dismiss();
					if(useActionBar) {
						removeCancelButton();
						popLastFragment();
					} else {
						removeCancelButton();
						messageCenterNav.back(true);
					}
				}
			})
			.create().show();
		} else {
			// Unchanged notes are logged as cancelled and the screen is left directly.
			UserDatabase.logAction(activity, "Note Edit Cancelled", linkedId);
			if(useActionBar) {
				popLastFragment();
			} else {
				messageCenterNav.back(true);
			}
		}
		// The cursor can close right after show(), because the dialog handlers read only the edit
		// box and fields, not the cursor.
		noteSqlResult.close();
	}

	/**
	 * When NotesConveniences chooses its external handler, the map id, name, note id and
	 * coordinates go there and no fragment is built. Otherwise the arguments carry linkedId from
	 * "map", either mapNoteId or noteX/noteY, placeId and type "map". The fragment is added only
	 * when the activity is a FragmentLauncher.
	 */
	public static void handleMapNotesFragment(Activity activity, HashMap<String, String> args, Fragment fragment) {
		if (NotesConveniences.useEvernote(activity)) {
			NotesConveniences.openEvernote(activity, null, Type.MAP, args.get("map"), args.get("linkedName"), args.get("mapNoteId"), args.get("noteX"), args.get("noteY"));

		} else {

			Bundle extras = new Bundle();
			if (args.containsKey("linkedName")) {
				extras.putString("linkedName", args.get("linkedName"));
			}

			Fragment pf = new NotesFragment();
			extras.putString("linkedId", args.get("map"));
			if (args.containsKey("mapNoteId")) {
				extras.putString("mapNoteId", args.get("mapNoteId"));
			} else {
				extras.putString("noteX", args.get("noteX"));
				extras.putString("noteY", args.get("noteY"));
			}
			extras.putString("linkedName", args.get("linkedName"));
			extras.putString("placeId", args.get("placeId"));
			extras.putString("type", "map");	
			pf.setArguments(extras);
			if(activity != null) {
				if (activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(fragment, pf);
				}
			}
		}
	}

	/**
	 * Saves and logs first, then converts newlines to <br> for the HTML body, e.g. "a\nb" becomes
	 * "a<br>b". It fills the template and passes its output to Email.startEmailIntent.
	 */
	private void emailNotes() {
		EditText noteText = (EditText)parentView.findViewById(R.id.noteEditText);

		//Log
		if (type.equals(Type.MAP)) {
			UserDatabase.logAction(activity, "Map Note Emailed", placeId, noteXY);
			saveMapNote(noteText.getText().toString());
		} else {
			UserDatabase.logAction(activity, "Note Emailed", linkedId);
			saveNote(type, linkedId, noteText.getText().toString());
		}

		String noteList = noteText.getText().toString().replaceAll("\\n", "<br>");

		try {
			// Blocks are parsed from the innermost name outward: main.note.note_page, main.note,
			// main. The second run repeats this for main.group.note.note_regular up to main.
			Template t = FMTemplateTheme.getTemplate(activity, captionContext, getNotesTemplateName(), null);
			t.assign("TITLE", "");
			t.assign("SUBTITLE", linkedName + " " + SyncEngine.localizeString(activity, "Notes") + ": ");
			t.assign("TEXT", noteList);
			t.parse("main.note.note_page");
			t.parse("main.note");
			t.parse("main");

			String noteSubtitle = "";

			// Lead notes use the linkedName field. Other notes use linkedName from the arguments,
			// so a name found by the database lookup is not used in that title.
			if (type.equals(Type.LEAD)) {
				t.assign("NOTETITLE", linkedName);
			} else {
				t.assign("NOTETITLE", SyncEngine.localizeString(activity, "Note on") + " " + getArguments().getString("linkedName"));
			}			
			t.parse("main.group.note.note_regular.header");

			t.assign("NOTESUBTITLE", noteSubtitle);
			t.parse("main.group.note.note_regular.subtitle");
			t.assign("TEXT", noteList);
			t.parse("main.group.note.note_regular");
			t.parse("main.group.note");
			t.parse("main.group");
			t.parse("main");
			Email.startEmailIntent(activity, t.out());
		} catch(Exception e) {
			Toast.makeText(
					activity, 
					SyncEngine.localizeString(activity, "NoEmailApp", "No email application found on this device"), 
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	private void displayNoteActionMenu() {
		((PanesActivity)activity).hideKeyboard();
		// Labels are localized once for display; the click handler localizes them again and
		// dispatches on the first that equals the chosen one.
		final String[] actions = {
				SyncEngine.localizeString(activity, "Email Note", "Email Note", captionContext),
				SyncEngine.localizeString(activity, "Move Note", "Move Note", captionContext), 
				SyncEngine.localizeString(activity, "Delete Note", "Delete Note", captionContext)
		};

		AlertDialog.Builder menuBuilder = new AlertDialog.Builder(activity);
		menuBuilder.setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				//of the selected item
				String selectedAction = actions[which];
				if (selectedAction.equals(SyncEngine.localizeString(activity, "Email Note", "Email Note", captionContext))) {
					emailNotes();
				}
				else if (selectedAction.equals(SyncEngine.localizeString(activity, "Move Note", "Move Note", captionContext))) {
					moveMapNote();
				}		
				else if (selectedAction.equals(SyncEngine.localizeString(activity, "Delete Note", "Delete Note", captionContext))) {
					confirmNoteDelete();
				}
			}
		});
		menuBuilder.show();	
	}

	/**
	 * Uses the same key rule as saveChangesAndFinish. An existing row with different or null text
	 * is deleted when the new text is empty; otherwise it is updated, marked unsynced and its
	 * evernoteRef cleared. With no row, empty text returns early and non-empty text is inserted.
	 */
	private synchronized void saveNote(String type, String id, String noteValue) {
		Date date = new Date();
		// Ten characters: two digits each for year, month, day, hour and minute.
		SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmm");
		Cursor c;
		if (type.equals(Type.GENERAL) && (noteId != null)) {
			c= UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowId, notes from userNotes WHERE rowId = ?",
					new String[] { noteId });
		} else if (id == null) {
			c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowId, notes from userNotes WHERE 0",
					new String[0]);
		} else {
			c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowId, notes from userNotes WHERE linkedId = ? AND noteType = ?",
					new String[] { id, type });
		}
		// When the text equals the stored value, nothing is written, but the lead flag, list
		// broadcast and sync notice below still run.
		if (c.moveToNext()) {
			if (c.isNull(1) || noteValue.compareTo(c.getString(1)) != 0) {
				if (noteValue == null || noteValue.length() == 0) {
					UserDatabase.getDatabase(activity).execSQL(
							"DELETE FROM userNotes WHERE rowid = ?",
							new String[] { Long.toString(c.getLong(0)) });
					UserDatabase.logAction(activity, "Note Deleted", id);
				} else {
					UserDatabase.getDatabase(activity).execSQL(
							"UPDATE userNotes SET notes = ?, synced = 0, date = ?, evernoteRef = NULL WHERE rowid = ?",
							new String[] { noteValue, df.format(date), Long.toString(c.getLong(0)) });
					UserDatabase.logAction(activity, "Note Saved", id);
				}
			}
		} else {
			if (noteValue == null || noteValue.length() == 0) {
				// This early return closes the cursor and skips the broadcast and sync notice.
				c.close();
				return;
			} else {
				// linkedName is refreshed before insert: the exhibitor name by exhibitorId, or the
				// argument value for event, friend, meeting and map types.
				if(type.equals(Type.EXHIBITOR)) {
					FMDatabase FMdb = FMDatabase.getDatabase(activity);
					QueryResults nameQuery = FMdb.rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{exhibitorId});
					if(nameQuery.moveToFirst()) {
						linkedName = nameQuery.getString(0);
					}
				} else if (type.equals(Type.EVENT) || type.equals(Type.FRIEND) || type.equals(Type.MEETING) || type.equals(Type.MAP)) {
					linkedName = getArguments().getString("linkedName");	
				}

				if (!type.equals(Type.MAP)) 
					UserDatabase.logAction(activity, "Note Created", id);
				else
					UserDatabase.logAction(activity, "Map Note Created", placeId, noteXY);

				ContentValues insertValues = new ContentValues();
				insertValues.put("linkedId", id);
				insertValues.put("noteType", type);
				insertValues.put("notes", noteValue);
				insertValues.put("linkedName", linkedName);
				insertValues.put("synced", "0");
				insertValues.put("date", df.format(date));
				long rowId = UserDatabase.getDatabase(activity).insert("userNotes", null, insertValues);
				// insert returns -1 on failure; noteId then stays as it was, so the next save
				// tries to insert again.
				if (rowId > 0) {
					noteId = String.valueOf(rowId);
				}
			}
		}

		// Lead notes also mark the lead row unsynced, matched by badgeId equal to the linked id.
		if (type.equals(Type.LEAD)) {
			UserDatabase.getDatabase(activity).execSQL(
					"UPDATE leads SET synced = 0 WHERE badgeId = ?",
					new String[] { id });
		}

		c.close();

		// The list broadcast and sync notice run after the cursor closes, for every path that did
		// not return early.
		invalidateList(type);

		SyncEngine.userInfoUpdated(activity);
	}

	/**
	 * Keyed only by mapNoteId. A missing row with non-empty text is inserted with its coordinates,
	 * and mapNoteId takes the new rowid so later saves update it. Unlike saveNote, no list
	 * broadcast is sent.
	 */
	private synchronized void saveMapNote(String notes) {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmm");

		Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT rowid, notes from userMapNotes WHERE rowid = ?",
				new String[] { mapNoteId.toString() });
		if (c.moveToNext()) {
			String checkContent = "";
			// A null stored value counts as "", so an empty box over a null value is no change.
			if (!c.isNull(1)) checkContent = c.getString(1);

			if (!notes.equals(checkContent)) {
				if (notes.isEmpty()) {
					UserDatabase.getDatabase(activity).execSQL(
							"DELETE FROM userMapNotes WHERE rowid = ?",
							new String[] { mapNoteId.toString() });
					UserDatabase.logAction(activity, "Map Note Deleted", linkedId, noteXY);
				} else {
					UserDatabase.getDatabase(activity).execSQL(
							"UPDATE userMapNotes SET notes = ?, date = ?, evernoteRef = NULL WHERE rowid = ?",
							new String[] { notes, df.format(date), c.getString(0) });
					UserDatabase.logAction(activity, "Map Note Saved", linkedId, noteXY);
				}
			}
		} else {
			if (!notes.isEmpty()) {
				ContentValues insertValues = new ContentValues();
				insertValues.put("notes", notes);
				insertValues.put("date", df.format(date));
				// The placeId column receives linkedId, the map id from the arguments, while the
				// log below uses the placeId field.
				insertValues.put("placeId", linkedId);
				insertValues.put("x", noteX);
				insertValues.put("y", noteY);
				// If insert returns -1, mapNoteId holds -1, so the next save again finds no row
				// and inserts.
				mapNoteId = UserDatabase.getDatabase(activity).insert("userMapNotes", null, insertValues);

				UserDatabase.logAction(activity, "Map Note Created", placeId, noteXY);
			}
		}
		c.close();

		SyncEngine.userInfoUpdated(activity);
	}

	/**
	 * Saves first so a new note has a rowid. It then hands that id to the map wrapper found by tag
	 * and closes; with no wrapper it just closes.
	 */
	private void moveMapNote() {
		saveMapNote(((EditText)parentView.findViewById(R.id.noteEditText)).getText().toString());

		AcceleratedMapWrapperFragment awf = (AcceleratedMapWrapperFragment)((PanesActivity)activity).getFragmentByTag("AcceleratedMapWrapperFragment");
		if (awf != null) {
			awf.setMoveNoteId(mapNoteId);
		}
		mapNoteFinish();
	}

	private void mapNoteFinish() {
		popLastFragment();
	}

	@Override
	public boolean onBack() {
		// Always returns false; leaving is done by the check itself, through popLastFragment or
		// messageCenterNav.back.
		if (type.equals(Type.MAP)) {
			checkMapNoteChanges();
		} else {
			saveChangesAndFinish();
		}
		return false;
	}
	@Override
	protected boolean shouldContinueBack() {

		// Same routing as onBack, with the same false result.
		if (type.equals(Type.MAP)) {
			checkMapNoteChanges();
		} else {
			saveChangesAndFinish();
		}
		return false;
	}
	public void checkMapNoteChanges() {
		//A new map note always counts as changed
		boolean hasChanged = true;
		EditText noteText = (EditText)parentView.findViewById(R.id.noteEditText);

		String content = noteText.getText().toString();
		// A null or -1 id skips the query, so a new note asks before leaving even when the box is
		// empty. An existing note is unchanged only when its row exists, the stored value is
		// non-null and it equals the box.
		if (mapNoteId != null && mapNoteId != -1) {
			Cursor c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid, notes from userMapNotes WHERE rowid = ?",
					new String[] { mapNoteId.toString() });
			if (c.moveToNext() && content != null && !c.isNull(1) && content.compareTo(c.getString(1)) == 0) {
				hasChanged = false;
			}
			c.close();
		}

		if (hasChanged) {

			// Autosave is paused while the dialog is open so it cannot write the text the user may
			// choose to discard.
			stopAutosaveTimer();

			new AlertDialog.Builder(activity)

			.setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", captionContext))
			.setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?", captionContext))
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", captionContext), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (moveMapNoteOnClose) {

						moveMapNoteOnClose = false;
					}
					// Cancel resumes autosave because it was stopped above. No and Yes pop the
					// fragment instead.
					startAutosaveTimer();
					dialog.dismiss();
				}

			})

			.setNeutralButton(SyncEngine.localizeString(activity, "No", "No", captionContext), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UserDatabase.logAction(activity, "Map Note Edit Cancelled", placeId, noteXY);
					mapNoteFinish();
				}

			})

			.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", captionContext), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Saves the text captured when the dialog opened, not the box at click time.
					saveMapNote(content);
					dialog.dismiss();
					mapNoteFinish();
				}

			})

			.create().show();
		} else {
			mapNoteFinish();
		}
	}
	private void confirmNoteDelete() {
		// Loads the map note by id and finds its Place by the note's placeId, whose serverId is
		// used for logging. OK deletes the row and leaves; Cancel restarts the timer.
		startAutosaveTimer();
		MapNote mapNote = MapNote.getMapNote(activity, mapNoteId);
		final Place place = PlaceConveniences.getPlaceMatching(activity, "serverId = ?", new String[] { mapNote.placeId });

		new AlertDialog.Builder(activity)

		.setTitle(SyncEngine.localizeString(activity, "Delete Note", "Delete Note", captionContext))
		.setMessage(SyncEngine.localizeString(activity, "Delete Map Note Confirm", "Are you sure you wish remove this note from the map?", captionContext))
		.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", captionContext), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startAutosaveTimer();
			}

		})

		.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", captionContext), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				UserDatabase.logAction(activity, "Map Note Deleted", place.serverId, noteXY);
				UserDatabase.getDatabase(activity).execSQL(
						"DELETE FROM userMapNotes WHERE rowid = ?",
						new String[] { Long.toString(mapNoteId) });

				if(useActionBar) {
					popLastFragment();
				} else {
					messageCenterNav.back();
				}

			}

		})

		.create().show();
	}

	private void invalidateList(String type) {
		// Local broadcast within this process; the "list" extra carries the note type so receivers
		// can refresh the matching list.
		Intent intent = new Intent("invalidateList");
		intent.putExtra("list", type);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);	
	}

	//Autosave
	private void autoSave() {
		// Returns without writing when the view is gone or the text is empty, so autosave never
		// deletes a note by emptying it. Errors are reported silently instead of thrown.
		try {
			EditText noteText = (EditText)findViewById(R.id.noteEditText);
			if (noteText == null || noteText.getText() == null) {
				return;
			}
			String content = noteText.getText().toString();
			if (content.length() == 0) {
				return;
			}
			if (type.equals(Type.MAP))
				saveMapNote(content);
			else
				saveNote(type, linkedId, content);

		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	//Autosave interval from the show record's noteSaveInterval, in seconds (default 10)
	private long getAutoSaveInterval() {
		JSONObject showRecord = SyncEngine.getShowRecord(activity);
		// Fractional values are kept until the cast: 2.5 gives 2500 ms, and a missing key gives
		// 10000 ms.
		double noteSaveIntervalSeconds = showRecord.optDouble("noteSaveInterval", 10);
		return (long)(noteSaveIntervalSeconds * 1000);
	}

	public static String getNotesTemplateName() {
		// Template name passed to FMTemplateTheme.getTemplate by emailNotes.
		return "simple_group_notes_email";
	}
}
