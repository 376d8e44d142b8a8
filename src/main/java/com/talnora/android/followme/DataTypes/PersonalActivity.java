/*
 * Loads activity feed items from the user database and checks the objects they point to against
 * the event database. Both list loaders read rows through the Cursor constructor, collect each
 * distinct objectId per objectType, and ask filterObjectIdsForType which of those ids still exist,
 * dropping activities whose object was not found. getObjectName and createActivityUrl then turn
 * one activity's objectType and objectId into a display name and an app link. The same six object
 * types are recognised by all three lookups, and the name and link methods also handle
 * attendeePicture.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersonalActivity {
	public String serverId;
	public String message;
	public String action;
	public Date date;
	public Date lastUpdated;
	public String fromLink;
	public String fromName;
	public String fromId;
	public String objectId;
	public String objectType;
	public String imageUrl;
	public String fromImageUrl;
	public String name;
	
	/**
	 * Row limit used only by getAllActivities.
	 */
	public static final int MAX_PERSONAL_FEED_ITEMS = 100; 
    
	/**
	 * Joins with friends, so it returns only activities whose sender has a row in friends, newest
	 * first and at most MAX_PERSONAL_FEED_ITEMS of them.
	 */
	public static List<PersonalActivity> getAllActivities(Context context) {
		List<PersonalActivity> activities = new ArrayList<PersonalActivity>();
		Map<String, List<String>> objectList = new HashMap<String, List<String>>();
		
    	Cursor c = null;
		try {
			c = UserDatabase.getDatabase(context).rawQuery("SELECT personalActivities.serverId, action, message, imageUrl, date, lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink FROM personalActivities, friends WHERE fromId = friends.serverId ORDER BY date DESC LIMIT ?",
					new String[] { String.valueOf(MAX_PERSONAL_FEED_ITEMS) });
			
			while (c.moveToNext()) {
				PersonalActivity activity = new PersonalActivity(c);
				activities.add(activity);
				
				// Activities without a type or id are kept but never filtered.
				if (activity.objectType == null || activity.objectType.length() < 1 || activity.objectId == null || activity.objectId.length() < 1)
					continue;
				
				// Builds a map from type to distinct ids; for example, two speaker activities for
				// id 7 and one for id 9 give speaker -> [7, 9].
				if (objectList.containsKey(activity.objectType)) {
					if (!objectList.get(activity.objectType).contains(activity.objectId))
						objectList.get(activity.objectType).add(activity.objectId);
					
				} else {
					List<String> list = new ArrayList<String>();
					list.add(activity.objectId);
					objectList.put(activity.objectType, list);
				}
			}
		} finally {
			// The cursor is closed even if the query or the row reading throws.
			if (c != null)
				c.close();
		}
		
		if (objectList.size() < 1)
			return activities;

		// Worked case: for speaker ids [7, 9] where only 7 is found, the activity for 9 is
		// dropped.
		for (String key : objectList.keySet()) {
			List<String> objects = filterObjectIdsForType(context, key, objectList.get(key));

			// When no id of a type is found, including unknown types and failed queries, every
			// activity of that type is kept.
			if (objects.size() < 1)
				continue;

			// Remove activities that can not be found
			Iterator<PersonalActivity> it = activities.iterator();
			while (it.hasNext()) {
				PersonalActivity activity = it.next();
				if (key.equals(activity.objectType) && !objects.contains(activity.objectId))
					it.remove();
			}
		}
		
		return activities;
	}
	
	/**
	 * Same steps as getAllActivities, but for one sender, with no friends join and no row limit.
	 */
	public static List<PersonalActivity> getAllActivitiesFromId(Context context, String fromId) {
		List<PersonalActivity> activities = new ArrayList<PersonalActivity>();
		Map<String, List<String>> objectList = new HashMap<String, List<String>>();
		
    	Cursor c = null;
		try {
			c = UserDatabase.getDatabase(context).rawQuery("SELECT serverId, action, message, imageUrl, date, lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink FROM personalActivities WHERE fromId = ? ORDER BY date DESC",
					new String[] { fromId });
			
			while (c.moveToNext()) {
				PersonalActivity activity = new PersonalActivity(c);
				activities.add(activity);
				
				if (activity.objectType == null || activity.objectType.length() < 1 || activity.objectId == null || activity.objectId.length() < 1)
					continue;
				
				if (objectList.containsKey(activity.objectType)) {
					if (!objectList.get(activity.objectType).contains(activity.objectId))
						objectList.get(activity.objectType).add(activity.objectId);
					
				} else {
					List<String> list = new ArrayList<String>();
					list.add(activity.objectId);
					objectList.put(activity.objectType, list);
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		if (objectList.size() < 1)
			return activities;

		for (String key : objectList.keySet()) {
			List<String> objects = filterObjectIdsForType(context, key, objectList.get(key));

			if (objects.size() < 1)
				continue;

			// Remove activities that can not be found
			Iterator<PersonalActivity> it = activities.iterator();
			while (it.hasNext()) {
				PersonalActivity activity = it.next();
				if (key.equals(activity.objectType) && !objects.contains(activity.objectId))
					it.remove();
			}
		}
		
		return activities;
	}
	
	public PersonalActivity() {
		
	}
	
	/**
	 * Column order must match the two queries above: serverId, action, message, imageUrl, date,
	 * lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink.
	 */
	public PersonalActivity(Cursor c) {
		int index = 0;
		serverId = c.getString(index++);
		action = c.getString(index++);
		// Both SQL NULL and the literal text null leave the field null.
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
		    message = c.getString(index);
        index++;
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
            imageUrl = c.getString(index);
        index++;
        // Dates are read as seconds, which may be fractional, so 1.5 becomes 1500 ms.
        date = new Date((long)(c.getDouble(index++) * 1000));
        lastUpdated = new Date((long)(c.getDouble(index++) * 1000));
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
            objectId = c.getString(index);
        index++;
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
            objectType = c.getString(index);
        index++;
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
            fromId = c.getString(index);
        index++;
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
            fromName = c.getString(index);
        index++;
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
            fromImageUrl = c.getString(index);
        index++;
		if (!c.isNull(index) && !"null".equals(c.getString(index)))
            fromLink = c.getString(index);
	}
	
	/**
	 * Takes the given objects and returns the ones still present in the database
	 * @param context
	 * @param type string type of object
	 * @param objects list of object ids to filter
	 * @return a list of ids that still exist in the database
	 */
	protected static List<String> filterObjectIdsForType(Context context, String type, List<String> objects) {
		List<String> returnList = new ArrayList<String>();

		// There is one placeholder per id, so each id binds to its own parameter in the IN list.
		int size = objects.size();
		String questionMarks = QueryBuilder.createQueryPlaceholders(size);
		String[] inputParamsArray = objects.toArray(new String[size]);
		
		String query = "";
		// Each objectType maps to a table; schedule uses events and attendee uses persons.
		if ("exhibitor".equals(type)) {
			query = "SELECT serverId FROM exhibitors WHERE serverId IN ("
				+ questionMarks  + ")";
		} else if ("speaker".equals(type)) {
			query = "SELECT serverId FROM speakers WHERE serverId IN ("
				+ questionMarks  + ")";
		} else if ("schedule".equals(type)) {
			query = "SELECT serverId FROM events WHERE serverId IN ("
				+ questionMarks  + ")";
		} else if ("product".equals(type)) {
			query = "SELECT serverId FROM products WHERE serverId IN ("
				+ questionMarks  + ")";
		} else if ("abstract".equals(type)) {
			query = "SELECT serverId FROM abstracts WHERE serverId IN ("
				+ questionMarks  + ")";
		} else if ("attendee".equals(type)) {
			query = "SELECT serverId FROM persons WHERE serverId IN ("
				+ questionMarks  + ")";
        } else {
			// Unknown types return an empty list without running a query.
			return returnList;
        }
		
		try {
			// Runs against FMDatabase, not the UserDatabase the activities come from.
			QueryResults results = FMDatabase.getDatabase(context).rawQuery(query, inputParamsArray);
	
			while (results.moveToNext()) {
				returnList.add(results.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return returnList;
	}
	
	/**
	 * Returns "" when the object is unknown, missing or the lookup fails; exhibitor, event and
	 * product names go through Translation with language, the others are returned as stored.
	 */
	public String getObjectName(Context context, String language) {
		if (objectId == null || objectType == null)
			return "";
		
		// attendeePicture needs no lookup and always gets the same localized label.
		if ("attendeePicture".equals(objectType))
			return SyncEngine.localizeString(context, "Activity Picture Name");
		
		String query = "";
		if ("exhibitor".equals(objectType))
			query = "SELECT name FROM exhibitors WHERE serverId = ?";
		else if ("speaker".equals(objectType))
			query = "SELECT name FROM speakers WHERE serverId = ?";
		else if ("schedule".equals(objectType))
			query = "SELECT title FROM events WHERE serverId = ?";
		else if ("product".equals(objectType))
			query = "SELECT name FROM products WHERE serverId = ?";
		else if ("abstract".equals(objectType))
			query = "SELECT name FROM abstracts WHERE serverId = ?";
		else if ("attendee".equals(objectType))
			query = "SELECT name FROM persons WHERE serverId = ?";
		else
			return "";
		
		try {
			QueryResults c = FMDatabase.getDatabase(context).rawQuery(query, new String[] { objectId });
	
			// Only the first matching row is used; when there is no row the method returns an
			// empty string.
			if (c.moveToFirst()) {
				if ("exhibitor".equals(objectType)) {
		    		return Translation.getTranslation(context, "name", c.getString(0), language, objectId);
				} else if ("schedule".equals(objectType)) {
		    		return Translation.getTranslation(context, "title", c.getString(0), language, objectId);
				} else if ("product".equals(objectType)) {
		    		return Translation.getTranslation(context, "name", c.getString(0), language, objectId);
				} else if ("speaker".equals(objectType) || "abstract".equals(objectType) || "attendee".equals(objectType)) {
					return c.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return "";
	}
	
	public String createActivityUrl(Context context) {
		if (objectId == null)
			return "";
		
		StringBuilder link = new StringBuilder();
		link.append(SyncEngine.urlscheme(context));
		link.append("://");
		
		// An unknown or null objectType returns an empty string, even though the scheme has
		// already been appended.
		if ("exhibitor".equals(objectType))
			link.append("exhibitor?exhibitor=");
		else if ("speaker".equals(objectType))
			link.append("speaker?speaker=");
		else if ("schedule".equals(objectType))
			link.append("event?event=");
		else if ("product".equals(objectType))
			link.append("product?product=");
		else if ("abstract".equals(objectType))
			link.append("abstract?abstract=");
		else if ("attendee".equals(objectType))
			link.append("person?person=");
		else if ("attendeePicture".equals(objectType))
			link.append("photos?openPhotoId=");
		else
			return "";
		
		link.append(objectId);
		
		return link.toString();
	}
}
