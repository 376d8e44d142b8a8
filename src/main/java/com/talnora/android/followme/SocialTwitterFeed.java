/*
 * Shows a pull-to-refresh list of tweets loaded as JSON from the app's server, with an optional
 * action-bar button for composing a tweet. A refresh first checks connectivity. When connected, a
 * background task downloads the feed and caches it in a local twitter.json file, and it reads that
 * file back when the download or parse fails. The JSON rows become TwitterPost objects in a
 * TwitterAdapter, which onPostExecute attaches to the list before stopping the refresh spinner.
 * Tapping a row opens a detail fragment pointed at that tweet's status page.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialTwitterFeed extends Page implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	
	/**
	 * A null or empty title falls back to the localized "Twitter" label. The shared ImageLoader
	 * instance is passed to every adapter the tasks build.
	 */
	public SocialTwitterFeed(Page.ParentController parentController, String title) {
		super(parentController);
		if (title == null || title.length() <= 0) {
			this.title = SyncEngine.localizeString(getContext(), "Twitter");
		} else {
			this.title = title;
		}
		imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Wires the swipe and item-click callbacks to this page and attaches whatever adapter is
	 * currently held. That adapter stays null until the first task finishes, so a view built later
	 * reuses the last result.
	 */
	protected View initView(Context context) {
		View feedView = LayoutInflater.from(context).inflate(R.layout.social_feed, null);
		swipeView = (SwipeRefreshLayout) feedView.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
		postsList = (ListView) feedView.findViewById(R.id.postsList);
		postsList.setAdapter(adapter);
		postsList.setOnItemClickListener(this);
		
		WebView background = (WebView) feedView.findViewById(R.id.webBackground);
		Theming.applyBackgroundWebView(context, background);
		
		return feedView;
	}
	
	protected boolean postTweets = true;
	protected ListView postsList;
	protected ListAdapter adapter;
	/**
	 * Holds the most recently parsed feed. It is assigned on the background thread from either the
	 * download or the cache fallback.
	 */
	protected JSONObject tweets;
	protected SocialServices.SocialItem[] items;
	
	protected String title;
	
	protected ImageLoader imageLoader;
	
	protected SwipeRefreshLayout swipeView;
	
	/**
	 * Field initializers run after the superclass constructor, so these lookups depend on the
	 * context that Page has already set up.
	 */
	protected String justNowString = SyncEngine.localizeString(getContext(), "Just Now");
	protected String agoString = SyncEngine.localizeString(getContext(), "ago");
	
	/**
	 * Returns an empty list when the androidPostTweet feature is off; the feature defaults to
	 * enabled. Otherwise it returns a single clickable compose icon.
	 */
	protected List<View> populateMenuItems() {
		List<View> items = new ArrayList<View>();
		if (SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true)) {
			ImageView actionBarTwitterImage = new ImageView(getContext());
			actionBarTwitterImage.setClickable(true);
			actionBarTwitterImage.setImageDrawable(Theming.getActionBarDrawable(getContext(), R.drawable.comment));
			actionBarTwitterImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					JSONObject show = SyncEngine.getShowRecord(getContext());
					// A missing key gives null here, so the URL gets no query string.
					String hashTag = show.optString("twitter_hash_tag", null);
					
					String url = "https://twitter.com/intent/tweet";
					if (hashTag != null) {
						// Strips every '#', so "#ShowTag" becomes "?hashtags=ShowTag".
						hashTag = hashTag.replace("#", "");
						url += "?hashtags=" + hashTag;
					}
					
					PackageManager pm = mParentController.getActivity().getPackageManager();
					try {
						// When the Twitter app is installed, the intent URL goes to the system as
						// ACTION_VIEW and the method returns. If the app is absent,
						// NameNotFoundException lands in the catch and control falls through to
						// handleUrl.
						PackageInfo info = pm.getPackageInfo("com.twitter.android", 0);
						if (info.packageName.equals("com.twitter.android")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							mParentController.getActivity().startActivity(intent);
							return;
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
			
					mParentController.handleUrl(url);
				}
				
			});
			
			items.add(actionBarTwitterImage);
		}
		
		return items;
	}
	
	static String SECRET = "TOKEN_SECRET";
	
	private static CommonsHttpOAuthConsumer consumer;

	/**
	 * Starts timing under "TwitterPosts"; onHide stops it, so the two calls bracket each visible
	 * period.
	 */
	public void onShow() {
		if (mParentController != null) {
			mParentController.updateActionBar(title);
		}

		setTimedAction("TwitterPosts");
		startTiming();
	}

	public void onHide() {
		stopTiming();
	}

	/**
	 * The connectivity result arrives through a callback, so this method returns before any
	 * loading starts.
	 */
	public void update () {
		ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener2() {
			public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
				// InitializeTweetsTask starts only when connected is true and capturedWifi is
				// false. Every other combination shows the dialog and stops the spinner.
				if(connected && !capturedWifi) {
					new InitializeTweetsTask().execute();
				} else {
					// The dialog is not cancelable, so only OK closes it.
					new AlertDialog.Builder(getContext()).setMessage(SyncEngine.localizeString(getContext(), "twitterNoConnection", "You have no valid network connection. Refresh with a working connection to obtain the newest information")).setPositiveButton(SyncEngine.localizeString(getContext(), "OK"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } } ).setCancelable(false).create().show();
					// No task runs on this path, so without this the spinner started by the swipe
					// gesture would never stop.
					if (swipeView != null) swipeView.setRefreshing(false);
				}
			}
		});
	}

	public void onRefresh() {
		update();
	}

	/**
	 * Loads the network copy first, then the cached file, and always yields an adapter, even an
	 * empty one.
	 */
	private class InitializeTweetsTask extends AsyncTask<Void, Void, ListAdapter> {

		protected ListAdapter doInBackground(Void... params) {
			postTweets = !SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true);
			
			// The consumer is static, so it is fetched once and then shared by every instance of
			// this page.
			if (consumer == null) {
				consumer = TwitterAuthFragment.getConsumer(getContext());
			}
			
			List<TwitterPost> posts = new ArrayList<TwitterPost>();
			
			try {
				URL myFileUrl = new URL(SyncEngine.getServerAPIUrl(getContext()) + "/" + SyncEngine.abbreviation(getContext()) + "/data/twitter.json");
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                // Allows 10 s to connect and 60 s to read. A timeout throws into the catch below,
                // which switches to the cached copy.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(60000);
				conn.setRequestMethod("GET");
				conn.connect();

				StringBuilder sb = new StringBuilder();
				
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = null;
                // readLine drops line breaks, so lines are joined directly. JSON tolerates this
                // because whitespace between tokens is optional.
                while ((line = reader.readLine()) != null) {
                	sb.append(line);
                }
                
                String response = sb.toString();
                
                // Parsing happens before writing, so a response that is not valid JSON throws
                // before twitter.json is overwritten, and the previous cache survives.
                tweets = new JSONObject(response);
                
                FileOutputStream fos = new FileOutputStream(new File(ShellUtils.getFilesDir(getContext()), "twitter.json"));
                fos.write(response.getBytes("UTF-8"));
                fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Returns null when the file is missing or unreadable. The loop below is then
				// skipped and the list shows no posts.
				tweets = loadTweetsFromCachedFile();
			}
			
			// Expects the shape {"rows":[{"value":{...}}, ...]}; each tweet's fields sit under
			// "value".
			if (tweets != null && tweets.optJSONArray("rows") != null) {
				// Expects a numeric zone offset such as "+0000" after the time. A date that fails
				// to parse leaves the date unset, but the post is still added.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				JSONArray rows = tweets.optJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject tweet = rows.optJSONObject(i).optJSONObject("value");
					String text = tweet.optString("text");
					// optString returns "" for a missing key, so tweets with missing or empty text
					// are skipped.
					if (text == null || text.length() < 1) {
						continue;
					}
					TwitterPost twitterPost = new TwitterPost();
					twitterPost.fromUser = tweet.optString("from_user");
					twitterPost.text = tweet.optString("text");
					twitterPost.tweetId = tweet.optString("tweet_id");
					twitterPost.fromUserProfileImageUrl = tweet.optString("from_user_profile_image");
					try {
						twitterPost.date = sdf.parse(tweet.optString("date"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					posts.add(twitterPost);
				}
			}
			return new TwitterAdapter(getContext(), posts, imageLoader);
		}

	    @Override
	    public void onPostExecute(ListAdapter result) {
	        // Runs on the UI thread. The adapter is stored so that a later initView can attach it
	        // too.
	        adapter = result;
	        if (postsList != null) {
	        	postsList.setAdapter(adapter);
	        }
	        if (swipeView != null) {
	        	swipeView.setRefreshing(false);
	        } 
	    }
	    
	    /**
	     * Unlike the download loop, this one keeps the newlines, which the JSON parser ignores.
	     */
	    private JSONObject loadTweetsFromCachedFile() {
	    	JSONObject cachedTweets = null;
	    	try {
		    	File twitterCacheFile = new File(ShellUtils.getFilesDir(getContext()), "twitter.json");
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(twitterCacheFile), "UTF-8"));
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line).append('\n');
		        }
		        reader.close();
		        String tweetsString = sb.toString();
		        cachedTweets = new JSONObject(tweetsString);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	return cachedTweets;
	    }
	}
	
	/**
	 * Syncs the twitterPosts entity into the local database, then reads the posts newest first
	 * instead of fetching JSON.
	 */
	private class UpdateTweetsTask extends AsyncTask<Void, Void, ListAdapter> {

		protected ListAdapter doInBackground(Void... params) {
			Context context = getContext();
			postTweets = !SyncEngine.isFeatureEnabled(context, "androidPostTweet", true);
			
			FMDatabase db = FMDatabase.getDatabase(context);
			QueryResults cursor = db.rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'twitterPosts' ORDER BY currentVersion DESC LIMIT 1", null);
			
			int version;
			// With no manifest row for twitterPosts, the sync starts from the current show
			// version.
			if (cursor.moveToFirst()) {
				version = cursor.getInt(0);
			} else {
				version = SyncEngine.getCurrentShowVersion(context);
			}
			SyncEngine.entitySync(context, "twitterPosts", version);
			
			List<TwitterPost> posts;
			try {
				CoreAppsDatabase coreAppsDb = CoreAppsDatabase.getInstance(context);
				posts = coreAppsDb.query(TwitterPost.class, null, null, null, "date DESC");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				posts = new ArrayList<TwitterPost>();
			}
			
			return new TwitterAdapter(context, posts, imageLoader);
		}

	    @Override
	    public void onPostExecute(ListAdapter result) {
	        postsList.setAdapter(result);
	        postsList.setOnItemClickListener(SocialTwitterFeed.this);
	        
	        if (swipeView != null) {
	        	swipeView.setRefreshing(false);
	        } 
	    }
	    
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast holds because both tasks fill the list with a TwitterAdapter built from
		// TwitterPost objects.
		TwitterPost item = (TwitterPost)parent.getItemAtPosition(position);
		Fragment fragment = new TwitterDetailFragment();
        Bundle args = new Bundle();
        args.putString("title", SyncEngine.localizeString(getContext(), "Twitter") + " - " + item.fromUser);
        args.putString("url", "http://twitter.com/" + item.fromUser + "/status/" + item.tweetId);
        fragment.setArguments(args);
        
        if (mParentController != null) mParentController.launchFragment(fragment);
	}
}
