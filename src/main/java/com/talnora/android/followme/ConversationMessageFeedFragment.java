/*
 * Shows one conversation's message feed in a WebView built from a template, lets the user post
 * comments, and keeps the feed current by polling. onActivityCreated reads the poll interval,
 * creates the PollTimer and starts a task that fills the template off the main thread; that task
 * then loads the HTML and downloads page 1 for the "ga_id" argument. Posting from the keyboard or
 * the action-bar item is allowed only after an optional online-profile login and a filled-out,
 * published profile. After a post, the timer switches to a faster callback for a limited number of
 * polls and then returns to the normal interval. Results arrive through two FeedListener classes
 * that append elements through GlobalActivityFeedInterface, and custom URLs clicked in the page
 * trigger load-more, flagging and hashtag search.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Sync.ConversationMessagesFeedManager;
import com.talnora.android.followme.Sync.FeedListener;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.PollTimer;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;

import java.util.List;

import org.json.JSONObject;

public class ConversationMessageFeedFragment extends FMTemplateFragment {

    public static final String TAG = "ConversationMessageFeedFragment";
    public static final String CAPTION_CONTEXT = "ConversationMessageFeed";
    public static final String CONVERSATION_FEED_SCHEME = "conversationmessagefeed";

    /**
     * Entry limit passed with every feed download, whether for the first page, load-more or a
     * poll.
     */
    private static final int FEED_PAGE_ENTRY_LIMIT = 100;

    private GlobalActivityFeedInterface activityFeedInterface;

    /**
     * Cleared by the first StandardSyncCallback that succeeds or returns any items. Until then, a
     * failed load shows an error dialog that leaves the fragment.
     */
    private boolean firstLoad = true;
    /**
     * Reset to 1 each time the template loads. loadMore raises it only after connectivity is
     * confirmed.
     */
    private int currentPage = 1;
    private String globalActivityId;
    private TextView post;
    /**
     * Number of fast polls left after a post. beginUpdatePolling sets it and commentCallback
     * counts it down.
     */
    private int pollCount = 0;
    /**
     * Normal poll interval in milliseconds. For example, the default feature value of 60 seconds
     * gives 60000.
     */
    long pollDelay;

    /**
     * A single timer shared by both callbacks. reset swaps which callback runs and at what delay.
     */
    private PollTimer commentRefreshTimer;

    /**
     * Runs at the normal interval and re-fetches page 1.
     */
    PollTimer.Callback refreshCallback = new PollTimer.Callback() {

        @Override
        public void onPoll() {
            updateFeed();
        }
    };

    /**
     * Runs at the short post-comment interval. With the defaults of 6 polls every 5 seconds, the
     * sixth poll brings pollCount to 0, and the timer is reset to refreshCallback at pollDelay.
     */
    PollTimer.Callback commentCallback = new PollTimer.Callback() {

        @Override
        public void onPoll() {
            updateFeed();
            pollCount--;

            if (pollCount < 1) {
                commentRefreshTimer.reset(refreshCallback, pollDelay);
            }
        }
    };

    /**
     * Marks this fragment as not belonging to the left pane and sets its tag for the fragment
     * manager.
     */
    public ConversationMessageFeedFragment() {
        super();
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Conversation Feed");
        // The feature value is in seconds and is multiplied by 1000 because PollTimer is given
        // milliseconds here.
        pollDelay = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60) * 1000;
        // The timer must exist here, because onResume starts it and the fragment lifecycle calls
        // onResume after onActivityCreated.
        commentRefreshTimer = new PollTimer(refreshCallback, pollDelay);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while the fragment is resumed. onPause stops it again.
        commentRefreshTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        commentRefreshTimer.stop();
    }

    /**
     * Prompt shown when online-profile login is required but the user is not logged in. The
     * positive button starts the login, OK only closes the dialog, and the dialog cannot be
     * cancelled with back.
     */
    private void showOPLDialog() {
        new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Login"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoOPLPostingPrompt", "You must be logged in to use this feature."))
                .setPositiveButton(SyncEngine.localizeString(activity, "Online Profile Login"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OPLFragment.onlineProfileLogin(activity, ConversationMessageFeedFragment.this);
                    }
                }).setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Prompt shown when the profile is not both filled out and published. The positive button
     * opens MyProfileFragment.
     */
    private void showLikeCommentDialog() {
        new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Login"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoProfileLikeCommentPrompt", "To like or comment, you must have a completed and published profile"))
                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFragment(new MyProfileFragment());
                    }
                }).setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK
                    }
                }).setCancelable(false).create().show();
    }

    private void showProfileDialog() {
        new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoProfilePostingPrompt", "To post, you must have a completed and published profile. Tap My Profile to update your profile."))
                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFragment(new MyProfileFragment());
                    }
                }).setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK
                    }
                }).setCancelable(false).create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState, int defaultTemplate) {
        // The superclass is given the conversation layout in place of defaultTemplate.
        View layout = super.onCreateView(inflater, parent, savedInstanceState, R.layout.webview_conversation);
        EditText addComment = (EditText) layout.findViewById(R.id.add_comment);
        // The focus and send listeners are attached only if the layout contains the comment field.
        if(addComment != null) {
            addComment.setOnFocusChangeListener(new View.OnFocusChangeListener(){

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus only shows the matching prompt. It does not block focus or
                    // typing.
                    if(hasFocus) {
                        if(SyncEngine.isFeatureEnabled(activity, "gafOPLrequired", false))
                        {
                            if(! SyncEngine.isLoggedInToOpl(activity)){
                                showOPLDialog();
                            }
                            else if(! isProfileFilledOut()) {
                                showLikeCommentDialog();
                            }
                        }
                        else if(! isProfileFilledOut()) {
                            showLikeCommentDialog();
                        }
                    }
                }
            });
            addComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Stays false when a prompt is shown, so the send action is not reported as
                    // consumed. It becomes true once the checks pass, even when the text is empty.
                    boolean doneAction = false;
                    if(actionId == EditorInfo.IME_ACTION_SEND) {
                        if(SyncEngine.isFeatureEnabled(activity, "gafOPLrequired", false))
                        {
                            if(! SyncEngine.isLoggedInToOpl(activity)){
                                showOPLDialog();
                            }
                            else if(! isProfileFilledOut()) {
                                showLikeCommentDialog();
                            }
                            else {
                                doneAction = true;
                                String comment = addComment.getText().toString();
                                // Only the length is checked, so whitespace-only text is still
                                // posted.
                                if(comment.length() > 0) {
                                    // The order matters: the comment is stored through
                                    // UserDatabase, a background sync is started, and then fast
                                    // polling begins so the new comment appears in the feed soon
                                    // after.
                                    UserDatabase.gafPostAddComment(activity, globalActivityId, comment);
                                    SyncEngine.backgroundUpdateUserInformation(activity, null);
                                    beginUpdatePolling();
                                    addComment.setText("");
                                    hideKeyboard();
                                }
                            }
                        }
                        else if(! isProfileFilledOut()) {
                            showLikeCommentDialog();
                        }
                        else{
                            doneAction = true;
                            String comment = addComment.getText().toString();
                            if(comment.length() > 0) {
                                UserDatabase.gafPostAddComment(activity, globalActivityId, comment);
                                SyncEngine.backgroundUpdateUserInformation(activity, null);
                                beginUpdatePolling();
                                addComment.setText("");
                                hideKeyboard();
                            }
                        }
                    }
                    return doneAction;
                }
            });
        }
        return layout;
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // A new Post view is created every time the menu is populated, and the field keeps the
        // latest one.
        post = new TextView(activity);
        post.setClickable(true);
        post.setText(SyncEngine.localizeString(activity, "Post"));
        post.setTextColor(Color.WHITE);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(SyncEngine.isFeatureEnabled(activity, "gafOPLrequired", false))
                {
                    if(! SyncEngine.isLoggedInToOpl(activity)){
                        showOPLDialog();
                    }
                    else if(! isProfileFilledOut()) {
                        showLikeCommentDialog();
                    }
                    else {
                        // The comment field is looked up when the item is clicked rather than kept
                        // from onCreateView.
                        EditText addComment = (EditText)findViewById(R.id.add_comment);
                        String comment = addComment.getText().toString();

                        if(comment.length() > 0) {
                            UserDatabase.gafPostAddComment(activity, globalActivityId, comment);
                            SyncEngine.backgroundUpdateUserInformation(activity, null);
                            // Unlike the keyboard path, this path also sends a local
                            // "GafCommentUpdated" broadcast to receivers inside the app.
                            Intent intent = new Intent("GafCommentUpdated");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            beginUpdatePolling();
                            addComment.setText("");
                            hideKeyboard();
                        }
                    }
                }
                else if(! isProfileFilledOut()) {
                    showLikeCommentDialog();
                }
                else {
                    EditText addComment = (EditText)findViewById(R.id.add_comment);
                    String comment = addComment.getText().toString();

                    if(comment.length() > 0) {
                        UserDatabase.gafPostAddComment(activity, globalActivityId, comment);
                        SyncEngine.backgroundUpdateUserInformation(activity, null);
                        Intent intent = new Intent("GafCommentUpdated");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        beginUpdatePolling();
                        addComment.setText("");
                        hideKeyboard();
                    }
                }
            }
        });
        menuItems.add(post);
    }

    private void init() {
        new InitializeTemplateTask().execute();
    }

    @Override
    protected void onLoadFinished(WebView wv, String url) {
        // Tells the feed interface that the page has finished loading.
        activityFeedInterface.setTemplateLoaded(activity);
    }

    /**
     * doInBackground fills the template and creates the feed interface. onPostExecute then loads
     * the HTML on the main thread and starts the first download.
     */
    class InitializeTemplateTask extends AsyncTask<Void, Void, String> {
        Template tpl;

        @Override
        public void onPostExecute(String html) {
            // The view can be gone if the fragment is torn down before the task finishes.
            if(webView == null) return;

            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // The page's scripts can reach GenericJavascriptInterface under the name "Android".
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

            currentPage = 1;

            Bundle bundle = getArguments();
            // Without a "ga_id" argument nothing is downloaded, and globalActivityId stays unset
            // for later polls and posts.
            if(bundle != null && bundle.containsKey("ga_id")) {
                globalActivityId = bundle.getString("ga_id");
                ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, currentPage, FEED_PAGE_ENTRY_LIMIT, true, null, new StandardSyncCallback());
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Conversation Feed", "Conversation Feed", "ConversationMessageFeed"));
            tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "conversation_feed", null);
            tpl.assign("LOADMORECALLBACK", CONVERSATION_FEED_SCHEME + "://loadMore");
            // The flag is set only when both features are enabled. Otherwise the placeholder is
            // left unassigned.
            if(SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", false) && SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
                tpl.assign("GAFCONVERSATIONSENABLED", "true");
            }

            // The abbreviation is used when it is not null and the slug otherwise. Either way it
            // is given a "://" suffix.
            String fullUriScheme = SyncEngine.abbreviation(activity) != null ? SyncEngine.abbreviation(activity) : SyncEngine.slug(activity);
            tpl.assign("FULLURISCHEME", fullUriScheme + "://");
            // The interface is assigned here, before onPostExecute starts any download, so the
            // feed callbacks and onLoadFinished can use it.
            activityFeedInterface = new GlobalActivityFeedInterface(activity, webView);
            return finishParsingTemplate(tpl);
        }
    }

    class StandardSyncCallback implements FeedListener {
        @Override
        public void feedUpdated(boolean success, int latestPage, List<JSONObject> newItems) {
            // The error dialog appears only when the first load both fails and returns no items. A
            // failed load that still returns items counts as loaded.
            if(firstLoad) {
                if(success || newItems.size() >= 1) {
                    firstLoad = false;
                }
                else {
                    showFeedSyncErrorDialog();
                }
            }

            // All three conditions must hold for the link to show. For example, a successful
            // result with latestPage 1 hides it.
            if(success && latestPage >= 2 && newItems.size() >= 1) {
                activityFeedInterface.showLoadMore();
            }
            else {
                activityFeedInterface.hideLoadMore();
            }

            // Each element is passed the getMdsId value, or the getFmid value when that is null or
            // empty.
            String profilePicUrl = SyncEngine.getMdsId(activity);
            if(profilePicUrl == null || profilePicUrl.isEmpty()) {
                profilePicUrl = SyncEngine.getFmid(activity);
            }
            for(JSONObject json : newItems) {
                activityFeedInterface.addConversationElement(json.toString(), profilePicUrl);
            }
            // The overlay is hidden whatever the result, which ends the overlay that loadMore
            // shows.
            activityFeedInterface.hideOverlay();
        }
    }

    /**
     * Used for polls: items are added only on success, and neither the load-more link nor
     * firstLoad is touched.
     */
    class UpdateSyncCallback implements FeedListener {
        @Override
        public void feedUpdated(boolean success, int latestPage, List<JSONObject> newItems) {
            if(success && newItems.size() > 0) {
                String profilePicUrl = SyncEngine.getMdsId(activity);
                if(profilePicUrl == null || profilePicUrl.isEmpty()) {
                    profilePicUrl = SyncEngine.getFmid(activity);
                }
                for(JSONObject json : newItems) {
                    activityFeedInterface.addConversationElement(json.toString(), profilePicUrl);
                }
            }
            activityFeedInterface.hideOverlay();
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView wv, String str) {
        Uri uri = Uri.parse(str);
        // Any URL with this scheme is consumed, even when its host is not loadMore.
        if(CONVERSATION_FEED_SCHEME.equals(uri.getScheme())) {
            String handler = uri.getHost();
            if("loadMore".equals(handler)) {
                loadMore();
            }
            return true;
        }
        else if("flagMessage".equals(uri.getHost())) {
            return flagMessageUriHandler(uri);
        }
        else if("hashtagGASearch".equals(uri.getHost())) {
            return hashtagGASearchUriHandler(uri);
        }
        else {
            // Any other URL is left to the superclass to handle.
            return super.shouldOverrideUrlLoading(wv, str);
        }
    }

    private void loadMore() {
        // The page counter goes up only once connected, so an offline attempt asks for the same
        // page next time.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                // StandardSyncCallback hides this overlay when the page arrives.
                activityFeedInterface.showOverlay();

                currentPage++;
                ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, currentPage, FEED_PAGE_ENTRY_LIMIT, false, null, new StandardSyncCallback());
            }
        });
    }

    private void updateFeed() {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
                // Captured Wi-Fi is treated like being offline, so that poll does nothing.
                if(connected && ! capturedWifi) {
                    // A poll always asks for page 1 and appends whatever UpdateSyncCallback
                    // receives.
                    ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, 1, FEED_PAGE_ENTRY_LIMIT, false, null, new UpdateSyncCallback());
                }
            }
        });
    }

    private boolean isProfileFilledOut() {
        boolean profileFilled = MyProfileRepository.profileFilledOut(activity);
        boolean profilePublished = MyProfileRepository.isProfilePublished(activity);

        // Posting and commenting require the profile to be both filled out and published.
        return profileFilled && profilePublished;
    }

    private void showFeedSyncErrorDialog() {
        new AlertDialog.Builder(activity).setMessage(SyncEngine.localizeString(activity, "gafUnableToLoadFeed"))
                .setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping OK removes this fragment, so a feed that failed to load is left
                        // entirely.
                        popLastFragment();
                    }
                }).create().show();
    }

    private void beginUpdatePolling() {
        // With the default of 6, six fast polls follow a post. The count is set before
        // connectivity is known.
        pollCount = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollQuantity", 6);
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean capturedWifi) {

                String commentMessage = null;
                if(connected && !capturedWifi) {
                    commentMessage = SyncEngine.localizeString(activity, "Your comment will appear in the feed shortly.", "Your comment will appear in the feed shortly.", "ConversationMessageFeed");
                    // The default of 5 seconds gives a 5000 ms delay between fast polls.
                    int delay = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5);
                    delay = 1000 * delay;
                    commentRefreshTimer.reset(commentCallback, delay);
                } else {
                    // When offline, the timer is not touched, so normal polling continues.
                    commentMessage = SyncEngine.localizeString(activity, "Your comment will be sent as soon as you reconnect to the internet.", "Your comment will be sent as soon as you reconnect to the internet.", "ConversationMessageFeed");
                }
                Toast.makeText(activity, commentMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always returns true so the WebView does not navigate. Flagging proceeds only after
     * connectivity is confirmed and the user agrees in the dialog.
     */
    private boolean flagMessageUriHandler(final Uri uri) {

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                UserDatabase.logAction(activity, "Flagging GAF Post", "Conversation Feed", uri.getQueryParameter("mds_id"));
                new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Flag message"))
                        .setMessage(SyncEngine.localizeString(activity, "flagGAFMessage"))
                        .setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    public Void doInBackground(Void... voids) {
                                        // Android's Uri returns null for a query parameter that is
                                        // not present.
                                        String mdsId = uri.getQueryParameter("mds_id");
                                        UserDatabase.gafPostFlagPost(activity, mdsId);
                                        // The flagged element is removed from the page right after
                                        // the flag is stored, and the background sync runs once
                                        // that work is done.
                                        activityFeedInterface.removeConversationElement(mdsId);
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void v){
                                        SyncEngine.backgroundUpdateUserInformation(activity, null);
                                    }
                                }.execute();
                            }
                        }).setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // just hide the dialog
                            }
                        }).setCancelable(false).create().show();
            }
        });
        return true;
    }

    /**
     * Opens GlobalActivityFeedFragment with the link's "query" parameter as its search argument.
     * Returns true so the WebView itself does not navigate.
     */
    private boolean hashtagGASearchUriHandler(final Uri uri) {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                UserDatabase.logAction(activity, "Sharing GAF Post", "Conversation Feed");
                Bundle bundle = new Bundle();
                bundle.putString("query", uri.getQueryParameter("query"));
                GlobalActivityFeedFragment frag = new GlobalActivityFeedFragment();
                frag.setArguments(bundle);
                PanesURILauncher.launchFragment(activity, frag, null);
            }
        });
        return true;
    }
}
