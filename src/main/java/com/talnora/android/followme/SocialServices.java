/*
 * Keeps a local SQLite cache of three server-provided feeds (tweets, pictures and Facebook posts)
 * and reads them back merged, newest first. update starts a background task that fetches each
 * feed's JSON from the sync server. Each entry becomes a Tweet, Picture or FacebookPost, which
 * saves itself by an upsert or a delete, inside one transaction per feed. Every reader and writer
 * uses the single static database handle from getDatabase, which creates the schema the first time
 * it opens. Readers return at most the newest 300 rows per feed, and getRecentItems merges the
 * feeds picked by a bit mask.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialServices {
	
	/**
	 * Bit flags meant to be OR-ed together for getRecentItems; for example TWEETS|FACEBOOK is 5,
	 * which selects tweets and posts but skips pictures because 5&2 is 0.
	 */
	static final int TWEETS = 1;
	static final int PICTURES = 2;
	static final int FACEBOOK = 4;
	
	/**
	 * One handle shared by every instance and static method; it is opened lazily by getDatabase
	 * and never closed here.
	 */
	static SQLiteDatabase database;
	private static final ReentrantLock lock = new ReentrantLock();
	/**
	 * Opens or creates social.sqlite3 and runs the four CREATE TABLE IF NOT EXISTS statements in
	 * one transaction, so they are harmless on later opens. If openDatabase itself throws, the
	 * exception is printed, the field stays null, null is returned and the next call tries again.
	 * If a CREATE fails after opening, the transaction rolls back but the opened handle is kept
	 * and returned.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		if (database == null) {
			lock.lock();
			try {
				database = SQLiteDatabase.openDatabase(ShellUtils.getDatabasePath(context, "social.sqlite3").getAbsolutePath(), 
						null, SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				database.beginTransaction();
				database.execSQL("CREATE TABLE IF NOT EXISTS tweets (id INTEGER PRIMARY KEY NOT NULL, date REAL, from_user TEXT, from_user_profile_image TEXT, content TEXT, search TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS tweetSearches (name TEXT, search TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS pictures (id TEXT PRIMARY KEY NOT NULL, service TEXT, caption TEXT, width INTEGER, height INTEGER, thumbnail TEXT, full_image TEXT, original_url TEXT, raw_id TEXT, date REAL)");
				database.execSQL("CREATE TABLE IF NOT EXISTS facebookPosts (id TEXT PRIMARY KEY NOT NULL, from_name TEXT, from_id TEXT, message TEXT, picture TEXT, icon TEXT, link TEXT, object_id TEXT, date REAL)");
				database.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} finally {
				// The guard is needed because a failed openDatabase leaves the field null and no
				// transaction was begun.
				if (database != null) {
					database.endTransaction();
				}
				lock.unlock();
			}
		}
		return database;
	}

	/**
	 * Common base that lets the three feed types be merged into one list and ordered by date
	 * alone.
	 */
	public static class SocialItem implements Comparable<SocialItem> {
		public Date date;

		@Override
		public int compareTo(SocialItem another) {
			// The operands are reversed so that sorting puts the newest first; an item at 10:00
			// compared with one at 09:00 gives a negative result, so 10:00 sorts first. A null
			// date on either side throws.
			return another.date.compareTo(date);
		}
	}
	
	public static class Tweet extends SocialItem {
		public long id;
		public String fromUser;
		public String fromUserProfileImage;
		public String content;
		public String search;
		public boolean deleted;
		
		/**
		 * Lazily created and shared by all Tweets. It parses slash-separated dates with 24-hour
		 * times and a numeric zone offset such as +0000.
		 */
		static SimpleDateFormat sDateFormatter;
		
		/**
		 * Columns are looked up by name, so the cursor must carry every tweets column, as SELECT
		 * tweets.* does. The date column holds epoch milliseconds, and deleted is left false
		 * because deleted rows are never stored.
		 */
		public Tweet(Cursor cursor) {
			id = cursor.getLong(cursor.getColumnIndex("id"));
			date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
			fromUser = cursor.getString(cursor.getColumnIndex("from_user"));
			fromUserProfileImage = cursor.getString(cursor.getColumnIndex("from_user_profile_image"));
			content = cursor.getString(cursor.getColumnIndex("content"));
			search = cursor.getString(cursor.getColumnIndex("search"));
		}
		
		private static SimpleDateFormat getDateFormatter() {
			if (sDateFormatter == null) {
				sDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
			}
			return sDateFormatter;
		}
		
		/**
		 * The server sends id as a string, so it is parsed to a long. search is read from the
		 * "keyword" key. Every key, deleted included, is required, so a missing one throws
		 * JSONException and the caller drops the whole batch.
		 */
		public Tweet(JSONObject json) throws JSONException, ParseException {
			id = Long.parseLong(json.getString("id"));
			date = getDateFormatter().parse(json.getString("date"));
			fromUser = json.getString("from_user");
			fromUserProfileImage = json.getString("from_user_profile_image");
			content = json.getString("content");
			search = json.getString("keyword");
			deleted = json.getBoolean("deleted");
		}
		
		/**
		 * A deleted tweet removes its row; otherwise the insert is tried first. Any exception,
		 * such as a primary key clash for an already cached id, falls back to updating that row,
		 * so repeated downloads refresh the rows rather than duplicating them. id is a long, so
		 * concatenating it yields a plain numeric literal.
		 */
		public void save(SQLiteDatabase database) {
			if (deleted) {
				database.execSQL("DELETE FROM tweets WHERE id = "+Long.toString(id));
			} else {
				ContentValues attributes = new ContentValues();
				attributes.put("id", id);
				attributes.put("date", date.getTime());
				attributes.put("from_user", fromUser);
				attributes.put("from_user_profile_image", fromUserProfileImage);
				attributes.put("content", content);
				attributes.put("search", search);
				try {
					database.insertOrThrow("tweets", null, attributes);
				} catch (Exception ex) {
					database.update("tweets", attributes, "id = ?", new String[]{Long.toString(id)});
				}
			}
		}
	}
	
	public static class Picture extends SocialItem {
		public String id;
		public String service;
		public String caption;
		public int width;
		public int height;
		public String thumbnail;
		public String fullImage;
		public String originalUrl;
		public String rawId;
		public boolean deleted;
		
		static SimpleDateFormat sDateFormatter;
		
		/**
		 * service is upper-cased on read. An empty value or the literal text "null" leaves the
		 * field null; the JSON constructor stores service exactly as received.
		 */
		public Picture(Cursor cursor) {
			id = cursor.getString(cursor.getColumnIndex("id"));
			date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
			String service = cursor.getString(cursor.getColumnIndex("service"));
			if (service != null && service.length() > 0 && !service.equals("null")) {
				this.service = service.toUpperCase();
			}
			caption = cursor.getString(cursor.getColumnIndex("caption"));
			width = cursor.getInt(cursor.getColumnIndex("width"));
			height = cursor.getInt(cursor.getColumnIndex("height"));
			thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
			fullImage = cursor.getString(cursor.getColumnIndex("full_image"));
			originalUrl = cursor.getString(cursor.getColumnIndex("original_url"));
			rawId = cursor.getString(cursor.getColumnIndex("raw_id"));
		}
		
		private static SimpleDateFormat getDateFormatter() {
			if (sDateFormatter == null) {
				sDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
			}
			return sDateFormatter;
		}
		
		/**
		 * Only caption, which defaults to null, and deleted, which defaults to false, may be
		 * absent; every other key must be present or JSONException is thrown.
		 */
		public Picture(JSONObject json) throws JSONException, ParseException {
			id = json.getString("id");
			date = getDateFormatter().parse(json.getString("date"));
			service = json.getString("service");
			caption = json.optString("caption", null);
			width = json.getInt("width");
			height = json.getInt("height");
			thumbnail = json.getString("thumbnail");
			fullImage = json.getString("full_image");
			originalUrl = json.getString("original_url");
			rawId = json.getString("raw_id");
			deleted = json.optBoolean("deleted", false);
		}
		
		/**
		 * Uses the same insert-then-update upsert as Tweet.save, keyed by the string id, and the
		 * delete binds id as an argument.
		 */
		public void save(SQLiteDatabase database) {
			if (deleted) {
				database.execSQL("DELETE FROM pictures WHERE id = ?", new String[]{id});
			} else {
				ContentValues attributes = new ContentValues();
				attributes.put("id", id);
				attributes.put("date", date.getTime());
				attributes.put("service", service);
				attributes.put("caption", caption);
				attributes.put("width", width);
				attributes.put("height", height);
				attributes.put("thumbnail", thumbnail);
				attributes.put("full_image", fullImage);
				attributes.put("original_url", originalUrl);
				attributes.put("raw_id", rawId);
				try {
					database.insertOrThrow("pictures", null, attributes);
				} catch (Exception ex) {
					database.update("pictures", attributes, "id = ?", new String[]{id});
				}		
			}
		}
	}
	
	public static class FacebookPost extends SocialItem {
		public String id;
		public String fromName;
		public String fromId;
		public String message;
        public String picture;
        public String icon;
        public String link;
        public String objectId;
        public boolean deleted;
		
		static SimpleDateFormat sDateFormatter;
		
		/**
		 * Maps a row selected with SELECT * from facebookPosts; date is stored as epoch
		 * milliseconds.
		 */
		public FacebookPost(Cursor cursor) {
			id = cursor.getString(cursor.getColumnIndex("id"));
			date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
			fromName = cursor.getString(cursor.getColumnIndex("from_name"));
			fromId = cursor.getString(cursor.getColumnIndex("from_id"));
			message = cursor.getString(cursor.getColumnIndex("message"));
			picture = cursor.getString(cursor.getColumnIndex("picture"));
            icon = cursor.getString(cursor.getColumnIndex("icon"));
            link = cursor.getString(cursor.getColumnIndex("link"));
            objectId = cursor.getString(cursor.getColumnIndex("object_id"));
		}
		
		private static SimpleDateFormat getDateFormatter() {
			if (sDateFormatter == null) {
				sDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
			}
			return sDateFormatter;
		}
		
		/**
		 * Unlike the other feeds, the post id comes from the "_id" key. Every field except deleted
		 * is required.
		 */
		public FacebookPost(JSONObject json) throws JSONException, ParseException {
			id = json.getString("_id");
			date = getDateFormatter().parse(json.getString("date"));
			fromName = json.getString("from_name");
			fromId = json.getString("from_id");
			message = json.getString("message");
            picture = json.getString("picture");
            icon = json.getString("icon");
            link = json.getString("link");
            objectId = json.getString("object_id");
            deleted = json.optBoolean("deleted", false);
		}
		
		/**
		 * Uses the same insert-then-update upsert as the other feed types, or deletes the row when
		 * the server marks the post deleted.
		 */
		public void save(SQLiteDatabase database) {
			if (deleted) {
				database.execSQL("DELETE FROM facebookPosts WHERE id = ?", new String[]{id});
			} else {
				ContentValues attributes = new ContentValues();
				attributes.put("id", id);
				attributes.put("date", date.getTime());
				attributes.put("from_name", fromName);
				attributes.put("from_id", fromId);
				attributes.put("message", message);
                attributes.put("picture", picture);
                attributes.put("icon", icon);
                attributes.put("link", link);
                attributes.put("object_id", objectId);
				try {
					database.insertOrThrow("facebookPosts", null, attributes);
				} catch (Exception ex) {
					database.update("facebookPosts", attributes, "id = ?", new String[]{id});
				}		
			}
		}
	}
	
	/**
	 * Fetches the tweets feed from the server URL plus the abbreviation path. It expects an object
	 * with a "searches" map of name to search string and a "tweets" array. It returns true when
	 * all were stored and false on any parse, HTTP or database failure. UnknownHostException is
	 * passed up instead.
	 */
	private static boolean downloadCurrentTweets(Context context) throws UnknownHostException {
		try {
			URL url = new URL(SyncEngine.getServerUrl(context)+"/"+SyncEngine.abbreviation(context)+"/tweets/json");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000); //set timeout to 10 seconds
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect(); 			
			StringBuilder sb = new StringBuilder();
			InputStream responseStream = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
			String line = "";
			// Lines are joined without separators, which loses nothing for JSON because raw
			// newlines may only appear as whitespace between tokens.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject result = new JSONObject(sb.toString());
			JSONObject searches = result.getJSONObject("searches");
			JSONArray tweets = result.getJSONArray("tweets");

			// Tweets and the search list are replaced as one unit. If any entry fails to parse,
			// the exception skips setTransactionSuccessful, endTransaction rolls back the whole
			// batch, and the outer catch returns false.
			getDatabase(context).beginTransaction();
			try {
				for (int i = 0; i < tweets.length(); i++) {
					JSONObject tweetJson = tweets.getJSONObject(i);
					Tweet tweet = new Tweet(tweetJson);
					tweet.save(getDatabase(context));
				}
				// Clearing and refilling means only the server's current searches remain. Readers
				// join on this table, so cached tweets from searches no longer listed stay stored
				// but are hidden.
				getDatabase(context).execSQL("DELETE FROM tweetSearches");
				for (Iterator<String> i = searches.keys(); i.hasNext(); ) {
					String name = i.next();
					String search = searches.getString(name);
					getDatabase(context).execSQL("INSERT INTO tweetSearches (name, search) values (?, ?)", new Object[]{name, search});
				}
				getDatabase(context).setTransactionSuccessful();
			} finally {
				getDatabase(context).endTransaction();
			}
		} catch (UnknownHostException ex) {
			// Passed upward so doInBackground can report a missing network separately from other
			// failures, which only return false.
			throw new UnknownHostException(ex.getMessage());
		} catch (Exception ex) {
		    System.out.println("Exception occurred while downloading recent tweets: " + ex.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * True when at least one cached tweet belongs to a current search; LIMIT 1 keeps the check
	 * cheap.
	 */
	public boolean hasRecentTweets(Context context) {
		Cursor cursor = getDatabase(context).rawQuery("SELECT id FROM tweets INNER JOIN tweetSearches ON tweets.search = tweetSearches.search ORDER BY date DESC LIMIT 1", null);
		boolean success = cursor.moveToFirst();
		cursor.close();
		return success;
	}
	
	/**
	 * Returns up to 300 newest tweets joined to tweetSearches. If the same search string is listed
	 * under two names, each matching tweet comes back twice.
	 */
	public ArrayList<Tweet> getRecentTweets(Context context) {
		Cursor cursor = getDatabase(context).rawQuery("SELECT tweets.* FROM tweets INNER JOIN tweetSearches ON tweets.search = tweetSearches.search ORDER BY date DESC LIMIT 300", null);
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		while (cursor.moveToNext()) {
			tweets.add(new Tweet(cursor));
		}
		cursor.close();
		return tweets;
	}
	
	
	/**
	 * Same fetch and rollback pattern as tweets, reading the "images" array; pictures have no
	 * search list, so every stored row stays visible.
	 */
	private static boolean downloadCurrentPictures(Context context) throws UnknownHostException {
		try {
			URL url = new URL(SyncEngine.getServerUrl(context)+"/"+SyncEngine.abbreviation(context)+"/pictures/json");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000); //set timeout to 10 seconds
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect(); 			
			StringBuilder sb = new StringBuilder();
			InputStream responseStream = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject result = new JSONObject(sb.toString());
			JSONArray pictures = result.getJSONArray("images");

			getDatabase(context).beginTransaction();
			try {
				for (int i = 0; i < pictures.length(); i++) {
					JSONObject pictureJson = pictures.getJSONObject(i);
					Picture picture = new Picture(pictureJson);
					picture.save(getDatabase(context));
				}
				getDatabase(context).setTransactionSuccessful();
			} finally {
				getDatabase(context).endTransaction();
			}
		} catch (UnknownHostException ex) {
			throw new UnknownHostException(ex.getMessage());
		} catch (Exception ex) {
		    System.out.println("Exception occurred while downloading recent pictures: " + ex.toString());
			return false;
		}
		return true;
	}
	
	public boolean hasRecentPictures(Context context) {
		Cursor cursor = getDatabase(context).rawQuery("SELECT id FROM pictures ORDER BY date DESC LIMIT 1", null);
		boolean success = cursor.moveToFirst();
		cursor.close();
		return success;
	}
	
	/**
	 * The flagged-photo filter runs after LIMIT 300, so flagged rows still use up slots and fewer
	 * than 300 pictures may be returned even when more exist.
	 */
	public ArrayList<Picture> getRecentPictures(Context context) {
		Cursor cursor = getDatabase(context).rawQuery("SELECT * FROM pictures ORDER BY date DESC LIMIT 300", null);
		ArrayList<Picture> pictures = new ArrayList<Picture>();
		while (cursor.moveToNext()) {
			if (!UserDatabase.isPhotoFlagged(context, cursor.getString(cursor.getColumnIndex("full_image")))){   // filter out flagged images
				pictures.add(new Picture(cursor));
			}
		}
		cursor.close();
		return pictures;
	}
	
	/**
	 * Same fetch and rollback pattern, reading the "posts" array.
	 */
	private static boolean downloadCurrentFacebookPosts(Context context) throws UnknownHostException {
		try {
			URL url = new URL(SyncEngine.getServerUrl(context)+"/"+SyncEngine.abbreviation(context)+"/facebook/json");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000); //set timeout to 10 seconds
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect(); 			
			StringBuilder sb = new StringBuilder();
			InputStream responseStream = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject result = new JSONObject(sb.toString());
			JSONArray posts = result.getJSONArray("posts");

			getDatabase(context).beginTransaction();
			try {
				for (int i = 0; i < posts.length(); i++) {
					JSONObject postJson = posts.getJSONObject(i);
					FacebookPost post = new FacebookPost(postJson);	
					post.save(getDatabase(context));
				}	

				getDatabase(context).setTransactionSuccessful();
			} finally {
				getDatabase(context).endTransaction();
			}
		} catch (UnknownHostException ex) {
			throw new UnknownHostException(ex.getMessage());
		} catch (Exception ex) {
		    System.out.println("Exception occurred while downloading recent facebook posts: " + ex.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * True when any post is cached; no search or flag filtering applies to posts.
	 */
	public boolean hasRecentFacebookPosts(Context context) {
		Cursor cursor = getDatabase(context).rawQuery("SELECT id FROM facebookPosts ORDER BY date DESC LIMIT 1", null);
		boolean success = cursor.moveToFirst();
		cursor.close();
		return success;
	}
	
	/**
	 * Returns up to 300 newest posts with no filtering.
	 */
	public ArrayList<FacebookPost> getRecentFacebookPost(Context context) {
		Cursor cursor = getDatabase(context).rawQuery("SELECT * FROM facebookPosts ORDER BY date DESC LIMIT 300", null);
		ArrayList<FacebookPost> posts = new ArrayList<FacebookPost>();
		while (cursor.moveToNext()) {
			posts.add(new FacebookPost(cursor));
		}
		cursor.close();
		return posts;
	}
	
	/**
	 * Each unselected feed becomes an empty list, so the merge needs no null checks. With item = 3
	 * (TWEETS|PICTURES), up to 600 items are combined. Collections.sort is stable, so items with
	 * equal dates keep the order posts, tweets, pictures.
	 */
	public SocialItem[] getRecentItems(Context context, int item) {
		ArrayList<FacebookPost> facebookPosts = null;
		ArrayList<Tweet> tweets = null;
		ArrayList<Picture> pictures = null;
		
		if ((item&FACEBOOK)==FACEBOOK) {
			facebookPosts = getRecentFacebookPost(context);
		} else {
			facebookPosts = new ArrayList<FacebookPost>();
		}
	
		if ((item&TWEETS)==TWEETS) {
			tweets = getRecentTweets(context);
		} else {
			tweets = new ArrayList<Tweet>();
		}
			
		if ((item&PICTURES)==PICTURES) {
			pictures = getRecentPictures(context);
		} else {
			pictures = new ArrayList<Picture>();
		}
		
		ArrayList<SocialItem> items = new ArrayList<SocialItem>(facebookPosts.size() + tweets.size() + pictures.size());
		items.addAll(facebookPosts);
		items.addAll(tweets);
		items.addAll(pictures);
		Collections.sort(items);
		return items.toArray(new SocialItem[items.size()]);
	}
	
	/**
	 * Receives "connection" when the server host could not be resolved, otherwise "none".
	 */
	public static interface UpdateDelegate {
		public void socialFeedsUpdated(String status);
	}
	
	/**
	 * Returns at once; the download runs on an AsyncTask worker, and the delegate is called later
	 * on the main thread.
	 */
	public static void update(Context context, UpdateDelegate delegate) {
		new BackgroundUpdateTask(context, delegate).execute();
	}
	
	private static class BackgroundUpdateTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private UpdateDelegate delegate;
		private UnknownHostException connectionError;
		
		public BackgroundUpdateTask(Context context, UpdateDelegate delegate) {
			this.context = context;
			this.delegate = delegate;
		}
		
		/**
		 * Feeds are fetched one after another and their boolean results are ignored. An
		 * UnknownHostException from any feed skips the feeds after it and is recorded for
		 * onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				downloadCurrentTweets(context);
				downloadCurrentPictures(context);
				downloadCurrentFacebookPosts(context);
			} catch (UnknownHostException ex) {
				connectionError = ex;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			String status = "none";
			if (connectionError != null) {
				status = "connection";
			}
			delegate.socialFeedsUpdated(status);
		}

	}
}
