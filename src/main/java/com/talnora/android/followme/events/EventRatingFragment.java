/*
 * Shows and submits the built-in rating form for one event in a WebView. The form is built from
 * the survey template and holds an overall rating, up to five question ratings labelled from the
 * show record, and a comment field, all prefilled from any earlier rating in the user database.
 * Submitting makes the page load a GET URL on the app's own scheme with host submitTemplate;
 * shouldOverrideUrlLoading catches it and passes it to save, which stores the rating locally and
 * closes the fragment. A back press asks the page whether the form changed and confirms before
 * discarding edits.
 */
package com.talnora.android.followme.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.SurveyFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.UserDatabase;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRatingFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks {

	public final static String TAG = "EventRatingFragment";

    /**
     * form and templateForm point to the same TemplateForm once init has run; before that form is
     * null, which the submit button checks for.
     */
    TemplateForm form;
    Template tpl;

    String scheduleServerId;

	// Index 0 is the overall rating, 1-5 are the rating questions
    int[] ratings = new int[6];

    String comments = "";

    private TemplateForm templateForm = null;


    /**
     * Host of the form's action URL; a navigation to this host is the route by which a submission
     * reaches save.
     */
    final static private String HOST = "submitTemplate";

	public EventRatingFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Opens the rating for an event, either as a #SurveyFragment when the event has a survey
	 * or as an #EventRatingFragment otherwise.
	 */
	public static void handleEventRatingAction(Activity activity, Map<String, String> args) {
		FMDatabase database;

		// only show rating if allowed
		if (!SyncEngine.isFeatureEnabled(activity, "sessionRating", true)) {
			return;
		}
		String eventId = args.get("eventId");

		// check if we should rate parent events
		if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
			database = FMDatabase.getDatabase(activity);
			// Only a listed event with a parent replaces eventId; otherwise the subsession itself
			// is rated.
			QueryResults qr = database.rawQuery("SELECT parentId FROM events WHERE serverId = ? AND unlisted <> 1 AND parentId IS NOT NULL LIMIT 1", new String[]{eventId});
			if (qr.moveToFirst()) {
				eventId = qr.getString(0);
			}
		}

		// Checked after the swap, so with the parent feature on it is the parent's rateability
		// that decides.
		if (!EventDataSource.eventIsRateable(activity, eventId)) {
			return;
		}

		String surveyId = EventDataSource.getSurveyId(activity, eventId);

		Fragment fragment;
		Bundle bundle = new Bundle();

		// A survey takes precedence: SurveyFragment gets a one-item survey list and the event as
		// otherId. Otherwise this fragment gets the id argument that init reads.
		if (surveyId != null) {
			fragment = new SurveyFragment();
			List<String> surveysToShow = new ArrayList<>();
			surveysToShow.add(surveyId);
			bundle.putSerializable("surveys", (Serializable) surveysToShow);
			bundle.putString("otherId", eventId);

		} else {
			fragment = new EventRatingFragment();
			bundle.putString("id", eventId);
			bundle.putBoolean("eventRating", true);
		}

		fragment.setArguments(bundle);

		// The fragment is shown only when the activity is a FragmentLauncher; otherwise it is
		// built and dropped.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(fragment);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Event Rating");

		setHasOptionsMenu(true);
		init();
	}

	@Override
	public void onCompleteCheck(final boolean isOn) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleBackButton(isOn);
			}
		});
	}

	private void init() {
		setActionBarTitle( SyncEngine.localizeString(activity, "Rating") );

        // Template
        tpl = FMTemplateTheme.getTemplate(activity, null, "survey", null);

        // Create Form
        form = new TemplateForm(activity, tpl);
        this.form.setFormMethod("get");
        // GET puts every field into the query string of this URL, where save reads them back.
        this.form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);

		// Requires an id argument, which handleEventRatingAction sets.
		scheduleServerId = getArguments().getString("id");
		this.setTimedId(scheduleServerId);

		// Set form properties in template
		tpl.assign("FORMATTR", "novalidate");

		// View rating
		setupSurvey();

		// The divider and submit button are added after the rating fields, so they render below
		// them.
		this.form.createHR();
		this.form.createSubmitButton( SyncEngine.localizeString(activity, "SUBMIT"));

		// Assign to template
		String tplFinished = finishParsingTemplate(tpl);
        this.templateForm = this.form;
        this.templateForm.setWebview(this.webView);
        this.templateForm.setCallbacks(this);
		this.webView.loadDataWithBaseURL(null, tplFinished, "text/html", "UTF-8", null);
		// lets the page report whether the form has changed
		webView.addJavascriptInterface(new EventRatingJavascriptInterface(activity, webView), "Android");
		templateForm.setTemplateLoaded(activity);
	}

	public class EventRatingJavascriptInterface extends GenericJavascriptInterface {
		public EventRatingJavascriptInterface(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@JavascriptInterface
		public void onCompleteCheck(boolean isOn) {
			EventRatingFragment.this.onCompleteCheck(isOn);
		}

	};

	/**
	 * Names the fields 0 to 5 and comments, which are exactly the keys save parses. Query columns
	 * 0–5 fill those ratings and column 6 the comments; without a previous row every rating starts
	 * at 0 and comments starts empty.
	 */
	private void setupSurvey() {
		// Find out if they previously rated
		SQLiteDatabase userDb = UserDatabase.getDatabase(activity);
		String query = "SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = ?";
		Cursor rs = userDb.rawQuery(query, new String[]{ scheduleServerId });
		boolean hasResults = rs.moveToFirst();

		// Get the survey questions for label text
		JSONArray surveyQuestions = null;
		final JSONObject showRecord = SyncEngine.getShowRecord(activity);
		if (null != showRecord) {
			surveyQuestions = showRecord.optJSONArray("session_rating_questions");
		}

		int rating = (hasResults ? rs.getInt(0) : 0);
		form.createLegacySurveyRating("0", SyncEngine.localizeString(activity, "Overall Rating"), rating);

		if (surveyQuestions != null){
			for (int id = 1; id <= 5; id++) {
				// A question field is created only if the show has that many questions. With three
				// questions, ids 1, 2 and 3 appear, labelled from array indexes 0, 1 and 2.
				if (surveyQuestions.length() >= id) {
					rating = (hasResults ? rs.getInt(id) : 0);
					form.createLegacySurveyRating(Integer.toString(id), surveyQuestions.optString(id - 1), rating);
				}
			}

		}

        String comments = (hasResults ? rs.getString(6) : "");
        form.createMultiline("comments",SyncEngine.localizeString(activity, "tapHereComments", "Tap here to enter your own comments"), comments, null, null, false);

        rs.close();
	}

    /**
     * Starts the back check: the page evaluates Template.formHasChanged and calls back into
     * onCompleteCheck with the answer.
     */
    public void surveyEditedCheck() {
        this.templateForm.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
    }

    @Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse( url );

        if( HOST.equals( uri.getHost() )) {
            save( uri );
            return true;
        }

		return false;
	}

    /**
     * isOn is true when the form has changed, and only then is the user asked before leaving.
     */
    private void handleBackButton(boolean isOn) {
        if ( isOn ) {
            showCancelDialog();
        } else {
            popLastFragment();
        }
    }

    /**
     * Yes closes the fragment and drops the edits; No only dismisses the dialog and stays on the
     * form.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(activity)
                .setTitle( SyncEngine.localizeString(activity, "Cancel Rating?"))
                .setMessage( SyncEngine.localizeString(activity, "ratingCancel", "Are you sure you wish to cancel? Your rating will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen."))
                .setCancelable(false)
                .setPositiveButton( SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        popLastFragment();
                    }
                })
                .setNegativeButton( SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

	/**
	 * Every query key other than comments must parse as an integer from 0 to 5 to index ratings.
	 * Fields missing from the URL keep their earlier value in ratings, which starts at 0. Example:
	 * 0=4&2=5&comments=ok stores overall 4, question 2 as 5 and every other question as 0.
	 */
	private void save(Uri uri) {
        try {
            JSONObject json = TemplateForm.getQueryParams(uri.toString());

            for (Iterator<String> iter = json.keys();iter.hasNext(); ) {
                String key = iter.next();
                String value = json.getString(key);

                if (key.equals("comments")) {
                    comments = value;
                } else {
                    ratings[Integer.parseInt(key)] = Integer.parseInt(value);
                }
            }

            // Saving, logging and the completion notice all happen before the dialog, so they
            // stand even if the user never taps OK.
            UserDatabase.rateSession(activity, scheduleServerId, ratings[0], ratings[1], ratings[2], ratings[3], ratings[4], ratings[5], comments);

            UserDatabase.logAction(activity, "Event Rated", scheduleServerId);
            FMPanesActivity.onSurveyCompleted(activity, scheduleServerId);

            new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Rating Submitted"))
                .setMessage(SyncEngine.localizeString(activity, "ratingConfirmation", "Your rating has been saved. It will be sent up to the show organizers the next time you sync this app."))
                .setCancelable(false)
                .setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        popLastFragment();
                    }
                }).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// submit button
		TextView item = new TextView(activity);
		item.setText( SyncEngine.localizeString(activity, "Submit"));
		item.setTextColor(0xFFFFFFFF);
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if (null != form) {
                    form.executeJavascript("$('form').submit()");
                }
			}
		});
		items.add(item);
	}

	@Override
	public void onBackPressed(final boolean isGestured) {
		if (((PanesActivity)activity).isMenuOpen()) {
			((PanesActivity)activity).hideMenu();
		} else {
			surveyEditedCheck();
		}
	}

}
