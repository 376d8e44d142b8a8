/*
 * Shows a list of tweets that are downloaded as JSON from the show's server API. The raw response
 * is cached in the app's files directory, and that cache is read back when the download fails.
 * Initialization, the sync action-bar button and pull-to-refresh all run InitializeTweetsTask,
 * which parses the "rows" array into TwitterPost objects off the main thread and then installs a
 * TwitterAdapter on the list. Pull-to-refresh checks connectivity first and shows a dialog instead
 * when the connection is unusable. The static postUpdate signs and sends a status update with
 * OAuth, using the consumer in a shared static field and tokens kept in the "FM_Profile"
 * preferences.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the list's item-click listener and the swipe view's refresh listener; the tasks'
 * onPostExecute methods register it in each role.
 */
public class TwitterListFragment extends TimedFragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "TwitterListFragment";

    /**
     * Static, so it is shared by every instance and by postUpdate. InitializeTweetsTask creates it
     * only when it is still null, while postUpdate replaces it on every call.
     */
    private static CommonsHttpOAuthConsumer consumer;
    public int scrollPosition = 0;
    /**
     * Both tasks overwrite this with the inverse of the "androidPostTweet" feature check.
     */
    boolean postTweets = true;
    SwipeRefreshLayout swipeView;
    ImageLoader imageLoader;
    /**
     * Holds the last parsed response, taken from the network or from the cache file; it is null
     * when both sources failed.
     */
    private JSONObject tweets;

    public TwitterListFragment() {
        this.fragmentTag = "TwitterListFragment";
    }

    /**
     * Preference key under which the access-token secret is stored in "FM_Profile"; postUpdate
     * reads it and clears it after a failed post.
     */
    static String SECRET = "TOKEN_SECRET";
    static View textEntryView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Twitter");
        // Fetched before init() because the background task passes this loader to the
        // TwitterAdapter it builds.
        imageLoader = ImageLoader.getInstance();
        setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));
        init();
    }

    private void init() {
        InitializeTweetsTask tweetsTask = new InitializeTweetsTask();
        tweetsTask.execute();
    }


    @Override
    public void onRefresh() {
        update();
    }


    /**
     * The connectivity result arrives through a callback. A connection flagged as captured Wi-Fi
     * counts as offline. The spinner is stopped here only in the offline branch; in the online
     * branch the task's onPostExecute stops it.
     */
    private void update() {

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean capturedWifi) {

                if (connected && !capturedWifi) {
                    InitializeTweetsTask tweetsTask = new InitializeTweetsTask();
                    tweetsTask.execute();
                } else {

                    // The dialog is not cancelable, so it closes only through its OK button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(SyncEngine.localizeString(activity, "twitterNoConnection", "You have no valid network connection. Refresh with a working connection to obtain the newest information")).setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                    if (swipeView != null) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });


    }

    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        // The tweet button is added only when this feature check passes; true is passed as the
        // check's default.
        if (SyncEngine.isFeatureEnabled(activity, "androidPostTweet", true)) {
            ImageView tweet = new ImageView(activity);
            tweet.setClickable(true);
            tweet.setImageDrawable(getActionBarDrawable(R.drawable.comment));
            tweet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Builds the web intent URL. For a hash tag "#show" it becomes the intent URL
                    // plus "?hashtags=show", because the parameter takes the bare tag. When the
                    // show record has no hash tag key, the default is null and no query string is
                    // added.
                    String hashTag = SyncEngine.getShowRecord(getContext()).optString("twitter_hash_tag", null);
                    String twitterUrl = "https://twitter.com/intent/tweet";
                    if (hashTag != null) {
                        twitterUrl += "?hashtags=" + hashTag.replace("#", "");
                    }
                    PackageManager pm = activity.getPackageManager();
                    try {
                        // getPackageInfo throws NameNotFoundException when the app is not
                        // installed; the exception is logged and control drops to the in-pane
                        // launch below.
                        PackageInfo info = pm.getPackageInfo("com.twitter.android", 0);
                        if (info.toString().equals("com.twitter.android")) {
                            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(appIntent);
                            return;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Reached whenever the app branch did not return; the intent URL is then
                    // opened inside the panes layout.
                    PanesURILauncher.launchUri(activity, Uri.parse(twitterUrl), TwitterListFragment.this);

                }
            });
            items.add(tweet);
        }

        // Always added. A tap reruns the full fetch with no connectivity check, unlike
        // pull-to-refresh, and so falls back to the cache when offline.
        ImageView sync = new ImageView(activity);
        sync.setClickable(true);
        sync.setImageDrawable(getActionBarDrawable(R.drawable.sync_ab));
        sync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                init();
            }
        });
        items.add(sync);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TwitterPost tp = (TwitterPost) parent.getItemAtPosition(position);
        Fragment newOne = new TwitterDetailFragment();
        Bundle args = new Bundle();
        args.putString("title", SyncEngine.localizeString(activity, "Twitter") + " - " + tp.fromUser);

        args.putString("url", "http://twitter.com/" + tp.fromUser + "/status/" + tp.tweetId);
        newOne.setArguments(args);
        // The detail fragment is pushed only when the host is a FragmentLauncher; otherwise the
        // tap does nothing.
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, newOne);
        }
    }

    /**
     * An alternate loading path: it syncs "twitterPosts" entities into the local database and
     * lists them newest first, instead of reading the server JSON file.
     */
    private class UpdateTweetsTask extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... params) {
            postTweets = !SyncEngine.isFeatureEnabled(activity, "androidPostTweet", true);

            List<TwitterPost> tweets;


            FMDatabase db = FMDatabase.getDatabase(activity);
            //sync twitter entities
            QueryResults twitterManifest = db.rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'twitterPosts' ORDER BY currentVersion DESC LIMIT 1", null);
            // Uses the newest manifest version for the twitterPosts table, or the current show
            // version when the manifest has no such row.
            int currentTwitterVersion = 0;
            if (twitterManifest.moveToFirst()) {
                currentTwitterVersion = twitterManifest.getInt(0);
            } else {
                currentTwitterVersion = SyncEngine.getCurrentShowVersion(activity);
            }
            SyncEngine.entitySync(activity, "twitterPosts", currentTwitterVersion);
            try {
                // A failed query is reported silently and replaced by an empty list, so an adapter
                // is always returned.
                tweets = CoreAppsDatabase.getInstance(activity).query(TwitterPost.class, null, null, null, "date DESC");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                tweets = new ArrayList<TwitterPost>();
            }
            return new TwitterAdapter(activity, tweets, imageLoader);
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {

            // Installs the adapter and the click listener, then clears the spinner if the swipe
            // view has already been found.
            ListView listView = (ListView) parentView.findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(TwitterListFragment.this);
            if (listView != null) {
                listView.setAdapter(adapter);
            }
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
        }
    }

    /**
     * Network first, cache second. Either way it builds the adapter in the background and wires
     * the list and swipe view on the main thread.
     */
    private class InitializeTweetsTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(Void... params) {
            postTweets = !SyncEngine.isFeatureEnabled(activity, "androidPostTweet", true);
            // The consumer is created only on the first run and then kept in the static field for
            // later runs and for postUpdate.
            if (consumer == null) {
                consumer = TwitterAuthFragment.getConsumer(activity);
            }
            List<TwitterPost> posts = new ArrayList<TwitterPost>();
            try {
                // The URL has the form server API base, "/", show abbreviation,
                // "/data/twitter.json".
                URL url = new URL(SyncEngine.getServerAPIUrl(activity) + '/'
                        + SyncEngine.abbreviation(activity) + "/data/twitter.json");
                HttpURLConnection twitterConnection = (HttpURLConnection) url.openConnection();
                // Connection times out after 10 s and reading after 60 s; a timeout throws into
                // the catch below and triggers the cache fallback.
                twitterConnection.setConnectTimeout(10000);
                twitterConnection.setReadTimeout(60000);
                twitterConnection.setRequestMethod("GET"); // default, actually
                twitterConnection.connect();
                StringBuilder jsonBuilder = new StringBuilder();
                String line;
                InputStream inputStream = twitterConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                        inputStream, "UTF-8"));
                // readLine drops the line breaks, which JSON tolerates because they can only occur
                // as whitespace between tokens.
                while ((line = bufferedReader.readLine()) != null) {
                    jsonBuilder.append(line);
                }
                // Parse the JSON
                String json = jsonBuilder.toString();
                // Parsing comes before the cache write, so a response that fails to parse never
                // overwrites the cached copy.
                tweets = new JSONObject(json);
                // cache the response for offline use
                FileOutputStream cacheStream = new FileOutputStream(new File(ShellUtils.getFilesDir(activity), "twitter.json"));
                cacheStream.write(json.getBytes("UTF-8"));
                cacheStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure here, whether connecting, reading, parsing or writing the cache,
                // replaces the result with the cached copy. When there is no cache, the result is
                // null and an empty list is shown.
                tweets = loadTweetsFromCachedFile();

            }


            // Expects {"rows":[{"value":{...}}]}. Fields missing from a value object become empty
            // strings through optString.
            if (tweets != null && tweets.optJSONArray("rows") != null) {
                // Dates must match this pattern, which ends in a numeric zone offset such as
                // +0000.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                JSONArray rows = tweets.optJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject item = rows.optJSONObject(i).optJSONObject("value");
                    TwitterPost tp = new TwitterPost();
                    tp.fromUser = item.optString("from_user");
                    tp.text = item.optString("text");
                    tp.tweetId = item.optString("tweet_id");
                    tp.fromUserProfileImageUrl = item.optString("from_user_profile_image");

                    try {
                        // An unparseable date is only logged: tp.date stays unset and the post is
                        // still added.
                        tp.date = dateFormat.parse(item.optString("date"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    posts.add(tp);
                }
            }

            return new TwitterAdapter(activity, posts, imageLoader);
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            ListView listView = (ListView) parentView.findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(TwitterListFragment.this);
            // The swipe view is looked up only here, so it stays null until the first load
            // finishes; update() and UpdateTweetsTask check it for null for that reason.
            swipeView = parentView.findViewById(R.id.swipeRefreshView);
            swipeView.setOnRefreshListener(TwitterListFragment.this);
            swipeView.setRefreshing(false);

        }


        /**
         * Rebuilds the cached JSON line by line. It returns null when the file is missing or does
         * not parse, and the finally block closes the reader on both paths.
         */
        private JSONObject loadTweetsFromCachedFile() {
            BufferedReader reader = null;
            try {
                File localFile = new File(ShellUtils.getFilesDir(activity), "twitter.json");
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(localFile), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String nextLine;
                while ((nextLine = reader.readLine()) != null) {
                    sb.append(nextLine);
                    sb.append('\n');
                }
                return new JSONObject(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            } finally {
                if (reader != null) {
                    IoUtils.closeSilently(reader);
                }
            }
        }
    }

    /**
     * Runs the whole request synchronously on the calling thread and passes I/O failures to the
     * caller. A non-200 response clears the stored token and secret, so the user must authorize
     * again.
     */
    public static void postUpdate(Activity activity, String status) throws IOException {
        consumer = TwitterAuthFragment.getConsumer(activity);
        URL url = new URL("https://api.twitter.com/1.1/statuses/update.json");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", status);
        // Missing token or secret values are read as empty strings.
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", activity.MODE_PRIVATE);
        consumer.setTokenWithSecret(prefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""), prefs.getString(SECRET, ""));
        try {
            // The connection is signed before its headers and body go out, with the status as a
            // signed form parameter (the signer reads no body from a connection); signing failures
            // are only logged, and the request is still sent.
            DefaultOAuthConsumer signer = new DefaultOAuthConsumer(consumer.getConsumerKey(), consumer.getConsumerSecret());
            // The signer is given the token pair that was just set on the shared consumer, so it
            // signs with the stored user credentials.
            signer.setTokenWithSecret(consumer.getToken(), consumer.getTokenSecret());
            HttpParameters form = new HttpParameters();
            form.put("status", status, true);
            signer.setAdditionalParameters(form);
            signer.sign(urlConnection);
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        }
        // The content type must match the form-encoded body that the signature covers.
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            // The streaming length is taken from the same query string that is written below, and
            // it must be set before the output stream opens.
            urlConnection.setFixedLengthStreamingMode(Links.getNameValueQuery(params).getBytes().length);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(Links.getNameValueQuery(params));
            writer.flush();
            writer.close();
            os.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlConnection.connect();
        // Every non-200 code is treated as an authentication failure.
        if (!(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TwitterAuthFragment.ACCESS_TOKEN, "");
            editor.putString(SECRET, "");
            // commit writes the cleared credentials synchronously before the toast appears.
            editor.commit();
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Invalid Authentication. Please authorize this app."), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Post successful."), Toast.LENGTH_SHORT).show();
        }
    }
}
