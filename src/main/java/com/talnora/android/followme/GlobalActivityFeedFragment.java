/*
 * Shows the event's global activity feed in a WebView built from a template. It also lets the user
 * post comments and photos, like, flag, share, search hashtags and open attendees from links in
 * the page. In onActivityCreated, a local broadcast receiver is registered, the poll timer is
 * built and InitializeTemplateTask runs: it fills the template in the background, then loads the
 * HTML and requests page 1. Download results reach StandardSyncCallback or UpdateSyncCallback,
 * which push each JSON entry into the shared activityFeedInterface bridge. Polling runs only
 * between onResume and onPause. After a post, the timer switches to postCallback for a burst of
 * faster polls and then returns to refreshCallback.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.Sync.GlobalActivitiesFeedManager;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.PollTimer;
import com.talnora.android.followme.attendee.PeopleListFragment;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GlobalActivityFeedFragment extends FMTemplateFragment {
    /**
     * TAG becomes fragmentTag in the constructor.
     */
    public static final String TAG                = "GlobalActivityFeedFragment";
    public static final String CAPTION_CONTEXT    = "GlobalActivityFeed";
    /**
     * Action name the local broadcast receiver listens for. A broadcast with it only marks the
     * feed for a reload on the next onResume.
     */
    public static final String COMMENT_UPDATED    = "GafCommentUpdated";

    private static final String GLOBAL_ACTIVITY_SCHEME = "globalactivityfeed";
    /**
     * Preview edge length in dp, turned into pixels with Graphics.dpToPx before the thumbnail is
     * made for the caption dialog.
     */
    private static final int PHOTO_PREVIEW_SIZE     = 80;
    /**
     * Entries asked for per page by the first load and by load-more requests. Background polls use
     * the globalActivityPollLimit feature value instead.
     */
    private static final int FEED_PAGE_ENTRY_LIMIT  = 100;

    /**
     * Non-null while a caption dialog is open. captionPicture refuses to build a second one until
     * this is cleared.
     */
    private AlertDialog captionPictureDialog;

    /**
     * Built in InitializeTemplateTask around the current webView. The sync callbacks and the link
     * handlers use it to add, remove or toggle items, show or hide the overlay, and switch the
     * load-more control.
     */
    private GlobalActivityFeedInterface activityFeedInterface;
    
    /**
     * Timer shared by both poll callbacks. beginPostUpdatePolling and postCallback swap which
     * callback it runs and how often.
     */
    private PollTimer feedRefreshTimer;
    /**
     * Normal poll interval in milliseconds: the globalActivityPollTime feature in seconds times
     * 1000. The default of 60 gives 60000 ms.
     */
    long pollDelay;
    /**
     * Stays true until a feed result either succeeds or carries entries, so only the first load
     * can raise the error dialog.
     */
    private boolean firstLoad = true;

    Template tpl;
    boolean reload = false;
    /**
     * Page number for refreshFeed. It is reset to 1 on each template load and raised by loadMore.
     */
    private int currentPage = 1;
    /**
     * Fast polls still due after a post. It is set in beginPostUpdatePolling and counted down by
     * postCallback.
     */
    private int pollCount = 0;
    /**
     * Extra query text built from the fragment arguments and passed with every download request,
     * including polls.
     */
    private String uriParams;

    /**
     * Set by the broadcast receiver and consumed once in onResume.
     */
    boolean refresh = false;

    /**
     * Temp file the camera app writes into. It must survive from takePic until onActivityResult so
     * onTakePic can build a URI for the same file.
     */
    File sharedImage = null;
    Date last = null;

    /**
     * Regular poll: each tick pulls the newest entries.
     */
    PollTimer.Callback refreshCallback = new PollTimer.Callback() {
        @Override
        public void onPoll() {
            updateFeed();
        }
    };

    /**
     * Post-follow-up poll. Each tick pulls new entries and counts down pollCount; when it drops
     * below 1, the timer goes back to the normal callback. With the defaults, 6 ticks at 5 s cover
     * about 30 s of fast polling before returning to one poll every 60 s.
     */
    PollTimer.Callback postCallback = new PollTimer.Callback() {
        @Override
        public void onPoll() {
            updateFeed();
            pollCount--;

            if (pollCount < 1) {
                // Restores the regular callback at the field pollDelay, which
                // beginPostUpdatePolling never changes because it uses a local of the same name.
                feedRefreshTimer.reset(refreshCallback, pollDelay);
            }
        }
    };

    public GlobalActivityFeedFragment() {
        fragmentTag = TAG;
        // Marks this fragment as not being a left-pane fragment for the base class.
        this.leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Global Activity Feed");

		// Paired with the unregister call in onDestroy. Both use this.activity, so the receiver
		// lives from here until the fragment is destroyed.
		LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver, new IntentFilter(COMMENT_UPDATED));

        // Feature value is in seconds, so it is scaled to milliseconds for PollTimer.
        pollDelay = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60) * 1000;
        // The timer is only built here, not started. onResume starts it, and onActivityCreated
        // runs before onResume in the fragment lifecycle, so the field is set by then.
        feedRefreshTimer = new PollTimer(refreshCallback, pollDelay);

        // Template filling and the first download both happen inside the async task started here.
        this.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A comment-updated broadcast that arrived while the fragment was paused is acted on here.
        // The flag is cleared first so the reload happens once per broadcast batch.
        if(this.refresh) {
            this.refresh = false;
            this.refreshFeed();
        }
        // Started on every resume and stopped in onPause, so feed polling only happens while the
        // fragment is in the foreground.
        this.feedRefreshTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.feedRefreshTimer.stop();
    }

    private void init() {
        new InitializeTemplateTask().execute();
    }

    /**
     * Splits setup in two. doInBackground fills the template values and builds the HTML;
     * onPostExecute, on the UI thread, loads it into the WebView and requests page 1.
     */
    class InitializeTemplateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Global Activity", "Global Activity", "GlobalActivityFeed"));
            // A missing template ends the task with null, and onPostExecute then loads nothing and
            // sends no request.
            tpl = FMTemplateTheme.getTemplate(activity, "GlobalActivityFeed", "global_activity_feed", null, false);

            if(tpl == null) {
                return null;
            }

            // The page calls this link for "load more", and shouldOverrideUrlLoading routes it to
            // loadMore.
            tpl.assign("LOADMORECALLBACK", GLOBAL_ACTIVITY_SCHEME + "://loadMore");

            // The variable is assigned only when the feature is on, so the template sees it as
            // unset otherwise.
            if(SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", false)) {
                tpl.assign("GAFCONVERSATIONSENABLED", "true");
            }

            AttendeeData user = MyProfileRepository.getAttendeeData(activity);
            // USERNAME is always assigned, as an empty string when there is no profile data, so
            // the template never meets an unset user name.
            if(user != null) {
                tpl.assign("USERNAME", user.name);
            }
            else
                tpl.assign("USERNAME", "");

            String userId =
               SyncEngine.getMdsId(activity);

            // The MDS id is preferred, and the fmid is used when that id is null or empty.
            if (userId == null || userId.isEmpty())
               userId = SyncEngine.getFmid(activity);

            tpl.assign("USERID", userId);

            tpl.assign("Likes", SyncEngine.localizeString(activity, "Likes"));

            String fullScheme = (SyncEngine.abbreviation(activity) != null) ? SyncEngine.abbreviation(activity) : SyncEngine.slug(activity);
            fullScheme += "://";
            tpl.assign("FULLURISCHEME", fullScheme);

            activityFeedInterface = new GlobalActivityFeedInterface(activity, webView);
            // Each template load starts the bridge with no items, before any download result can
            // add entries.
            activityFeedInterface.clearItems();

            return finishParsingTemplate(tpl);
        }

        @Override
        public void onPostExecute(String parsedHtml) {
            // The view may be gone by the time the task ends, and a null result means the template
            // was missing. In both cases nothing is loaded.
            if(webView == null || parsedHtml == null) {
                return;
            }
            
            webView.loadDataWithBaseURL(null, parsedHtml, "text/html", "UTF-8", null);
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
            // Paging and filter text are rebuilt from scratch on every template load, so loadMore
            // counts from page 1 again.
            currentPage = 1;
            uriParams = new String();

            Bundle args = getArguments();
            // Arguments come from hashtag search (query) or from elsewhere (ga_id). A query of
            // "expo" makes uriParams "&query=expo". Both keys present gives
            // "&query=...&ga_id=...".
            if(args != null){
                if(args.containsKey("query")) {
                    uriParams += "&query=" + args.getString("query");
                }
                if(args.containsKey("ga_id")) {
                    uriParams += "&ga_id=" + args.getString("ga_id");
                }
            }

            // First request: page 1 with FEED_PAGE_ENTRY_LIMIT entries and the flag set to true.
            // Later page requests pass false. The result goes to StandardSyncCallback.
            GlobalActivitiesFeedManager.downloadGlobalActivities(activity, currentPage, FEED_PAGE_ENTRY_LIMIT, true, uriParams, null, new StandardSyncCallback());
        }
    }

    @Override
    protected void onLoadFinished(WebView view, String url) {
        // Tells the bridge the page has finished loading in the WebView.
        activityFeedInterface.setTemplateLoaded(activity);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        // The Post button exists only while gafUserPostingEnabled is on (default on). Clicking it
        // needs a filled-out, published profile before the post menu opens.
        if(SyncEngine.isFeatureEnabled(activity, "gafUserPostingEnabled", true)) {
            TextView postButton = new TextView(activity);
            postButton.setClickable(true);
            postButton.setText(SyncEngine.localizeString(activity, "Post"));
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isProfileFilledOut()) {
                        showProfileDialog();
                    }
                    else {
                        showPostDialog();
                    }
                }
            });
            items.add(postButton);
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        // Routing is by scheme first, then by host, and the order of the checks below decides
        // which handler wins.
        Uri uri = Uri.parse(urlString);

        // Every URL with this scheme is consumed, even with an unknown host. Only the loadMore
        // host does anything.
        if(GLOBAL_ACTIVITY_SCHEME.equals(uri.getScheme())) {
            if("loadMore".equals(uri.getHost())) {
                loadMore();
            }
            return true;
        }

        // These hosts are handled only while conversations are enabled. When the feature is off,
        // such URLs fall through to the attendee check and then to the base class.
        if(SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", false)) {
            if ("conversation".equals(uri.getHost())) {
                return conversationUriHandler(uri);
            }
            if ("likeFeedItem".equals(uri.getHost())) {
                return likeFeedItemUriHandler(uri);
            }
            if ("likesList".equals(uri.getHost())) {
                return likesListUriHandler(uri);
            }
            if ("flagMessage".equals(uri.getHost())) {
                return flagMessageUriHandler(uri);
            }
            if ("hashtagGASearch".equals(uri.getHost())) {
                return hashtagGASearchUriHandler(uri);
            }
            if ("shareFeedItem".equals(uri.getHost())) {
                return shareFeedItemUriHandler(uri);
            }
        }

        // Attendee URI
        if (uri.getPathSegments().contains("attendee") || "attendee".equals(uri.getHost())) {
            HashMap<String, String> parameters = Links.getUriParameters(activity, uri);
            // The person key is overwritten with the attendee query value, which is null when the
            // URL has no such parameter.
            parameters.put("person", uri.getQueryParameter("attendee"));
            PanesURILauncher.launchFragment(activity, PersonDetailFragment.handlePersonAction(activity, parameters), null);
            return true;
        }

        // Any other URL gets the base fragment's default handling.
        return super.shouldOverrideUrlLoading(view, urlString);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery picks return the image URI in the result intent. A missing intent gives null,
        // and captionPicture then does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_PIC_REQUEST_CODE) {
            Uri originalUri = data != null ? data.getData(): null;
            onChoosePic(originalUri);
        } else if (resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.GLOBAL_ACTIVITY_TAKE_PICTURE) {
            // The camera result carries no URI to read, because the photo was written to
            // sharedImage through EXTRA_OUTPUT.
            onTakePic();
        }
    }

    /**
     * Builds the three-choice post menu. The tapped choice is found by comparing its localized
     * label, so if two labels localized to the same text, the earlier branch would win.
     */
    private void showPostDialog() {
        ArrayList<String> items = new ArrayList<String>();
        final String comment = SyncEngine.localizeString(activity, "Comment");
        final String choosePic = SyncEngine.localizeString(activity, "Choose Picture...");
        final String takePic = SyncEngine.localizeString(activity, "Take Picture...");

        items.add(comment);
        items.add(choosePic);
        items.add(takePic);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Post"));

        final String[] itemsArray = items.toArray(new String[items.size()]);

        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(comment.equals(itemsArray[which])) {
                    // The profile is checked again at the moment of choosing Comment, not only
                    // when the Post button was tapped.
                    if (!isProfileFilledOut()) {
                        showProfileDialog();
                    }
                    else {
                        comment();
                    }
                } else if (choosePic.equals(itemsArray[which])) {
                    // Choosing a picture needs the storage write permission. On denial the
                    // callback does nothing, so the menu just closes.
                    requestPermissions(SyncEngine.localizeString(activity, "storagePermissionRequested", "The external storage write permission is required for selecting photos."), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            choosePic();
                        }

                        @Override
                        public void onPermissionDenied() {}
                    }, true);
                } else if (takePic.equals(itemsArray[which])) {
                    // Taking a picture needs both camera and storage permissions before takePic
                    // runs.
                    requestPermissions(SyncEngine.localizeString(activity, "cameraPermissionRequested", "The camera and external storage write permissions are required for taking photos."), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            takePic();
                        }

                        @Override
                        public void onPermissionDenied() {}
                    }, true);
                }
            }
        });
        builder.show();
    }

    private void showOPLDialog(){
        // Prompt used when likes require Online Profile Login. It cannot be cancelled by tapping
        // outside, so the user must pick login or OK.
        new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Login"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoOPLPostingPrompt", "You must be logged in to use this feature."))
                .setPositiveButton(SyncEngine.localizeString(activity, "Online Profile Login"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OPLFragment.onlineProfileLogin(activity, GlobalActivityFeedFragment.this);
                    }
                })
                .setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showLikeCommentDialog() {
        // Shown when liking is tried without a filled-out, published profile. The positive button
        // opens My Profile.
        new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Login"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoProfileLikeCommentPrompt", "To like or comment, you must have a completed and published profile"))
                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFragment(new MyProfileFragment());
                    }
                })
                .setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showProfileDialog() {
        // Same gate as the like prompt but worded for posting. It is reached from both the Post
        // button and the Comment choice.
        new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoProfilePostingPrompt", "To post, you must have a completed and published profile. Tap My Profile to update your profile."))
                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFragment(new MyProfileFragment());
                    }
                })
                .setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showFeedSyncErrorDialog() {
        // The only button pops this fragment, so a failed first load leaves the feed screen.
        new AlertDialog.Builder(activity)
            .setMessage(SyncEngine.localizeString(activity, "gafUnableToLoadFeed"))
            .setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popLastFragment();
                }
            })
            .create().show();
    }

    /**
     * Opens a text dialog for a plain comment. Saving runs in an AsyncTask, and the follow-up sync
     * and fast polling run after it finishes.
     */
    private void comment() {

        UserDatabase.logAction(activity, "Commenting","Global Activity Feed");
        LayoutInflater factory = LayoutInflater.from(activity);
        final View inputAlert = factory.inflate(R.layout.text_input_dialog_, null);

        final EditText comment = (EditText)inputAlert.findViewById(R.id.text_input);

        new AlertDialog.Builder(activity)
                .setView(inputAlert)
                .setPositiveButton(SyncEngine.localizeString(activity, "Post"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        new AsyncTask<Void,Void,Void>() {
                            String postText;
                            
                            @Override
                            protected void onPreExecute() {
                                // The EditText is read in onPreExecute, which runs on the UI
                                // thread, so doInBackground never touches the view.
                                postText = comment.getText().toString();
                            }
                            
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Empty text is not saved, but onPostExecute still runs the user
                                // sync, starts fast polling and shows the toast.
                                if(postText != null && postText.length() > 0) {
                                    UserDatabase.addUserGlobalActivityPost(activity, postText, null);
                                }
                                return null;
                            }
                            
                            @Override
                            protected void onPostExecute(Void param) {
                                // The post is first stored locally, then a background
                                // user-information update is requested, and fast polling then
                                // looks for it in the feed.
                                SyncEngine.backgroundUpdateUserInformation(activity, null);
                                beginPostUpdatePolling();
                            }
                        }.execute();
                        
                    }
                })
                .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setTitle(SyncEngine.localizeString(activity, "Enter a comment"))
                .show();
    }

    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    private static final int PICK_PIC_REQUEST_CODE = 1009;

    private void choosePic() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        UserDatabase.logAction(activity, "Choosing Photo", "Global Activity Feed");
        startActivityForResult(Intent.createChooser(intent,
                SyncEngine.localizeString(activity, "Select Picture")),
                PICK_PIC_REQUEST_CODE);
    }
    
    private void onChoosePic(Uri photoUri) {

        captionPicture(photoUri);
    }

    private void takePic() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The target file is created before the camera is launched. If this throws, the catch
            // below runs and no camera activity starts.
            sharedImage = Image.createTempImage(activity, "gafImage");

            Uri imageUri = Links.createFileUri(activity, sharedImage);
            // With EXTRA_OUTPUT the camera writes the full photo into this file, not into the
            // result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            UserDatabase.logAction(activity, "Taking Photo","Global Activity Feed");
            startActivityForResult(intent, FMPanesActivity.RequestCodes.GLOBAL_ACTIVITY_TAKE_PICTURE);
        }
        catch (Exception e) {
            // A failure before launch is only logged, so the user sees no message.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            UploadPicture.showPictureTooLargeToast(activity);
        }
    }

    private void onTakePic() {
        // A fresh URI is built from the same temp file that was handed to the camera.
        Uri photoUri = Links.createFileUri(activity, sharedImage);
        captionPicture(photoUri);
    }

    private void captionPicture(final Uri imageUri) {

        // Only one caption dialog can exist at a time. A second pick made while one is open is
        // ignored until the dialog is closed and the field is cleared.
        if(captionPictureDialog == null && imageUri != null){
            // The thumbnail is made at 80 dp in pixels and then passed through
            // Image.autoRotateBitmap. Any error or out-of-memory leaves photo null; the preview is
            // then hidden, but the dialog still opens and the upload still works.
            Bitmap photo = null;
            try {
                photo = Image.getThumbnail(activity, imageUri, Graphics.dpToPx(activity, PHOTO_PREVIEW_SIZE));
                photo = Image.autoRotateBitmap(activity, photo, imageUri);
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                photo = null;
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                photo = null;
            }

            //Arrange the dialog content
            LayoutInflater factory = LayoutInflater.from(activity);
            final View captionAlert = factory.inflate(R.layout.caption_photo, null);

            ImageView photoPreview = (ImageView)captionAlert.findViewById(R.id.photoPreviewIv);

            // Below the API level that Device.apiLevelCheck tests against KitKat, the preview view
            // draws in a software layer.
            if(!Device.apiLevelCheck(Build.VERSION_CODES.KITKAT))
                photoPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
            if(photo != null)
                photoPreview.setImageBitmap(photo);
            else
                photoPreview.setVisibility(View.GONE);

            final EditText photoCaption = (EditText)captionAlert.findViewById(R.id.photoCaptionEt);
            photoCaption.setHint(SyncEngine.localizeString(activity, "Caption"));

            captionPictureDialog = new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity,"Caption Picture"))
                    .setView(captionAlert)
                    .setPositiveButton(SyncEngine.localizeString(activity,"Upload"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caption is read before the dialog is dismissed.
                            // dismissCaptionDialog clears the field, so the next picked picture
                            // can open a new dialog.
                            String caption = photoCaption.getText().toString();
                            dismissCaptionDialog();
                            savePicPost(caption, imageUri);
                            // The post is saved and fast polling starts right away; savePicPost
                            // does not wait for either.
                            beginPostUpdatePolling();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            captionPictureDialog = null;
                        }
                    })
                    .create();

            //show the dialog
            captionPictureDialog.show();
        }
    }

    /**
     * Stores a picture post with its caption and image URI off the UI thread, then requests a
     * background user-information update. Fast polling is started by the caller, not here.
     */
    private void savePicPost(final String message, final Uri imageUri) {
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                UserDatabase.addUserGlobalActivityPost(activity, message, imageUri);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                SyncEngine.backgroundUpdateUserInformation(activity, null);
            }
        }.execute();
    }

    private void loadMore() {
        // The page counter only ever goes up here; it goes back to 1 only when the template is
        // loaded again. If this device has no connection, or it is on captured Wi-Fi, the
        // counter still goes up but no request is sent.
        currentPage++;
        // refreshFeed then asks for the raised page number. After two loadMore calls it requests
        // page 3, with 100 entries per page.
        refreshFeed();
    }

    private void refreshFeed() {

        // The connection check answers through a callback. Nothing is shown or sent until it
        // reports back.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			
			@Override
			public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
				// Downloads only happen on a connection that is not captured Wi-Fi. On captured Wi-Fi
				// the feed stays as it is and no message is shown.
				if(gotConnection && !capturedWifi) {
					
					// The overlay is shown only when a request is really sent.
					// StandardSyncCallback hides it when the result arrives.
					activityFeedInterface.showOverlay();
					
					// Requests currentPage with the page limit and the flag false. Results are
					// appended through StandardSyncCallback, which also decides whether load-more
					// stays visible.
					GlobalActivitiesFeedManager.downloadGlobalActivities(activity, currentPage, FEED_PAGE_ENTRY_LIMIT, false, uriParams, null, new StandardSyncCallback());
					
				}
			}
		});
        
    }

    // Polls the first page of the feed and adds any returned posts.
    private void updateFeed(){
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
                if (gotConnection && !capturedWifi) {

                    // Polls ask only for page 1, with globalActivityPollLimit entries (default 5).
                    // UpdateSyncCallback adds the results but leaves load-more and firstLoad
                    // alone.
                    int pageLimit = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollLimit", 5);
                    GlobalActivitiesFeedManager.downloadGlobalActivities(activity, 1, pageLimit, false, uriParams, null, new UpdateSyncCallback());

                }
            }
        });
    }

    /**
     * Dismisses the caption dialog only while it is showing, then clears the field so
     * captionPicture accepts the next image.
     */
    private synchronized void dismissCaptionDialog() {
        if(captionPictureDialog != null && captionPictureDialog.isShowing()){
            captionPictureDialog.dismiss();
            captionPictureDialog = null;
        }
    }

    private void beginPostUpdatePolling(){
        // The fast-poll budget is set before the connection check and even when offline. In that
        // case the timer is not switched, so the count is simply reset by the next post.
        pollCount = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollQuantity", 6);
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
                String alert;
                if (gotConnection && !capturedWifi) {
                    alert = SyncEngine.localizeString(activity, "Your post will appear in the feed shortly.","Your post will appear in the feed shortly.","GlobalActivityFeed");
                    // A local of the same name as the field keeps the normal interval intact. The
                    // default of 5 s becomes 5000 ms.
                    int pollDelay = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5) * 1000;
                    // The timer now runs postCallback at the fast interval until pollCount runs
                    // out.
                    feedRefreshTimer.reset(postCallback, pollDelay);

                } else {
                    // Offline or captured Wi-Fi: only the toast is shown, and the timer keeps its
                    // normal callback.
                    alert = SyncEngine.localizeString(activity, "Your post will be sent as soon as you reconnect to the internet.","Your post will be sent as soon as you reconnect to the internet.","GlobalActivityFeed");
                }
                Toast.makeText(activity, alert, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isProfileFilledOut(){
        boolean profileFilledOut = MyProfileRepository.profileFilledOut(activity);
        boolean profilePublished = MyProfileRepository.isProfilePublished(activity);

        // Both conditions must hold. A filled-out profile that is not published still counts as
        // incomplete.
        return (profileFilledOut && profilePublished);
    }

    /**
     * Opens the conversation view for the ga_id in the URL. There is no connection check, and true
     * is returned to consume the link.
     */
    private boolean conversationUriHandler(Uri uri){
            Bundle args = new Bundle();
            args.putString("ga_id", uri.getQueryParameter("ga_id"));
            ConversationMessageFeedFragment messageFeedFragment = new ConversationMessageFeedFragment();
            messageFeedFragment.setArguments(args);
            PanesURILauncher.launchFragment(activity, messageFeedFragment, null);

        return true;
    }

    private boolean flagMessageUriHandler(final Uri uri){
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
                // Flagging is offered only when online. Offline, the link is still consumed but
                // nothing happens.
                if (gotConnection && !capturedWifi) {
                    UserDatabase.logAction(activity, "Flagging GAF Post", "Global Activity Feed", uri.getQueryParameter("cm_id"));
                    new AlertDialog.Builder(activity)
                            .setTitle(SyncEngine.localizeString(activity, "Flag message"))
                            .setMessage(SyncEngine.localizeString(activity, "flagGAFMessage"))
                            .setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Flag the post and remove it from the feed
                                    new AsyncTask<Void, Void, Void>(){
                                        @Override
                                        protected Void doInBackground(Void... params){

                                            String flaggedPostCmId = uri.getQueryParameter("cm_id");

                                            // The flag is recorded and the post is removed from
                                            // the page by its cm_id. A background user-information
                                            // update then follows in onPostExecute.
                                            UserDatabase.gafPostFlagPost(activity, flaggedPostCmId);
                                            activityFeedInterface.removeConversationElement(flaggedPostCmId);

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void param){
                                            SyncEngine.backgroundUpdateUserInformation(activity, null);
                                        }

                                    }.execute();
                                }
                            })
                            .setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setCancelable(false)
                            .create().show();
                }
            }
        });
        // Returns at once, before the connection check answers, so the WebView never loads the
        // link itself.
        return true;
    }

    private boolean likeFeedItemUriHandler(final Uri uri){
        // Checks run in this order: login (when OPL is required), then a complete profile, then
        // the connection. Only when all pass is the like sent.
        if(SyncEngine.isFeatureEnabled(activity, "gafOPLrequired", false) && !SyncEngine.isLoggedInToOpl(activity)){
            showOPLDialog();
        }
        else if(!isProfileFilledOut()){
            showLikeCommentDialog();
        }
        else{
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                @Override
                public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
                    if(gotConnection && !capturedWifi){
                        UserDatabase.logAction(activity, "Liking GAF Post", "Global Activity Feed", uri.getQueryParameter("ga_id"));
                        new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected Void doInBackground(Void... params) {
                                String gaId = uri.getQueryParameter("ga_id");
                                String action = uri.getQueryParameter("action");
                                // The URL's action value is passed through unchanged with the
                                // ga_id. The page's like state is then switched through the
                                // bridge.
                                UserDatabase.gafPostAddLike(activity, gaId, action);
                                activityFeedInterface.toggleLike(gaId);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void param){
                                SyncEngine.backgroundUpdateUserInformation(activity, new SyncEngine.Delegate() {
                                    @Override
                                    public void syncDone() {
                                        // After the sync, the feed is polled only if isInLayout()
                                        // is true.
                                        if(isInLayout()) {
                                            updateFeed();
                                        }
                                    }
                                });
                            }

                        }.execute();
                    }
                }
            });
        }

        return true;
    }

    /**
     * Fetches the users who liked a feed item straight from the sync endpoint, then opens a people
     * list. When the download fails, the list opens without the custom attendee data.
     */
    private boolean likesListUriHandler(final Uri uri){
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
                if (gotConnection && !capturedWifi) {
                    UserDatabase.logAction(activity, "Displaying likes list for GAF Post", "Global Activity Feed", uri.getQueryParameter("ga_id"));

                    new AsyncTask<Void, Void, Void>(){

                        String attendeeList = null;

                        @Override
                        protected void onPreExecute(){

                        }

                        @Override
                        protected Void doInBackground(Void... params){
                            try {

                                String gaId = uri.getQueryParameter("ga_id");
                                String syncRequest = SyncEngine.getSyncEndpoint(activity);
                                // The ga_id is URL-encoded. The fmid and secure_id are appended as
                                // returned by SyncEngine.
                                syncRequest += "/global_activity_likes?ga_id=" + Uri.encode(gaId) + "&fmid=" + SyncEngine.getFmid(activity) + "&secure_id=" + SyncEngine.getSecureId(activity);

                                URL syncUrl = new URL(syncRequest);

                                HttpURLConnection urlConnection = (HttpURLConnection) syncUrl.openConnection();
                                // Connect timeout is 10 s and read timeout is 60 s. Either one
                                // expiring ends up in the catch, leaving attendeeList null.
                                urlConnection.setConnectTimeout(10000);
                                urlConnection.setReadTimeout(60000);

                                urlConnection.setRequestMethod("GET");
                                urlConnection.connect();

                                StringBuilder jsonData = new StringBuilder();
                                // For HttpURLConnection, getInputStream throws on an error status,
                                // so a failed request goes to the catch before the response-code
                                // test.
                                InputStream jsonStream = urlConnection.getInputStream();
                                int responseCode = urlConnection.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(jsonStream, "UTF-8"));
                                    String jsonString;
                                    // Lines are joined with no separator, which is fine for JSON,
                                    // where line breaks carry no meaning.
                                    while ((jsonString = reader.readLine()) != null) {
                                        jsonData.append(jsonString);
                                    }

                                    attendeeList = jsonData.toString();
                                }
                            }
                            catch(Exception e){
                                System.out.println("likesListUriHandler: Exception occurred download attendee list. " + e.toString());
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param){
                            TimedFragment peopleListFragment = PeopleListFragment.handlePeopleFragmentAction(activity);
                            // Only a successful download gives the people-list fragment a
                            // customAttendeeList argument.
                            if(attendeeList != null) {
                                Bundle args = new Bundle();
                                peopleListFragment.setArguments(args);
                                args.putString("customAttendeeList", attendeeList);
                            }
                            PanesURILauncher.launchFragment(activity, peopleListFragment, null);
                        }

                    }.execute();
                }
            }
        });
        return true;
    }

    private boolean hashtagGASearchUriHandler(final Uri uri){
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
                if(gotConnection && !capturedWifi){
                    // This feed's polling stops before the search feed opens. onResume starts it
                    // again if this fragment comes back.
                    feedRefreshTimer.stop();

                    UserDatabase.logAction(activity, "Hashtag search for GAF Post", "Global Activity Feed");

                    Bundle gafSearchParams = new Bundle();
                    gafSearchParams.putString("query", uri.getQueryParameter("query"));

                    // The search runs in a new instance of this fragment, whose template task
                    // turns the query argument into "&query=..." on its requests.
                    GlobalActivityFeedFragment fragment = new GlobalActivityFeedFragment();
                    fragment.setArguments(gafSearchParams);
                    PanesURILauncher.launchFragment(activity, fragment, null);
                }
            }
        });
        return true;
    }

    private boolean shareFeedItemUriHandler(final Uri uri){
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean gotConnection, boolean capturedWifi) {
                if (gotConnection && !capturedWifi) {
                    UserDatabase.logAction(activity, "Sharing GAF Post", "Global Activity Feed");
                    HashMap<String, String> parameters = Links.getUriParameters(activity, uri);
                    // An empty globalActivityFeed entry is added to the link's parameters before
                    // they go to the share screen with the current fragment.
                    parameters.put("globalActivityFeed", "");
                    ShareFriendsListFragment.handleShareAction(activity, parameters, getCurrentFragment());
                }
            }
        });
        return true;
    }

	/**
	 * Only sets the refresh flag. The actual reload waits for onResume, so a broadcast while
	 * visible has no effect until the fragment is paused and resumed.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  if (intent.getAction().equals(COMMENT_UPDATED))
				  refresh = true;
		  }
	};

    /**
     * Handles the first load and page requests: error dialog on first failure, load-more
     * visibility, appending entries and hiding the overlay.
     */
    class StandardSyncCallback implements GlobalActivitiesFeedManager.FeedListener {
        @Override
        public void feedUpdated(boolean isSuccess, int pages, List<JSONObject> feedElements) {

            //Prompt the user in case of a sync error only on the first load.
            if(firstLoad){
                // An error only counts when the request failed and returned no entries. A failure
                // that still returned entries clears firstLoad.
                if(!isSuccess && feedElements.size() < 1){
                    showFeedSyncErrorDialog();
                }
                else{
                    firstLoad = false;
                }
            }

            //determine if feed content explicitly shows loadmore callback or not
            boolean showLoadMoreCallback = isSuccess && pages >= 2 && feedElements.size() >= 1;

            if(showLoadMoreCallback) {
                activityFeedInterface.showLoadMore();
            }
            else {
                activityFeedInterface.hideLoadMore();
            }

            for(JSONObject conversationElementJSON : feedElements) {
                // Each entry goes to the page as its JSON string, in the order received.
                activityFeedInterface.addItem(conversationElementJSON.toString());
            }

            activityFeedInterface.hideOverlay();
        }
    }

    /**
     * Handles background polls: entries are added only on success with at least one entry. It
     * never changes load-more or firstLoad, so polls cannot raise the error dialog.
     */
    class UpdateSyncCallback implements GlobalActivitiesFeedManager.FeedListener {
        @Override
        public void feedUpdated(boolean isSuccess, int pages, List<JSONObject> feedElements) {
            if(isSuccess && feedElements.size() > 0) {
                for(JSONObject conversationElementJSON : feedElements) {
                    activityFeedInterface.addItem(conversationElementJSON.toString());
                }
            }
            // The overlay is hidden on every poll result, success or not.
            activityFeedInterface.hideOverlay();
        }
    }
}
