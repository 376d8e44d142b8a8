/*
 * Builds an HTML survey form in a WebView from locally stored survey questions, prefills it with
 * previously saved answers, and writes submitted answers back to the user database as unsynced
 * responses. init reads the fragment arguments, then setupSurvey and setupSurveyQuestion emit form
 * fields and register each question in questionIndex under a composite field name. On submit, the
 * form's GET URL is intercepted in shouldOverrideUrlLoading, save parses its query parameters into
 * each QuestionData's answer, and saveAnswers persists them. Free-text "other" choices are fetched
 * back from the page's JavaScript one by one, so pendingAnswers holds persistence until
 * receivedOtherAnswer brings it to zero. Completion then branches into a hunt-goal, lead, or plain
 * confirmation flow.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Survey;
import com.talnora.android.followme.DataClasses.SurveyQuestion;
import com.talnora.android.followme.DataClasses.SurveyQuestionChoice;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.events.EventDataSource;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TemplateForm.JavascriptCallbacks so the form can report the result of its change
 * check back through onCompleteCheck.
 */
public class SurveyFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks {

    /**
     * Optional contract for the host activity: init keeps a reference only when the activity
     * implements it, and attachPicture calls it after the camera or storage permission is granted;
     * the activity later hands the image path to onImageChosen.
     */
    public interface SurveyParentActivity {
        void takePicture();
        void selectPicture();
    }

    public static final String TAG = "SurveyFragment";
    /**
     * These answer type strings are also the first "_"-separated segment of every form field name
     * built by QuestionData.getName, and save reads that segment back through splitParams to
     * choose a parser.
     */
    public static final String PHOTO_UPLOAD_ANSWER_TYPE = "photoupload";
    public static final String IMAGE_ANSWER_TYPE = "image";
    private static final String TEXT_ANSWER_TYPE = "text";
    /**
     * Action of the local broadcast sent when a lead survey finishes with quick capture enabled;
     * the intent carries the lead row id under the "id" extra.
     */
    public static final String QUICK_CAPTURE_SURVEY_END = "quickCaptureSurveyComplete;";

    private static final String MULTISELECT_ANSWER_TYPE = "multiselect";
    private static final String SINGLESELECT_ANSWER_TYPE = "singleselect";
    private static final String RATING_ANSWER_TYPE = "rating";
    private static final String RATING_6_ANSWER_TYPE = "rating6";
    private static final String RATING_10_ANSWER_TYPE = "rating10";
    private static final String SESSION_DESCRIPTION_ANSWER_TYPE = "session_description";
    private static final String SPEAKERS_ANSWER_TYPE = "speakers";
    private static final String EXTENDED_SPEAKERS_ANSWER_TYPE = "extendedspeakers";
    private static final String INSTRUCTIONSANSWER_TYPE = "instructions";

    private static final String HOST = "submitTemplate";
    /**
     * Host of the per-question photo link built in setupSurveyQuestion; its "name" query parameter
     * is the field name of the question that wants a picture.
     */
    private static final String PHOTO_CAPTURE_HOST = "photo";

    private static final String HINT_TEXT = "";

    private SurveyParentActivity surveyParentActivity;
    /**
     * Photo question whose picture request is in progress; attachPicture sets it and onImageChosen
     * reads it, so a single field tracks one request at a time.
     */
    private QuestionData surveyPictureQuestion;

    /**
     * Ends up referring to the same TemplateForm as form once init finishes; it is the handle used
     * to run JavaScript in the loaded page.
     */
    private TemplateForm templateForm = null;
    /**
     * Count of "other" choice texts requested from the page during the current save and not yet
     * returned; save resets it to 0 and receivedOtherAnswer decrements it.
     */
    private int pendingAnswers = 0;
    /**
     * Marks that the change check now running was started by the back button, so onCompleteCheck
     * knows to act; it is cleared after each check.
     */
    private boolean backPressed = false;
    /**
     * Maps each form field name from QuestionData.getName to its question data and, after a
     * submit, its parsed answer; saveAnswers persists from this map rather than from the URL.
     */
    private Map<String, QuestionData> questionIndex;
    /**
     * Survey server ids from the "surveys" argument; the first is the root survey and the rest are
     * appended to the same form.
     */
    ArrayList<String> surveyIds;
    ArrayList<String> huntIds;
    /**
     * Child surveys pulled in by extendedspeakers questions; saveAnswers does not log "Survey
     * Saved" for these ids.
     */
    ArrayList<String> subSurveyIds;
    /**
     * Row id of the lead in the user database, read only when the type argument is "lead".
     */
    long leadId;
    /**
     * Target that responses are keyed by: taken from the "otherId" argument, replaced for leads by
     * badge id plus linked staff id, and for hunts by hunt id, "-goal-" and goal hash.
     */
    String rootSurveyServerId;
    String rootOtherId;
    int currentSurvey;
    TemplateForm form;
    Template tpl;
    String type;
    String surveyHuntId;
    String surveyCode;
    String surveyGoalId;
    String goalHash;
    /**
     * Base64 thumbnails of pictures picked in this session, keyed by field name; in save they take
     * precedence over previousPictures.
     */
    private HashMap<String, String> userSelectedPhotos;
    /**
     * Photo answers already stored for this target, keyed by field name; they are pushed into the
     * page after it finishes loading and resubmitted if the user picks nothing new.
     */
    private HashMap<String, String> previousPictures;
    private String uploadPhotoText;

    /**
     * Set true in onResume and false in onPause and onStop.
     */
    private boolean fragmentRunning;

    /**
     * True only when a surveys row has this serverId and live = 1; a null id returns false without
     * querying.
     */
    public static boolean isLiveSurvey(Context context, String serverId) {
        if (serverId == null) return false;
        return FMDatabase.queryHasResults(context, "SELECT serverId FROM surveys WHERE live = 1 AND serverId = ?",
                new String[] {serverId});
    }

    /**
     * Opens hunt surveys with the survey ids, hunt ids, goal id and goal code as arguments. A
     * PanesActivity gets the fragment added directly, checking the given context first and then
     * the application's current activity; otherwise ScreenRendererActivity is started with the
     * same extras plus huntSurvey = true. The "goal" and "goalCode" keys set here are the ones
     * confirmSubmission reads when completing the goal.
     */
    public static void openHuntSurveys(Context context, ArrayList<String> surveys, ArrayList<String> hunt, String goal,
                                       String goalCode) {
        Bundle args = new Bundle();
        args.putStringArrayList("surveys", surveys);
        args.putStringArrayList("hunts", hunt);
        args.putString("goal", goal);
        args.putString("goalCode", goalCode);

        if (context instanceof PanesActivity) {
            PanesActivity panesContext = (PanesActivity)context;
            SurveyFragment newView = new SurveyFragment();
            newView.setArguments(args);
            panesContext.addFragment(newView);
        } else if (FMApplication.getActivity() instanceof PanesActivity) {
            PanesActivity panesContext = (PanesActivity)FMApplication.getActivity();
            SurveyFragment newView = new SurveyFragment();
            newView.setArguments(args);
            panesContext.addFragment(newView);
        } else {
            // The intent is started from an Activity: the context when it is one, otherwise the
            // application's current activity.
            Activity activity = context instanceof Activity ? (Activity)context : FMApplication.getActivity();
            Intent intent = new Intent(activity, ScreenRendererActivity.class);
            args.putBoolean("huntSurvey", true);
            // SINGLE_TOP makes Android reuse a ScreenRendererActivity already at the top of the
            // task instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(args);
            activity.startActivity(intent);
        }
    }

    public SurveyFragment() {
        super();
        fragmentTag = TAG;
    }

    /**
     * init reads the host activity and the webView, so it runs only after the superclass has
     * handled onActivityCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Survey");
        init();
    }

    /**
     * The order of steps matters: arguments are read first because rootSurveyServerId selects the
     * template, the form must exist before setupSurvey adds fields, and the HTML is rendered only
     * after every field, the rule and the submit button have been added.
     */
    private void init() {
        if (activity instanceof SurveyParentActivity) {
            surveyParentActivity = (SurveyParentActivity)activity;
        }
        handleArgs(getArguments());

        tpl = FMTemplateTheme.getTemplate(activity, null, "survey", rootSurveyServerId);

        form = new TemplateForm(activity, tpl);
        form.setFormMethod("get");
        // GET makes the browser put every answer into the action URL's query string, which
        // getQueryParams later takes apart; the custom scheme keeps the request inside this app.
        form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
        uploadPhotoText = SyncEngine.localizeString(activity, "Upload Photo", "Upload Photo");
        // The novalidate form attribute turns off the browser's own HTML form validation, so the
        // form submits even with empty required fields.
        tpl.assign("FORMATTR", "novalidate");

        currentSurvey = 0;

        setTimedId(rootSurveyServerId);
        // For hunts the target is rebuilt from surveyHuntId and goalHash, overriding any "otherId"
        // argument; hunt "h1" with hash "ab" gives "h1-goal-ab".
        if ("hunt".equals(type)) {
            rootOtherId = surveyHuntId + "-goal-" + goalHash;
        }

        questionIndex = new HashMap<>();
        subSurveyIds = new ArrayList<>();

        // The root survey is added first and then every further id from index 1 on; all of them
        // share rootOtherId, so their responses attach to the same target.
        setupSurvey(rootSurveyServerId, rootOtherId);
        if (surveyIds.size() > 1) {
            for (int i = 1; i < surveyIds.size(); i++) {
                setupSurvey(surveyIds.get(i), rootOtherId);
            }
        }

        form.createHR();
        form.createSubmitButton(SyncEngine.localizeString(activity,"SUBMIT"));
        String parsed = finishParsingTemplate(tpl);
        templateForm = form; // Keep this reference so we can talk to javascript functions in the template
        templateForm.setWebview(webView);
        templateForm.setCallbacks(this);
        // A null base URL means relative links in the template have no base to resolve against;
        // content is given as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, parsed, "text/html", "UTF-8", null);
        templateForm.setTemplateLoaded(activity);
        // Template scripts reach this fragment through the name "Android", calling
        // Android.onCompleteCheck and Android.receivedOtherAnswer; the web client restores earlier
        // photos once the page has finished.
        webView.addJavascriptInterface(new SurveyJavascriptInterface(activity, webView), "Android");
        webView.setWebViewClient(new SurveyWebViewClient());
    }

    /**
     * The background decode starts only when setupSurveyQuestion recorded at least one earlier
     * photo answer.
     */
    private void handlePreviousPictures() {
        if (previousPictures != null && !previousPictures.isEmpty()) {
            new HandlePreviousUserPicturesTask().execute();
        }
    }

    /**
     * Copies the fragment arguments into fields; rootSurveyServerId is taken as the first entry of
     * the "surveys" list.
     */
    private void handleArgs(Bundle args) {
        surveyIds = args != null ? args.getStringArrayList("surveys") : new ArrayList<String>();
        if (args != null && args.containsKey("hunts"))
            huntIds = args.getStringArrayList("hunts");
        rootSurveyServerId = surveyIds.get(0);
        rootOtherId = args != null && args.containsKey("otherId") ? args.getString("otherId") : null;
        type = args != null ? args.getString("type") : null;
        // For leads the badgeId of the leads row and the linked staff id are joined with ":", so
        // badge "B7" and staff "42" give the target "B7:42".
        if (type != null && type.equals("lead")) {
            leadId = args.getLong("leadId");

            SQLiteDatabase uDB = UserDatabase.getDatabase(activity);
            Cursor c = uDB.rawQuery("SELECT badgeId FROM leads WHERE rowId = ?", new String[] {Long.toString(leadId)});
            c.moveToFirst();
            rootOtherId = c.getString(0) + ":" + SyncEngine.getLinkedStaffId(activity);
            c.close();
        }
        // An explicit surveyHuntId argument wins and also supplies the timed-action sub id and the
        // survey code; otherwise a hunt-type survey uses the first hunt id from "hunts".
        if (args.containsKey("surveyHuntId")) {
            surveyHuntId = args.getString("surveyHuntId");
            setTimedSubId(surveyHuntId);
            surveyCode = args.getString("surveyCode");
        } else if ("hunt".equals(type) && huntIds != null) {
            surveyHuntId = huntIds.get(0);
        }

        // The goal id and goal hash feed huntSurveyFinish and the hunt target built in init.
        if (args.containsKey("surveyGoalId")) {
            surveyGoalId = args.getString("surveyGoalId");
        }
        if (args.containsKey("goalCodeHash")) {
            goalHash = args.getString("goalCodeHash");
        }
    }

    /**
     * Overload for top-level surveys: no sub-target and no child speaker survey.
     */
    private void setupSurvey(String surveyServerId, String otherId) {
        setupSurvey(surveyServerId, otherId, null, null);
    }

    /**
     * Loads the survey row and its non-deleted questions ordered by questionIndex and passes each
     * to setupSurveyQuestion. When speakerSurveyId is given, as in the extendedspeakers recursion,
     * questions come from that child survey, and the title and intro are skipped so they are not
     * repeated for every speaker.
     */
    private void setupSurvey(String surveyServerId, String otherId, String subOtherId, String speakerSurveyId) {
        Log.v(TAG, "setupSurvey - surveyServerId(" + surveyServerId + ") otherId(" + otherId + ") subOtherId(" + subOtherId + ")");
        try {
            Survey survey = CoreAppsDatabase.getInstance(activity).load(Survey.class, "serverId = ?", new String[] {surveyServerId});

            if (speakerSurveyId == null) {
                // The title is set only while none exists, so the first survey added decides it;
                // without a name it reads like "Survey (1 of 3)" in localized words, from
                // currentSurvey + 1 and the number of survey ids.
                if (getActionBarTitle() == null) {
                    if (survey.name != null && survey.name.length() > 0) {
                        setActionBarTitle(survey.name);
                    } else {
                        setActionBarTitle(SyncEngine.localizeString(activity,"Survey") + " (" + (currentSurvey + 1) +
                                " " + SyncEngine.localizeString(activity,"of") + " " + surveyIds.size() + ")");
                    }
                }
                if (survey.intro != null) {
                    form.createSurveyTextBox(survey.intro, true);
                }
            }

            String targetSurveyId = speakerSurveyId != null ? speakerSurveyId : surveyServerId;
            List<SurveyQuestion> questions =
                    CoreAppsDatabase.getInstance(activity).query(SurveyQuestion.class, "surveyId = ? AND deleted <> 1", new String[]{targetSurveyId}, null, "questionIndex ASC");
            for (SurveyQuestion question : questions) {
                setupSurveyQuestion(surveyServerId, question, otherId, subOtherId);
			}
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Drains the result set reading column 0 as name and column 1 as serverId, so every query
	 * passed in must select in that order.
	 */
	private ArrayList<SpeakerInfo> addSpeakersToList(QueryResults res) {
		ArrayList<SpeakerInfo> speakers = new ArrayList<>();
		while (res.moveToNext()) {
			speakers.add(new SpeakerInfo(res.getString(0), res.getString(1)));
		}
		return speakers;
	}

	/**
	 * Speakers of a session, sorted by sortText; with the rateSubsessionSpeakersAtSessionLevel
	 * feature on, speakers of its ratable child sessions are included too. A null eventId yields
	 * an empty list.
	 */
	private ArrayList<SpeakerInfo> speakersForSchedule(String eventId) {
		ArrayList<SpeakerInfo> speakers = new ArrayList<SpeakerInfo>();
		List<String> unratable = EventDataSource.generateUnratableSessions(activity);

		if (eventId != null) {
			StringBuilder events = new StringBuilder();
			List<String> eventIds = new ArrayList<String>();
			// One placeholder is appended per id, keeping the IN list and eventIds aligned: a
			// session with two ratable children gives "IN (?,?,?)" with three arguments.
			events.append("?");
			eventIds.add(eventId);
			if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
				QueryResults res = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT DISTINCT serverId FROM events WHERE parentId = ?", new String[] {eventId});
				while (res.moveToNext()) {
					String tmpEvent = res.getString(0);
					if (!unratable.contains(tmpEvent)) {
						events.append(",?");
						eventIds.add(String.valueOf(tmpEvent));
					}
				}
			}
			String query = "SELECT DISTINCT speakers.name, speakers.serverId FROM speakers " +
				"INNER JOIN eventSpeakers on eventSpeakers.speakerId = speakers.serverId " +
				"WHERE eventSpeakers.eventId IN (" + events.toString() + ") " +
				"ORDER BY speakers.sortText";
			QueryResults res = FMDatabase.getDatabase(activity).rawQuery(query, eventIds.toArray(new String[0]));

			speakers.addAll(addSpeakersToList(res));
		}

		return speakers;
	}

	/**
	 * Speakers of the session in questionData.otherId or of any session whose parentId is that id,
	 * without the unratable filter that speakersForSchedule applies.
	 */
	private ArrayList<SpeakerInfo> getSubsessionSpeakersAtSessionLevel(QuestionData questionData) {
		ArrayList<SpeakerInfo> speakers = new ArrayList<SpeakerInfo>();
		String query = "SELECT DISTINCT speakers.name, speakers.serverId FROM speakers " +
			"INNER JOIN eventSpeakers on eventSpeakers.speakerId = speakers.serverId " +
			"INNER JOIN events ON events.serverId = eventSpeakers.eventId " +
			"WHERE events.serverId = ? OR events.parentId = ? " +
			"ORDER BY speakers.sortText";
		QueryResults res = FMDatabase.getDatabase(activity).rawQuery(query,
			new String[] {questionData.otherId, questionData.otherId});

		speakers.addAll(addSpeakersToList(res));
		return speakers;
	}

	/**
	 * Returns the stored rating for this speaker on this question and target, or 0 when no row
	 * exists or its value is NULL.
	 */
	private int getSpeakerPreviousRating(QuestionData questionData, String speakerId) {
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT value " +
            "FROM survey_response_answers " +
            "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
            "WHERE surveyServerId = ? AND otherId = ? AND speakerId = ? AND questionId = ?",
            new String[] { questionData.question.surveyId, questionData.otherId, speakerId,
                    Integer.toString(questionData.question.questionIndex) });
		int rating = 0;
        if (c.moveToFirst() && !c.isNull(0)) {
            rating = c.getInt(0);
        }
		c.close();
		return rating;
	}

    /**
     * Dispatches on answerType to emit the question's form field. Every recognized type registers
     * the QuestionData in questionIndex under getName(), which is also the field name the page
     * submits, so save can match each parameter back to its question. Unknown types add nothing to
     * the form and are reported silently.
     */
    private void setupSurveyQuestion(String surveyServerId, SurveyQuestion question, String otherId, String subOtherId) {
        QuestionData questionData = new QuestionData();
        questionData.question = question;
        questionData.otherId = otherId;
        questionData.subOtherId = subOtherId;

    	// Text questions get a heading and a multi-line field prefilled with the stored answer.
    	if (question.answerType.equals(TEXT_ANSWER_TYPE)) {
            form.createSurveyHeading(question.question);
    		form.createMultiline(questionData.getName(), HINT_TEXT, questionData.getPreviousTextAnswer(activity), null, null, false);
            questionIndex.put(questionData.getName(), questionData);
		} else if (question.answerType.equals(MULTISELECT_ANSWER_TYPE)) {
            form.createSurveyHeading(question.question);
            // Choices are ordered by choiceIndex, and their JSON array order is the order the page
            // shows them in.
            List<SurveyQuestionChoice> questionChoices = questionData.getSurveyQuestionChoices(activity);

            JSONArray choicesJSON = new JSONArray();
            for (SurveyQuestionChoice choice : questionChoices) {
                choicesJSON.put(choice.choice);
            }

            // A stored multiselect value is a comma list of positions into the choice list, so "0,
            // 2" preselects the first and third choices; any value that fails to parse or points
            // past the list leaves nothing preselected.
            String[] choice_array;
            try {
                List<String> previousAnswer = questionData.getPreviousMultiSelectAnswer(activity);
                choice_array = new String[previousAnswer.size()];
                int i = 0;
                for(String answer: previousAnswer) {
                    choice_array[i++] = questionChoices.get(Integer.parseInt(answer.trim())).choice;
                }
            } catch (Exception e) {
                choice_array = new String[] {};
            }

			try {
                form.createMultiSelect(choicesJSON, questionData.getName(), "myMulitSelectCaption", null, null, choice_array, false, questionData.getPreviousTextAnswer(activity));
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
            questionIndex.put(questionData.getName(), questionData);
        } else if (question.answerType.equals(RATING_ANSWER_TYPE)
                   || question.answerType.equals(RATING_6_ANSWER_TYPE)
                   || question.answerType.equals(RATING_10_ANSWER_TYPE)) {

			// The stored value is parsed as a float and rounded, so "3.6" prefills 4; a blank or
			// unparsable value leaves 0. Plain "rating" uses the legacy widget, while rating6 and
			// rating10 get numbered scales of 6 and 10 points.
			String previousAnswer = questionData.getPreviousTextAnswer(activity);
			int rating = 0;
			if(previousAnswer != null && previousAnswer.length() > 0) {
				try {
					rating = Math.round(Float.parseFloat(previousAnswer));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
            if (question.answerType.equals(RATING_ANSWER_TYPE)) {
                form.createLegacySurveyRating(questionData.getName(), question.question, rating);
            } else if (question.answerType.equals(RATING_6_ANSWER_TYPE)) {
                form.createNumberedSurveyRating(questionData.getName(), question.question, rating, 6);
            } else if (question.answerType.equals(RATING_10_ANSWER_TYPE)) {
                form.createNumberedSurveyRating(questionData.getName(), question.question, rating, 10);
            }
            questionIndex.put(questionData.getName(), questionData);
        } else if (question.answerType.equals(SINGLESELECT_ANSWER_TYPE)) {
            form.createSurveyHeading(question.question);

            List<SurveyQuestionChoice> questionChoices = questionData.getSurveyQuestionChoices(activity);

            JSONArray choicesJSON = new JSONArray();

            for (SurveyQuestionChoice choice : questionChoices) {
                choicesJSON.put(choice.choice);
            }

            String previousAnswer = questionData.getPreviousTextAnswer(activity);
            if(previousAnswer.length() > 0 && !previousAnswer.startsWith("{")) {
                try {
                    previousAnswer = choicesJSON.getString(Integer.parseInt(previousAnswer));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                form.createSingleSelect(choicesJSON, questionData.getName(), question.question, previousAnswer, null, null, false);
            }
            catch(JSONException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            questionIndex.put(questionData.getName(), questionData);
        } else if (question.answerType.equals(INSTRUCTIONSANSWER_TYPE)) {
            form.createSurveyHeading(question.question);
            form.createSurveyTextBox(question.instructionsText, false);
            questionIndex.put(questionData.getName(), questionData);
        } else if (question.answerType.equals(SESSION_DESCRIPTION_ANSWER_TYPE)) {
            QueryResults res = FMDatabase.getDatabase(activity).rawQuery(
                    "SELECT description FROM events WHERE serverId = ?", new String[] {rootOtherId});
            if (res.moveToFirst()) {
                form.createSurveyHeading(question.question);
                form.createSurveyTextBox(Html.convertPlainTextToHtml(activity, res.getString(0), 14), false);
            }
            questionIndex.put(questionData.getName(), questionData);
        } else if (question.answerType.equals(SPEAKERS_ANSWER_TYPE)) {
            if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
                ArrayList<SpeakerInfo> speakers = getSubsessionSpeakersAtSessionLevel(questionData);
                form.createSurveyHeading(question.question);
                for (SpeakerInfo info : speakers) {
					int rating = getSpeakerPreviousRating(questionData, info.serverId);
                    form.createLegacySurveyRating(questionData.getName(), info.name, rating);
                }
                questionIndex.put(questionData.getName(), questionData);
            } else {
                QueryResults res = FMDatabase.getDatabase(activity).rawQuery(
                        "SELECT serverId FROM events WHERE serverId = ?", new String[] {otherId});
                if (res.moveToFirst()) {
                    String query = "select DISTINCT s.name, s.serverId FROM speakers s, eventSpeakers es WHERE es.eventId = ? AND es.speakerId = s.serverId ORDER BY upper(es.role)";
                    String[] args = new String[] {res.getString(0)};

                    QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery(query, args);
                    if (speakers.getCount() > 0) {
                        form.createSurveyHeading(question.question);
                        while (speakers.moveToNext()) {
                            // question.speakerId is set before getName is called, so each rating
                            // field's name ends with that speaker's id; all of these entries share
                            // this one QuestionData and SurveyQuestion.
                            question.speakerId = speakers.getString(1);
                            int previousValue = 0;
                            Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT value " +
                                    "FROM survey_response_answers " +
                                    "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
                                    "WHERE surveyServerId = ? AND otherId = ? AND speakerId = ? AND questionId = ?",
                                    new String[] { question.surveyId, otherId, speakers.getString(1),
                                            Integer.toString(question.questionIndex) });
                            if (c.moveToFirst() && !c.isNull(0)) {
                                previousValue = c.getInt(0);
                            }
                            c.close();

                            form.createLegacySurveyRating(questionData.getName(), speakers.getString(0), previousValue);
                            questionIndex.put(questionData.getName(), questionData);
                        }
                    }
                }
            }
        } else if (question.answerType.equals(EXTENDED_SPEAKERS_ANSWER_TYPE)) {
            questionIndex.put(questionData.getName(), questionData);

            ArrayList<SpeakerInfo> speakers = speakersForSchedule(otherId);
            if (speakers.size() < 1) return;

            QueryResults surveys = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, intro FROM surveys WHERE parentId = ?",
                                                                              new String[] {question.surveyId});
            while (surveys.moveToNext()) {
                if (speakers.size() < 1) continue;

                String serverId = surveys.getString(0);
                String intro = surveys.getString(1);

                // Child survey ids are recorded once each so saveAnswers can leave them out of the
                // "Survey Saved" log.
                if (!subSurveyIds.contains(serverId)) subSurveyIds.add(serverId);

                if (intro != null && intro.length() > 0) {
                    form.createSurveyTextBox(intro, true);
                }

                for (SpeakerInfo speaker : speakers) {
                    form.addSeparatorHeading(speaker.name);
                    setupSurvey(surveyServerId, speaker.serverId, otherId, serverId);
                }
            }
        } else if (question.answerType.equals(PHOTO_UPLOAD_ANSWER_TYPE)) {
            String uri = SyncEngine.urlscheme(activity) + "://" + PHOTO_CAPTURE_HOST + "?name=" + questionData.getName();
            form.createSurveyPicture(uri, question.question, questionData.getName(), uploadPhotoText);

			String prevAnswer = questionData.getPreviousTextAnswer(activity);
			if (prevAnswer != null && prevAnswer.trim().length() > 0) {
				if (previousPictures == null) {
					previousPictures = new HashMap<>();
				}
				previousPictures.put(questionData.getName(), prevAnswer);
        	}
			questionIndex.put(questionData.getName(), questionData);
        } else if (question.answerType.equals(IMAGE_ANSWER_TYPE)) {
            try {
                Uri image;
                if (ImageCaching.imageDownloaded(activity, question.answerType))
                    image = ImageCaching.localURLForURL(activity, question.answerType, true);
                else
                    image = Uri.parse(question.question);

                form.addSurveyImage(image);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            questionIndex.put(questionData.getName(), questionData);
        } else {
            FMApplication.handleSilentException(new UnknownSurveyQuestionType(question.answerType));
        }
    }

    /**
     * Receives the page's Template.formHasChanged() result. Only a check started by the back
     * button leads anywhere; handleBackButton is posted to the UI thread because JavaScript
     * interface calls arrive on a WebView background thread, and the flag is cleared in every
     * case.
     */
    @Override
    public void onCompleteCheck(final boolean changed) {
        if (backPressed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleBackButton(changed);
                }
            });
        }
        backPressed = false;
    }

    /**
     * Returns the first non-deleted question with this index in this survey, or null when none
     * matches or the query fails.
     */
    public SurveyQuestion getSurveyQuestion(String surveyServerId, long questionIndex) {
        try {
            List<SurveyQuestion> qs =
                    CoreAppsDatabase.getInstance(activity).query(SurveyQuestion.class, "questionIndex = ? AND surveyId = ? AND deleted <> 1",
                            new String[] {Long.toString(questionIndex), surveyServerId}, null, "questionIndex ASC", "1");
            if (qs.size() > 0) {
                return qs.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return null;
    }

    /**
     * Returning true consumes the URL: the submit host goes to save, the photo host opens the
     * picture menu for the named question, and any other URL is left to the WebView.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (HOST.equals(uri.getHost())) {
            save(uri);
            return true;
        } else if (PHOTO_CAPTURE_HOST.equals(uri.getHost())) {
            HashMap<String, String> params = Links.getUriParameters(activity, uri);
            QuestionData question = questionIndex.get(params.get("name"));
            attachPicture(question);
            return true;
        }
        return false;
    }

    /**
     * The help trigger for survey templates is skipped for lead surveys.
     */
    @Override
    public void onLoadFinished(WebView view, String url) {
        if (!isLeadSurvey())
            helpManager.trigger("ch_tmpl_survey");
    }

    private boolean isLeadSurvey() {
        return type != null && type.equals("lead");
    }

    /**
     * A survey counts as a hunt survey when either a surveyHuntId or the hunts list was supplied.
     */
    private boolean isHuntSurvey() {
        return surveyHuntId != null || huntIds != null;
    }

    /**
     * Hunt takes precedence over lead, and lead over a plain survey. A lead either broadcasts
     * quick-capture completion or replaces this fragment with the lead's detail view; both are
     * posted to the UI thread.
     */
    private void finish() {
        if (isHuntSurvey()) {
            huntSurveyFinish();
        } else if (isLeadSurvey()) {
            if (LeadsListFragment.isQuickCaptureEnabled(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        broadcastQuickCaptureSurveyComplete();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = new Bundle();
                        b.putLong("id", leadId);
                        LeadDetailFragment frag = new LeadDetailFragment();
                        frag.setArguments(b);
                        ((PanesActivity)activity).addFragment(SurveyFragment.this, frag);
                    }
                });
            }
        } else {
            popLastFragment();
        }
    }

    /**
     * Turns one submit URL into answers. Each query key is a field name: splitParams takes its
     * type to choose a parser, and questionIndex supplies the QuestionData. Failures for one key
     * are logged and skip only that key. If any "other" text is still awaited, saving is left to
     * receivedOtherAnswer; otherwise answers are saved and confirmed here.
     */
    private void save(Uri uri) {
        try {
			pendingAnswers = 0;
            // Repeated keys arrive already joined with "&&" by getQueryParams, which is the form
            // the multiselect parser splits on.
            JSONObject params = getQueryParams(uri.toString());
            Iterator keys = params.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                String result = params.getString(key);
                try {
                    JSONObject parts = splitParams(key);
                    String type = parts.getString("type");
                    // The local type shadows the field of the same name; it is the answer type
                    // taken from the key, not the survey type.
                    QuestionData questionData = questionIndex.get(key);

                    switch (type) {
                        case MULTISELECT_ANSWER_TYPE:
                            // Multiple choice answers can come back formatted as JSON arrays
                            parseMultiSelectResponses(questionData, result);
                            break;

                        case SINGLESELECT_ANSWER_TYPE:
                            parseSingleSelectResponse(questionData, result);
                            break;

                        case PHOTO_UPLOAD_ANSWER_TYPE:
                            // A photo answer is the base64 image data, not what the form sent: a
                            // picture picked now wins over a stored one, and with neither the key
                            // is skipped and the question keeps its earlier answer.
                            if (userSelectedPhotos != null && userSelectedPhotos.containsKey(questionData.getName())) {
                                result = userSelectedPhotos.get(questionData.getName());
                            } else if (previousPictures != null && previousPictures.containsKey(questionData.getName())) {
                                result = previousPictures.get(questionData.getName());
                            } else {
                                continue;
                            }
                            // fall through

                        default:
                            parseAnswer(questionData, result);
                            break;
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
            // Each "other" choice asked for during parsing raised pendingAnswers; the last reply
            // in receivedOtherAnswer performs the save and confirmation instead.
            if (pendingAnswers > 0) {
                return;
            }
            saveAnswers();
			confirmSubmission();
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Hunts complete the goal in every listed hunt using the "goal" and "goalCode" arguments, then
	 * show the hunt success dialog. Other surveys notify completion and show a non-cancelable
	 * dialog whose OK runs finish. userInfoUpdated is called in both paths without waiting for any
	 * dialog.
	 */
	private void confirmSubmission() {
        if (isHuntSurvey()) {
            Bundle args = getArguments();
            if (args != null && args.containsKey("goal") && huntIds != null) {
                for (String huntId : huntIds) {
                    TreasureHuntFragment.completeGoal(activity, args.getString("goal"), huntId, args.getString("goalCode"));
                }
            }
            huntSurveyFinish();
        }
        else {
            FMPanesActivity.onSurveyCompleted(activity, rootOtherId);

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(SyncEngine.localizeString(activity, "Survey Submitted"));
            dialog.setMessage(SyncEngine.localizeString(activity,"surveyConfirmation",
                    "Your survey responses have been saved. They will be sent up to the show organizers the next time you sync this app."));
            dialog.setCancelable(false);

            dialog.setNeutralButton(SyncEngine.localizeString(activity,"OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        }

        SyncEngine.userInfoUpdated(activity);
	}

	/**
	 * Stores the raw result as {"v": result}, with JSON null for a null result; a key without a
	 * registered question is ignored.
	 */
	private void parseAnswer(QuestionData questionData, String result) {
        if (questionData == null) return;

		try {
            questionData.answer = new JSONObject();
            questionData.answer.put("v", (result == null ? JSONObject.NULL : result));
            questionIndex.put(questionData.getName(), questionData);
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Splits the combined value on "&&", so "Red&&Blue" becomes two choices, and each choice text
	 * matching a stored choice adds its choiceIndex as a key with a null value, giving for example
	 * {"v":{"0":null,"2":null}}. Brackets and double quotes are stripped first.
	 */
	private void parseMultiSelectResponses(QuestionData questionData, String result) {
		try {
            JSONObject answer = new JSONObject();
			answer.put("v", new JSONObject());
			result = result.replace("[", "");
			result = result.replace("]", "");
			result = result.replaceAll("\"", "");
			String[] choices = result.split("&&");

            List<SurveyQuestionChoice> questionChoices = questionData.getSurveyQuestionChoices(activity);

			for(int i = 0; i < choices.length; i++) {
				// "OTHEROPTION3" becomes "3": the page is asked for the text in field "<name>_3",
				// and the reply is added under "3" by receivedOtherAnswer.
				if(choices[i].contains("OTHEROPTION")) {
					// Insert JS code to ask for "Other" response from user
					choices[i] = choices[i].replace("OTHEROPTION", "");
                    final String formName = questionData.getName() + "_" + choices[i];
                    String choiceNumber = choices[i];
                    String questionName = questionData.getName();

                    templateForm.executeJavascript("Android.receivedOtherAnswer(Survey.getAnswer('" + formName + "'), '" + choiceNumber + "', '" + questionName + "');");
					pendingAnswers++;
				}
				else {
					// Keys here are the stored choiceIndex values, while the single-select parser
					// keys by position in the choice list.
					for (SurveyQuestionChoice choice : questionChoices) {
						if (choice.choice.equals(choices[i])) {
                            answer.getJSONObject("v").put(String.valueOf(choice.choiceIndex), JSONObject.NULL);
						}
					}
				}
			}
            questionData.answer = answer;
            questionIndex.put(questionData.getName(), questionData);
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Records the selected choice under its position in the choice list, so "Blue" as the third
	 * choice gives {"v":{"2":null}}. An "OTHEROPTION<n>" value asks the page for the typed text of
	 * choice n and counts one more pending answer.
	 */
	private void parseSingleSelectResponse(QuestionData questionData, String result) {
		try {
            JSONObject answer = new JSONObject();
            answer.put("v", new JSONObject());

            List<SurveyQuestionChoice> questionChoices = questionData.getSurveyQuestionChoices(activity);

            result = result.trim();
			if(result.contains("OTHEROPTION")) {
				int choice = Integer.parseInt(result.replace("OTHEROPTION", ""));
                final String formName = questionData.getName() + "_" + choice;
                String choiceNumber = String.valueOf(choice);
                String questionName = questionData.getName();
				templateForm.executeJavascript("Android.receivedOtherAnswer(Survey.getAnswer('" + formName + "'), '" + choiceNumber + "', '" + questionName + "');");
				pendingAnswers++;
			}
            // Matching needs the trimmed value to equal a choice text exactly; a value that
            // matches nothing leaves "v" empty.
            for(int i = 0; i < questionChoices.size(); i++) {
                if (questionChoices.get(i).choice.equals(result)) {
                    answer.getJSONObject("v").put(String.valueOf(i), JSONObject.NULL);
                }
            }
            questionData.answer = answer;
            questionIndex.put(questionData.getName(), questionData);
		} catch (JSONException e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
	}

    /**
     * Parses a field name laid out as QuestionData.getName builds it: type, questionIndex,
     * surveyServerId, then optional ids. For speakers with more than four parts the fourth is the
     * speaker id, so "speakers_3_S1_SP9_E5" gives speaker SP9 and otherId E5, while "text_2_S1_E5"
     * gives otherId E5. save reads only "type".
     */
    private JSONObject splitParams(String key) {
        JSONObject result;
        try {
            String[] parts = key.split("_");
            result = new JSONObject();
            String type = parts[0];
            result.put("type", parts[0]);
            result.put("questionIndex", parts[1]);
            result.put("surveyServerId", parts[2]);
            if (parts.length > 3) {
                if (type.equals("speakers")) {
                    if (parts.length > 4) {
                        result.put("speakerServerId", parts[3]);
                        try {
                            result.put("otherId", parts[4]);
                            if (parts.length > 5)
                                result.put("subOtherId", parts[5]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        result.put("otherId", parts[3]);
                    }
                } else {
                    try {
                        result.put("otherId", parts[3]);
                        if (parts.length > 4)
                            result.put("subOtherId", parts[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            result = null;
        }

        return result;
    }

    /* Returns the rowId */
    private Long setSurveyUnsynced(Context context, SurveyFragment.QuestionData data) {
        // Finds the survey_responses row using the most specific key available: subOtherId with
        // otherId, else otherId, else the survey alone. It marks that row unsynced with the
        // current time in whole seconds, or inserts a new one, and returns the row id;
        // SQLiteDatabase.insert returns -1 when the insert fails.
        SQLiteDatabase uDB = UserDatabase.getDatabase(context);
        String[] whereArgs;
        String query = null;
        if (data.subOtherId != null && data.subOtherId.length() > 0) {
            whereArgs = new String[] { data.question.surveyId, data.otherId, data.subOtherId };
            query = "surveyServerId = ? AND otherId = ? AND subOtherId = ?";
        } else if (data.otherId != null && data.otherId.length() > 0) {
            whereArgs = new String[] { data.question.surveyId, data.otherId };
            query = "surveyServerId = ? AND otherId = ?";
        } else {
            whereArgs = new String[] { data.question.surveyId };
            query = "surveyServerId = ?";
        }
        Cursor cursor = uDB.query("survey_responses", new String[] { "rowid" }, query,
                whereArgs, null, null, null);
        Long rowId = null;
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("synced", 0);
        values.put("date", Long.toString(new Date().getTime() / 1000));
        values.put("surveyServerId", data.question.surveyId);
        if (data.otherId != null && data.otherId.length() > 0) {
            values.put("otherId", data.otherId);
        }
        if (data.subOtherId != null && data.subOtherId.length() > 0) {
            values.put("subOtherId", data.subOtherId);
        }
        if (rowId != null) {
            UserDatabase.getDatabase(activity).update("survey_responses", values, "rowid = ?",
                    new String[] { Long.toString(rowId) });
        } else {
            rowId = UserDatabase.getDatabase(activity).insert("survey_responses", null, values);
        }
        return rowId;
    }

    /**
     * Makes sure the parent response row exists, then updates or inserts this question's row in
     * survey_response_answers, keyed by parent row id and questionIndex, plus speakerId for
     * speakers questions.
     */
    private void saveResponseAnswer(Context context, QuestionData data) {
        SQLiteDatabase uDB = UserDatabase.getDatabase(context);
        Long rowId = setSurveyUnsynced(context, data);
        // Without a usable parent row id nothing is written for this question.
        if (rowId == null || rowId <= -1) {
            return;
        }
        String questionIndex = Integer.toString(data.question.questionIndex);
        Cursor c = null;
        try {
            String[] whereArgs;
            String query;
            if (SPEAKERS_ANSWER_TYPE.equals(data.question.answerType)) {
                whereArgs = new String[] { Long.toString(rowId), questionIndex,
                                           data.question.speakerId };
                query = "surveyId = ? AND questionId = ? AND speakerId = ?";
            } else {
                whereArgs = new String[] { Long.toString(rowId), questionIndex };
                query = "surveyId = ? AND questionId = ?";
            }
            ContentValues values = new ContentValues();
            // Non-select answers store the bare "v" string, or SQL NULL when "v" is missing or
            // JSON null. Select answers store the whole JSON, such as {"v":{"2":null}}, which
            // getPreviousTextAnswer later reparses.
            if (!MULTISELECT_ANSWER_TYPE.equals(data.question.answerType) &&
                    !SINGLESELECT_ANSWER_TYPE.equals(data.question.answerType)) {
                String value = null;
                if (data.answer != null && data.answer.has("v") && !data.answer.isNull("v")) {
                    value = data.answer.optString("v", null);
                }
                if (value != null) {
                    values.put("value", value);
                } else {
                    values.putNull("value");
                }
            } else {
                values.put("value", data.answer == null ? "{ \"v\": null }" : data.answer.toString());
            }
            c = uDB.query("survey_response_answers", new String[] { "rowid" }, query,
                whereArgs, null, null, null);
            if (c.moveToNext()) {
                uDB.update("survey_response_answers", values, "rowid = ?", new String[] { Long.toString(c.getLong(0)) });
            } else {
                values.put("surveyId", rowId);
                values.put("questionId", questionIndex);
                if (data.question.answerType.equals(SPEAKERS_ANSWER_TYPE)) {
                    values.put("speakerId", data.question.speakerId);
                }
                uDB.insert("survey_response_answers", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Persists every registered question, not only those present in the URL, so untouched
     * questions are stored with their current answer or a NULL value. "Survey Saved" is logged
     * once per distinct root-level survey id, and the display-only types are skipped.
     */
    private void saveAnswers() {
        List<String> surveysSaved = new ArrayList<String>();
        for (Map.Entry<String, QuestionData> entry : questionIndex.entrySet()) {
            QuestionData data = entry.getValue();
            String surveyId = data.question.surveyId;
            if (!surveysSaved.contains(surveyId) && !subSurveyIds.contains(surveyId)) {
                UserDatabase.logAction(activity, "Survey Saved", surveyId);
                surveysSaved.add(surveyId);
            }
            String type = data.question.answerType;
            if (!SESSION_DESCRIPTION_ANSWER_TYPE.equals(type) &&
                    !INSTRUCTIONSANSWER_TYPE.equals(type) &&
                    !IMAGE_ANSWER_TYPE.equals(type)) {
                saveResponseAnswer(activity, data);
            }
        }
    }

    /**
     * The result comes back asynchronously through Android.onCompleteCheck, not as a return value.
     */
    public void surveyEditedCheck() {
        templateForm.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
    }

    /**
     * A confirmation appears only when the form changed and this is not a lead survey; lead
     * surveys and unchanged forms close at once. Yes closes without saving and No keeps the
     * screen.
     */
    private void handleBackButton(boolean changed) {
        if (changed && !isLeadSurvey()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(SyncEngine.localizeString(activity,"Cancel Survey?"));

            dialog.setMessage(SyncEngine.localizeString(activity,"surveyCancel",
                    "Are you sure you wish to cancel? Your survey responses will not be " +
                            "submitted if you cancel. Click Yes to cancel, or No to remain on this screen."));
            dialog.setCancelable(false);

            dialog.setPositiveButton(SyncEngine.localizeString(activity,"Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    popLastFragment();
                }
            });
            dialog.setNegativeButton(SyncEngine.localizeString(activity,"No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            popLastFragment();
        }
    }

    /**
     * Adds a "Submit" action to the action bar that first resets every answer to {"v":null} and
     * then runs $('form').submit() in the page. The page's submit then goes through save, which
     * overwrites the answers of the keys it receives.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        TextView submit = new TextView(activity);
        submit.setText(SyncEngine.localizeString(activity, "Submit"));
        submit.setTextColor(0xFFFFFFFF);
        submit.setClickable(true);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (String key : questionIndex.keySet()) {
                    try {
                        JSONObject postInfo = new JSONObject();
                        postInfo.put("v", JSONObject.NULL);
                        questionIndex.get(key).answer = postInfo;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (form != null) {
                    form.executeJavascript("$('form').submit()");
                }
            }
        });
        items.add(submit);
    }

    /**
     * Splits the URL at "?", decodes each key and value, and turns "+" in values into spaces.
     * Repeated keys are joined with "&&", so "?m=Red&m=Blue&t=a+b" gives {"m":"Red&&Blue","t":"a
     * b"}. A URL without "?" gives an empty object.
     */
    public static JSONObject getQueryParams(String url) throws JSONException {
        JSONObject params = new JSONObject();
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String param : new ArrayList<>(Arrays.asList(query.split("&")))) {
                // The -1 limit keeps an empty value after "=", so "k=" yields pair[1] of "". A
                // parameter with no "=" gets an empty value.
                String[] pair = param.split("=", -1);
                String key = Uri.decode(pair[0]);
                String value = pair.length > 1 ? Uri.decode(pair[1].replaceAll("\\+", " ")) : "";

                if (params.has(key)) {
                    // did multiple ones get included in the URI (like the multiselect ones)
                    params.put(key, params.getString(key) + "&&" + value);
                } else {
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    @Override
    public void onBackPressed(boolean backPressed) {
        // The host activity must be a PanesActivity here, since the cast throws ClassCastException
        // otherwise; an open menu is only closed, without any change check.
        if (((PanesActivity)activity).isMenuOpen()) {
            ((PanesActivity)activity).hideMenu();
        } else {
            // Ask the form whether it changed; the answer comes back through onCompleteCheck
            this.backPressed = true;
            surveyEditedCheck();
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered in this app's process
     * for QUICK_CAPTURE_SURVEY_END.
     */
    private void broadcastQuickCaptureSurveyComplete() {
        Intent intent = new Intent(QUICK_CAPTURE_SURVEY_END);
        intent.putExtra("id", leadId);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Makes a base64 thumbnail of a chosen picture off the UI thread and shows the picture in the
     * page. cachedPath chooses the preview: when false the original path is shown at once in
     * onPreExecute, when true the decoded thumbnail is written to the image cache and that URI is
     * shown afterwards.
     */
    private class EncodeUserPictureTask extends AsyncTask<Void, Void, Bitmap> {

        private QuestionData data;
        private String imagePath;
        private boolean cachedPath;

        public EncodeUserPictureTask(QuestionData data, String imagePath, boolean cachedPath) {
            this.data = data;
            this.imagePath = imagePath;
            this.cachedPath = cachedPath;
        }

        @Override
        public void onPreExecute() {
            if (!cachedPath) {
                updatePhoto(surveyPictureQuestion.getName(), imagePath);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = getThumbnailBitmap(imagePath, 250);
            String encodedImage = Image.base64EncodeBitmap(bitmap);
            // The map is filled here on the background thread and read later by save when the form
            // is submitted.
            userSelectedPhotos.put(data.getName(), encodedImage);
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            if (result != null && cachedPath) {
                Uri uri = (ImageCaching.getImageUri(activity, result, "survey"));
                updatePhoto(data.getName(), uri.toString());
            }
        }

        /**
         * A first bounds-only decode reads the size without allocating pixels. The sample size is
         * the larger side divided by thumbnailSize with integer division: a 3000 by 2000 image
         * with 250 gives 12. Any sample size of 1 or less means no downsampling.
         */
        private Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth != -1) {
                int outHeight = bounds.outHeight;
            }
            int originalSize;
            if (bounds.outHeight > bounds.outWidth)
                originalSize = bounds.outHeight;
            else
                originalSize = bounds.outWidth;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = originalSize / thumbnailSize;
            return BitmapFactory.decodeFile(path, opts);
        }
    }

    /**
     * Speaker name and server id pair, filled from query columns 0 and 1 by addSpeakersToList.
     */
    private class SpeakerInfo {
        String name;
        String serverId;

        SpeakerInfo(String name, String serverId) {
            this.name = name;
            this.serverId = serverId;
        }
    }

    /**
     * Earlier photos are restored only after the page has finished loading, so the page's
     * Survey.SetPhoto function exists when updatePhoto calls it.
     */
    private class SurveyWebViewClient extends HTMLViewWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            handlePreviousPictures();
        }
    }

	/**
	 * Decodes every stored base64 photo answer, writes each bitmap to the image cache, and shows
	 * it in the page one second later; entries that fail to decode are reported and skipped.
	 */
	private class HandlePreviousUserPicturesTask extends AsyncTask<Void, Void, Void> {

		Handler handler;

		/**
		 * onPreExecute runs on the UI thread, so the Handler is bound to the main looper; creating
		 * one in doInBackground, a thread without a looper, would throw.
		 */
		@Override
		public void onPreExecute() {
			handler = new Handler();
		}

		@Override
		protected Void doInBackground(Void... files) {
			for (Map.Entry<String, String> entry : previousPictures.entrySet()) {
				final String name = entry.getKey();
				String encodedImage = entry.getValue();
				try {
					Bitmap bitmap;
					bitmap = Image.base64DecodeBitmap(encodedImage);
					if (bitmap != null) {
						final Uri uri = ImageCaching.getImageUri(activity, bitmap, "survey");
						// The update is posted to the UI handler with a 1000 ms delay, and
						// runOnUiThread then runs the JavaScript call directly since it is already
						// on the UI thread.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updatePhoto(name, uri.toString());
									}
								});
							}
						}, 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
                    FMApplication.handleSilentException(e);
				}
			}
			return null;
		}
	}

    public class SurveyJavascriptInterface extends GenericJavascriptInterface {

        public SurveyJavascriptInterface(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @JavascriptInterface
        public void onCompleteCheck(boolean changed) {
            SurveyFragment.this.onCompleteCheck(changed);
        }

        @JavascriptInterface
        public void receivedOtherAnswer(String response, String choiceNumber, String questionName) {
            SurveyFragment.this.receivedOtherAnswer(response, choiceNumber, questionName);
        }
    }

    /**
     * Called once the host activity has a picture; the thumbnail is tied to the question
     * remembered by attachPicture, and the cachedPath flag is the negation of
     * Device.apiLevelCheck(JELLY_BEAN).
     */
    public void onImageChosen(String imagePath) {
        if (userSelectedPhotos == null) {
            userSelectedPhotos = new HashMap<>();
        }
        new EncodeUserPictureTask(surveyPictureQuestion, imagePath, !Device.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN)).execute();
    }
    private void updatePhoto(String name, String path) {
        if (name == null || path == null) {
            return;
        }
        if (path.startsWith("/storage") || path.startsWith("/data")) {
            path = "file://" + path;
        }
        else if (path.startsWith("content:/media")) {
            path.replace("content:/", "content:///");
        }
        final Uri imagePathFinal = Uri.parse(path);
        // JavaScript calls are posted to the UI thread because callers include background work.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                templateForm.executeJavascript("Survey.SetPhoto('" + imagePathFinal + "','" + name + "')");
            }
        });
    }

    /**
     * Remembers the question and shows a two-item menu. Item 0 asks for camera and storage
     * permissions and then has the host take a picture; the other item asks for storage permission
     * and then has the host select one. A denied permission does nothing, and the host later
     * reports the image through onImageChosen.
     */
    private void attachPicture(QuestionData questionData) {
        surveyPictureQuestion = questionData;

        ArrayList<String> items = new ArrayList<>(2);
        items.add(SyncEngine.localizeString(activity,"Take Picture"));
        items.add(SyncEngine.localizeString(activity,"Choose Picture"));

        Ui.showMenu(activity, SyncEngine.localizeString(activity,"Picture"), items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
							requestPermissions(
                                    SyncEngine.localizeString(activity, "cameraPermissionRequested", "The camera and external storage write permissions are required for taking and selecting  photos."),
                                    new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    new PermissionHandler.PermissionCallback() {
										@Override
										public void onPermissionGranted() {
											surveyParentActivity.takePicture();
										}

										@Override
										public void onPermissionDenied() {

										}
									}, true);
                        } else {
							requestPermissions(
                                    SyncEngine.localizeString(activity, "storagePermissionRequested", "The external storage write permission is required for selecting photos."),
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    new PermissionHandler.PermissionCallback() {
                                        @Override
                                        public void onPermissionGranted() {
                                            surveyParentActivity.selectPicture();
                                        }

                                        @Override
                                        public void onPermissionDenied() {

                                        }
                                    }, true);
                        }
                    }
                });
    }

	private void huntSurveyFinish() {
		if(surveyHuntId != null) {
			UserDatabase.getDatabase(activity).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)",
					new String[] {surveyHuntId, surveyCode, surveyGoalId, Long.toString((new Date().getTime()) / 1000)});
            UserDatabase.logAction(activity, "ValidHuntCodeEntered", surveyCode);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "codeSuccess", "Success"));
		builder.setMessage(SyncEngine.localizeString(activity, "codeEntrySuccessMessage", "Goal Completed!"));

		builder.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                FMPanesActivity.onSurveyCompleted(activity, rootOtherId);
				Uri uri = MyProfileRepository.profileFilledOut(activity) ?
					Uri.parse(SyncEngine.urlscheme(activity) + "://hunt?hunt=" + surveyHuntId + "&openToGoal=" + surveyGoalId):
					Uri.parse(SyncEngine.urlscheme(activity) + "://huntWithNoProfile?hunt=" + surveyHuntId + "&openToGoal=" + surveyGoalId);

                // popLastFragment runs before getCurrentFragment is evaluated, so the launch is
                // anchored to whatever fragment is current after the pop.
                popLastFragment();
                PanesURILauncher.launchUri(activity, uri, getCurrentFragment());
            }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * fragmentRunning is true only between onResume and the next onPause or onStop.
	 */
	@Override
	public void onResume() {
		super.onResume();
		fragmentRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		fragmentRunning = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		fragmentRunning = false;
	}

    /**
     * Adds the typed "other" text under its choice number, so {"v":{"0":null}} with ("Green", "3")
     * becomes {"v":{"0":null,"3":"Green"}}.
     */
    private void receivedOtherAnswer(String response, String choiceNumber, String questionName) {
        try {
            QuestionData data = questionIndex.get(questionName);
            data.answer.getJSONObject("v").put(choiceNumber, response);
            questionIndex.put(questionName, data);
		} catch (Exception e) {
            FMApplication.handleSilentException(e);
		}
        // The count is decremented even when storing the text failed; the reply that brings it to
        // zero saves all answers and confirms the submission.
        if (--pendingAnswers == 0) {
            saveAnswers();
            confirmSubmission();
        }
    }

    /**
     * A question together with the target ids its answers are keyed by and its latest parsed
     * answer; getName ties it to the form field.
     */
    class QuestionData {
        public SurveyQuestion question;
        public JSONObject answer;
        public String otherId;
        public String subOtherId;

        /**
         * Non-deleted choices ordered by choiceIndex; a failed query gives an empty list, so
         * callers can iterate without a null check.
         */
        public List<SurveyQuestionChoice> getSurveyQuestionChoices(Context context) {
            List<SurveyQuestionChoice> result = null;
            try {
                result = CoreAppsDatabase.getInstance(context)
                        .query(SurveyQuestionChoice.class, "surveyQuestionId = ? AND deleted <> 1", new String[]{question.serverId}, null, "choiceIndex ASC");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                result = new ArrayList<SurveyQuestionChoice>();
            }
            return result;
        }

        /**
         * Joins answerType, questionIndex and surveyId with "_", then appends speakerId, otherId
         * and subOtherId when set, e.g. "rating6_4_S1_E9" or "speakers_2_S1_SP3_E9"; splitParams
         * reads the same layout back.
         */
        public String getName() {
            String name;
            name = question.answerType +
                    "_" + question.questionIndex +
                    "_" + question.surveyId;
            if (question.speakerId != null) {
                name += "_" + question.speakerId;
            }
            if (otherId != null) {
                name += "_" + otherId;
            }
            if (subOtherId != null) {
                name += "_" + subOtherId;
            }
            return name;
        }

        /**
         * Chooses the query by the most specific ids present and returns "" when nothing is
         * stored. A stored JSON object comes back normalized through JSONObject; any other value
         * loses its brackets and double quotes, so ["a","b"] becomes a,b.
         */
        public String getPreviousTextAnswer(Context context) {
            String previousAnswer = "";
            Cursor c;
            if (subOtherId != null) {
                c = UserDatabase.getDatabase(context).rawQuery("SELECT value " +
                        "FROM survey_response_answers " +
                        "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
                        "WHERE surveyServerId = ? AND otherId = ? AND subOtherId = ? AND questionId = ?",
                        new String[] { question.surveyId, otherId, subOtherId, Integer.toString(question.questionIndex) });
            } else if (otherId != null) {
                c = UserDatabase.getDatabase(context).rawQuery("SELECT value " +
                        "FROM survey_response_answers " +
                        "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
                        "WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
                        new String[] { question.surveyId, otherId, Integer.toString(question.questionIndex) });
            } else {
                c = UserDatabase.getDatabase(context).rawQuery("SELECT value " +
                        "FROM survey_response_answers " +
                        "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
                        "WHERE surveyServerId = ? AND questionId = ?",
                        new String[] { question.surveyId, Integer.toString(question.questionIndex) });
            }
            if (c.moveToFirst() && !c.isNull(0)) {
                previousAnswer = c.getString(0).trim();
                JSONObject jo = null;
                try {
                    jo = new JSONObject(previousAnswer);
                } catch (Exception e) { }
                if (jo != null) {
                    previousAnswer = jo.toString();
                } else {
                    previousAnswer = previousAnswer.replace("[", "").replace("]", "").replaceAll("\"", "");
                }
            }
            c.close();
            return previousAnswer;
        }

        /**
         * Returns the stored value split on ",", so "0,2" gives ["0","2"], or an empty list when
         * no row exists; entries are not trimmed here.
         */
        public List<String> getPreviousMultiSelectAnswer(Context context) {
            Cursor c;
            if (subOtherId != null && subOtherId.length() > 0) {
                c = UserDatabase.getDatabase(context).rawQuery("SELECT value " +
                        "FROM survey_response_answers " +
                        "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
                        "WHERE surveyServerId = ? AND otherId = ? AND subOtherId = ? AND questionId = ?",
                        new String[] { question.surveyId, otherId, subOtherId, Integer.toString(question.questionIndex) });
            } else if (otherId != null && otherId.length() > 0) {
                c = UserDatabase.getDatabase(context).rawQuery("SELECT value " +
                        "FROM survey_response_answers " +
                        "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
                        "WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
                        new String[] { question.surveyId, otherId, Integer.toString(question.questionIndex) });
            } else {
                c = UserDatabase.getDatabase(context).rawQuery("SELECT value " +
                        "FROM survey_response_answers " +
                        "INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
                        "WHERE surveyServerId = ? AND questionId = ?",
                        new String[] { question.surveyId, Integer.toString(question.questionIndex) });
            }
            List<String> values;
            if (c.moveToFirst()) {
                values = Arrays.asList(c.getString(0).split(","));
            } else {
                values = new ArrayList<>();
            }
            c.close();
            return values;
        }
    }

    /**
     * Carries the unrecognized answer type in its message and is only handed to
     * handleSilentException, not thrown.
     */
    public class UnknownSurveyQuestionType extends Exception {
        public UnknownSurveyQuestionType(String answerType) {
            super("Unknown answer type: " + answerType);
        }
    }
}
