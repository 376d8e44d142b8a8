/*
 * Keeps a local SQLite copy of the ads feed for the current abbreviation and picks one ad to show
 * by weighted random choice. synchronize downloads the JSON feed and rewrites the ads,
 * adCreatives, adRects and adCreativeRects tables inside one transaction, then calls reload.
 * reload fills the static activeAds list and its totalBias sum from live ads, and getNextAd draws
 * from that list. load, loadCreatives, creativesCount and the rect getters read rows on demand.
 * All state is static and shared: the open database, the abbreviation it was opened for, the
 * enabled flag and the active list. reload and getNextAd do nothing until setEnabled(true) has
 * been called.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEngine {
	
	/**
	 * Created on first use in getNextAd and reused for later draws.
	 */
	private static Random adGenerator;
	
	/**
	 * Shared handle returned by getDatabase; resetDatabase closes it and sets it to null.
	 */
	private static SQLiteDatabase mDB;
	/**
	 * Abbreviation mDB was opened for; when SyncEngine reports a different one, getDatabase opens
	 * that abbreviation's file instead.
	 */
	private static String dbAbbr;
	
	/**
	 * One row of the ads table; load and reload fill every field except status, metro, show and
	 * platform.
	 */
	public static class Ad {
		public long rowid;
		public String status;
		public String bannerImageURL;
		public String metro;
		public String vendor;
		public boolean isFavorite;
		public String show;
		public String platform;
		public boolean isLive;
		/**
		 * Weight used by getNextAd; an ad with bias 0 is never chosen by the weighted draw.
		 */
		public int bias;
		public String landingPageURL;
		public String exhibitorId;
		public String serverId;
		public String type;
		public String action;
	}
	/**
	 * Gate checked by reload and getNextAd; while false neither touches the database.
	 */
	static boolean isEnabled = false;
	
	/**
	 * One row of adCreatives, tied to its ad through adId; width and height come from the feed as
	 * doubles.
	 */
	public static class AdCreative {
		public long rowid;
		public String name;
		public String image_url;
		public double width, height;
	}
	
	/**
	 * A tappable region with an action string; used for rows from both adRects and
	 * adCreativeRects.
	 */
	public static class AdRect {
		public double x, y, height, width;
		public String 	action;
	}
	
	/**
	 * Sum of bias over activeAds, kept in step with the list by reload and resetActiveAds.
	 */
	private static int totalBias;
	/**
	 * Null means not loaded yet, which makes the next getNextAd call run reload.
	 */
	private static ArrayList<Ad> activeAds;

	
	/**
	 * The abbreviation is part of the file name, so each abbreviation keeps its ads in a separate
	 * database file.
	 */
	public static File getDatabasePath(android.content.Context ctx)
	{
		return ShellUtils.getDatabasePath(ctx, "advertising-" + SyncEngine.abbreviation(ctx) + ".sqlite3");
	}
	
	/**
	 * Clearing dbAbbr as well makes the next getDatabase call open the file again.
	 */
	public static void resetDatabase()
	{
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
		dbAbbr = null;
	}
	
	/**
	 * Forces the next getNextAd call to rebuild the list from the database.
	 */
	public static void resetActiveAds()
	{
		activeAds = null;
		totalBias = 0;
	}
	
	public static void setEnabled(boolean enabled)
	{
		isEnabled = enabled;
	}
	
	public static SQLiteDatabase getDatabase(android.content.Context ctx)
	{
		
		// Opens the file when there is no handle yet, when the stored abbreviation was cleared, or
		// when the current abbreviation differs from it.
		if ( (mDB == null) || (dbAbbr == null) || (!dbAbbr.equals(SyncEngine.abbreviation(ctx))) ) {
			mDB = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(ctx), null);
			// CREATE TABLE IF NOT EXISTS leaves existing tables and rows untouched, so running
			// these on every open is harmless.
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, " +
					"y REAL, x REAL)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT COLLATE NOCASE, bannerImageURL TEXT COLLATE NOCASE, metro TEXT COLLATE NOCASE, vendor TEXT COLLATE NOCASE, " +
					"isFavorite INTEGER, listingId TEXT COLLATE NOCASE, show TEXT COLLATE NOCASE, platform TEXT COLLATE NOCASE, live INTEGER, bias INTEGER, landingPageURL TEXT COLLATE NOCASE, " +
					"exhibitorId TEXT COLLATE NOCASE, serverId TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE, action TEXT)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreatives (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, name TEXT COLLATE NOCASE, imageURL TEXT COLLATE NOCASE, width REAL, height REAL)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreativeRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adCreativeId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
			
			// Add the action column to databases that lack it
			try {
				// The probe throws when the ads table has no action column, which sends control to
				// the ALTER TABLE below.
				Cursor c = mDB.rawQuery("SELECT action FROM ads LIMIT 1", null);
				c.close();
			}
			catch (Exception e)
			{
				mDB.execSQL("ALTER TABLE ads ADD COLUMN action TEXT");
			}
		}
		// Recorded after opening so the next call can compare it and reuse the handle.
		dbAbbr = SyncEngine.abbreviation(ctx);
		
		return mDB;
	}
	
	/**
	 * Returns without doing anything when ctx is null; otherwise the database changes are
	 * committed only if the whole download and parse succeed.
	 */
	public static void synchronize(android.content.Context ctx)
	{
		if (ctx == null) {
			return;
		}
		
		SQLiteDatabase db = getDatabase(ctx);
		if (db == null) return;
		
		// Every delete, update and insert below belongs to this transaction; any exception before
		// setTransactionSuccessful rolls all of them back.
		db.beginTransaction();
		
		Cursor c;
		
		try {
			
			// Feed address is the server URL, then "/", the abbreviation and "/ads/android.json".
			HttpURLConnection connection = (HttpURLConnection)new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ads/android.json").openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			InputStream inStr = connection.getInputStream();
			byte[] xfer = new byte[1024];
			int size = 0;
			// Copies the body in 1024-byte chunks until read reports no more bytes.
			while ((size = inStr.read(xfer)) > 0)
			{
				sb.write(xfer, 0, size);
			}
			JSONObject ads = new JSONObject(sb.toString("UTF-8"));
			
			// Remove ads without a server id
			db.execSQL("DELETE FROM ads WHERE serverId IS NULL OR serverId = ?", new String[] { "" });
			
			// getJSONArray throws when "rows" is absent, which aborts the sync and rolls back.
			JSONArray rows = ads.getJSONArray("rows");
			if (rows != null) {
				
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					// The feed id is stored as serverId and used to match existing rows.
					String id = row.getString("id");
					
					JSONObject resultSet = row.getJSONObject("value");
					
					long adId = -1;
					
					c = null;
					try {
						// For an ad already stored, its rects, creatives and creative rects are
						// deleted so the feed can insert them fresh.
						c = db.rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { id });
						if (c.moveToFirst()) {
							adId = c.getLong(0);
							
							db.execSQL("DELETE FROM adRects WHERE adId = ?", new String[] { Long.toString(adId) });
							Cursor c2 = db.rawQuery("SELECT rowid FROM adCreatives WHERE adId = ?", new String[] { Long.toString(adId) });
							while (c2.moveToNext()) {
								db.execSQL("DELETE FROM adCreativeRects WHERE adCreativeId = ?", new String[] { Long.toString(c2.getLong(0)) });
								db.execSQL("DELETE FROM adCreatives WHERE adId = ?", new String[] { Long.toString(adId) });
							}
							c2.close();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A failure here is logged and the row continues; adId stays -1 if the
						// lookup itself failed, which leads to an insert.
						FMApplication.handleSilentException(e);
					}
					finally {
						if (c != null) c.close();
					}
					
					String metro = resultSet.optString("metro_id");
					String show = resultSet.optString("show_id");
					String exhibitorId = resultSet.optString("exhibitor_id");
					String type = resultSet.optString("ad_type");
					String status = resultSet.optString("status");
					// live defaults to 1 when the key is missing, so ads count as live unless the
					// feed says otherwise.
					boolean live = (resultSet.optInt("live", 1) != 0);
					String vendor = resultSet.optString("vendor");
					int bias = resultSet.optInt("bias");
					String imageUrl = null;
					String landingPage = null;
					// banner_url wins; banner_320x55_url is read only when banner_url is absent
					// and imageUrl is therefore still null.
					if (resultSet.has("banner_url"))
					{
						imageUrl = resultSet.optString("banner_url");
					}
					if (imageUrl == null && resultSet.has("banner_320x55_url"))
					{
						imageUrl = resultSet.optString("banner_320x55_url");
					}
					if (resultSet.has("landing_page_320x417_url"))
					{
						landingPage = resultSet.optString("landing_page_320x417_url");
					}
					String action = resultSet.optString("banner_action");
					
					// Rows with no banner URL or an empty one are neither inserted nor updated,
					// and their regions and creatives are not stored.
					if ( (imageUrl != null && imageUrl.length() >= 1) ) {
						// Fetches the banner into the image cache while syncing.
						ImageCaching.cacheURL(ctx, imageUrl, null);
						
						if (adId != -1) {
							// Updating in place keeps the rowid, so the child rows inserted below
							// can use the same adId.
							db.execSQL("UPDATE ads SET metro = ?, show = ?, exhibitorId = ?, type = ?, status = ?, live = ?, vendor = ?, bias = ?, bannerImageURL = ?, landingPageURL = ?, action = ? WHERE rowid = ?", new String[] { metro, show, exhibitorId, type, status, live ? "1" : "0", vendor, Integer.toString(bias), imageUrl, landingPage, action, Long.toString(adId) });
						} else {
							db.execSQL("INSERT INTO ads (metro, show, exhibitorId, type, status, live, vendor, bias, bannerImageURL, landingPageURL, action, serverId) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { metro, show, exhibitorId, type, status, live ? "1" : "0", vendor, Integer.toString(bias), imageUrl, landingPage, action, id });
							c = null;
							try
							{
								// The new rowid becomes the adId for this ad's creatives and
								// rects.
								c = db.rawQuery("SELECT last_insert_rowid()", null);
								c.moveToFirst();
								adId = c.getLong(0);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								FMApplication.handleSilentException(e);
							}
							finally 
							{
								if (c!=null) c.close();
							}
						}
						
						
						// When the row has a creatives array, its landing_page_regions are not
						// read.
						JSONArray creatives = resultSet.optJSONArray("creatives");
						if (creatives != null) {
							for (int j = 0; j < creatives.length(); j++) {
								JSONObject creative = creatives.optJSONObject(j);
								
								synchronizeAdCreative(ctx, db, adId, creative);
								
							}
						} else {
							JSONArray rects = resultSet.optJSONArray("landing_page_regions");
							if (rects != null && rects.length() != 0)
							{
								for (int j = 0; j < rects.length(); j++) {
									JSONObject rect = rects.getJSONObject(j);
									
									synchronizeAdRect(ctx, db, adId, rect, false);
									
								}
							}
						}
					}
				}
			}
			
			
			// Reached only when every row was processed without an exception escaping.
			db.setTransactionSuccessful();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The transaction is rolled back in finally, and reload below still runs with whatever
			// the tables held before.
			SyncEngine.filterExceptions(e);
			System.out.println("Exception occurred while downloading ads.");
		}
		finally {
			db.endTransaction();
		}
		
		// Runs after endTransaction, so activeAds reflects committed data whether or not the sync
		// succeeded.
		reload(ctx);
	}
	
	/**
	 * Puts every stored banner, landing page and creative image into the image cache, skipping
	 * null and empty URLs. Each query has its own try, so a failure in the first does not stop the
	 * second.
	 */
	public static void cacheAdImages(android.content.Context ctx)
	{

		Cursor c = null;
		
		try {
			c = getDatabase(ctx).rawQuery("SELECT bannerImageURL, landingPageURL FROM ads", null);
			
			while (c.moveToNext()) {
				if (!c.isNull(0) && c.getString(0).length() > 0) {
					ImageCaching.cacheURL(ctx, c.getString(0), null);
				}
				
				if (!c.isNull(1) && c.getString(1).length() > 0) {
					ImageCaching.cacheURL(ctx, c.getString(1), null);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c != null) c.close();
		}
		
		try {
			c = getDatabase(ctx).rawQuery("SELECT imageURL FROM adCreatives", null);
			
			while (c.moveToNext()) {
				if (!c.isNull(0) && c.getString(0).length() > 0) {
					ImageCaching.cacheURL(ctx, c.getString(0), null);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c != null) c.close();
		}
	}
	
	/**
	 * Rebuilds activeAds and totalBias from ads whose live column is nonzero. For example, biases
	 * 3 and 1 give totalBias 4. If reading fails partway, the rows read so far stay in the list.
	 */
	public static void reload(android.content.Context ctx)
	{
		if (!isEnabled) return;
		
		activeAds = new ArrayList<Ad>();
		totalBias = 0;
		
		Cursor adsCursor = null;
		try
		{
			adsCursor = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE live <> 0", null);
			while (adsCursor.moveToNext()) {
				Ad ad = new Ad();
				ad.rowid = adsCursor.getLong(0);
				ad.bannerImageURL = adsCursor.getString(1);
				ad.vendor = adsCursor.getString(2);
				ad.landingPageURL = adsCursor.getString(3);
				ad.exhibitorId = adsCursor.getString(4);
				ad.serverId = adsCursor.getString(5);
				ad.type = adsCursor.getString(6);
				ad.isFavorite = adsCursor.getInt(7) != 0;
				ad.isLive = adsCursor.getInt(8) != 0;
				ad.bias = adsCursor.getInt(9);
				ad.action = adsCursor.getString(10);
				
				activeAds.add(ad);
				
				totalBias += ad.bias;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (adsCursor != null) adsCursor.close();
		}
	}
	
	/**
	 * Returns null when no ad has that rowid or the query fails; live is not checked.
	 */
	public static Ad load(android.content.Context ctx, long rowid)
	{
		Ad ad = null;
		Cursor c = null;
		
		try 
		{
			c = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE rowid = ?", new String[] { Long.toString(rowid)});
			if (c.moveToFirst()) {
				ad = new Ad();
				ad.rowid = c.getLong(0);
				ad.bannerImageURL = c.getString(1);
				ad.vendor = c.getString(2);
				ad.landingPageURL = c.getString(3);
				ad.exhibitorId = c.getString(4);
				ad.serverId = c.getString(5);
				ad.type = c.getString(6);
				ad.isFavorite = c.getInt(7) != 0;
				ad.isLive = c.getInt(8) != 0;
				ad.bias = c.getInt(9);
				ad.action = c.getString(10);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c!=null) c.close();
		}
		
		return ad;
	}
	
	/**
	 * Returns an empty array when the ad has no creatives or the query fails.
	 */
	public static AdCreative[] loadCreatives(android.content.Context ctx, long adId)
	{
		ArrayList<AdCreative> creatives = new ArrayList<AdCreative>();
		
		Cursor c = null;
		
		try
		{
			c = getDatabase(ctx).rawQuery("SELECT rowid, name, imageURL, width, height FROM adCreatives WHERE adId = ?", new String[] { Long.toString(adId) });
			
			while (c.moveToNext()) {
				AdCreative creative = new AdCreative();
				creative.rowid = c.getLong(0);
				creative.name = c.getString(1);
				creative.image_url = c.getString(2);
				creative.width = c.getDouble(3);
				creative.height = c.getDouble(4);
				
				creatives.add(creative);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c!=null) c.close();
		}
		
		return creatives.toArray(new AdCreative[creatives.size()]);
	}
	
	/**
	 * Returns 0 when the query fails as well as when there are no creatives.
	 */
	public static long creativesCount(android.content.Context ctx, Ad ad)
	{
		long count = 0;
		Cursor c = null;
		try
		{	
			c = getDatabase(ctx).rawQuery("SELECT count(rowid) FROM adCreatives WHERE adId = ?", new String[] { Long.toString(ad.rowid) });
			
			if (c.moveToFirst()) {
				count = c.getLong(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c != null) c.close();
		}
		return count;
	}
	
	/**
	 * Reads the ad-level regions stored from landing_page_regions.
	 */
	public static AdRect[] getAdRects(android.content.Context ctx, Ad ad)
	{
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		
		Cursor c = null;
		
		try
		{
			c = getDatabase(ctx).rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[] { Long.toString(ad.rowid) });
			
			while (c.moveToNext()) {
				AdRect rect = new AdRect();
				rect.x = c.getDouble(0);
				rect.y = c.getDouble(1);
				rect.width  = c.getDouble(2);
				rect.height = c.getDouble(3);
				rect.action = c.getString(4);
				
				// Rects with a null or empty action are dropped, so every returned rect has an
				// action.
				if (rect.action != null && rect.action.length() > 0) {
					rects.add(rect);	
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally
		{
			if (c != null) c.close();
		}
		
		return rects.toArray(new AdRect[rects.size()]);
	}
	
	/**
	 * Unlike getAdRects, keeps rects whose action is null or empty.
	 */
	public static AdRect[] getAdCreativeRects(android.content.Context ctx, AdCreative creative)
	{
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		
		Cursor c = null;
		
		try
		{
			c = getDatabase(ctx).rawQuery("SELECT x, y, width, height, action FROM adCreativeRects WHERE adCreativeId = ?", new String [] { Long.toString( creative.rowid ) });
			
			while (c.moveToNext()) {
				AdRect rect = new AdRect();
				rect.x = c.getDouble(0);
				rect.y = c.getDouble(1);
				rect.width  = c.getDouble(2);
				rect.height = c.getDouble(3);
				rect.action = c.getString(4);
				
				rects.add(rect);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally {
			if (c!= null) c.close();
		}
		
		return rects.toArray(new AdRect[rects.size()]);
	}
	
	/**
	 * True when the query yields at least one row; false on no rows or on any error. The cursor is
	 * closed in finally after the result has been computed.
	 */
	public static boolean queryHasResults(android.content.Context ctx, String query, String[] params)
	{
		
		Cursor c = null;
		
		try
		{
			c = getDatabase(ctx).rawQuery(query, params);
			return c.moveToFirst();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally	{
			if (c != null) c.close();
		}
		
		return false;
	}
	
	/**
	 * Returns null when disabled, when totalBias is 0, or when no live ads were loaded.
	 */
	public static Ad getNextAd(android.content.Context ctx)
	{
		if (!isEnabled) return null;
		
		if (activeAds == null) {
			reload(ctx);
		}
		
		if (totalBias == 0) return null;
		
		if (activeAds.size() == 0) return null;
		
		if (adGenerator == null) {
			adGenerator = new Random();
		}
		
		// Weighted random pick: each ad's bias is its share of totalBias
		int num = adGenerator.nextInt(totalBias);
		
		// With biases 3 and 1 and num 2, num becomes -1 at the first ad, which is chosen; with num
		// 3 it becomes 0, then -1 at the second ad.
		for (int i = 0; i < activeAds.size(); i++) {
			
			Ad ad = activeAds.get(i);
			
			num -= ad.bias;
			
			if (num < 0) {
				// A drawn ad without a banner is skipped; with non-negative biases num stays below
				// zero, so the next ad that has a banner is returned.
				if (ad.bannerImageURL == null || ad.bannerImageURL.length() <= 0) continue;
				
				return ad;
			}
		}
		
		// Used when the loop returns nothing; the last ad is returned without checking its banner.
		if (activeAds.size() > 0) return activeAds.get(activeAds.size() - 1);
		
		return null;
	}
	
	/**
	 * Creatives with fewer than four keys are skipped. getString and getDouble throw when name,
	 * image_url, width or height is missing, and that exception aborts the whole sync. A null db
	 * falls back to getDatabase.
	 */
	private static void synchronizeAdCreative(android.content.Context ctx, SQLiteDatabase _db, long adId, JSONObject creative) throws Exception
	{
		if (creative.length() < 4) return;
		
		SQLiteDatabase db = _db;
		
		if (db == null) {
			db = getDatabase(ctx);
		}
		
		db.execSQL("INSERT INTO adCreatives (adId, name, imageURL, width, height) values (?, ?, ?, ?, ?)", new String[] { Long.toString(adId), creative.getString("name"), creative.getString("image_url"), Double.toString(creative.getDouble("width")), Double.toString(creative.getDouble("height"))});
		// The new creative's rowid becomes the parent id for its regions.
		Cursor c2 = db.rawQuery("SELECT last_insert_rowId()", null);
		c2.moveToFirst();
		long creativeId = c2.getLong(0);
		
		JSONArray rects = creative.optJSONArray("regions");
		if (rects != null && rects.length() != 0) {
			for (int j = 0; j < rects.length(); j++) {
				JSONObject rect = rects.optJSONObject(j);
				
				synchronizeAdRect(ctx, db, creativeId, rect, true);
				
			}
		}
	}
	
	/**
	 * isCreative selects adCreativeRects with adCreativeId, otherwise adRects with adId; objId
	 * must be the rowid from the matching parent table. A missing x, y, width, height or action
	 * key throws and aborts the sync.
	 */
	private static void synchronizeAdRect(android.content.Context ctx, SQLiteDatabase _db, long objId, JSONObject rect, boolean isCreative) throws Exception
	{
		String tableName = "adRects";
		String idField = "adId";
		if (isCreative) {
			tableName = "adCreativeRects";
			idField = "adCreativeId";
		}
		
		SQLiteDatabase db = _db;
		
		if (db == null) {
			db = getDatabase(ctx);
		}
		
		db.execSQL("INSERT INTO " + tableName + " (" + idField + ", x, y, width, height, action) values (?, ?, ?, ?, ?, ?)", new String[] {Long.toString(objId), Double.toString(rect.getDouble("x")), Double.toString(rect.getDouble("y")), Double.toString(rect.getDouble("width")), Double.toString(rect.getDouble("height")), rect.getString("action")});
	}

	
}
