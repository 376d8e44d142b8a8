/*
 * Builds a compose screen for a message to friends. onActivityCreated reads the recipient ids from
 * the arguments, resolves their names from the friends table for the "To" line and wires the Send
 * button. send() checks the input, then posts JSON through postMessage off the main thread. Back
 * on the main thread it either shows a connection error, or logs the action, shows a toast and
 * closes the screen. close() picks the way back from the arguments and from whether the
 * message-center bar was built.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.test_show.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a message to one or more friends ("id" or "ids"), optionally with a "subject" and a
 * prefilled "message" (a shared link). It sits in the message center menu unless "inSidebar" is
 * false. The message goes to the show server, which delivers it into the recipients' messages.
 */
public class SendMessageFragment extends TimedFragment {
    public static final String TAG = "SendMessageFragment";

    /**
     * Set only when the screen sits in the message-center sidebar; close() uses its presence to
     * decide how to leave.
     */
    private MessageCenterNav messageCenterNav;
    /**
     * Server ids of the recipients, filled once in onActivityCreated and then read by the name
     * lookup, the send task and the action log.
     */
    private List<String> recipients;
    private EditText subject;
    private EditText body;

    public SendMessageFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.send_message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Send Message");
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        recipients = new ArrayList<>();
        // "ids" wins over "id"; the caller must store a serializable List<String> under "ids" for
        // this cast to hold.
        if (args.containsKey("ids")) {
            recipients.addAll((List<String>) args.getSerializable("ids"));
        } else if (args.getString("id") != null) {
            recipients.add(args.getString("id"));
        }
        // One title serves both the sidebar nav bar and, outside the sidebar, the action bar.
        String title = SyncEngine.localizeString(activity, "New Message");
        if (args.getBoolean("inSidebar", true)) {
            messageCenterNav = new MessageCenterNav(this, findViewById(R.id.message_center_navbar), title, false);
        } else {
            // Outside the sidebar the nav bar view is hidden and messageCenterNav stays null.
            findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
            setActionBarTitle(title);
        }
        ((TextView) findViewById(R.id.send_to)).setText(SyncEngine.localizeString(activity, "To") + ": " + recipientNames());
        subject = (EditText) findViewById(R.id.send_subject);
        subject.setHint(SyncEngine.localizeString(activity, "Subject"));
        subject.setText(args.getString("subject", ""));
        body = (EditText) findViewById(R.id.send_body);
        body.setHint(SyncEngine.localizeString(activity, "Message"));
        body.setText(args.getString("message", ""));
        Button send = (Button) findViewById(R.id.send_button);
        send.setText(SyncEngine.localizeString(activity, "Send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Joins display names with ", ". An id with no friends row is shown as the id itself, e.g. two
     * ids where only the first is a friend give "Ann Lee, 12345".
     */
    private String recipientNames() {
        StringBuilder names = new StringBuilder();
        for (String id : recipients) {
            String name = id;
            Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[]{id});
            if (c.moveToFirst()) {
                // Null name columns become empty strings, so the join never prints "null"; trim
                // removes the space left when one part is empty.
                name = (c.isNull(0) ? "" : c.getString(0)) + " " + (c.isNull(1) ? "" : c.getString(1));
            }
            c.close();
            // The separator is written only after the first name.
            names.append(names.length() > 0 ? ", " : "").append(name.trim());
        }
        return names.toString();
    }

    private void send() {
        final String text = body.getText().toString().trim();
        // Blank text (after trimming) or no recipients stops here with a toast, so the server is
        // never called with an empty message.
        if (text.length() == 0 || recipients.isEmpty()) {
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Please enter a message."), Toast.LENGTH_SHORT).show();
            return;
        }
        final String subjectText = subject.getText().toString().trim();
        // The keyboard is hidden and the progress dialog shown before the task starts;
        // onPostExecute dismisses the dialog on both outcomes.
        hideKeyboard();
        showProgressDialog();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a background thread; the trimmed subject and body were captured on the
                // main thread before the task started.
                return postMessage(activity, recipients, subjectText, text);
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                dismissProgressDialog();
                if (!sent) {
                    ConnectivityCheck.showConnectionError(activity,
                            SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"),
                            SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), false, false);
                    // On failure the screen stays open with its text, so the user can try again.
                    return;
                }
                // The logged value is the recipient count, e.g. "3" for three friends.
                UserDatabase.logAction(activity, "Message Sent", Integer.toString(recipients.size()));
                Toast.makeText(activity, SyncEngine.localizeString(activity, "Message Sent"), Toast.LENGTH_SHORT).show();
                close();
            }
        }.execute();
    }

    /** POST {server}/{show}/android/sendMessage; true when the server answers success. */
    static boolean postMessage(android.content.Context ctx, List<String> to, String subject, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("to", new JSONArray(to));
            json.put("subject", subject);
            json.put("message", message);
            // fmid and secure_id travel in the query string; the JSON body carries only to,
            // subject and message.
            HttpURLConnection conn = (HttpURLConnection) new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx)
                    + "/android/sendMessage?fmid=" + SyncEngine.getFmid(ctx) + "&secure_id=" + SyncEngine.getSecureId(ctx)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 counts as failure without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream response = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                response.write(buffer, 0, n);
            }
            in.close();
            // Success needs a JSON body whose "success" is true; a missing key reads as false, and
            // any exception above (network or JSON) also yields false.
            return new JSONObject(response.toString("UTF-8")).optBoolean("success", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void close() {
        Bundle args = getArguments();
        // A caller that stored "initialFragmentIndex" is popped back to that pane, which can close
        // several panes at once; otherwise the sidebar nav goes back, otherwise only this pane is
        // popped.
        if (args != null && args.containsKey("initialFragmentIndex")) {
            popBackTo(args.getInt("initialFragmentIndex"));
        } else if (messageCenterNav != null) {
            messageCenterNav.back(true);
        } else {
            popLastFragment();
        }
    }
}
