/*
 * Shows a presentation's slides full screen and lets the user favorite, annotate and take notes on
 * them. It either follows a presenter live over a WebSocket or, after the live window, replays
 * recorded audio whose keyframes move the slides. init builds the views, then InitPresentation
 * loads the presentation, event, slides, keyframes and saved user data off the UI thread and picks
 * review or live mode. Live messages pass through a single-thread executor to SlideTransition on
 * the UI thread, and embargoed slides are decrypted with keys those messages carry. Server updates
 * are written into a copied show database, swapped in, and reloaded through
 * InitPresentation(true).
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.PresentationKeyframe;
import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.SlideAnnotation;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FlexibleActionBar.Listener so the action bar, attached in onResume and detached in
 * onPause, calls back into onActionBarAttach and onActionBarDetach to add and remove this screen's
 * menu items and Exit/Save button.
 */
public class PresentationViewer extends Activity implements FlexibleActionBar.Listener {
	protected RelativeLayout actionBarContentView;
	protected RelativeLayout controlBarContentView;
	/**
	 * Both the first delay and the period of the reconnect timer in startReconnectTimer, in
	 * milliseconds: a connectivity check runs every 5 seconds while the timer is alive.
	 */
	private static final long WEBSOCKET_CHECK_INTERVAL = 5000;
	/**
	 * Period in milliseconds at which KeyframeUpdateTask polls the audio position, so a slide
	 * change can trail its keyframe time by up to a tenth of a second.
	 */
	private static final long KEYFRAME_UPDATE_INTERVAL = 100;	
	/**
	 * Each keystroke cancels and reschedules the note save, so text is stored only once this long
	 * has passed without another change.
	 */
	private static final long EDIT_TIMER_DELAY = 250; // In milliseconds
    /**
     * Local broadcast action sent by openSurvey with eventId, presentationId and, when one was
     * found, customSurveyId.
     */
    public static final String PRESENTATION_CLOSED = "cn_presentation_closed";
    /**
     * Local broadcast action sent once, with eventId, when the first live message carrying a slide
     * number arrives.
     */
    public static final String PRESENTATION_LIVE = "cn_presentation_live";
    private static final String CAPTION_CONTEXT = "Presentation";
    /**
     * Widths in dp; setupAnnotationToolbar converts them to pixels for the red and blue pens
     * (PEN_WIDTH) and the highlighter (YELLOW_PEN_WIDTH).
     */
    public static final float PEN_WIDTH = 1;
    public static final float YELLOW_PEN_WIDTH = 8;
    /**
     * Compared against WebSocketCallback.attempts after it is incremented, so with a value of 1
     * the first failed connect already reaches the limit and is reported rather than retried from
     * that callback.
     */
    public static final float MAX_ATTEMPTS = 1;
    
    // Pen Colors
	private static final int YELLOW = Color.parseColor("#64FFFF00");
	/**
	 * The three pen colours double as tool identifiers: loading maps a stored tool type to one of
	 * them, and serializeSlideAnnotations maps a colour back to a tool type by equality, so the
	 * three values must stay distinct or saving would turn one tool into another.
	 */
	private static final int BLUE = Color.parseColor("#FF3DA49F");
	private static final int RED = Color.parseColor("#FFFF0000");
	
    /**
     * Size passed to Theming.getActionBarDrawable for the favorite and unfavorite icons.
     */
    private static final int MENU_ICON_WIDTH = 15, MENU_ICON_HEIGHT = 20;
    /**
     * Last title set through setActionBarTitle, kept so updateActionBarTitle can reapply it after
     * the action bar is reattached.
     */
    private String actionBarTitle;
    /**
     * Set from InitPresentation on first load; startTiming does nothing until both are set, and
     * isTiming stops onResume from starting a second timing of the same action.
     */
    private String timedAction, timedId;
    private boolean isTiming = false;
    
	/**
	 * The open live socket, stored by WebSocketCallback.onCompleted and cleared by closeWebSocket;
	 * onResume and the reconnect timer check it to decide whether to reconnect.
	 */
	WebSocket websocket;
	/**
	 * Server id taken from the "id" intent extra; every database query and upload for this screen
	 * is keyed by it.
	 */
	String presentationId;
	Event parentEvent;
	Presentation presentation;
	
	EditText slideNotes;
	ImageView pause, play, previous, next, undo;
	ImageView clear, favorite;
	ImageView redPen, bluePen, highlighter, mail, editNotes, editAnnotations;
	ImageView hideAnnotations;
	TextView playtime;
	ProgressBar loadingProgress;
	
	/**
	 * One worker thread, so live slide changes are applied one at a time in arrival order; each
	 * queued job blocks until the UI thread has finished its SlideTransition.
	 */
	ExecutorService slideTransitionExecutor;
	
	/**
	 * Keyed by slide serverId. Filled from userSlideData in InitPresentation, changed by the
	 * favorite button, note saves and image uploads, and written back by persistUserSlideData.
	 */
	Map<String, SlideUserData> slideUserData;
	Map<String, ThemeVariable> themeVariables;
	/**
	 * The callback of the current connection; socket handlers compare their own callback against
	 * it to recognise and shut down outdated sockets.
	 */
	WebSocketCallback webSocketCallback;
	/**
	 * Ordered by slideNumber, and the code reads slide number n as slides.get(n - 1), so slide
	 * numbers are expected to run from 1 to size without gaps.
	 */
	List<PresentationSlide> slides;
	/**
	 * Ordered by time; currentKeyframe indexes into this list during playback.
	 */
	List<PresentationKeyframe> keyframes;
	MediaPlayer mediaPlayer;
	Handler handler;
	Timer websocketReconnect, updateCheck, onEditTimer;
	TextView cancelButton, goLiveButton;
	/**
	 * Event start plus its duration plus the live buffer, computed in InitPresentation; once now
	 * reaches it the screen opens in review mode.
	 */
	Date endTime;
	/**
	 * Created lazily by playAudio; the task reposts itself through handler until pauseAudio
	 * removes it.
	 */
	Runnable keyframeUpdater;
	Drawable unfavoriteIcon, favoriteIcon;
	HelpManager helpManager;
	PermissionHandler permissionHandler;
	/**
	 * Set by onPause when it pauses playing audio, and consumed by onResume to start it again.
	 */
	boolean resumePlayback = false;
	/**
	 * Guards startUpdateTimer against a second timer and is also checked inside the timer task, so
	 * stopUpdateTimer halts checks even for a tick already queued.
	 */
	boolean updateCheckRunning = false;
	
	// Actionbar Items
	protected DefaultModule defaultBar;
	/**
	 * Built once on the first onActionBarAttach and reused on every later attach.
	 */
	protected List<View> actionbarMenuItems;
	protected FlexibleActionBar actionBar;

    // Overlay Items
    View overlayToolbar;
    
	// Playback Items
	View playbackToolbar;
	View layoutSpacer;
    View annotationToolbar;
	/**
	 * Index into keyframes of the last keyframe reached; -1 means none yet, so the first poll
	 * tests index 0.
	 */
	int currentKeyframe = -1;

	/**
	 * Static, so one load at a time across every caller; handlePresentationAction ignores calls
	 * while it is set, and onPostExecute clears it in a finally block.
	 */
	private static AsyncTask presentationLoadTask = null;
	
	/**
	 * Built from the server URL, the abbreviation and a fixed path; uploadAnnotatedImages posts
	 * each annotated slide image here.
	 */
	public static String getAnnotationUploadUrl(Context context) {
   		return SyncEngine.getServerUrl(context) + "/" + SyncEngine.abbreviation(context) + "/annotations/upload";
    }
    
	/**
	 * Opens the viewer for parameters.get("presentation") after checking off the UI thread that
	 * the presentation row exists. A missing row shows a "not available until its start time"
	 * dialog instead. If the lookup throws, the exception is reported and the result is still
	 * true, so the viewer opens.
	 */
	public static void handlePresentationAction(final Activity activity, final Map<String, String> parameters) {
		if (presentationLoadTask == null) {
			presentationLoadTask = new AsyncTask<Void, Void, Boolean>() {
				ProgressDialog progressDialog;
				
				public void onPreExecute() {
					// The dialog can be dismissed with back, but that only hides it; the task
					// keeps running and still opens the viewer or shows the dialog.
					progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
					progressDialog.setCancelable(true);
				}
				
				public Boolean doInBackground(Void... params) {
					try {
						CoreAppsDatabase db = CoreAppsDatabase.getInstance(activity);
						Presentation presentation = db.load(Presentation.class, "serverId = ?", new String[]{parameters.get("presentation")});
						if (presentation == null) {
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					}
					
					return true;
				}
				
				public void onPostExecute(Boolean result) {
					try {
						progressDialog.dismiss();
						if (result) {
							final Intent intent = new Intent(activity, PresentationViewer.class);
							intent.putExtra("id", parameters.get("presentation"));
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// The splash screen is switched off on the two known host
									// activity types before the viewer starts.
									if (activity instanceof PanesActivity) {
										((PanesActivity)activity).disableSplashScreen();
									} else if (activity instanceof TimedDualPaneActivity) {
										((TimedDualPaneActivity)activity).disableSplashScreen();
									}
									
									activity.startActivity(intent);
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(activity)
										.setMessage(SyncEngine.localizeString(activity, "This presentation will not be available until its start time."))
										.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
								}
							});
						}
					} finally {
						// Cleared even if starting the activity throws, so a later call is not
						// ignored forever.
						presentationLoadTask = null;
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Warms the image cache for every slide of every presentation of the event, on a background
	 * thread, when the "conferenceNotesCacheOnBookmark" feature is on (default on). A failure on
	 * one presentation is printed and the loop moves on to the next.
	 */
	public static void cachePresentationSlidesForEvent(final Context ctx, final String eventId) {
		if (!SyncEngine.isFeatureEnabled(ctx, "conferenceNotesCacheOnBookmark", true)) {
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				List<Presentation> presentations = null;
				try {
					CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);
					presentations = db.query(Presentation.class, "eventId = ?", new String[]{eventId}, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				
				if (presentations == null) {
					return null;
				}
				
				for (Presentation p : presentations) {
					try {
						CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);
						List<PresentationSlide> slides = db.query(PresentationSlide.class, "presentationId = ?", new String[]{p.serverId}, null, null);
						// Each slide image is handed to ImageCaching.cacheURL with a null third
						// argument.
						for (PresentationSlide s : slides) {
							ImageCaching.cacheURL(ctx, s.image, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return null;
			}
		}.execute();
	}
	
	/**
	 * One row of the userSlideData table in memory. A null favorite means the user never set one;
	 * rowid is only filled for rows read from the database; date is stored in the table as
	 * seconds.
	 */
	public static class SlideUserData {
		public String slideId;
		public String presentationId;
		public Boolean favorite;
		public String notes;
		public Date date;
		public Long rowid;
		public String serverUrl;
	}
	
	/**
	 * Turns a stored annotation into a drawable one: the tool type picks the colour, the caller
	 * supplies the stroke width, and an unknown tool type returns null.
	 */
	public static AnnotatedImageView.Annotation convertAnnotation(SlideAnnotation sa, float width) {
		int color;
		switch (sa.toolType) {
		case SlideAnnotation.TOOL_PEN_RED:
			color = RED;
			break;
		case SlideAnnotation.TOOL_PEN_BLUE:
			color = BLUE;
			break;
		case SlideAnnotation.TOOL_PEN_YELLOW:
			color = YELLOW;
			break;
		default:
			Log.d("PresentationViewer", "Unsupported tool type: " + sa.toolType);
			return null;
		}
		
		return new AnnotatedImageView.Annotation(sa.rowid, color, width, sa.getPointList());
	}
		
	/**
	 * True while now lies in the window from presentationPreStartSeconds before the event's start
	 * to the end of its duration. False when the event cannot be loaded.
	 */
	public static boolean hasStarted(Context ctx, Presentation p){
		float secondsEarly = SyncEngine.positiveFloatNamed(ctx, "presentationPreStartSeconds", 600.0f);
		boolean presentationStarted = false;
		Event event = null;
		
		// The preference is in seconds. The multiplication
		// turns the value into milliseconds: the default 600 becomes 600000 ms, which is 10
		// minutes before the event date.
		float millisEarly = secondsEarly * 1000;
		
		try {
			CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);
			event = db.load(Event.class, "serverId = ?", new String[]{p.eventId});
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		if (event != null) {
			Date now = new Date();
			// Example: an event at T with a 30-minute duration and the default 600 s gives a
			// window from T - 600000 ms to T + 1800000 ms, both ends inclusive.
			long startDate = event.date.getTime() - (long)millisEarly;
			long endDate = event.date.getTime() + event.duration * 60 * 1000;
			if (startDate <= now.getTime() && endDate >= now.getTime()) {
				presentationStarted = true;
			}
		}
		
		return presentationStarted;
	}
		
	/**
	 * Loads everything the viewer shows and then sets up the mode. With no presentation loaded, or
	 * when built with isUpdate, doInBackground reads the databases. When a presentation is already
	 * loaded (a re-init after a configuration change), it only marks isReload, and onPostExecute
	 * rebuilds the views from the existing state.
	 */
	protected class InitPresentation extends AsyncTask<Void, Void, Void> {
		
		boolean isReload = false;
		boolean isUpdate = false;

		public InitPresentation() {
			isUpdate = false;
		}
		
		public InitPresentation(boolean isUpdate) {
			this.isUpdate = isUpdate;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Every read below catches and reports its own exception, so one failing query leaves
			// its field as it was and the load goes on.
			if (presentation == null || isUpdate) {
				int updatedAt = 0;
				String slideHashString = "";
				CoreAppsDatabase db = CoreAppsDatabase.getInstance(PresentationViewer.this);
				
				// Load Presentation
				try {
					// Rows flagged deleted = 1 are excluded from this and every later load.
					presentation = db.load(Presentation.class, "serverId = ? AND deleted <> 1", new String[]{presentationId});
					if (presentation.version != null) updatedAt = presentation.version;
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				
				// Load Parent Event
				try {
					parentEvent = db.load(Event.class, "serverId = ? AND deleted <> 1", new String[]{presentation.eventId});
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				
				// Cancelling routes to onCancelled, which finishes the activity instead of running
				// onPostExecute.
				if (presentation == null || parentEvent == null) {
					cancel(false);
					return null;
				}
				
				// Load Slides
				try {
					// Slides come back sorted by slideNumber. Their serverIds are concatenated in
					// that order for the hash, and updatedAt ends as the highest version seen.
					// Example: presentation version 3 and slides at 5 and 7 give 7 before
					// keyframes are looked at.
					slides = db.query(PresentationSlide.class, "presentationId = ? AND deleted <> 1", new String[]{presentationId}, null, "slideNumber");
					for (PresentationSlide slide : slides) {
						slideHashString += slide.serverId;
						if (slide.version > updatedAt) {
							updatedAt = slide.version;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				
				// Compared with the "hash" field of live messages in PresentationWsHandler; a
				// different slide set or order gives a different hash and starts an update check.
				slideHash = Crypt.md5HexHash(slideHashString);
			
				// Load Keyframes
				try {
					keyframes = db.query(PresentationKeyframe.class, "presentationId = ? AND deleted <> 1", new String[]{presentationId}, null, "time");
					for (PresentationKeyframe keyframe : keyframes) {
						if (keyframe.version > updatedAt) {
							updatedAt = keyframe.version;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				
				// The highest version across presentation, slides and keyframes;
				// checkForPresentationUpdate sends it as the version argument of all three parts
				// of its query.
				presentationVersion = updatedAt;
				
				Log.d("PresentationViewer", "Loaded Presentation: Hash: " + slideHash + " version: " + presentationVersion);
				
				// Build Slide Index
				slideIndex = new HashMap<String, Integer>();
				// One placeholder per slide; queryparams holds the slide ids in the same order and
				// is reused for both the user-data and the annotation queries.
				int slideCount = slides.size();
				String slideQueryHolders = QueryBuilder.createQueryPlaceholders(slideCount);
				String[] queryparams = new String[slideCount];
				int i = 0;
				for (PresentationSlide slide : slides) {
					queryparams[i++] = slide.serverId;
					slideIndex.put(slide.serverId, slide.slideNumber);
				}
				
				// Load user data
				slideUserData = new HashMap<String, SlideUserData>();
				Cursor c = null;
				try {
					SQLiteDatabase userDb = UserDatabase.getDatabase(PresentationViewer.this);
					c = userDb.query(
							"userSlideData",
							new String[]{"rowid", "slideId", "presentationId", "notes", "date", "favorite", "serverUrl"},
							"slideId IN (" + slideQueryHolders + ")",
							queryparams,
							null,
							null,
							null,
							null
					);
					
					while (c.moveToNext()) {
						SlideUserData sud = new SlideUserData();
						sud.rowid = c.getLong(0);
						sud.slideId = c.getString(1);
						sud.presentationId = c.getString(2);
						if (!c.isNull(3)) {
							sud.notes = c.getString(3);
						}
						if (!c.isNull(4)) {
							// The column holds seconds, possibly fractional, so it is scaled to
							// milliseconds: 12.5 becomes 12500 ms.
							sud.date = new Date((long) (c.getDouble(4) * 1000));
						}
						if (!c.isNull(5)) {
							// A stored 1 becomes true and any other stored number false; SQL NULL
							// leaves favorite null.
							sud.favorite = (c.getInt(5) == 1);
						}
						if (!c.isNull(6)) {
							sud.serverUrl = c.getString(6);
						}
						
						slideUserData.put(sud.slideId, sud);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (c != null) {
						c.close();
						c = null;
					}
				}
				
				// Load annotations
				existingAnnotations = new HashMap<String, List<AnnotatedImageView.Annotation>>();
				try {
					SQLiteDatabase userDb = UserDatabase.getDatabase(PresentationViewer.this);
					// Ordering by slideId, then sortOrder, keeps each slide's rows together, so
					// the loop below can gather one slide's list and store it when the slideId
					// changes.
					c = userDb.query(
							"userSlideAnnotations",
							new String[]{"rowid", "slideId", "toolType", "pathData", "sortOrder"},
							"slideId IN (" + slideQueryHolders + ")",
							queryparams,
							null,
							null,
							"slideId, sortOrder" // sort order
					);
					String currentSlide = null;
					List<AnnotatedImageView.Annotation> annotations = null;
					while (c.moveToNext()) {
						String slideId = c.getString(1);
						// A new slideId closes the previous group, which is stored only if it
						// gathered at least one annotation.
						if (!slideId.equals(currentSlide) || currentSlide == null) {
							if (currentSlide != null && annotations != null && annotations.size() > 0) {
								existingAnnotations.put(currentSlide, annotations);
							}
							currentSlide = slideId;
							annotations = new ArrayList<AnnotatedImageView.Annotation>();
						}
						
						SlideAnnotation annotation = new SlideAnnotation(c);
						int color;
						float width;
						switch (annotation.toolType) {
						case SlideAnnotation.TOOL_PEN_RED:
							color = RED;
							width = penWidth;
							break;
						case SlideAnnotation.TOOL_PEN_BLUE:
							color = BLUE;
							width = penWidth;
							break;
						case SlideAnnotation.TOOL_PEN_YELLOW:
							color = YELLOW;
							width = highlightWidth;
							break;
						default:
							Log.d("PresentationViewer", "Unsupported tool type: " + annotation.toolType);
							// A row with an unknown tool is skipped and never reaches the list.
							continue;
						}
						
						annotations.add(new AnnotatedImageView.Annotation(c.getLong(0), color, width, annotation.getPointList()));
					}
					
					// The last group is not followed by a change of slideId, so it is stored here.
					if (annotations != null && annotations.size() > 0) {
						existingAnnotations.put(currentSlide, annotations);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (c != null) {
						c.close();
					}
				}
				
				// Minutes the session stays live after its scheduled end (default 60). Example: a
				// 45-minute event with the default buffer gives endTime = start + 105 minutes =
				// start + 6300000 ms. A null duration counts as 0.
				long liveBuffer = SyncEngine.getFeatureIntNamed(PresentationViewer.this, "conferenceNotesLiveMinutesPastEnd", 60);
				Date now = new Date();
				endTime = new Date(parentEvent.date.getTime() + (((parentEvent.duration != null ? parentEvent.duration.intValue() : 0) + liveBuffer) * 60 * 1000));
				if (endTime.getTime() <= now.getTime()) {
					isReviewMode = true;
				} else {
					isReviewMode = false;
				}
			} else {
				isReload = true;
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			finish();
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Runs on first load and after an update; a plain re-init takes the reload branch at
			// the end instead.
			if (!isReload || isUpdate) {
				// Clear cached presentations content
				clearPresentationCache();
				
				// Timing starts only on first load; an update empties the adapter so slides are
				// re-added from the reloaded data.
				if (!isUpdate) {
					// Time this action
					setTimedAction("Conference Notes: Presentation View");
					setTimedId(presentation.serverId);
					startTiming();
				} else {
					slideAdapter.clear();
					slideAdapter.notifyDataSetChanged();
				}
				
				// When precacheSlides is 1, unembargoed images are cached if no local copy exists.
				// Embargoed images are downloaded still encrypted, each in its own task, so they
				// are ready for DecryptSlideTask when a key arrives.
				if (presentation.precacheSlides == 1) {
					// Cache slides
					for (final PresentationSlide slide : slides) {
						if (slide.isEmbargoed != 1) {
							if (ImageCaching.localURLForURL(PresentationViewer.this, slide.image, false) == null) {
								ImageCaching.cacheURL(PresentationViewer.this, slide.image, null);
							}
						} else {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... voids) {
									downloadEmbargoedFile(slide.image);
									return null;
								}
							}.execute();
						}
					}
				}
				
				// Review mode adds every slide at once, embargoed or not, starting at slide 1,
				// with 0 standing for no slides.
				if (isReviewMode) {
					Log.d("PresentationViewer", "Opening in review mode: " + presentation.title);
					
					startingSoonLabel.setVisibility(View.GONE);
					
					if (slides.size() > 0) {
						currentSlide = 1;
						visibleSlide = 1;
						startSlide = 1;
						for (PresentationSlide slide : slides) {
							slideAdapter.addSlide(slide.slideNumber, slide, existingAnnotations.get(slide.serverId));
						}
					} else {
						currentSlide = 0;
						visibleSlide = 0;
						startSlide = 0;
					}
					
					// openPlaybackMode shows the toolbar only when the presentation has an
					// audioLink and at least one keyframe.
					openPlaybackMode();
					
					// Determine if audio is already downloaded
					if (presentation.audioLink != null && presentation.audioLink.length() > 0) {
						String audioFileName = ImageCaching.fileNameFromURL(presentation.audioLink);
						File audioFile = new File(getCacheDir(), audioFileName);
						SharedPreferences sp = getSharedPreferences("PresentationPrefs", Context.MODE_PRIVATE);
						String audioVersion = sp.getString("last_presentation_audio", null);
						if (audioFileName.equals(audioVersion) && audioFile.exists()) {
							toggleDisabled(play, false);
							return;
						} else {
							// Remove the old audio file
							if (sp.getString("last_presentation_audio", null) != null) {
								File oldAudio = new File(getCacheDir(), sp.getString("last_presentation_audio", null));
								if (oldAudio.exists()) {
									oldAudio.delete();
								}
								
								sp.edit().remove("last_presentation_audio").commit();
							}
							
							// Check to see if we have an internet connection
							ConnectivityCheck.isConnected(PresentationViewer.this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
								public void onConnectionDetermined(final boolean isDeviceConnectedToServer, boolean capturedWifi) {
									// The audio is only downloaded when the device can reach the
									// server and capturedWifi is false. Otherwise the user is
									// told a connection is required.
									if (isDeviceConnectedToServer && !capturedWifi) {
										// Downloads off the UI thread with the playback buttons
										// disabled. The file name is recorded and play re-enabled
										// only when the file exists afterwards.
										new AsyncTask<Void, Void, File>() {
											@Override
											protected void onPreExecute() {
												showLoadingProgress();
											}
											
											@Override
											protected File doInBackground(Void... params) {
												return downloadFile(presentation.audioLink);
											}
											
											@Override
											protected void onPostExecute(File audioFile) {
												if (audioFile != null && audioFile.exists()) {
													String audioFileName = ImageCaching.fileNameFromURL(presentation.audioLink);
													SharedPreferences sp = getSharedPreferences("PresentationPrefs", Context.MODE_PRIVATE);
													sp.edit().putString("last_presentation_audio", audioFileName).commit();

													toggleDisabled(play, false);
												}
												hideLoadingProgress();
											}
										}.execute();
									} else {
										new AlertDialog.Builder(PresentationViewer.this)
											.setMessage(SyncEngine.localizeString(PresentationViewer.this, "You must have an internet connection to download presentation audio."))
											.setPositiveButton(SyncEngine.localizeString(PresentationViewer.this, "OK"), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).setCancelable(false).create().show();
									}
								}
							});
						}
					}
				} else {
					Log.d("PresentationViewer", "Opening in live mode: " + presentation.title);
					startingSoonLabel.setText(SyncEngine.localizeString(PresentationViewer.this, "The slides will display here once the Presentation begins."));
					
					// A live socket that has already received a message also counts as started,
					// even outside the scheduled window.
					boolean hasStarted = hasStarted(PresentationViewer.this, presentation);
					if (hasStarted || websocketActive) {
						hasStarted = true;
					}
					
					isEmbargoed = presentation.isEmbargoed != null && presentation.isEmbargoed == 1;
					
					allowsPreview = presentation.allowPreView != null && presentation.allowPreView == 1;
					// Slides are shown now when previews are allowed, or when the session has
					// started and is not embargoed. loadLiveSlide is passed null data here, so
					// embargoed slides in this loop are skipped until a live message brings their
					// keys.
					if (allowsPreview || (hasStarted && !isEmbargoed)) {
						if (slides.size() == 0) {
							currentSlide = 0;
							visibleSlide = 0;
							startSlide = 0;
						} else {
							currentSlide = 1;
							visibleSlide = 1;
							startSlide = 1;
							for (PresentationSlide slide : slides) {
								loadLiveSlide(null, slide, slide.slideNumber);
							}
							startingSoonLabel.setVisibility(View.GONE);
						}
					} else if (currentSlide >= 1 && slides.size() >= 1) {
						// Do nothing
					} else {
						// Nothing to show yet: the waiting label stays up and the edit and
						// favorite buttons are disabled until a SlideTransition re-enables them.
						startingSoonLabel.setVisibility(View.VISIBLE);
						
						toggleDisabled(editAnnotations, true);
						toggleDisabled(editNotes, true);
						toggleDisabled(favorite, true);
					}

					// Connect to live WebSocket
					connectToLivePresentation();
				}
				
				updateUi();
				
				// After an update the pager's adapter is detached and reattached so it drops pages
				// built from the old data.
				if (!isUpdate) {
					helpManager.trigger("ch_tmpl_conferencenotes");
				} else {
					slidePager.setAdapter(null);
					slidePager.setAdapter(slideAdapter);
					slidePager.viewSlide(visibleSlide);
					
					slideAdapter.notifyDataSetChanged();
					slidePager.invalidate();
					
					updateUi();
					
					if (currentSlide < 1 && slides.size() > 0 && allowsPreview) {
						// Start with the first slide if this presentation allows for previews and nothing from the live feed has loaded yet.
						currentSlide = 1;
					}
					
					// Load slides since the last one displayed
					for (int i = 1; i < currentSlide; i++) {
						if (!slideAdapter.hasSlide(i)) {
							PresentationSlide slide = slides.get(i - 1);
							loadLiveSlide(lastSlideData, slide, slide.slideNumber);
						}
					}
					
					// Load data from the last refresh
					loadSlide(currentSlide, lastSlideData);
					
					// With no slides left after an update, a single non-cancelable alert is shown
					// and its OK closes the screen; the check on noDataAlert stops alerts from
					// stacking.
					if (slides.size() < 1) {
						if (noDataAlert == null || !noDataAlert.isShowing()) {
							noDataAlert = new AlertDialog.Builder(PresentationViewer.this)
							.setMessage(SyncEngine.localizeString(PresentationViewer.this, "Sorry, this %presentation% does not have data."))
							.setPositiveButton(SyncEngine.localizeString(PresentationViewer.this, "OK"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									noDataAlert = null;
									// Return to the session list
									finish();
								}
							})
							.setCancelable(false)
							.create();
							noDataAlert.show();
						}
					}
				}
			} else { // reload
				// Reload after re-inflation: the open mode is applied to the new views, the pager
				// reattached to the existing adapter, and the playtime label refilled, showing
				// position if playback has moved, else total duration. Returning skips
				// startUpdateTimer.
				if (annotateOpen) {
					openAnnotationMode();
				} else if (notesOpen) {
					openNotesMode();
				} else if (plabackOpen) {
					openPlaybackMode();
				}
				
				slidePager.setAdapter(slideAdapter);
				slidePager.viewSlide(visibleSlide);
				
				slideAdapter.notifyDataSetChanged();
				slidePager.invalidate();
				
				updateUi();
				
				if (mediaPlayer != null) {
					if (mediaPlayer.getCurrentPosition() > 0) {
						updatePlaytime(mediaPlayer.getCurrentPosition());
					} else {
						updatePlaytime(mediaPlayer.getDuration());
					}
				}
				return;
			}
			
			// No effect if a timer is already running, since startUpdateTimer checks
			// updateCheckRunning.
			startUpdateTimer();
		}
	}

	/**
	 * Writes user data, then annotations, then uploads annotated images, in that order, off the UI
	 * thread. Its inputs are gathered on the UI thread by serializeSlideAnnotations in
	 * saveSlideData.
	 */
	protected class SaveAllDataTask extends AsyncTask<Void, Void, Void> {
		List<SlideAnnotation> slideAnnotations;
		List<String> updatedSlides;
		List<String> updatedAnnotations;
		Map<String, File> annotatedImages;
		
		public SaveAllDataTask(List<SlideAnnotation> slideAnnotations, List<String> updatedSlides, List<String> updatedAnnotations, Map<String, File> annotatedImages) {
			this.slideAnnotations = slideAnnotations;
			this.updatedSlides = updatedSlides;
			this.updatedAnnotations = updatedAnnotations;
			this.annotatedImages = annotatedImages;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The shared slideUserData field itself is passed, not a snapshot.
			persistUserSlideData(slideUserData);
			persistAnnotationData(slideAnnotations, updatedSlides, updatedAnnotations);
			uploadAnnotatedImages(annotatedImages);
			return null;
		}
	}
	
	/**
	 * Applies one live slide change on the UI thread. The executor job that posted it holds this
	 * object's monitor and waits on it. Since that monitor is only released once wait() begins,
	 * the notify in the finally block cannot run before the wait, and the next change cannot start
	 * before this one has finished.
	 */
	protected class SlideTransition implements Runnable {
		int slide;
		JSONObject data;
		
		public SlideTransition(int slide, JSONObject data) {
			this.slide = slide;
			this.data = data;
		}

		@Override
		public void run() {
			try {
				// Buttons disabled while waiting for the first slide become usable as soon as any
				// slide is live.
				currentSlide = slide;
				toggleDisabled(editAnnotations, false);
				toggleDisabled(editNotes, false);
				toggleDisabled(favorite, false);
				
				// In preview mode all unembargoed slides were added in InitPresentation, so only
				// the pager position has to follow.
				if (allowsPreview) {
					// Purely preview mode
					currentSlide = slide;
					viewCurrentSlide();
				} else if (firstLoad) {
					// Prefetch all slides on first load if this is a live feed
					visibleSlide = currentSlide;

					// Load all unembargoed slides
					if (!isEmbargoed) {
						// The first live change of a session loads every unembargoed slide the
						// adapter lacks, so earlier and later slides can be browsed.
						for (int i = 1; i <= slides.size(); i++) {
							if (!slideAdapter.hasSlide(i)) {
								PresentationSlide prefetch = slides.get(i - 1);
								loadLiveSlide(data, prefetch, prefetch.slideNumber);
							}
						}
					}

					if (currentSlide > 1) {
						// If we're already past the first slide and this is the first load
						// check for the existence of any slides before the current slide and load them
						if (isEmbargoed) {
							// Only bother if the presentation is embargoed. Otherwise we already have all of the unembargoed slides loaded.
							for (int i = 1; i < slide; i++) {
								if (!slideAdapter.hasSlide(i)) {
									PresentationSlide prefetch = slides.get(i - 1);
									loadLiveSlide(data, prefetch, prefetch.slideNumber);
								}
							}
						}
						
						loadSlide(slide, data);
					} else {
						loadSlide(slide, data);
					}
					
					// Later changes load only the slide they name.
					firstLoad = false;
				} else {
					loadSlide(slide, data);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				synchronized(this) {
					notify();
				}
			}
		}
	}

	/**
	 * Moves both currentSlide and the pager to the slide with this serverId. KeyframeUpdateTask
	 * and the playback buttons call it; the pager move is posted to the UI thread.
	 */
	public void viewSlideById(final String slideId) {
		if (slideId == null) return;
		
		Integer slideNumber = slideIndex.get(slideId);
		currentSlide = slideNumber;
		runOnUiThread(new Runnable() {
			public void run() {
				slidePager.viewSlide(currentSlide);
			}
		});
	}

	/**
	 * Keeps live following in step with the user. In review mode currentSlide tracks the page
	 * shown. In live mode, a drag that lands off the live slide turns off allowLiveUpdate so the
	 * feed stops moving the pager, and landing back on the live slide outside note and annotation
	 * modes turns it on again.
	 */
	class SlideChangeListener extends ViewPager.SimpleOnPageChangeListener {
		
		boolean isUserInput = false;

		@Override 
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			visibleSlide = slidePager.getCurrentNumber();
			
			if (isReviewMode) {
				// Remain in sync during playback
				currentSlide = visibleSlide;
			} else if (currentSlide != visibleSlide && isUserInput) {
				// Leave live update mode if the user selects a different slide
				allowLiveUpdate = false;
				isUserInput = false;
			} else if (!notesOpen && !annotateOpen && (currentSlide == visibleSlide)) {
				// Go look at the current one and return to live update
				allowLiveUpdate = true;
				isUserInput = false;
			}
			
			updateUi();
			
			logPresentationStat("Conference Notes: Moved To Slide");
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_DRAGGING) { // User is touching the screen
				// Set only when the user drags, so pager moves made by the code are not taken as
				// leaving the live slide.
				isUserInput = true;
			}
		}
	}

	/**
	 * Runs on the handler's thread (the UI thread, where handler was created in onCreate) every
	 * KEYFRAME_UPDATE_INTERVAL. It moves on at most one keyframe per tick, once the audio position
	 * reaches that keyframe's time in seconds times 1000: a keyframe at 12.5 fires when the
	 * position is at least 12500 ms.
	 */
	class KeyframeUpdateTask implements Runnable{
		@Override
		public void run() {
			if (mediaPlayer != null) {
				int nextKeyframe = currentKeyframe + 1;
				if (nextKeyframe < keyframes.size()) {
					PresentationKeyframe keyframe = keyframes.get(nextKeyframe);
					if (keyframe.time != null && mediaPlayer.getCurrentPosition() >= (keyframe.time * 1000)) {
						if (nextKeyframe < keyframes.size()) {
							currentKeyframe = nextKeyframe;
						}
						viewSlideById(keyframe.slideId);
					}
				}
			}
			// Reschedules itself on every tick, playing or not; only pauseAudio's removeCallbacks
			// stops the loop.
			handler.postDelayed(keyframeUpdater, KEYFRAME_UPDATE_INTERVAL);
			runOnUiThread(new Runnable() {
                public void run() {
                	updatePlaytime(mediaPlayer.getCurrentPosition());
                }
			});
		}
	}

	/**
	 * Handles text frames from one socket. Each handler holds the callback that opened its socket,
	 * which lets frames from a replaced connection be recognised and dropped. Only JSON objects
	 * whose "message" is "cn-live" are acted on.
	 */
	protected class PresentationWsHandler implements WebSocket.StringCallback {
		WebSocketCallback callback;
		
		public PresentationWsHandler(WebSocketCallback callback) {
			this.callback = callback;
		}
		
		@Override
		public void onStringAvailable(String s) {
			if (callback != webSocketCallback) {
				// Shutdown outdated WebSockets as they are received.
				callback.shutdown();
				return;
			}
			
			// Handle realtime messages
			if (!s.startsWith("{")) {
				Log.d("PresentationViewer", "Non-JSON message: " + s);
				return;
			}
			// Parse JSON
			try {
				JSONObject message = new JSONObject(s);
				if (!message.has("message")) {
					Log.d("PresentationViewer", "Unsupported message: " + s);
					return;
				} else {
					// Message payloads can carry slide decryption keys, so they are not logged
					Log.d("PresentationViewer", "Parsing message");
				}
				if ("cn-live".equals(message.optString("message"))) {
					websocketActive = true;
					// Hash checks run only while no update thread is active. Once a live hash
					// arrives the periodic update timer is stopped, and the live feed takes over
					// detecting changes.
					if (message.has("hash") && presentationUpdate == null) {
						// If the update timer is running, cancel it.
						if (updateCheckRunning) {
							stopUpdateTimer();
						}
						
						String hash = message.optString("hash", "");
						if (hash.length() > 0) {
							if (!slideHash.equals(hash)) {
								Log.d("PresentationViewer", "Update detected: Server Hash: " + message.optString("hash", hash) + " Device Hash: " + slideHash);
								if (message.has("data")) {
									lastSlideData = message.getJSONObject("data");
								}
								// The thread clears presentationUpdate when it finishes, which
								// lets a later mismatching hash start another check.
								presentationUpdate = new Thread(new Runnable() {
									public void run() {
										updateCanceled = false;
										checkForPresentationUpdate(updateCallback);
										presentationUpdate = null;
									}
								});
								presentationUpdate.start();
							}
						}
					}

					// Handle Slide data.

					if (message.has("data")) {
						JSONObject data = message.getJSONObject("data");
						lastSlideData = data;
						if (data.has("slide")) {
							if (!openedFirstSlide) {
								// If this is the first slide we're loading, notify anything that needs to know and then load it.
								Intent intent = new Intent(PRESENTATION_LIVE);
								intent.putExtra("eventId", presentation.eventId);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								openedFirstSlide = true;
							}
							
							final JSONObject json = data;
							final int slide = data.getInt("slide");
							// Slide numbers below 1, and the slide already current, are ignored.
							if (currentSlide != slide && slide >= 1) {
								Log.d("PresentationViewer", "Display Slide: " + data.optString("slide"));
								try {
									// Queued rather than run here, so slide changes reach the UI
									// thread one by one in the order their messages arrived.
									slideTransitionExecutor.execute(new Runnable() {
										public void run() {
											try {
												SlideTransition st = new SlideTransition(slide, json);
												synchronized (st) {
													runOnUiThread(st);
													st.wait();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									FMApplication.handleSilentException(e);
									Log.d("PresentationViewer", "Error executing slide transition: " + slide);
								}
							}
						}
					}
				} else {
					Log.d("PresentationViewer", "Unsupported message type: " + message.optString("message"));
				}
			} catch (Exception e) {
				Log.d("PresentationViewer", "Error parsing message");
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
	}
	
	/**
	 * Saves notes for the slide and text captured when the edit happened, so moving to another
	 * slide before the delay ends does not move the notes. Runs on the Timer's own thread.
	 */
	protected class NoteSaveTask extends TimerTask {
		PresentationSlide slide;
		String text;
		
		public NoteSaveTask(PresentationSlide slide, String text) {
			this.slide = slide;
			this.text = text;
		}
		
		public void run() {
			if (slide == null) {
				return;
			}
			
			autoSaveVisibleNotes(slide, text);
			logPresentationStat("Conference Notes: Took Notes On Slide");
			Log.d("Presentation", "Notes Edited");
		}
	}
	
	/**
	 * One instance is reused by connectToLivePresentation until closeWebSocket discards it.
	 * attempts counts every completion, success or failure, over that life. The shutdown flag
	 * stops the socket's closed callback from reconnecting, and start() clears it before each
	 * connect.
	 */
	protected class WebSocketCallback implements AsyncHttpClient.WebSocketConnectCallback {
		int attempts = 0;
		protected boolean shutdown = false;
		
		public void shutdown() {
			shutdown = true;
		}
		
		public void start() {
			shutdown = false;
		}
		
		@Override
        public void onCompleted(Exception ex, WebSocket webSocket) {
			attempts++;
			if (ex != null){
				// connecting is cleared so a later attemptReconnect is not blocked.
				Log.d("PresentationViewer", "Unable to open WebSocket: " + getPresentationUrl());
				connecting = false;
				if (attempts < MAX_ATTEMPTS) {
					connectToLivePresentation();
				} else {
					ex.printStackTrace();
					FMApplication.handleSilentException(ex);
				}

				return;
			}
			
			websocket = webSocket;
			websocket.setStringCallback(new PresentationWsHandler(this));
			// A socket that closes while this callback is not shut down tries to reconnect
			// straight away, while the reconnect timer keeps checking every interval.
			websocket.setClosedCallback(new CompletedCallback() {
				public void onCompleted(Exception e) {
					// Attempt to reconnect to the live websocket feed
					Log.d("PresentationViewer", "WebSocket closed: " + getPresentationUrl());
					if (shutdown) {
						return;
					} else {
						attemptReconnect();
					}
				}	
			});
			// Started only after a successful connect; no effect if the timer already exists.
			startReconnectTimer();
			connecting = false;
			Log.d("PresentationViewer", "WebSocket opened: " + getPresentationUrl());
		}
	}
	
	/**
	 * Decrypts one embargoed slide with a key from the live feed and adds it to the pager. The
	 * "decrypted_slides" preferences map a slide's serverId to its key once its decrypted file has
	 * been written, and saveUpdates clears those entries after an update so the slides are
	 * decrypted again.
	 */
	class DecryptSlideTask extends AsyncTask<Void, Void, Boolean> {
		PresentationSlide slide;
		int slideNumber;
		String decryptionKey;
		
		public DecryptSlideTask(PresentationSlide slide, String decryptionKey, int slideNumber) {
			this.slide = slide;
			this.decryptionKey = decryptionKey;
			this.slideNumber = slideNumber;
		}
		
		@Override
		public Boolean doInBackground(Void... params) {
			if (slide == null || slide.image == null) {
				return false;
			}
						
			// Identify the name to use for storing the decrypted file
			SharedPreferences prefs = getSharedPreferences("decrypted_slides", Context.MODE_PRIVATE);
			// Any stored entry means this slide was already decrypted, so the work is skipped and
			// the slide is added.
			String decryptedKey = prefs.getString(slide.serverId, null);
			if (decryptedKey != null) {
				Log.d("PresentationViewer", "Decrypted slide found: " + slideIndex);
				return true;
			}
			
			// We have a decryption key.
			
			// Referenced name of the encrypted file
			String virtualImage = getDecryptedUrl(slide.image);
			String decryptedName = ImageCaching.fileNameFromURL(virtualImage);
			
			// Determine if the file is already locally cached
			File encryptedFile = new File(getCacheDir(), "embargoed_" + ImageCaching.fileNameFromURL(slide.image));
			if (!encryptedFile.exists()) {
				downloadEmbargoedFile(slide.image);
			}
			
			RandomAccessFile is = null;
			FileOutputStream fos = null;
			try {
				is = new RandomAccessFile(encryptedFile, "r");
				
				// The whole encrypted file is read into memory before decryption.
				byte[] cipherText = new byte[(int) is.length()];
				is.readFully(cipherText);
				
				byte[] plainText = SecurityUtils.paddedDecrypt(Base64.decode(decryptionKey.getBytes()), cipherText);
				
				// Written into the files directory under the name ImageCaching gives the URL with
				// its encrypted suffix removed, the same directory and naming the image loader's
				// disc cache is set up with in onCreate.
				File decryptedFile = new File(getFilesDir(), decryptedName);
				decryptedFile.createNewFile();
				
				fos = new FileOutputStream(decryptedFile);
				fos.write(plainText, 0, plainText.length);
				fos.close();
				
				if (decryptedFile.exists()) {
					// Associate this slide id with a key
					SharedPreferences.Editor e = prefs.edit();
					e.putString(slide.serverId, decryptionKey).commit();				

					return true;
				}				
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				// The encrypted copy is deleted whether decryption worked or not, so a failed
				// attempt has to download it again.
				encryptedFile.delete();
				if (fos != null) {
					IoUtils.closeSilently(fos);
				}
			}
			
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			// Adds the slide to the adapter, hides the waiting label and moves to the live slide
			// if following.
			if (result) {
				final int number = slideNumber;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							PresentationSlide slide = slides.get(number - 1);
							if (slide != null) {
								slideAdapter.addSlide(number, slide, existingAnnotations.get(slide.serverId));
								if (startingSoonLabel.getVisibility() == View.VISIBLE) {
									startingSoonLabel.setVisibility(View.GONE);
								}
							}
							viewCurrentSlide();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Called from update threads. When new data was applied it shows one non-cancelable alert on
	 * the UI thread, whose OK reloads through loadUpdatedPresentation; the check on updatedAlert
	 * keeps a second alert from stacking.
	 */
	protected UpdateCallback updateCallback = new UpdateCallback() {
		public void onCheckComplete(final boolean updated) {
			if (updated) {
				final PresentationViewer self = PresentationViewer.this;
				if (self != null) {
					self.runOnUiThread(new Runnable() {
						public void run() {
							if (updatedAlert == null || !updatedAlert.isShowing()) {
								updatedAlert = new AlertDialog.Builder(PresentationViewer.this)
								.setMessage(SyncEngine.localizeString(PresentationViewer.this, "This %%presentation%% has been updated and will now reload."))
								.setPositiveButton(SyncEngine.localizeString(PresentationViewer.this, "OK"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										loadUpdatedPresentation();
										updatedAlert = null;
									}
								})
								.setCancelable(false)
								.create();
								updatedAlert.show();
							}
						}
					});
				}
			}
		}
	};
	
	public interface UpdateCallback {
		void onCheckComplete(boolean updated);
	}

	/**
	 * The update thread started by a live hash mismatch; null when none is running.
	 */
	Thread presentationUpdate;
	ProgressDialog updateCheckDialog = null;
	/**
	 * Data object of the latest live message, kept so slides can be reloaded and decrypted after
	 * an update reload.
	 */
	JSONObject lastSlideData = null;
	AlertDialog updatedAlert = null;
	AlertDialog noDataAlert = null;
	/**
	 * Set by the Cancel button of initialUpdateCheck and tested between the steps of
	 * checkForPresentationUpdate.
	 */
	boolean updateCanceled = false;
	/**
	 * Taken with tryLock in connectToLivePresentation, so a connect requested while another is
	 * being set up is dropped rather than queued.
	 */
	private Lock websocketLock = new ReentrantLock();
	
	/**
	 * currentSlide is the live slide (or the playback slide in review mode) and visibleSlide the
	 * one in the pager; both are 1-based and 0 means no slide.
	 */
	int currentSlide = 0, visibleSlide = 0;
	/**
	 * True until the first live SlideTransition has prefetched slides.
	 */
	boolean firstLoad = true;
	boolean isReviewMode = false;
	/**
	 * While true, viewCurrentSlide moves the pager to the live slide; note and annotation modes
	 * and browsing away turn it off.
	 */
	boolean allowLiveUpdate = true;
	boolean isEmbargoed = false;
	boolean allowsPreview = false;
	boolean notesOpen = false;
	boolean annotateOpen = false;
	boolean plabackOpen = false;
	/**
	 * Set by init and cleared in onDestroy; attemptReconnect only reconnects while it is true.
	 */
	boolean openActivity = false;
	/**
	 * Set just before notes are set from code, so the watcher ignores that change instead of
	 * scheduling a save; the watcher clears it.
	 */
	boolean isLoadingNotes = false;
	Integer startSlide;
	/**
	 * Maps slide serverId to slideNumber, built in InitPresentation and used by viewSlideById.
	 */
	Map<String, Integer> slideIndex;
	String slideHash;
	int presentationVersion = 0;
	/**
	 * Held for a whole update check, so checks from the timer, a live hash and the first check
	 * never overlap.
	 */
	protected Lock syncLock;
	Map<String, List<AnnotatedImageView.Annotation>> existingAnnotations;
	
	// Annotation state
	float penWidth;
	float highlightWidth;
	
	/**
	 * Set when the first "cn-live" message arrives; InitPresentation then treats the session as
	 * started.
	 */
	boolean websocketActive = false;
	
	// Views
	protected SlidePager slidePager;
	protected SlideAdapter slideAdapter;
	TextView startingSoonLabel;
	/**
	 * True from the start of a connect until WebSocketCallback finishes; attemptReconnect does
	 * nothing while it is set.
	 */
	boolean connecting = false;
	boolean openedFirstSlide = false;
	
	/**
	 * Drops everything from the first ".en" that has at least one character after it. Example:
	 * "slide.png.enc" becomes "slide.png".
	 */
	public static String getDecryptedUrl(String virtualImage){
		return virtualImage.replaceAll("\\.enc*.+$", "");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Override ImageLoader
		ImageLoader il = ImageLoader.getInstance();
		if (il.isInited()) {
    		il.destroy();
    	}
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		    .discCache(new UnlimitedDiscCache(getFilesDir()))
		    .discCacheFileNameGenerator(new FileNameGenerator() {
				@Override
				public String generate(String s) {
					return ImageCaching.fileNameFromURL(s);
				}
		    	
		    })
		    .build();
		il.init(config);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		permissionHandler = new PermissionHandler(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("id")) {
			presentationId = extras.getString("id");
			slideAdapter = new SlideAdapter(PresentationViewer.this);
			
			themeVariables = SyncEngine.getThemeVariables(this);
			favoriteIcon = Theming.getActionBarDrawable(this, R.drawable.favorite_actionbar, MENU_ICON_WIDTH, MENU_ICON_HEIGHT);
			unfavoriteIcon = Theming.getActionBarDrawable(this, R.drawable.unfavorite_actionbar, MENU_ICON_WIDTH, MENU_ICON_HEIGHT);
			
			// Created on the main thread, so runnables posted to it, including the keyframe
			// poller, run on the UI thread.
			handler = new Handler();
			helpManager = HelpManager.getInstance(this);
			syncLock = new ReentrantLock();
			slideTransitionExecutor = Executors.newSingleThreadExecutor();
			
			init();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
		if (!Device.isTablet(PresentationViewer.this)) {
			slidePager.removeAllViews();
			init();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FMApplication.setActivity(this);
		startTiming();
		actionBar.attach(this);
		
		// Restarts audio only when onPause was what paused it.
		if (mediaPlayer != null && resumePlayback == true) {
			playAudio();
			resumePlayback = false;
		}
		
		slidePager.setKeepScreenOn(true);
		
		// A socket that closed while the screen was paused gets the reconnect timer back.
		if (websocket != null) {
			if (!websocket.isOpen()) {
				startReconnectTimer();
			}
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		FMApplication.activityResumed(this, false);
	}
	
	@Override
	public void onPause() {
		FMApplication.activityPaused();
		stopTiming();
		actionBar.detach(this);

		// The pause is remembered so onResume can restart the same playback.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			resumePlayback = true;
			pauseAudio();
		}
		
		slidePager.setKeepScreenOn(false);
		stopUpdateTimer();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FMApplication.activityStopped(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (slideTransitionExecutor != null) {
			slideTransitionExecutor.shutdownNow();
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		
		saveSlideData();
		
		// Properly disconnect from the live feed
		stopReconnectTimer();
		openActivity = false;
		closeWebSocket();
		
		// Clean out ImageLoader
		ImageLoader il = ImageLoader.getInstance();
		if (il.isInited()) {
    		il.destroy();
    	}
	}
	
	@Override
	public void onActionBarAttach() {
		if (actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}
		
		if (defaultBar == null) {
			return;
		}
		
		defaultBar.removeAllViews();
		if (actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.addViews(actionbarMenuItems);
		}
		
		if (cancelButton == null) {
			cancelButton = new TextView(this);
			Theming.applyNavBarTheme(this, cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		
		if (notesOpen || slidePager.isAnnotateEnabled()) {
			cancelButton.setText(SyncEngine.localizeString(this, "Save"));
		} else {
			cancelButton.setText(SyncEngine.localizeString(this, "Exit"));
		}
		
		defaultBar.setIconEnabled(false);
		defaultBar.addViewToRight(cancelButton);
		updateActionBarTitle();
	}
	
	@Override
	public void onActionBarDetach() {
		if (defaultBar == null) {
			return;
		}
		
		defaultBar.removeViews(actionbarMenuItems);
		defaultBar.removeViewFromRight(cancelButton);
		defaultBar.setIconEnabled(true);
	}
	
	@Override
	public void onBackPressed() {
		if (slidePager.isAnnotateEnabled()) {
			exitAnnotationMode();
			return;
		}
		
		if (notesOpen) {
			exitNotesMode();
			return;
		}
		
		cancelButton.setVisibility(View.GONE);
		finish();
		// finish() only marks the activity to close, so the survey check still runs and may
		// broadcast PRESENTATION_CLOSED.
		openSurvey();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionHandler != null) {
			permissionHandler.handleRequestResponse(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Inflates the layout, wires the views and starts loading; called from onCreate and again on
	 * phone configuration changes. On first load, a reachable server without a captured Wi-Fi
	 * connection gets an update check before InitPresentation; otherwise InitPresentation runs on
	 * local data.
	 */
	protected void init() {
		openActivity = true;
		
		if (Theming.isPanesTablet(this) || Device.isLandscape(this)) {
			super.setContentView(R.layout.presentation_viewer_tablet);
		} else {
			super.setContentView(R.layout.presentation_viewer);
		}
		
		// Initialize the action bar
		setupActionbar(themeVariables);
		
		layoutSpacer = findViewById(R.id.layout_spacer);
		
		slideNotes = (EditText) findViewById(R.id.slide_notes);
		slideNotes.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Read at edit time so the save goes to the slide on screen while typing.
				PresentationSlide visibleSlide = getVisibleSlide();
				String text = slideNotes.getText().toString();
				
				if (isLoadingNotes) {
					isLoadingNotes = false;
					return;
				}
				
				// Example: edits at 0, 100 and 200 ms leave only the last timer, which saves the
				// text from 200 ms at about 450 ms.
				if (onEditTimer != null) {
					onEditTimer.cancel();
				}
				
				onEditTimer = new Timer();
				onEditTimer.schedule(new NoteSaveTask(visibleSlide, text), EDIT_TIMER_DELAY); // We want to delay applying the change until the user stops typing
			}

			public void beforeTextChanged(CharSequence seq, int i, int j, int k) {}
			public void onTextChanged(CharSequence seq, int i, int j, int k) {}
		});
		
		slidePager = (SlidePager) findViewById(R.id.slide_pager);
		slidePager.setAdapter(slideAdapter);
		slidePager.addOnPageChangeListener(new SlideChangeListener());
		
		startingSoonLabel = (TextView) findViewById(R.id.starting_soon_label);
		
		// Setup overlay menu items
		setupOverlay(themeVariables);
		
		// Setup playback toolbar
		setupPlaybackToolbar(themeVariables);
		
		// Setup annotation mode toolbar
		setupAnnotationToolbar(themeVariables);
		
		// Initialize the presentation data
		if (presentation == null) {
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(boolean isDeviceConnectedToServer, boolean capturedWifi) {
					if (isDeviceConnectedToServer && !capturedWifi) {
						initialUpdateCheck();
					} else {
						new InitPresentation().execute();
					}
				}
			});
		} else {
			new InitPresentation().execute();
		}
	}
	
	/**
	 * The action bar and its default module are created once and reused across init calls; only
	 * the containers are swapped for the newly inflated views.
	 */
	protected void setupActionbar(Map<String, ThemeVariable> themeVariables) {
		actionBarContentView = (RelativeLayout)findViewById(R.id.action_bar_content);
		controlBarContentView = (RelativeLayout)findViewById(R.id.control_bar);
		if (actionBar == null) {
			actionBar = new FlexibleActionBar(PresentationViewer.this, actionBarContentView, controlBarContentView);
		} else {
			actionBar.setActionBarContainer(actionBarContentView);
			actionBar.setControlBarContainer(controlBarContentView);
		}
		if (null != themeVariables) {
			if(themeVariables.containsKey("secondary-theme-color")){
				actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			}
		}
		if (defaultBar == null) {
			defaultBar = new DefaultModule(this);
			defaultBar.styleDefaultBar(themeVariables);
			actionBar.addModule(defaultBar);
		}
	}
	
	/**
	 * Buttons are found and wired only when theme variables exist.
	 */
	protected void setupPlaybackToolbar(Map<String, ThemeVariable> themeVariables) {
		playbackToolbar = findViewById(R.id.playback_toolbar);
		if (themeVariables == null) {
			return;
		}
		if ((null != themeVariables) && (themeVariables.containsKey("secondary-theme-color"))) {
			playbackToolbar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		}
		previous = (ImageView) playbackToolbar.findViewById(R.id.previous_slide);
		// Steps back one keyframe, never below index 0, seeks to its time and shows its slide,
		// then plays. Example: from index 3 with keyframe 2 at 42.0 s, it seeks to 42000 ms; from
		// -1 it goes to 0.
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mediaPlayer == null) {
					loadPresentation();
				} else {
					pauseAudio();
				}
				logPresentationStat("Conference Notes: Playback Previous Slide");
				
				currentKeyframe = Math.max(0, currentKeyframe - 1);
				PresentationKeyframe keyframe = keyframes.get(currentKeyframe);
				if (keyframe.time != null) {
					mediaPlayer.seekTo((int)(keyframe.time * 1000));
				}
				viewSlideById(keyframe.slideId);
				playAudio();
				updatePlaybackToolbar();
			}
		});
		Theming.applyNavBarTheme(themeVariables,previous);
		
		pause = (ImageView) playbackToolbar.findViewById(R.id.pause);
		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pauseAudio();
				logPresentationStat("Conference Notes: Paused Playback");
			}
		});
		Theming.applyNavBarTheme(themeVariables,pause);
		
		play = (ImageView) playbackToolbar.findViewById(R.id.play);
		// With no player yet, loadPresentation builds one and starts playback if the audio is
		// cached.
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mediaPlayer == null) {
					loadPresentation();
				} else {
					playAudio();
					updatePlaybackToolbar();
					logPresentationStat("Conference Notes: Restarted Playback");
				}
			}
		});
		Theming.applyNavBarTheme(themeVariables,play);
		
		next = (ImageView) playbackToolbar.findViewById(R.id.next_slide);
		// Steps forward one keyframe, seeks to its time in milliseconds, shows its slide and
		// plays; updatePlaybackToolbar disables next at the last keyframe.
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mediaPlayer == null) {
					loadPresentation();
				} else {
					pauseAudio();
				}
				logPresentationStat("Conference Notes: Playback Next Slide");
				
				currentKeyframe++;
				PresentationKeyframe keyframe = keyframes.get(currentKeyframe);
				if (keyframe != null) {
					if (keyframe.time != null) {
						mediaPlayer.seekTo((int)(keyframe.time * 1000));
					}
					viewSlideById(keyframe.slideId);
				}
				playAudio();
				updatePlaybackToolbar();
			}
		});
		Theming.applyNavBarTheme(themeVariables,next);

		playtime = (TextView) playbackToolbar.findViewById(R.id.playtime);
		Theming.applyNavBarTheme(themeVariables,playtime);
		
		loadingProgress = (ProgressBar) playbackToolbar.findViewById(R.id.loading_progress);
	}
	
	/**
	 * Converts pen widths to pixels and starts with the red pen. Each pen button sets colour and
	 * width, turns drawing on and dims its own button to mark it as selected, making it
	 * unclickable until another pen is picked.
	 */
	protected void setupAnnotationToolbar(Map<String, ThemeVariable> themeVariables) {
		annotationToolbar = findViewById(R.id.annotation_toolbar);
		if (themeVariables == null) {
			return;
		}
		if ((null != themeVariables) && (themeVariables.containsKey("secondary-theme-color"))) {
			annotationToolbar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		}
		
		penWidth = Graphics.dpToPx(this, (PEN_WIDTH));
		highlightWidth = Graphics.dpToPx(this, (YELLOW_PEN_WIDTH));
		slidePager.setPenParameters(RED, penWidth);
		
		clear = (ImageView) annotationToolbar.findViewById(R.id.clear_all);
		clear.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				new AlertDialog.Builder(PresentationViewer.this)
				.setMessage(SyncEngine.localizeString(PresentationViewer.this, "Are you sure you want to delete the drawing on this slide?"))
				.setPositiveButton(SyncEngine.localizeString(PresentationViewer.this, "Delete"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Runs only after confirmation; clears the drawing on the current slide.
						slidePager.clear();
						
						logPresentationStat("Conference Notes: Cleared Annotations");
					}
				})
				.setNegativeButton(SyncEngine.localizeString(PresentationViewer.this, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
						
				})
				.setCancelable(false)
				.create()
				.show();
			}
		});
		Theming.applyNavBarTheme(themeVariables,clear);
		
		undo = (ImageView) annotationToolbar.findViewById(R.id.undo);
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidePager.undo();
				logPresentationStat("Conference Notes: Undo Annotations");
			}
		});
		Theming.applyNavBarTheme(themeVariables,undo);
		
		highlighter = (ImageView) annotationToolbar.findViewById(R.id.highlight);
		highlighter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidePager.setPenParameters(YELLOW, highlightWidth);
				slidePager.setAnnotateEnabled(true);
				toggleDisabled(highlighter, true);
				toggleDisabled(redPen, false);
				toggleDisabled(bluePen, false);
				
				logPresentationStat("Conference Notes: Selected Yellow Pen");
			}
		});
		Theming.applyNavBarTheme(themeVariables,highlighter);
		highlighter.setColorFilter(YELLOW);
		
		redPen = (ImageView) annotationToolbar.findViewById(R.id.red_pen);
		redPen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidePager.setPenParameters(RED, penWidth);
				slidePager.setAnnotateEnabled(true);
				toggleDisabled(highlighter, false);
				toggleDisabled(redPen, true);
				toggleDisabled(bluePen, false);
				
				logPresentationStat("Conference Notes: Selected Red Pen");
			}
		});
		Theming.applyNavBarTheme(themeVariables,redPen);
		redPen.setColorFilter(RED);
		
		bluePen = (ImageView) annotationToolbar.findViewById(R.id.blue_pen);
		bluePen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidePager.setPenParameters(BLUE, penWidth);
				slidePager.setAnnotateEnabled(true);
				toggleDisabled(highlighter, false);
				toggleDisabled(redPen, false);
				toggleDisabled(bluePen, true);
				
				logPresentationStat("Conference Notes: Selected Blue Pen");
			}
		});
		Theming.applyNavBarTheme(themeVariables,bluePen);
		bluePen.setColorFilter(BLUE);
	}
	
	/**
	 * Tints the overlay buttons with the theme colour, or Color.BLUE without one. Drawing mode
	 * opens only after write access to external storage is granted, and the favorite button flips
	 * the visible slide's flag in slideUserData.
	 */
	protected void setupOverlay(Map<String, ThemeVariable> themeVariables) {
		int primaryColor = Color.BLUE;
		overlayToolbar = findViewById(R.id.overlay_toolbar);

		if (themeVariables != null) {
			
			if (themeVariables.containsKey("secondary-theme-color")) {
				primaryColor =  Color.parseColor(themeVariables.get("secondary-theme-color").value);
			}
		}

		editNotes = (ImageView) overlayToolbar.findViewById(R.id.edit_notes);
		editNotes.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				openNotesMode();
			}
		});
		editNotes.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
		Theming.applyNavBarTheme(themeVariables, editNotes);
		
		editAnnotations = (ImageView) overlayToolbar.findViewById(R.id.edit_annotations);
		editAnnotations.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				permissionHandler.requestPermission(
						SyncEngine.localizeString(PresentationViewer.this,
							"annotatePermissionRequested",
							"Write access to external storage is required for saving slide annotations."),
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						new PermissionHandler.PermissionCallback() {
							public void onPermissionGranted() {
								openAnnotationMode();
							}
							public void onPermissionDenied() {}
						}, true);
			}
		});
		editAnnotations.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
		Theming.applyNavBarTheme(themeVariables, editAnnotations);
		
		if (SyncEngine.isFeatureEnabled(this, "conferenceNotesEnablePdfAnnotation", true)) {
			editAnnotations.setVisibility(View.VISIBLE);
		} else {
			editAnnotations.setVisibility(View.GONE);
		}
		
		favorite = (ImageView) overlayToolbar.findViewById(R.id.favorite);
		favorite.setImageDrawable(unfavoriteIcon);
		favorite.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				PresentationSlide visible = getVisibleSlide();
				if (visible != null) {
					String slideId = visible.serverId;
					SlideUserData data = slideUserData.get(slideId);
					if (data == null) {
						data = new SlideUserData();
						data.slideId = slideId;
						data.presentationId = presentationId;
						data.date = new Date();
						data.favorite = true;
					} else {
						// A stored true, or an unset value, becomes false; false becomes true. A
						// new record starts as true.
						data.favorite = (data.favorite == null || data.favorite) ? false : true; 
						data.date = new Date();
					}
					
					slideUserData.put(data.slideId, data);
					updateFavoriteIndicator();
					
					
					if (data.favorite) {
						logPresentationStat("Conference Notes: Favorited Slide");
					} else {
						logPresentationStat("Conference Notes: UnFavorited Slide");
					}
				} else {
					updateFavoriteIndicator();
				}
			}
		});
		
		// Returns the pager to the live slide and resumes following it.
		goLiveButton = (TextView)overlayToolbar.findViewById(R.id.current_slide);
		goLiveButton.setText(SyncEngine.localizeString(PresentationViewer.this, "Go Live")); 
		GradientDrawable backgroundGradient = new GradientDrawable();
		backgroundGradient.setColor(getResources().getColor(R.color.ios_light_gray));
	    backgroundGradient.setCornerRadius(Graphics.dpToPx(this, 10));
	    Theming.setBackgroundDrawable(goLiveButton, backgroundGradient);
		
		goLiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				allowLiveUpdate = true;
				slidePager.viewSlide(currentSlide);
				logPresentationStat("Conference Notes: Returned To Live Slide");
				
				updateUi();
			}
		});
	}
	
	/**
	 * Items are 24 by 24 pixels. The annotation visibility toggle and the mail button are each
	 * added only when their feature is on (default on).
	 */
	protected void populateActionBarMenuItems(List<View> actionbarMenuItems) {
		
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(24,24);
		
		updateCurrentIcon();
		
		if (SyncEngine.isFeatureEnabled(this, "conferenceNotesEnablePdfAnnotation", true)){
			// annotation visibility
			hideAnnotations = new ImageView(this);
			hideAnnotations.setClickable(true);
			hideAnnotations.setImageResource(R.drawable.button_icon_visibility);
			hideAnnotations.setLayoutParams(imageLayoutParams);
			hideAnnotations.setScaleType(ImageView.ScaleType.FIT_XY);
			Theming.applyNavBarTheme(this, hideAnnotations);
			hideAnnotations.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidePager.toggleAnnotationsVisible();
					
					if (slidePager.annotationsVisible) {
						logPresentationStat("Conference Notes: Toggled Annotations On");
					} else {
						logPresentationStat("Conference Notes: Toggled Annotations Off");
					}
				}
			});
			actionbarMenuItems.add(hideAnnotations);
		}
		
		if (SyncEngine.isFeatureEnabled(this, "conferenceNotesAllowEmailNotes", true)) {
			mail = new ImageView(this);
			mail.setClickable(true);
			mail.setLayoutParams(imageLayoutParams);
			mail.setImageResource(R.drawable.android_email_notes);
			mail.setScaleType(ImageView.ScaleType.FIT_XY);
			Theming.applyNavBarTheme(this, mail);
			mail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionHandler.requestPermission(
							SyncEngine.localizeString(PresentationViewer.this,
								"slidePermissionRequested",
								"Write access to external storage is required for sharing attachments with email clients."),
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							new PermissionHandler.PermissionCallback() {
								public void onPermissionGranted() {
									emailSlides();
								}
								public void onPermissionDenied() {}
							}, true);
				}
			});
			actionbarMenuItems.add(mail);
		}
	}
	
	/**
	 * Builds an email with notes as HTML and slide images as attachments. Slides with drawings are
	 * attached composited with them, and slides that are favorited or have notes are attached
	 * plain. The HTML lists only slides with user data that is favorited or has notes, so a slide
	 * that is only drawn on gets an attachment but no note section.
	 */
	protected void emailSlides() {
		// Create an email with the notes and images included as attachments.
		// Slides with annotations are composited with their annotations before attaching.
		
		new AsyncTask<Void, Void, String>() {
			List<File> attachments;
			List<String> annotatedIds;
			
			@Override
			public void onPreExecute() {
				attachments = new ArrayList<File>();
				annotatedIds = new ArrayList<String>();
				
				for (int i = 0; i < slides.size(); i++) {
					PresentationSlide slide = slides.get(i);
					SlideUserData sud = slideUserData.get(slide.serverId);
					// The pager's annotations for the i-th slide of the list.
					List<AnnotatedImageView.Annotation> annotations = slidePager.getAnnotationsByIndex(i);
					if (annotations != null && annotations.size() > 0) {
						annotatedIds.add(slide.serverId);
						Bitmap b = null;
						Bitmap compiled = null;
						
						b = ImageCaching.imageForURL(PresentationViewer.this, slide.image, true);
						
						if (b != null) {
							try {
								compiled = AnnotatedImageView.renderAnnotations(b, annotations);
								File f = Image.saveBitmapAsJpeg(compiled, presentation.serverId + "_" + slide.serverId + ".jpeg");
								attachments.add(f);
							} finally {
								if (b != null) {
									b.recycle();
									b = null;
								}

								if (compiled != null) {
									compiled.recycle();
									compiled = null;
								}
							}
						}
					} else if (sud != null && ((sud.favorite != null && sud.favorite) || (sud.notes != null && sud.notes.length() > 0))) {
						// Grab the picture
						Bitmap b = ImageCaching.imageForURL(PresentationViewer.this, slide.image, true);
						if (b != null) {
							File f = Image.saveBitmapAsJpeg(b, presentation.serverId + "_" + slide.serverId + ".jpeg");
							attachments.add(f);
							b.recycle();
						}
					}
				}
			}
			
			@Override
			public String doInBackground(Void... params) {
				try {
					Template template = FMTemplateTheme.getTemplate(
							PresentationViewer.this,
							CAPTION_CONTEXT,
							"group_notes_email",
							null
					);
					if (presentation.title != null) {
						template.assign("SECTIONHEADER", presentation.title);
					} else {
						template.assign("SECTIONHEADER", "");
					}
					
					// Each block is parsed after its variables are assigned, innermost block
					// first, then each enclosing block named by the dotted path.
					template.parse("main.group.note.note_section.header");
					
					if (parentEvent != null) {
						template.assign("SECTIONSUBTITLE", parentEvent.title);
					} else {
						template.assign("SECTIONSUBTITLE", "");
					}
					
					template.parse("main.group.note.note_section.subtitle");
					
					for (PresentationSlide slide : slides) {
						SlideUserData sud = slideUserData.get(slide.serverId);
						boolean hasAnnotation = annotatedIds.contains(slide.serverId);
						boolean hasFavorite = (sud != null && sud.favorite != null && sud.favorite);
						
						if (sud != null && (hasFavorite || (sud.notes != null && sud.notes.length() >= 1))) {
							template.assign("NOTETITLE", SyncEngine.localizeString(PresentationViewer.this, "Slide")  + " " + slide.slideNumber);
							template.parse("main.group.note.note_section.pages.note_page.header");
							
							// Note body
							if (sud != null && sud.notes != null) {
								// Line breaks in notes become <br> so they survive in the HTML
								// body.
								template.assign("TEXT", sud.notes.replaceAll("\\n", "<br>"));
							} else {
								template.assign("TEXT", "");
							}
							
							template.parse("main.group.note.note_section.pages.note_page");

							template.parse("main.group.note.note_section.pages");
						}
					}

					template.parse("main.group.note.note_section");
					template.parse("main.group.note");
					template.parse("main.group");
					template.parse("main");
					
					return template.out();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			
			@Override
			public void onPostExecute(String html) {
				// A failed template returns null, and no email is started.
				if (html == null) {
					// Encountered an error creating the HTML
					return;
				}
				
				try {
					Email.startEmailIntentWithAttachments(PresentationViewer.this, presentation.title, html, attachments);
					UserDatabase.logAction(PresentationViewer.this, "Conference Notes: Opened Presentation Email", presentation.serverId);
				} catch (Exception e) {
					e.printStackTrace();
					// No valid email apps
					Toast.makeText(PresentationViewer.this, SyncEngine.localizeString(PresentationViewer.this, "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
					return;
				}
				
			}
		}.execute();
	}
	
	/**
	 * secure_id is added only when non-empty.
	 */
	protected Map<String, String> getImageUploadParams(String slideId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("slide_id", slideId);
		params.put("fmid", SyncEngine.getFmid(PresentationViewer.this));
		String secureId = SyncEngine.getSecureId(PresentationViewer.this);
		if (secureId != null && secureId.length() > 0) {
			params.put("secure_id", secureId);
		}
		return params;
	}
	
	/**
	 * Null when visibleSlide is outside 1..slides.size() or the adapter has no holder for it yet,
	 * as with an embargoed slide still waiting for its key.
	 */
	protected PresentationSlide getVisibleSlide() {
		if (slideAdapter == null || slides == null || slides.size() < 1 || visibleSlide < 1 || visibleSlide > slides.size()) {
			return null;
		}
		
		SlideAdapter.SlideHolder holder = slideAdapter.getSlide(visibleSlide);
		if (holder == null) {
			return null;
		} else {
			return holder.slide;
		}
	}

	/**
	 * Order matters: exitNotesMode sets the button to Exit, may turn live following on and reopens
	 * playback, and exitPlaybackMode then hides playback again. Setting allowLiveUpdate and the
	 * Save label afterwards makes them win.
	 */
	protected void openAnnotationMode() {
		annotationToolbar.setVisibility(View.VISIBLE);
		annotateOpen = true;
		exitNotesMode();
		exitPlaybackMode();
		if (!isReviewMode) {
			allowLiveUpdate = false;
		}
		slidePager.setAnnotateEnabled(true);
		hideOverlayMenuItems();
		cancelButton.setText(SyncEngine.localizeString(this, "Save"));
		
		logPresentationStat("Conference Notes: Opened Annotation Mode");
	}
	
	/**
	 * Drawing is turned off and the toolbar hidden. A slide in the pager that now holds drawings
	 * is logged. Live following resumes only if the pager is on the live slide, and then
	 * everything is saved.
	 */
	protected void exitAnnotationMode() {
		if (annotateOpen){
			annotateOpen = false;
			slidePager.setAnnotateEnabled(false);
			annotationToolbar.setVisibility(View.GONE);
			
			// If annotations have changed, log this.
			SlideAdapter.SlideHolder holder = slideAdapter.getSlideByPos(slidePager.getCurrentItem());
			if (holder != null && holder.annotations != null && holder.annotations.size() > 0) {
				logPresentationStat("Conference Notes: Conference Notes: Annotated Slide");
			}
		}
		
		cancelButton.setText(SyncEngine.localizeString(PresentationViewer.this, "Exit"));
		showOverlayMenuItems();
		
		if (!isReviewMode) {
			if (visibleSlide == currentSlide) {
				allowLiveUpdate = true;
			}
		}
		openPlaybackMode();
		
		updateUi();
		saveSlideData();
	}
	
	/**
	 * Same ordering as openAnnotationMode: exitAnnotationMode resets the label and live flag, and
	 * the values set after it are the ones kept.
	 */
	protected void openNotesMode() {
		slideNotes.setVisibility(View.VISIBLE);
		layoutSpacer.setVisibility(View.VISIBLE);
		notesOpen = true;
		exitAnnotationMode();
		exitPlaybackMode();
		if (!isReviewMode) {
			allowLiveUpdate = false;
		}
		hideOverlayMenuItems();
		cancelButton.setText(SyncEngine.localizeString(PresentationViewer.this, "Save"));
		
		// Raise soft keyboard
		if (slideNotes.requestFocus()) {
		    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    mgr.showSoftInput(slideNotes, InputMethodManager.SHOW_IMPLICIT);
		}
		
		logPresentationStat("Conference Notes: Opened Note Taking Mode");
	}
	
	protected void exitNotesMode() {
		if (notesOpen) {
			this.notesOpen = false;
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(slideNotes.getWindowToken(), 0);
			slideNotes.setVisibility(View.GONE);
			layoutSpacer.setVisibility(View.GONE);
		}
		
		cancelButton.setText(SyncEngine.localizeString(PresentationViewer.this, "Exit"));
		showOverlayMenuItems();
		
		if (!isReviewMode) {
			if (visibleSlide == currentSlide) {
				allowLiveUpdate = true;
			}
		}
		openPlaybackMode();
		
		updateUi();
		saveSlideData();
	}
	
	/**
	 * Closes both modes without the per-mode logging. Unlike the single exits, it turns live
	 * following back on whatever the pager shows, and saves only when asked to.
	 */
	protected void exitAllModes(boolean saveAnnotations) {
		if (annotateOpen) {
			annotateOpen = false;
			slidePager.setAnnotateEnabled(false);
			annotationToolbar.setVisibility(View.GONE);
		}
		
		if (notesOpen) {
			this.notesOpen = false;
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(slideNotes.getWindowToken(), 0);
			slideNotes.setVisibility(View.GONE);
			layoutSpacer.setVisibility(View.GONE);
		}
		
		cancelButton.setText(SyncEngine.localizeString(PresentationViewer.this, "Exit"));
		showOverlayMenuItems();
		
		if (!isReviewMode) {
			allowLiveUpdate = true;
		}
		
		if (saveAnnotations) {
			saveSlideData();
		}
		
		viewCurrentSlide();
	}
	
	protected void showOverlayMenuItems() {
		overlayToolbar.setVisibility(View.VISIBLE);
	}
	
	protected void hideOverlayMenuItems() {
		overlayToolbar.setVisibility(View.GONE);
	}
	
	/**
	 * Only review mode with an audioLink and at least one keyframe has a playback toolbar;
	 * otherwise nothing changes.
	 */
	protected void openPlaybackMode() {
		if (!isReviewMode || presentation.audioLink == null || keyframes.size() <= 0) {
			return;
		}

		playbackToolbar.setVisibility(View.VISIBLE);
		plabackOpen = true;
		updatePlaybackToolbar();

		logPresentationStat("Conference Notes: Opened Playback Mode");
	}
	
	/**
	 * Same guard as openPlaybackMode; hiding the toolbar also pauses audio.
	 */
	protected void exitPlaybackMode() {
		if (!isReviewMode || presentation.audioLink == null || keyframes.size() <= 0) {
			return;
		}

		playbackToolbar.setVisibility(View.GONE);
		plabackOpen = false;
		pauseAudio();
	}
	
	protected void setTimedAction(String action) {
		this.timedAction = action;
	}
	
	protected void setTimedId(String id) {
		this.timedId = id;
	}
	
	protected void startTiming() {
		if (timedAction == null || timedId == null || isTiming) {
			return;
		}
		
		UserDatabase.timeAction(this, timedAction, timedId, null);
		isTiming = true;
	}
	
	protected void stopTiming() {
		if (timedAction == null || !isTiming) {
			return;
		}
		
		UserDatabase.stopTimingAction(this, timedAction, timedId, null);
		isTiming = false;
	}
	
	/**
	 * Reconnects while now is no later than endTime plus the event duration plus the live-minutes
	 * setting, the activity is open and not finishing, and no connect is in progress. Example: a
	 * 45-minute event with the default 60 allows reconnects up to endTime + 2700000 + 3600000 ms.
	 */
	protected void attemptReconnect() {
		final Date now = new Date();
		
		final int liveDuration = (int) (SyncEngine.positiveFloatNamed(this, "conferenceNotesLiveMinutesPastEnd", 60f) * 60 * 1000);
		final long duration = parentEvent.duration * 60 * 1000;
		
		if (endTime.getTime() + duration + liveDuration >= now.getTime() && !isFinishing() && openActivity && !connecting) {
			Log.d("PresentationViewer", Thread.currentThread().getName() + " Attempting to reconnect WebSocket: " + getPresentationUrl());
			connectToLivePresentation();
		}
	}
	
	/**
	 * One timer at most. Each tick checks connectivity. An unreachable server or captured Wi-Fi
	 * closes the socket, and a later tick reconnects if no socket is open.
	 */
	protected void startReconnectTimer() {
		if (websocketReconnect == null) {
			Log.d("PresentationViewer", "Websocket Reconnect timer started.");
			websocketReconnect = new Timer();
			websocketReconnect.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					ConnectivityCheck.isConnected(PresentationViewer.this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
						public void onConnectionDetermined(boolean isDeviceConnectedToServer, boolean capturedWifi) {
							// When the server can't be reached, or capturedWifi is true, the
							// socket is closed. The next tick will try again when a connection is
							// possible.
							if (!isDeviceConnectedToServer || capturedWifi) {
								connecting = false;
								// Shutdown our WebSocket
								closeWebSocket();
							}else {
								if (websocket == null || !websocket.isOpen()) {
									attemptReconnect();
								}
							}
						}
					});
				}
			}, WEBSOCKET_CHECK_INTERVAL, WEBSOCKET_CHECK_INTERVAL);
		}
	}
	
	/**
	 * Nulled after cancelling so startReconnectTimer can create a new one.
	 */
	protected void stopReconnectTimer() {
		if (websocketReconnect != null) {
			websocketReconnect.cancel();
			websocketReconnect = null;
			Log.d("PresentationViewer", "Websocket Reconnect timer stopped.");
		}
	}
	
	/**
	 * The subscription is per event, with hyphens in the abbreviation replaced by underscores:
	 * "ab-c" becomes "ab_c".
	 */
	protected String getPresentationUrl() {
		return SyncEngine.getConferenceNotesAPIUrl(this) + "/sub/" + SyncEngine.abbreviation(this).replace("-", "_") + "/" + presentation.eventId;
	}
	
	/**
	 * The title is stored even before it is shown, so updateActionBarTitle can reapply it on
	 * reattach.
	 */
	protected void setActionBarTitle(String title) {
		if (actionBar != null && title != null && defaultBar != null) {
			actionBarTitle = title;
			runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}
	
	protected void updateActionBarTitle() {
		if (actionBar != null && actionBarTitle != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}
	
	/**
	 * The connect finishes asynchronously in WebSocketCallback.onCompleted, which clears
	 * connecting. Reusing the existing callback keeps its attempt count; a callback discarded by
	 * closeWebSocket is replaced by a new one starting at zero.
	 */
	protected void connectToLivePresentation() {
		connecting = true;
		if (websocketLock.tryLock()) {
			try {
				if (webSocketCallback == null) {
					webSocketCallback = new WebSocketCallback();
				}
				webSocketCallback.start();
				AsyncHttpClient.getDefaultInstance().websocket(getPresentationUrl(), null, webSocketCallback);
				Log.d("PresentationViewer", "Initializing WebSocket:");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				connecting = false;
			} finally {
				websocketLock.unlock();
			}
		}
	}
	
	/**
	 * Called from the update alert. The socket and reconnect timer go first so no live messages
	 * act on old data while reloading. Modes are closed without queuing a save, since user data is
	 * saved directly here before InitPresentation(true) starts.
	 */
	protected void loadUpdatedPresentation() {
		// Kill our WebSocket if it is connected
		stopReconnectTimer();
		closeWebSocket();
		
		// Force close any open editing modes
		exitAllModes(false);
		
		// Enable live update
		allowLiveUpdate = true;
		
		// Save data before the refresh
		List<SlideAnnotation> slideAnnotations = new ArrayList<SlideAnnotation>();
		List<String> slideIds = new ArrayList<String>();
		List<String> annotationIds = new ArrayList<String>();
		Map<String, File> annotatedImages = new HashMap<String, File>();
		serializeSlideAnnotations(slideAnnotations, slideIds, annotationIds, annotatedImages);
		persistUserSlideData(slideUserData);
		persistAnnotationData(slideAnnotations, slideIds, annotationIds);
		uploadAnnotatedImages(annotatedImages);
		
		// Reload the presentation data
		new InitPresentation(true).execute();
	}
	
	/**
	 * Minutes from "conferenceNotesCheckUpdateMinutes" (default 1) become milliseconds: 5 gives
	 * 300000. The first check runs after one interval, not at once.
	 */
	protected void startUpdateTimer() {
		if (updateCheckRunning) {
			return;
		}
		
		long duration = SyncEngine.getFeatureIntNamed(this, "conferenceNotesCheckUpdateMinutes", 1) * 60000; // minutes to milliseconds
		updateCheckRunning = true;
		updateCheck = new Timer();
		updateCheck.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (updateCheckRunning) {
					updateCanceled = false;
					checkForPresentationUpdate(updateCallback);
				}
			}
		}, duration, duration);
		Log.d("PresentationViewer", "Update timer started. Interval: " + duration);
	}
	
	/**
	 * Clearing the flag first makes a tick already queued skip its check.
	 */
	protected void stopUpdateTimer() {
		updateCheckRunning = false;
		if (updateCheck != null) {
			updateCheck.cancel();
			updateCheck = null;
		}
		Log.d("PresentationViewer", "Update timer stopped.");
	}
	
	/**
	 * Builds a new player and plays only when the cached audio file matches the name recorded in
	 * "last_presentation_audio" and exists.
	 */
	protected void loadPresentation() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		String filename = ImageCaching.fileNameFromURL(presentation.audioLink);
		File file = new File(getCacheDir(), filename);
		SharedPreferences sp = getSharedPreferences("PresentationPrefs", Context.MODE_PRIVATE);
		String lastAudioFile = sp.getString("last_presentation_audio", null);
		
		if (filename.equals(lastAudioFile) && file.exists()) {
			loadAudio(Uri.fromFile(file));
			playAudio();
			updatePlaybackToolbar();

			logPresentationStat("Conference Notes: Started Playback");
		}
	}
	
	/**
	 * Shows the spinner in place of the playtime and disables all playback buttons;
	 * hideLoadingProgress does not re-enable them.
	 */
	protected void showLoadingProgress() {
		loadingProgress.setVisibility(View.VISIBLE);
		playtime.setVisibility(View.GONE);
		
		toggleDisabled(previous,  true);
		toggleDisabled(pause,  true);
		toggleDisabled(play,  true);
		toggleDisabled(next,  true);
	}
	
	protected void hideLoadingProgress() {
		loadingProgress.setVisibility(View.GONE);
		playtime.setVisibility(View.VISIBLE);
	}
	
	protected void displayAudioError(String message) {
		new AlertDialog.Builder(this)
		.setTitle(SyncEngine.localizeString(PresentationViewer.this, "Presentation Audio Error"))
		.setMessage(message)
		.setPositiveButton(SyncEngine.localizeString(PresentationViewer.this, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setCancelable(false).create().show();
	}
	
	/**
	 * prepare() runs on the calling thread. When audio ends the player is paused and the label
	 * shows the total duration; a load failure is shown in an alert.
	 */
	protected void loadAudio(Uri uri) {
		try {
			mediaPlayer.setDataSource(PresentationViewer.this, uri);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					pauseAudio();
					updatePlaytime(mp.getDuration());
					
					logPresentationStat("Conference Notes: Finished Playback");
				}
			});
			
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			displayAudioError(e.getLocalizedMessage());
		}
		updatePlaytime(mediaPlayer.getDuration());
	}
	
	/**
	 * The keyframe task runs once right away, before start(), so the slide matches the current
	 * position immediately; it then keeps reposting itself.
	 */
	protected void playAudio() {
		if (mediaPlayer != null) {
			if (keyframeUpdater == null) {
				keyframeUpdater = new KeyframeUpdateTask();
			}
			keyframeUpdater.run();
			mediaPlayer.start();
		}
		toggleDisabled(pause,  false);
		toggleDisabled(play,  true);
	}
	
	protected void pauseAudio() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			handler.removeCallbacks(keyframeUpdater);
		}
		toggleDisabled(pause,  true);
		toggleDisabled(play,  false);
	}
	
	protected void updateUi() {
		updateSlideIndicator();
		updateFavoriteIndicator();
		updateNotes(); 
		updateCurrentIcon();
		updatePlaybackToolbar();
	}
	
	/**
	 * The adapter is read on the UI thread to build the lists and images; the database writes and
	 * uploads then run in SaveAllDataTask.
	 */
	protected void saveSlideData() {
		runOnUiThread(new Runnable() {
			public void run() {
				List<SlideAnnotation> slideAnnotations = new ArrayList<SlideAnnotation>();
				List<String> updatedSlides = new ArrayList<String>();
				List<String> updatedAnnotations = new ArrayList<String>();
				Map<String, File> annotatedImages = new HashMap<String, File>();
				serializeSlideAnnotations(slideAnnotations, updatedSlides, updatedAnnotations, annotatedImages);
				
				new PresentationViewer.SaveAllDataTask(slideAnnotations, updatedSlides, updatedAnnotations, annotatedImages).execute();
			}
		});
	}
	
	/**
	 * The callback is shut down before the socket is closed so its closed callback does not
	 * reconnect; it is then dropped so the next connect starts a fresh one.
	 */
	protected void closeWebSocket() {
		if (webSocketCallback != null) {
			webSocketCallback.shutdown();
			webSocketCallback = null;
		}
		if (websocket != null) {
			websocket.close();
			websocket = null;
		}
	}
	
	/**
	 * Marks the change as coming from code before setting the text, so the watcher does not
	 * schedule a save of the loaded notes.
	 */
	public void updateNotes() {
		// Load the notes for this slide if they exist
		PresentationSlide visibleSlide = getVisibleSlide();
		isLoadingNotes = true;
		if (visibleSlide == null) {
			// Clear the text
			slideNotes.setText(null);
			return;
		}
		
		SlideUserData sud = slideUserData.get(visibleSlide.serverId);
		if (sud != null && sud.notes != null) {
			slideNotes.setText(sud.notes);
		} else {
			slideNotes.setText(null);
		}
    }
	
	/**
	 * Title reads visible/total, for example "3/20"; live mode with no slides shows an empty
	 * title.
	 */
	public void updateSlideIndicator() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isReviewMode && slides.size() < 1) {
					setActionBarTitle("");
				} else {
					setActionBarTitle(visibleSlide + "/" + slides.size());
				}
			}
		});
	}
	
	public void updateFavoriteIndicator() {
		runOnUiThread(new Runnable() {
			public void run() {
				PresentationSlide visible = getVisibleSlide();
				if (visible == null) {
					favorite.setImageDrawable(unfavoriteIcon);
					return;
				}
				
				String slideId = visible.serverId;
				SlideUserData data = slideUserData.get(slideId);
				if (data != null && data.favorite != null && data.favorite) {
					favorite.setImageDrawable(favoriteIcon);
				} else {
					favorite.setImageDrawable(unfavoriteIcon);
				}
			}
		});
	}
	
	/**
	 * The go-live button shows only in live mode while the user is not following the live slide.
	 */
	public void updateCurrentIcon() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isReviewMode || allowLiveUpdate) {
					goLiveButton.setVisibility(View.INVISIBLE);
				} else {
					goLiveButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Outside playable review mode all four buttons are disabled. Once a player exists, previous
	 * is disabled at index 0 or before (including -1) and next at the last index. Example: with 5
	 * keyframes and index 4, next is disabled.
	 */
	public void updatePlaybackToolbar() {
		if (!isReviewMode || presentation.audioLink == null || keyframes.size() < 1) { 
			toggleDisabled(previous, true);
			toggleDisabled(next, true);
			toggleDisabled(pause, true);
			toggleDisabled(play, true);
			return;
		}
		
		toggleDisabled(previous, (mediaPlayer != null && currentKeyframe <= 0));
		toggleDisabled(next, (mediaPlayer != null && currentKeyframe >= keyframes.size()-1));
		if (mediaPlayer != null && mediaPlayer.isPlaying()){
			toggleDisabled(pause, false);
			toggleDisabled(play, true);

		} else {
			toggleDisabled(pause, true);
			toggleDisabled(play, false);
		}
	}
	
	/**
	 * Example: 125400 ms gives 125 s, shown as "02:05"; minutes past 99 show three digits.
	 */
	public void updatePlaytime(int milliseconds) {
		int seconds = milliseconds / 1000;
		int min = seconds / 60;
		int sec = seconds % 60;
		String minutes = String.format("%02d", min);
		String secondsDisplay = String.format("%02d", sec);
		
		playtime.setText(minutes + ":" + secondsDisplay);
	}
	
	/**
	 * Runs only in live mode. Decides off the UI thread whether to offer the session survey:
	 * ratings must be allowed for the event and by the feature flags, the session must have
	 * started, and neither a survey response nor a schedule rating may exist for the event.
	 */
	protected void openSurvey() {
		if (!isReviewMode){
			new AsyncTask<Void, Void, Boolean>() {
				String newSurveyToLoad = null;
				
				public Boolean doInBackground(Void... params) {
					CoreAppsDatabase db = CoreAppsDatabase.getInstance(getApplicationContext());
					boolean show = false;
					
					boolean hasSubEvents = db.hasResults("SELECT serverId FROM events WHERE parentId = ? ORDER BY date ASC, coalesce(events.sortText, lower(events.title)) ASC", new String[]{presentation.eventId});
					
					// Determine if we should make the session survey available.
					boolean disableRatings = db.hasResults("SELECT serverId FROM objectAttributes WHERE name = 'ratable' AND value = 'false' AND objectId = ?", new String[]{presentation.eventId});
					Date now = new Date();
					if (!disableRatings && SyncEngine.isFeatureEnabled(getApplicationContext(), "sessionRating", true)
						&& (!SyncEngine.isFeatureEnabled(getApplicationContext(), "disableRatingsOnSubsessions", false) || presentation.eventId == null)
						&& (!SyncEngine.isFeatureEnabled(getApplicationContext(), "disableRatingsOnParentSessions", false) || !hasSubEvents)
						&& SyncEngine.isFeatureEnabled(getApplicationContext(), "conferenceNotesAutoLoadSurvey", true) && parentEvent.date.getTime() <= now.getTime()) {
						
							UserDatabase.logAction(getApplicationContext(), "Conference Notes: Showed Survey Automatically From Presentation", presentation.serverId);
							
							// If survey has not been taken, and conferenceNotesAutoLoadSurvey is on, then load it automatically
							String surveyId = null;
							try {
								List<ObjectAttribute> attrs = db.query(ObjectAttribute.class, "name = 'survey_id' AND objectId = ?", new String[]{presentation.eventId}, null, null);
								for (ObjectAttribute attr : attrs) {
									// With several survey_id attributes, the last one returned is
									// kept.
									surveyId = attr.value;
								}
							} catch (Exception e) {
								e.printStackTrace();
								FMApplication.handleSilentException(e);
							}
							
							String showSurveyId = SyncEngine.getShowRecord(getApplicationContext()).optString("session_survey_id", null);
							
							// Use the session-specific survey_id, falling back to the show record's session_survey_id.
							if (surveyId == null) {
								// The show record's session survey id is the fallback when the
								// event has none.
								if(showSurveyId != null){
									surveyId = showSurveyId;
								}
							}
							
							boolean hasSurveyResponse = UserDatabase.queryHasResults(getApplicationContext(), "SELECT rowId FROM survey_responses WHERE otherId = ? OR subOtherId = ? LIMIT 1", new String[] {presentation.eventId, presentation.eventId});
							boolean hasScheduleRating = UserDatabase.queryHasResults(getApplicationContext(), "SELECT rowId FROM userScheduleRatings WHERE scheduleId = ? LIMIT 1", new String[] {presentation.eventId});
							
							if (!hasSurveyResponse && !hasScheduleRating) {
								newSurveyToLoad = surveyId;
								show = true;
							}
					}
					
					return show;
				}

				public void onPostExecute(Boolean show) {
					if (show) {
						Intent intent = new Intent(PRESENTATION_CLOSED);
						if (newSurveyToLoad != null) {
							intent.putExtra("customSurveyId", newSurveyToLoad);
						}
						intent.putExtra("eventId", presentation.eventId);
						intent.putExtra("presentationId", presentation.serverId);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	
					}
				}
			}.execute();
		}
	}
	
	/**
	 * The pager jumps only while following live, with the auto-move feature on and the live slide
	 * present in the adapter; indicator and notes are always refreshed.
	 */
	protected void viewCurrentSlide() {
		if (allowLiveUpdate && SyncEngine.isFeatureEnabled(this, "conferenceNotesAutoMoveToLiveSlide", true) && slideAdapter.hasSlide(currentSlide)) {
			slidePager.viewSlide(currentSlide);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				updateSlideIndicator();
				updateNotes();
			}
		});
	}
	
	/**
	 * A slide already in the adapter, or a call without message data, just refreshes the view.
	 * Otherwise slide numbers outside 1..slides.size() are ignored.
	 */
	protected void loadSlide(int slide, JSONObject data) {
		try {
			if (!slideAdapter.hasSlide(slide) && data != null) {
				if (slide > 0 && slide <= slides.size()) {
					PresentationSlide ps = slides.get(slide - 1);
					loadLiveSlide(data, ps, slide);
				}
			} else {
				viewCurrentSlide();
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Unembargoed slides are added at once. Embargoed ones need a key under data.keys.slides for
	 * their serverId and are decrypted asynchronously; with null data they are skipped.
	 */
	protected void loadLiveSlide(JSONObject data, PresentationSlide ps, int slide) {
		boolean embargoedSlide = (ps.isEmbargoed != null && ps.isEmbargoed == 1);
		if (!embargoedSlide) {
			slideAdapter.addSlide(slide, ps, existingAnnotations.get(ps.serverId));
			startingSoonLabel.setVisibility(View.GONE);
			viewCurrentSlide();
			Log.d("PresentationViewer", "Loading Unembargoed Slide: " + slide);
		} else if (data != null) {
			// Locate the key for this slide
			JSONObject keys = data.optJSONObject("keys").optJSONObject("slides");
			String key = keys.optString(ps.serverId, null);
			if (key != null && key.length() > 0) {
				Log.d("PresentationViewer", "Loading Embargoed Slide: " + slide);
				new DecryptSlideTask(ps, keys.optString(ps.serverId), slide).execute();
			} else {
				Log.d("PresentationViewer", "Unable to load Embargoed Slide: Key not found: " + slide + " " + ps.serverId);
			}
		}
	}
	
	/**
	 * A file already in the cache is returned without a request. A non-200 response creates no
	 * file, so the returned File does not exist, which the caller checks; a thrown error deletes
	 * any partial file and returns null.
	 */
	private File downloadFile(String urlString) {
		String filename = ImageCaching.fileNameFromURL(urlString);
		File file = new File(getCacheDir(), filename);
	
		if (file.exists()) {
			return file;
		}
		FileOutputStream output = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
		
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				output = new FileOutputStream(file);
			
				InputStream input = urlConnection.getInputStream();
				int read;
				byte[] buffer = new byte[1024];
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			file.delete();
			return null;
		} finally {
			if (output != null) {
				IoUtils.closeSilently(output);
			}
		}
	
		return file;
	}
	
	/**
	 * The "embargoed_" prefix keeps the encrypted copy in the cache directory apart from the
	 * decrypted image, which DecryptSlideTask writes to the files directory.
	 */
	private File downloadEmbargoedFile(String urlString) {
		String filename = ImageCaching.fileNameFromURL(urlString);
		File file = new File(getCacheDir(), "embargoed_" + filename);
	
		// A file that already exists is returned as is; a download that throws deletes its
		// partial file.
		if (file.exists()) {
			return file;
		}
		FileOutputStream output = null;
		try {
			file.createNewFile();
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
		
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				output = new FileOutputStream(file);
			
				InputStream input = urlConnection.getInputStream();
				int read;
				byte[] buffer = new byte[1024];
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			file.delete();
			return null;
		} finally {
			if (output != null) {
				IoUtils.closeSilently(output);
			}
		}
	
		return file;
	}
	
	/**
	 * Frees space by deleting cached .png, .jpeg and .jpg files in the files directory that belong
	 * to slides of other presentations whose event date is earlier than now, with the current time
	 * passed in whole seconds. This presentation's images are never included.
	 */
	protected void clearPresentationCache() {
		// Get date and format it
		Date now = new Date();
		String seconds = Long.toString(now.getTime() / 1000);
		ShowDatabase db = FMDatabase.getDatabase(PresentationViewer.this);
		QueryResults qr = db.rawQuery("SELECT DISTINCT ps.image FROM presentationSlides ps LEFT JOIN presentations p ON p.serverId = ps.presentationId LEFT JOIN events e ON e.serverId = p.eventId WHERE ps.image IS NOT NULL AND ps.presentationId <> ? AND e.date < ?", new String[]{presentationId, seconds});

		if (qr.getCount() < 1) {
			return;
		}

		List<String> images = new ArrayList<String>();
		while (qr.moveToNext()) {
			images.add(ImageCaching.fileNameFromURL(qr.getString(0)));
		}

		File filesDir = getFilesDir();
		File[] files = filesDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpeg") || filename.toLowerCase().endsWith(".jpg");
			}
		});
		
		if (files.length < 1) {
			return;
		}
		
		for (File f : files) {
			if (images.contains(f.getName())) {
				f.delete();
			}
		}
	}
	
	/**
	 * Shows a modal progress dialog while a background thread checks the server. Completion, or
	 * the Cancel button, runs InitPresentation; Cancel also sets updateCanceled and interrupts the
	 * thread, which saveUpdates checks between steps.
	 */
	protected void initialUpdateCheck() {
		updateCanceled = false;
		final Thread updateThread = new Thread(new Runnable() {
			public void run() {
				checkForPresentationUpdate(new UpdateCallback() {
					public void onCheckComplete(boolean newDataApplied) {
						new InitPresentation().execute();
						if (updateCheckDialog != null && updateCheckDialog.isShowing()) {
							updateCheckDialog.cancel();
							updateCheckDialog = null;
						}
					}
				});
			}
		});
		
		updateCheckDialog = new ProgressDialog(this);
		updateCheckDialog.setMessage(SyncEngine.localizeString(PresentationViewer.this, "Updating %%Presentation%%"));
		updateCheckDialog.setCancelable(false);
		updateCheckDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(PresentationViewer.this, "User Canceled Presentation Update", presentationId);
				dialog.dismiss();
				updateCanceled = true;
				if (updateThread != null && updateThread.isAlive()) {
					updateThread.interrupt();
				}
				new InitPresentation().execute();
			}
		});
		updateCheckDialog.show();
		
		updateThread.start();
	}
	
	/**
	 * Asks the server for changes to the presentation, its slides and its keyframes newer than
	 * presentationVersion. A response without "errors" goes to saveUpdates and the callback
	 * receives whether data was applied; errors, a non-200 code or an exception give false. A
	 * cancellation return skips the callback.
	 */
	protected void checkForPresentationUpdate(UpdateCallback callback) {
		if (!syncLock.tryLock()) {
			// Only allow one update at a time.
			return;
		}

		// This early return happens after tryLock succeeded but before the try block, so the
		// lock is released here before returning.
		if (updateCanceled) {
			syncLock.unlock();
			return;
		}
		
		try {
			// Construct request parameters
			String presentationID = presentationId;
			int version = presentationVersion;
			String presentationFields = Presentation.GRAPH_FIELDS;
			String slidePresentationID = presentationId;
			int slideVersion = presentationVersion;
			String slideFields = PresentationSlide.GRAPH_FIELDS;
			String keyframePresentationID = presentationId;
			int keyframeVersion = presentationVersion;
			String keyframeFields = PresentationKeyframe.GRAPH_FIELDS;
			
			// Build request
			JSONObject params = new JSONObject();
			// Example: id "P" and version 7 give a first line of presentation(id: "P", version:7)
			// followed by the field list.
			params.put("query", "{\n" +
					"presentation(id: \"" + presentationID + "\", version:" + version + ")" + presentationFields + "\n" +
					"presentationSlides(paged: false, presentationId: \"" + slidePresentationID + "\", version:" + slideVersion + "){\n records" + slideFields + "\n}\n" +
					"presentationKeyframes(paged: false, presentationId: \"" + keyframePresentationID + "\", version:" + keyframeVersion + "){\n records" + keyframeFields + "\n}\n" +
					"}");
			byte[] byteData = params.toString().getBytes("UTF-8");
			// Returns inside the try still reach the finally block, so the lock is released on
			// every path past this point.
			if (updateCanceled) {
				return;
			}
			
			HttpURLConnection connection = (HttpURLConnection) (new URL(SyncEngine.getGraphUrl(this)).openConnection());
			// Connect timeout of 10 s and read timeout of 60 s, both in milliseconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.connect();
			OutputStream os = connection.getOutputStream();
			os.write(byteData);
			os.close();

			if (updateCanceled) {
				return;
			}
			
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder responseStringBuilder = new StringBuilder();
				String stringLine = null;
				while ((stringLine = reader.readLine()) != null) {
					responseStringBuilder.append(stringLine).append('\n');
				}
				reader.close();
				
				JSONObject object = new JSONObject(responseStringBuilder.toString());
				if (updateCanceled) {
					return;
				}
				
				if (!object.has("errors")) {
					boolean dataApplied = saveUpdates(object.optJSONObject("data"));
					if (callback != null) {
						callback.onCheckComplete(dataApplied);
					}
				} else {
					// Handle errors
					if (callback != null) {
						callback.onCheckComplete(false);
						UserDatabase.logAction(PresentationViewer.this, "Presentation Update Failed", presentationId);
						Log.d("PresentationViewer", "Presentation Update Failed");
					}
				}
			}else {
				UserDatabase.logAction(PresentationViewer.this, "Presentation Update Failed", presentationId);
				Log.d("PresentationViewer", "Presentation Update Failed: Server code: " + connection.getResponseCode());
				if (callback != null) {
					callback.onCheckComplete(false);
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			UserDatabase.logAction(PresentationViewer.this, "Presentation Update Failed", presentationId);
			
			if (callback != null) {
				callback.onCheckComplete(false);
			}
			return;
		} finally {
			syncLock.unlock();
		}
	}
	
	/**
	 * Writes server changes to a copy of the show database named by the show version, then swaps
	 * the copy in. Each interrupt check closes the copy and returns before the swap, so a
	 * cancelled update leaves the live database unchanged. In-memory slides and keyframes stay as
	 * they were until InitPresentation(true) reloads them.
	 */
	protected boolean saveUpdates(JSONObject data) throws JSONException {
		// Normalize data
		if (isFinishing()) {
			// The activity is being killed, quit without updating data
			return false;
		}
		
		boolean updated = false;
		
		try {
			if (Thread.interrupted()) {
				return false;
			}
			
			int version = SyncEngine.getCurrentShowVersion(this);
			File showDatabase = new File(getCacheDir(), version + ".sqlite3");
			ShowDatabase.copyDatabase(PresentationViewer.this, showDatabase);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(showDatabase.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			
			if (Thread.interrupted()) {
				db.close();
				return false;
			}
			
			// Save data to temporary db
			JSONObject presentationData = data.optJSONObject("presentation");
			if (presentationData != null) {
				// The server's "DELETED" marker becomes the 1 or 0 the local deleted column holds.
				presentationData.put("deleted", "DELETED".equals(presentationData.optString("deleted")) ? 1 : 0);
				Presentation p = new Presentation(presentationData);
				db.update("presentations", p.getContentValues(), "serverId = ?", new String[]{p.serverId});
				updated = true;
			}
			
			if (Thread.interrupted()) {
				db.close();
				return false;
			}
			
			JSONObject slideData = data.optJSONObject("presentationSlides");
			if (slideData != null) {
				JSONArray records = slideData.optJSONArray("records");
				if (records != null && records.length() > 0) {
					// Skip when no slides are loaded and every incoming record is deleted
					boolean hasActiveRecords = true;
					// Example: with no slides loaded, two incoming records both marked DELETED
					// leave the slide table untouched, while one live record among them lets all
					// records through.
					if (slides != null && slides.size() == 0) {
						hasActiveRecords = false;
						for (int i = 0; i < records.length(); i++) {
							if (!"DELETED".equals(records.getJSONObject(i).get("deleted"))) {
								hasActiveRecords = true;
								break;
							}
						}
					}
					
					if (hasActiveRecords) {
						if (Thread.interrupted()) {
							db.close();
							return false;
						}
						
						// Existing ids come from the current show database, deciding between
						// update and insert in the copy.
						QueryResults qr = FMDatabase.getDatabase(PresentationViewer.this).rawQuery("SELECT serverId FROM presentationSlides WHERE presentationId = ?", new String[]{presentationId});
						List<String> existingSlides = new ArrayList<String>();
						while (qr.moveToNext()) {
							existingSlides.add(qr.getString(0));
						}
						
						boolean updatedSlideHash = false;
						String updatedSlideHashString = "";
						
						for (int i = 0; i < records.length(); i++) {
							if (Thread.interrupted()) {
								db.close();
								return false;
							}
							JSONObject slide = records.getJSONObject(i);
							int deleted = "DELETED".equals(slide.optString("deleted")) ? 1 : 0;
							slide.put("deleted", deleted);
							PresentationSlide s = new PresentationSlide(slide);
							if (deleted == 0) {
								updatedSlideHashString += s.serverId;
							}
							if (existingSlides.contains(s.serverId)) {
								db.update("presentationSlides", s.getContentValues(), "serverId = ?", new String[]{s.serverId});
							} else {
								db.insert("presentationSlides", null, s.getContentValues());
							}
							
							updatedSlideHash = true;
						}
						
						// The new hash covers only incoming non-deleted slides, in response order,
						// and is what later live hashes are compared against.
						if (updatedSlideHash) {
							// Recalculate hash
							slideHash = Crypt.md5HexHash(updatedSlideHashString);
						}
						updated = true;
					}
				}
			}
			
			if (Thread.interrupted()) {
				db.close();
				return false;
			}
			
			JSONObject keyframeData = data.optJSONObject("presentationKeyframes");
			if (keyframeData != null) {
				JSONArray records = keyframeData.optJSONArray("records");
				if (records != null && records.length() > 0) {
					if (Thread.interrupted()) {
						db.close();
						return false;
					}
					
					QueryResults qr = FMDatabase.getDatabase(PresentationViewer.this).rawQuery("SELECT serverId FROM presentationKeyframes WHERE presentationId = ?", new String[]{presentationId});
					List<String> existingKeyframes = new ArrayList<String>();
					while (qr.moveToNext()) {
						existingKeyframes.add(qr.getString(0));
					}
					
					for (int i = 0; i < records.length(); i++) {
						if (Thread.interrupted()) {
							db.close();
							return false;
						}
						JSONObject keyframe = records.getJSONObject(i);
						int deleted = "DELETED".equals(keyframe.optString("deleted")) ? 1 : 0;
						keyframe.put("deleted", deleted);
						PresentationKeyframe k = new PresentationKeyframe(keyframe);
						if (existingKeyframes.contains(k.serverId)) {
							db.update("presentationKeyframes", k.getContentValues(), "serverId = ?", new String[]{k.serverId});
						} else {
							db.insert("presentationKeyframes", null, k.getContentValues());
						}
					}
					
					updated = true;
				}
			}
			
			// Close DB
			db.close();
			
			if (Thread.interrupted()) {
				return false;
			}
			
			// Reached only when no interrupt was seen; a thrown exception is printed and the swap
			// skipped.
			ShowDatabase.swapDatabase(this, showDatabase);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// For embargoed presentations the decrypted markers of every loaded slide are removed, so
		// DecryptSlideTask decrypts them again.
		if (isEmbargoed && slides != null && slides.size() > 0) {
			SharedPreferences sp = getSharedPreferences("decrypted_slides", MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			for (PresentationSlide slide : slides) {
				edit.remove(slide.serverId);
			}
			edit.apply();
		}
		
		return updated;
	}
	
	/**
	 * Dims the view to half opacity and stops clicks; it does not call setEnabled.
	 */
	protected void toggleDisabled(View view, boolean isDisabled) {
		if (isDisabled) {
			view.setAlpha(0.5f);
			view.setClickable(false);
		} else {
			view.setAlpha(1.0f);
			view.setClickable(true);
		}
	}
	
	/**
	 * A slide without a record gets one only for non-empty text, and takes the EditText's current
	 * text. An existing record takes the captured text even when empty, and its date is refreshed.
	 */
	protected void autoSaveVisibleNotes(PresentationSlide slide, String text) {
		if (slide == null) return;
		
		SlideUserData sud = slideUserData.get(slide.serverId);
		if (sud == null) {
			if (text != null && text.length() > 0) {
				sud = new SlideUserData();
				sud.slideId = slide.serverId;
				sud.presentationId = presentationId;
				sud.date = new Date();
				sud.notes = slideNotes.getText().toString();
				slideUserData.put(sud.slideId, sud);
			}
		} else {
			sud.notes = text;
			sud.date = new Date();
			slideUserData.put(sud.slideId, sud);
		}
    }
    
	/**
	 * Converts every holder in the adapter into rows to save. Each slide id goes into
	 * updatedSlides, so its stored annotations are purged except the rowids listed in
	 * updatedAnnotations. Slides with drawings, or favorited or noted, also get a JPEG in
	 * annotatedImages for upload.
	 */
	protected void serializeSlideAnnotations(List<SlideAnnotation> slideAnnotations, List<String> updatedSlides, List<String> updatedAnnotations, Map<String, File> annotatedImages) {
		for (SlideAdapter.SlideHolder holder : slideAdapter.getSlides()) {
			List<AnnotatedImageView.Annotation> annotations = holder.annotations;
			String slideId = holder.slide.serverId;
			SlideUserData userData = slideUserData.get(slideId);
			
			updatedSlides.add(slideId);
			Bitmap b = ImageCaching.imageForURL(PresentationViewer.this, holder.slide.image, false);
			if (b != null) {						
				if (annotations != null && annotations.size() > 0){
					Bitmap compiled = null;
					try {
						compiled = AnnotatedImageView.renderAnnotations(b, annotations);
						annotatedImages.put(slideId, Image.saveBitmapAsJpeg(compiled, presentation.serverId + "_" + slideId + ".jpeg"));
					} finally {
						if (b != null) {
							b.recycle();
							b = null;
						}
						
						if (compiled != null) {
							compiled.recycle();
							compiled = null;
						}
					}
				} else if (userData != null && ((userData.favorite != null && userData.favorite) || (userData.notes != null && userData.notes.length() > 0))) {
					if (b != null) {
						annotatedImages.put(slideId, Image.saveBitmapAsJpeg(b, presentation.serverId + "_" + slideId + ".jpeg"));
						b.recycle();
					}
				}
			}
			
			// sortOrder counts only annotations with a known colour: red, then an unknown colour,
			// then blue give 0 and 1, with the middle one dropped.
			if (annotations != null) {
				int i = 0;
				for (AnnotatedImageView.Annotation a : annotations) {
					SlideAnnotation sa = new SlideAnnotation();
					if (a.id != null) {
						sa.rowid = a.id;
					}
					sa.slideId = slideId;
					// Colours map back to tool types, the reverse of the mapping used
					// when loading. Any other colour is skipped and is not counted in sortOrder.
					if (a.color == RED) { 
						sa.toolType = SlideAnnotation.TOOL_PEN_RED;
					} else if (a.color == BLUE) {
						sa.toolType = SlideAnnotation.TOOL_PEN_BLUE;
					} else if (a.color == YELLOW){
						sa.toolType = SlideAnnotation.TOOL_PEN_YELLOW;
					} else {
						Log.d("PresentationViewer", "Unsupported slide color: " + String.format("#%06X", (0xFFFFFF & a.color)));
						continue;
					}
					sa.sortOrder = i++;
					sa.setPathData(a.points);
					slideAnnotations.add(sa);
					
					// Rows that already exist are listed so the purge in persistAnnotationData
					// keeps them for updating.
					if (sa.rowid != null && !updatedAnnotations.contains(Long.toString(sa.rowid))) {
						updatedAnnotations.add(Long.toString(sa.rowid));
					}
				}
			}
		}
    }

    /**
     * Existing rows for this presentation are updated. New records are inserted only when they
     * carry a favorite, notes or a server URL, so empty records are never stored. All writes share
     * one transaction, and a failure rolls all of them back.
     */
    protected void persistUserSlideData(Map<String, SlideUserData> slideUserData) {
    	if (slideUserData == null) {
			return;
		}
		
		SQLiteDatabase userDb = UserDatabase.getDatabase(PresentationViewer.this);
		
		// Get a list of serverIds
		List<String> serverIds = new ArrayList<String>();
		Cursor c = null;
		try {
			c = userDb.rawQuery(
				"SELECT slideId from userSlideData WHERE presentationId = ?",
				new String[]{presentationId}
			);
			while(c.moveToNext()) {
				serverIds.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		userDb.beginTransaction();
		try {
			for (SlideUserData data : slideUserData.values()) {
				ContentValues values = new ContentValues();
				values.put("presentationId", data.presentationId);
				if (data.notes != null && data.notes.length() > 0) {
					values.put("notes", data.notes);
				} else {
					values.putNull("notes");
				}
				if (data.favorite != null) {
					values.put("favorite", data.favorite ? 1 : 0);
				} else {
					values.putNull("favorite");
				}
				if (data.date == null) {
					data.date = new Date();
				}
				// Stored as seconds, the reverse of the multiplication by 1000 when loading.
				values.put("date", data.date.getTime() / 1000.0f);
				if (data.serverUrl != null) {
					values.put("serverUrl", data.serverUrl);
				} else {
					values.putNull("serverUrl");
				}
				
				if (serverIds.contains(data.slideId)) {
					userDb.update("userSlideData", values, "slideId = ? AND presentationId = ?", new String[]{data.slideId, presentationId});
				} else if (data.favorite != null || (data.notes != null && data.notes.length() > 0) || data.serverUrl != null) {
					// We should insert this record
					values.put("slideId", data.slideId);
					userDb.insert("userSlideData", null, values);
				}
			}
			userDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			userDb.endTransaction();
		}
    }
    
    /**
     * In one transaction, first deletes the stored annotations of the saved slides except the
     * rowids still in use, then inserts new ones and updates kept ones. Example: rows 10, 11 and
     * 12 stored, 12 undone: updatedAnnotations is [10, 11], the delete removes 12, and 10 and 11
     * are updated.
     */
    protected void persistAnnotationData(List<SlideAnnotation> slideAnnotations, List<String> updatedSlides, List<String> updatedAnnotations) {
    	// Save user data to userdb
		SQLiteDatabase userDb = UserDatabase.getDatabase(PresentationViewer.this);
		
		userDb.beginTransaction();
		try {
			if (updatedSlides.size() > 0) {
				// Purge existing annotation data for any saved slides
				String holders = QueryBuilder.createQueryPlaceholders(updatedSlides.size());
				
				// Sized for both lists, since slide ids fill the first placeholders and kept
				// rowids the rest.
				String[] args = new String[updatedSlides.size() + updatedAnnotations.size()];
				int i = 0;
				for (String id : updatedSlides) {
					args[i++] = id;
				}
				
				String query = "DELETE FROM userSlideAnnotations WHERE slideId IN (" + holders + ")";
				
				if (updatedAnnotations.size() > 0) {
					holders = QueryBuilder.createQueryPlaceholders(updatedAnnotations.size());
					query += " AND rowid NOT IN (" + holders + ")";
					for (String id : updatedAnnotations) {
						args[i++] = id;
					}
				}

				userDb.execSQL(query, args);
			}
			
			// Insert/update our existing data
			for (SlideAnnotation a : slideAnnotations) {
				ContentValues values = new ContentValues();
				values.put("slideId", a.slideId);
				values.put("sortOrder", a.sortOrder);
				values.put("pathData", a.pathData);
				values.put("toolType", a.toolType);

				// Has this already been inserted?
				if (a.rowid == null) {
					userDb.insert("userSlideAnnotations", null, values);
				} else {
					userDb.update("userSlideAnnotations", values, "rowid = ?", new String[]{Long.toString(a.rowid)});
				}
			}
			
			userDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			userDb.endTransaction();
		}
    }
    
    /**
     * Uploads each saved JPEG and records the returned URL in userSlideData. A slide with no
     * in-memory record gets a new one that is stored only on a later persistUserSlideData, which
     * inserts it because serverUrl is set. A failure on one slide is reported and the loop goes
     * on.
     */
    protected void uploadAnnotatedImages(Map<String, File> annotatedImages) {
    	// Handle annotated image upload
		for (String slideId : annotatedImages.keySet()) {
			File f = annotatedImages.get(slideId);
			if (f == null) continue;

			Bitmap bmp = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				
				SQLiteDatabase userDb = UserDatabase.getDatabase(PresentationViewer.this);
				HttpURLConnection connection = SyncEngine.uploadImage(bmp, getAnnotationUploadUrl(PresentationViewer.this), getImageUploadParams(slideId));
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder responseStringBuilder = new StringBuilder();
					String stringLine = null;
					while ((stringLine = reader.readLine()) != null) {
						responseStringBuilder.append(stringLine).append('\n');
					}
					
					JSONObject responseData = new JSONObject(responseStringBuilder.toString());
					String url = responseData.optString("url");
					ContentValues values = new ContentValues();
					values.put("serverUrl", url);

					if (slideUserData == null) {
						userDb.update("userSlideData", values, "slideId = ?", new String[]{slideId});
					} else if (slideUserData.containsKey(slideId)) {
						// We're probably doing an update now
						userDb.update("userSlideData", values, "slideId = ?", new String[]{slideId});
						slideUserData.get(slideId).serverUrl = url;
					} else {
						// Insert a new record
						SlideUserData userData = new SlideUserData();
						userData.slideId = slideId;
						userData.presentationId = presentationId;
						userData.date = new Date();
						userData.serverUrl = url;
						slideUserData.put(slideId, userData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
			}
		}
    }
    
    /**
     * Logged only while a slide is visible, with both the presentation and slide server ids.
     */
    protected void logPresentationStat(String action) {
    	PresentationSlide slide = getVisibleSlide();
    	if (slide != null) {
    		UserDatabase.logAction(PresentationViewer.this, action, presentation.serverId, slide.serverId);
    	}
    }
}
