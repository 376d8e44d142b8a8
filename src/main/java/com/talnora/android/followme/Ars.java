/*
 * Implements the audience response feature for scheduled sessions. It finds sessions that started
 * before a cached reference time and end after it, polls a server for open questions, and sends
 * the user to a multiple-choice or question-submission fragment. handleArsFragmentAction checks
 * connectivity, refreshes the reference time, then shows a dialog, a session list or a fragment.
 * Static state links the calls: currentTime is written by updateAvailableSessions and read by
 * getOpenScheduleIds, schedulesWithOpenQuestions is rebuilt on each refresh and filled by poll
 * callbacks, and progressDialog is shared by the show and dismiss helpers. Network work runs in
 * AsyncTask subclasses, which parse the whole reply as JSON and report on the main thread through
 * listeners, toasts or a dialog.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Ars {

    /**
     * Status given to ArsPollListener when the poll returned a body that parsed as a JSON object;
     * callers compare it with equals.
     */
    public static final String POLLING_STATUS_OK = "OK";
    /**
     * Status given when no body could be parsed, or when the host was unknown and the caller asked
     * not to show the connection dialog.
     */
    public static final String NO_NETWORK_CONNECTION = "nonetconnection";
    public static final int DEFAULT_POLLING_TIMER = 5;
    /**
     * Reference "now" for session queries. Only updateAvailableSessions sets it, so
     * getOpenScheduleIds measures against the last refresh, not against the moment of the query.
     */
    private static Date currentTime;
    /**
     * Schedule ids whose poll reported open questions. Poll callbacks append to it after
     * refreshOpenQuestions has already returned, so its contents keep growing after a refresh.
     */
    private static ArrayList<String> schedulesWithOpenQuestions = new ArrayList<String>();
    /**
     * When true, getOpenScheduleIds ignores start times and enabled flags and takes the five
     * newest non-deleted events.
     */
    private static boolean arsDebuggingEnabled = false;


    public static void handleArsFragmentAction (final Activity context, final Fragment previousFragment, final String serverId) {
        // All the UI below runs inside this callback. A captive portal counts as no connection, so
        // the login-page message is shown instead of the session logic.
        ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captivePortal) {
                if (connected && ! captivePortal) {
                    // Refreshing first moves currentTime forward, so the ongoing-session lookup
                    // uses the present time.
                    updateAvailableSessions(context);
                    List<Event> ongoingSessions = getOngoingSessions(context);
                    // getOngoingSessions returns null both when no ids are open and when its query
                    // throws, and both cases get the same dialog.
                    if (ongoingSessions == null || ongoingSessions.size() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
                        builder.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage")).setCancelable(true)
                                .setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {}
                                });
                        builder.create().show();
                    } else if (serverId == null || serverId.isEmpty()) {
                        // The session list is shown only when the activity is a FragmentLauncher.
                        // Otherwise an empty serverId produces no UI at all.
                        if (context != null && context instanceof FragmentLauncher) {
                            ArsSessionListFragment f = new ArsSessionListFragment();
                            ((PanesActivity) context).addFragment(previousFragment, f);
                        }
                    } else {
                        Event r = null;
                        // Case-insensitive match on serverId, and the first matching ongoing
                        // session wins.
                        for (Event e : ongoingSessions) {
                            if (e.serverId.equalsIgnoreCase(serverId)) {
                                r = e;
                                break;
                            }
                        }
                        // A serverId that is not among the ongoing sessions gets the same
                        // no-open-sessions dialog as having none at all.
                        if (r == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
                            builder.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage")).setCancelable(true)
                                    .setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                        }
                                    });
                            builder.create().show();
                        } else {
                            // The flags are stored as integers, and only the value 1 counts as
                            // enabled.
                            boolean questionsEnabled = (r.questionsEnabled == 1);
                            boolean audienceResponseEnabled = (r.audienceResponseEnabled == 1);
                            openArsFragment(context, previousFragment, r.serverId, questionsEnabled, audienceResponseEnabled);
                        }
                    }
                } else {
                    if (captivePortal) {
                        ConnectivityCheck.showConnectionError(context,
                                SyncEngine.localizeString(context, "onCapturedWifiTitle", "Unable to connect to server"),
                                SyncEngine.localizeString(context, "onCapturedWifiBody",
                                        "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                                false, false);
                    } else {
                        ConnectivityCheck.showConnectionError(context,
                                SyncEngine.localizeString(context, "noConnectionTitle",
                                        "Unable to connect to the internet"),
                                SyncEngine.localizeString(context, "noConnectionBody",
                                        "Please check that you have either a Wifi connection or access " +
                                                "to the cellular data network and try again."),
                                false, false);
                    }
                }
            }
        });
    }


    /**
     * Stamps currentTime before polling, so the nested getOpenScheduleIds call inside
     * refreshOpenQuestions finds it set and does not recurse.
     */
    public static void updateAvailableSessions(final Context context) {
        currentTime = new Date();
        refreshOpenQuestions(context);
    }


    /**
     * Starts one asynchronous poll per open schedule. A schedule counts as having questions when
     * status is OK, details is non-null and "error" differs from "No open questions". optString
     * gives "" for a missing key, so a reply without "error" counts as having questions.
     */
    public static void refreshOpenQuestions(final Context context) {
        final ArrayList<String> openScheduleIds = getOpenScheduleIds(context);
        // A new list is assigned rather than the old one cleared, so a reference taken earlier
        // from getSchedulesWithOpenQuestions keeps the previous results.
        schedulesWithOpenQuestions = new ArrayList<String>();

        for (final String schedule : openScheduleIds) {
            // showConnectionError is true here, so an unknown host shows the connectivity dialog
            // and this listener is not called for that schedule.
            pollServer(context, new ArsPollListener() {
                @Override
                public void onPollComplete(String status, JSONObject details) {
                    if (Ars.POLLING_STATUS_OK.equals(status) && details != null && !details.optString("error").equals("No open questions")) {
                        schedulesWithOpenQuestions.add(schedule);
                    }
                }
            }, schedule, true);
        }
    }


    /**
     * Returns the live list, not a copy, so callers see additions made by polls still in flight.
     */
    public static ArrayList<String> getSchedulesWithOpenQuestions() {
        return schedulesWithOpenQuestions;
    }


    /**
     * The returned ids reflect the new currentTime immediately, but schedulesWithOpenQuestions is
     * filled only as polls finish.
     */
    public static ArrayList<String> getOpenScheduleIdsAfterRefresh (Context context) {
        updateAvailableSessions(context);
        return getOpenScheduleIds(context);
    }


    /**
     * Picks the fragment. From the fragment tagged "EventDetailFragment", multiple choice is
     * chosen if responses are enabled or questions are disabled, else question submission. From
     * other fragments, questions-only goes straight to submission, responses-only goes straight to
     * multiple choice, and both-on or both-off polls first and decides in the callback.
     */
    public static void openArsFragment (final Activity context, final Fragment fragmentToReplace, final String scheduleId, final boolean questionsEnabled, final boolean audienceResponseEnabled) {
        Fragment f;
        final Bundle args = new Bundle();
        args.putString("serverId", scheduleId);

        if (fragmentToReplace.getTag().equals("EventDetailFragment")) {
            if (audienceResponseEnabled || !questionsEnabled) {
                f = new ArsMultipleChoiceFragment();
            } else {
                f = new ArsSubmitQuestionFragment();
            }

            f.setArguments(args);
            PanesURILauncher.launchFragment(context, f, fragmentToReplace);
        } else {
            if (!audienceResponseEnabled && questionsEnabled) {
                f = new ArsSubmitQuestionFragment();
                f.setArguments(args);
                PanesURILauncher.launchFragment(context, f, fragmentToReplace);
            } else if (!audienceResponseEnabled || questionsEnabled) {
                showProgressDialog(context);
                pollServer(context, new Ars.ArsPollListener() {
                    @Override
                    public void onPollComplete(String status, JSONObject details) {
                        // details is null whenever status is not OK, and an empty string keeps the
                        // comparison below from failing.
                        String error = details != null ? details.optString("error") : "";
                        Fragment f;
                        // Example: both flags enabled and the poll returns error "No open
                        // questions", so submission is chosen. Both flags disabled makes
                        // !questionsEnabled true, so multiple choice is chosen whatever the poll
                        // says.
                        if ((Ars.POLLING_STATUS_OK.equals(status) && !error.equals("No open questions") && audienceResponseEnabled) || !questionsEnabled) {
                            f = new ArsMultipleChoiceFragment();
                        } else {
                            f = new ArsSubmitQuestionFragment();
                        }

                        f.setArguments(args);
                        PanesURILauncher.launchFragment(context, f, fragmentToReplace);
                        // The progress dialog is dismissed only after the new fragment has been
                        // launched.
                        dismissProgressDialog(context);
                    }
                }, scheduleId, true);
            } else {
                f = new ArsMultipleChoiceFragment();
                f.setArguments(args);
                PanesURILauncher.launchFragment(context, f, fragmentToReplace);
            }
        }
    }


    /**
     * Acts only when a dialog exists and is showing. The dismiss is posted to the UI thread and
     * the field is cleared so a later showProgressDialog builds a fresh dialog.
     * IllegalArgumentException is caught and printed.
     */
    public static void dismissProgressDialog(final Activity context) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * One dialog shared by all callers. It is assigned inside the UI-thread runnable in
     * showProgressDialog, not at the call site.
     */
    protected static ProgressDialog progressDialog;

    /**
     * Creates an indeterminate, cancelable dialog on the UI thread, only if none is held and the
     * activity is non-null.
     */
    public static void showProgressDialog(final Activity context) {
        if (progressDialog == null) {
            if (progressDialog == null && context != null) {
                try {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = ProgressDialog.show(context, SyncEngine.localizeString(context,
                                    "Checking For Open Questions"), null, true);
                            progressDialog.setCancelable(true);
                        }
                    });
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Returns the serverIds of events that started before currentTime and whose end, start plus
     * duration in minutes, is after it. Example: start 30 minutes before currentTime with duration
     * 60 ends 30 minutes later and is included. With duration 20 it ended 10 minutes earlier and
     * is left out.
     */
    public static ArrayList<String> getOpenScheduleIds(Context context) {
        // Initialises the reference time on first use, when no refresh has happened yet.
        if (currentTime == null) {
            updateAvailableSessions(context);
        }

        Calendar r = Calendar.getInstance();
        QueryResults sessions;
        ArrayList<String> sessionIds = new ArrayList<String>();

        // Stored dates are in seconds, so currentTime in milliseconds is divided by 1000. The SQL
        // keeps events that started strictly earlier, have either feature enabled and are not
        // deleted, newest first. The loop below then checks the end time.
        if (!arsDebuggingEnabled) {
            sessions = FMDatabase.getDatabase(context).query("events", new String[]{"date", "duration", "serverId"},
                    "date < ? AND (questionsEnabled <> 0 OR audienceResponseEnabled <> 0) AND deleted <> 1", new String[]{Long.toString(currentTime.getTime() / 1000)}, null, null, "date desc");
        } else {
            // The limit argument "5" caps the debug result at the five newest events.
            sessions = FMDatabase.getDatabase(context).query("events", new String[]{"date", "duration", "serverId"},
                    "deleted <> 1", null, null, null, "date desc", "5");
        }

        while (sessions.moveToNext()) {
            // The date column is read as seconds and multiplied by 1000 for Date. The second
            // column is added as minutes.
            r.setTime(new Date((long) (sessions.getDouble(0) * 1000)));
            r.add(Calendar.MINUTE, sessions.getInt(1));
            // Strictly greater, so a session ending exactly at currentTime is treated as closed.
            if (r.getTimeInMillis() > currentTime.getTime()) {
                sessionIds.add(sessions.getString(2));
            }
        }
        return sessionIds;
    }


    /**
     * Loads the full Event rows for the open ids, ordered by date and then title. Returns null if
     * no ids are open or if the query throws.
     */
    public static List<Event> getOngoingSessions(Context context) {
        ArrayList<String> sessionIds = getOpenScheduleIds(context);

        if (sessionIds.size() == 0) {
            return null;
        }

        // The ids are joined with OR into one where clause for CoreAppsDatabase.
        StringBuilder where = new StringBuilder();

        for (int i = 0; i < sessionIds.size(); i++) {
            where.append("serverId = '" + sessionIds.get(i) + "' ");
            if (i != sessionIds.size() - 1) {
                where.append(" OR ");
            }
        }
        where.append(" AND deleted <> 1");
        List<Event> r = null;

        try {
            r = CoreAppsDatabase.getInstance(context).query(Event.class, where.toString(), null, null, "date asc, title");
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return r;
    }


    /**
     * Returns the non-deleted event with this serverId. result stays null if the load throws, and
     * the exception is also reported through FMApplication.
     */
    public static Event getSession(Context context, String serverId) {
        Event result = null;

        try {
            result = CoreAppsDatabase.getInstance(context).load(Event.class, "serverId = ? AND deleted <> 1", new String[]{serverId});
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return result;
    }


    /**
     * Convenience overload that shows the connectivity dialog when the host is unknown.
     */
    public static void pollServer (Context context, ArsPollListener listener, String scheduleId) {
        pollServer(context, listener, scheduleId, true);
    }

    /**
     * Each call builds a new task, because an AsyncTask instance can be executed only once.
     */
    public static void pollServer(Context context, ArsPollListener listener, String scheduleId, boolean showConnectionError) {
        (new PollArs(context, listener, scheduleId, showConnectionError)).execute();
    }


    /**
     * Sends the answer as query parameters of a POST. The outcome is shown as a toast or the
     * connectivity dialog, with no callback.
     */
    public static void submitResponse (Context context, String questionId, String response) {
        (new SubmitArsResponse(context, questionId, response)).execute();
    }


    /**
     * All three tasks show this same dialog for any failure.
     */
    private static void showArsConnectionError (Context context) {
        ConnectivityCheck.showConnectivityRequiredDialog(context);
    }


    /**
     * listener may be null. It is called only after the server reports success.
     */
    public static void submitQuestion (Context context, String scheduleId, String question, ArsQuestionListener listener) {
        (new SubmitArsQuestion(context, scheduleId, question, listener)).execute();
    }



    // -------------------------------------------------------------------------------------------------
    // INNER CLASSES AND INTERFACES
    //

    public interface ArsPollListener{
        /**
         * status is POLLING_STATUS_OK, NO_NETWORK_CONNECTION, or null when the success branch
         * throws. details is non-null only with OK.
         */
        void onPollComplete (String status, JSONObject details);
    }

    public interface ArsQuestionListener{
        /**
         * Called on the UI thread after the success toast.
         */
        void onQuestionReceived ();
    }


    /**
     * Class to handle transactions with the polling server.
     */
    private static class PollArs extends AsyncTask<Void, Void, JSONObject> {

        private Context ctx;
        private ArsPollListener listener;
        private String scheduleId;
        /**
         * Read once at construction, on the calling thread, before the background work starts.
         */
        private String fmid;
        /**
         * Kept apart from other failures so onPostExecute can show the connectivity dialog instead
         * of calling the listener.
         */
        private UnknownHostException connectionError;
        private boolean showConnectionError;

        public PollArs(Context ctx, ArsPollListener listener, String scheduleId, boolean showConnectionError) {
            this.ctx = ctx;
            this.listener = listener;
            this.scheduleId = scheduleId;
            this.fmid = SyncEngine.getFmid(ctx);
            this.showConnectionError = showConnectionError;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Make web service call.
                String url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ars_poll?fmid=" + fmid + "&schedule_id=" + scheduleId;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod("GET");
                connection.connect();

                // Read response.
                StringBuilder stringBuilder = new StringBuilder();
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String responseString = stringBuilder.toString();

                // A body that is not a JSON object throws JSONException, so the result is null and
                // the listener gets NO_NETWORK_CONNECTION.
                return new JSONObject(responseString);

            } catch (UnknownHostException e) {
                connectionError = e;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(JSONObject schedule) {

            try {
                // Handle errors.
                if (connectionError != null) {
                    // With showConnectionError true the listener is not called at all, so a caller
                    // waiting on it, such as openArsFragment with its progress dialog, gets no
                    // callback.
                    if (showConnectionError) {
                        showArsConnectionError(ctx);
                    } else {
                        listener.onPollComplete(Ars.NO_NETWORK_CONNECTION, null);
                    }
                } else if (schedule == null) {
                    listener.onPollComplete(Ars.NO_NETWORK_CONNECTION, null);
                } else {
                    // Get schedule from response and return.
                    listener.onPollComplete(Ars.POLLING_STATUS_OK, schedule);
                }
            } catch (Exception e) {
                // If the listener itself throws in the OK branch, it is called a second time with
                // null status and details.
                listener.onPollComplete(null, null);
            }
        }
    }




    /**
     * Class to allow the user to submit a question for a session.
     */
    public static class SubmitArsQuestion extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog pd;
        private Context ctx;
        private String question;
        private String fmid;
        private String scheduleId;
        private ArsQuestionListener listener;
        private UnknownHostException connectionError;

        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Submitting Question"),
                    SyncEngine.localizeString(ctx, "Please wait..."), false);
        }

        public SubmitArsQuestion(Context ctx, String scheduleId, String question, ArsQuestionListener listener) {
            this.ctx = ctx;
            this.question = question;
            this.scheduleId = scheduleId;
            this.fmid = SyncEngine.getFmid(ctx);
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Make web service call.
                String url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx)
                        + "/ars_ask_question?fmid=" + fmid + "&schedule_id=" + scheduleId + "&question="
                        + Uri.encode(question, "utf-8").replace("%2B", "%20");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod("POST");
                connection.connect();

                // Read response.
                StringBuilder stringBuilder = new StringBuilder();
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String responseString = stringBuilder.toString();

                return new JSONObject(responseString);

            } catch (UnknownHostException e) {
                connectionError = e;
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject details) {

            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                // Handle errors.
                if (connectionError != null || details == null || ! details.optBoolean("success", false)) {
                    showArsConnectionError(ctx);
                } else {
                    Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedQuestionConfirmation",
                            "Your question has been received."), Toast.LENGTH_SHORT).show();

                    // The listener is optional and runs only after the confirmation toast.
                    if (listener != null) {
                        listener.onQuestionReceived();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }



    /**
     * Class to allow the user to submit an answer to a multiple choice question.
     */
    public static class SubmitArsResponse extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Same lifecycle as in SubmitArsQuestion: shown before the request and dismissed when it
         * finishes.
         */
        ProgressDialog pd;
        private Context ctx;
        private String questionId;
        private String response;
        private String fmid;
        private UnknownHostException connectionError;

        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Submitting Answer"),
                    SyncEngine.localizeString(ctx, "Please wait..."), false);
        }

        public SubmitArsResponse(Context ctx, String questionId, String response) {
            this.ctx = ctx;
            this.response = response;
            this.questionId = questionId;
            this.fmid = SyncEngine.getFmid(ctx);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Make web service call.
                String url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ars_submit?fmid=" + fmid + "&id=" + questionId + "&response=" + response;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod("POST");
                connection.connect();

                // Read response.
                StringBuilder stringBuilder = new StringBuilder();
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String responseString = stringBuilder.toString();

                return new JSONObject(responseString);

            } catch (UnknownHostException e) {
                connectionError = e;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject details) {
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                // Handle errors.
                if (connectionError != null || details == null || ! details.optBoolean("success", false)) {
                    showArsConnectionError(ctx);
                } else {
                    Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedAnswerConfirmation",
                            "Your answer has been received. You may change your answer while the question remains open."),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }

}
