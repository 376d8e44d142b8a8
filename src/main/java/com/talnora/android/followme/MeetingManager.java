/*
 * Stores and loads meetings, their participants, pending meeting requests and conversation
 * messages in the local SQLite user database, and resolves each participant's display data from
 * the persons table and the friends table. Reads build MeetingObject instances from
 * userMeetingObjects, attach MeetingParticipant rows linked by the meeting's rowid, then recompute
 * the meeting status. Writes first match a meeting to an existing row by rowid, clientId or
 * serverId and update or insert it so its rowid is known. Only then are participants saved,
 * because they need that rowid as meetingObjectId. Many database errors are caught, printed and
 * reported, so callers get empty, partial or null results instead of exceptions.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.ConversationMessage;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.DataTypes.MeetingRequest;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.myprofile.MyProfileRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides static helper methods to operate on {@link MeetingObject}s.
 *
 */
public class MeetingManager
{

	/**
	 * Intent action sent by broadcastMeetingUpdated; receivers must register for this exact string
	 * with LocalBroadcastManager to hear meeting changes.
	 */
	public static final String MEETING_UPDATED = "arbitraryMeetingUpdated";

	public static void broadcastMeetingUpdated(Context context)
	{
		Intent broadcastIntent = new Intent(MEETING_UPDATED);
		// A local broadcast reaches only receivers registered through LocalBroadcastManager in
		// this process, not system-wide receivers.
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}

    /**
     * Returns the earliest meeting whose start lies after now, skipping any meeting that has a
     * declined participant row. Returns null when nothing matches or the query fails.
     */
    public static MeetingObject getNextScheduledMeeting(Context context) {
        MeetingObject result = null;

        // don't want to return any declined meetings
        List<String> excludeRowIds = new ArrayList<String>();
        Cursor cursor = null;
        try
        {
            // Collects the meeting rowids to hide: a meeting is excluded as soon as any one of its
            // participant rows is declined. If this query fails, the list stays empty or partial
            // and the search below still runs with that list.
            cursor = UserDatabase.getDatabase(context).rawQuery("SELECT meetingObjectId FROM userMeetingParticipants WHERE status = 'declined'",
                    /* args: */ null);
            while (cursor.moveToNext())
            {
                excludeRowIds.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        int excludeRowIdsSize = excludeRowIds.size();

        // we only want the next meeting in the future
        Long currentTimestamp = (new Date().getTime()) / 1000;

        // Start times are compared in whole seconds since the epoch, which is why the current time
        // in milliseconds is divided by 1000 before binding.
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT * FROM userMeetingObjects WHERE start > ? ");

            // Slot 0 always holds the timestamp and slots 1..n hold the excluded rowids, matching
            // the order of the placeholders in the SQL. For example, two declined meetings give a
            // three-element array: now, id1, id2.
            String[] queryArgs = new String[excludeRowIdsSize + 1];

            if (excludeRowIdsSize > 0)
            {
                String excludePlaceHolders = QueryBuilder.createQueryPlaceholders(excludeRowIdsSize);
                queryBuilder.append("AND rowid NOT IN ("+excludePlaceHolders+") ");
                queryArgs[0] = Long.toString(currentTimestamp);
                for (int index = 0; index < excludeRowIdsSize; index++)
                {
                    queryArgs[index+1] = excludeRowIds.get(index);
                }
            }
            else
            {
                queryArgs[0] = Long.toString(currentTimestamp);
            }

            // Sorting by start and taking one row yields the soonest upcoming meeting.
            queryBuilder.append("ORDER BY start LIMIT 1");

            // cursor is reused from the first query, which the earlier finally block has already
            // closed.
            cursor = UserDatabase.getDatabase(context).rawQuery(queryBuilder.toString(), queryArgs);
            if(cursor.moveToFirst())
            {
                result = new MeetingObject(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Queues the meeting's JSON as a pending request row. origSeq holds lastUpdated in seconds, so
     * a lastUpdated of 1,700,000,000,500 ms gives 1,700,000,000; with no lastUpdated the field is
     * left unset. A JSONException from toJson reaches the caller before anything is saved.
     */
    public static void createMeetingRequest(Context context, MeetingObject meetingObject) throws JSONException
    {
    	MeetingRequest meetingRequest = new MeetingRequest();
    	meetingRequest.meetingId = meetingObject.getMeetingId();
    	meetingRequest.jsonRequest = meetingObject.toJson();
    	if(meetingObject.lastUpdated != null)
    	{
    		meetingRequest.origSeq = (meetingObject.lastUpdated.getTime() / 1000);
    	}

    	saveMeetingRequest(context, meetingRequest);
    }

    /**
     * Loads every stored message of the meeting's conversation. A meeting without a conversationId
     * yields an empty list, and a failure midway returns the messages read so far.
     */
    public static List<ConversationMessage> getMeetingMessages(Context context, MeetingObject meetingObject)
    {
    	List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
    	if(meetingObject.conversationId == null)
    	{
    		return messages;
    	}

    	Cursor cursor = null;
    	try
    	{
    		cursor = UserDatabase.getDatabase(context).rawQuery("SELECT * FROM conversationMessages WHERE conversationId = ?", new String[]{ meetingObject.conversationId });
    		while(cursor.moveToNext())
    		{
    			ConversationMessage conversationMessage = new ConversationMessage(cursor);
    			messages.add(conversationMessage);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}

    	return messages;
    }

    /**
     * Reads every row of userMeetingRequests with no filter or ordering; removeMeetingRequests
     * later deletes these requests by their rowid field.
     */
    public static List<MeetingRequest> getAllMeetingRequests(Context context)
    {
    	List<MeetingRequest> requests = new ArrayList<MeetingRequest>();
    	Cursor cursor = null;
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		cursor = db.query("userMeetingRequests", null, null, null, null, null, null);
    		while(cursor.moveToNext())
    		{
    			requests.add(new MeetingRequest(cursor));
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}

    	return requests;
    }

    /**
     * Appends a new row on each call, so saving the same request twice stores two rows; a null
     * request is ignored. SQLiteDatabase.insert reports failure by returning -1 rather than
     * throwing, and that result is not checked here.
     */
    public static void saveMeetingRequest(Context context, MeetingRequest meetingRequest)
    {
    	if(meetingRequest == null)
    		return;

    	SQLiteDatabase db = UserDatabase.getDatabase(context);
    	db.insert("userMeetingRequests", null, meetingRequest.getContentValues());
    }

    /**
     * Deletes the given requests in one statement keyed by their rowids; for example, rowids 4 and
     * 9 become the arguments "4" and "9". A null or empty list does nothing.
     */
    public static void removeMeetingRequests(Context context, List<MeetingRequest> requests)
    {
    	if(requests == null || requests.size() < 1)
    		return;

    	SQLiteDatabase db = null;
    	String[] whereArgs = new String[requests.size()];
    	for(int index = 0; index < whereArgs.length; index++)
    	{
    		whereArgs[index] = Long.toString(requests.get(index).rowid);
    	}
    	String rawQuery = "DELETE FROM userMeetingRequests WHERE rowid in (" + QueryBuilder.createQueryPlaceholders(whereArgs.length) + ")";

    	try
    	{
    		db = UserDatabase.getDatabase(context);
    		// The transaction commits the delete only when setTransactionSuccessful is reached; if
    		// execSQL throws, endTransaction in the finally block rolls it back.
    		db.beginTransaction();
    		UserDatabase.getDatabase(context).execSQL(rawQuery, whereArgs);
    		db.setTransactionSuccessful();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		// The inTransaction check covers a failure before beginTransaction, so endTransaction
    		// is only called when a transaction is open.
    		if(db != null && db.inTransaction())
    		{
    			db.endTransaction();
    		}
    	}
    }

    /**
     * Loads all meetings in two passes. The first reads every meeting row and indexes it by rowid.
     * The second attaches every participant row to its meeting with resolved attendee data.
     * Finally each meeting's status is recomputed from its participants.
     */
    public static List<MeetingObject> getAllMeetingObjects(Context context)
    {
    	List<MeetingObject> meetingObjects = new ArrayList<MeetingObject>();
    	Map<Long, MeetingObject> idMap = new HashMap<Long, MeetingObject>();
    	// Built once up front, so each participant lookup below is a map hit instead of a query
    	// per participant.
    	Map<String, AttendeeData> attendeeDataMap = fetchAttendeeData(context);
    	Cursor meetingObjectsCursor = null;
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		meetingObjectsCursor = db.query("userMeetingObjects", null, null, null, null, null, null);
    		while(meetingObjectsCursor.moveToNext())
    		{
    			MeetingObject meetingObject = new MeetingObject(meetingObjectsCursor);
    			meetingObjects.add(meetingObject);
    			idMap.put(meetingObject.rowid, meetingObject);
				// The stored status is cleared here and recomputed by updateMeetingStatus after
				// the participants are attached.
				meetingObject.status = null;
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(meetingObjectsCursor != null)
    		{
    			meetingObjectsCursor.close();
    		}
    	}

    	Cursor meetingParticipantsCursor = null;
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		meetingParticipantsCursor = db.query("userMeetingParticipants", null, null, null, null, null, null);
    		while(meetingParticipantsCursor.moveToNext())
    		{
    			// Column 1 of the participant row is read as the owning meeting's rowid;
    			// participants whose meeting was not loaded are skipped.
    			MeetingObject meetingObject = idMap.get(meetingParticipantsCursor.getLong(1));
    			if(meetingObject != null)
    			{
    				MeetingParticipant meetingParticipant = new MeetingParticipant(meetingParticipantsCursor);

					if(attendeeDataMap.containsKey(meetingParticipant.participantObjectId))
					{
						// The AttendeeData instance comes straight from the shared map, so
						// rewriting its image below changes it for every participant with the same
						// id in this call.
						meetingParticipant.attendeeData = attendeeDataMap.get(meetingParticipant.participantObjectId);
						if(meetingParticipant.attendeeData.image != null && !meetingParticipant.attendeeData.image.isEmpty())
						{
							// When a cached copy exists, the remote URL is replaced by its local
							// URI; otherwise caching is started and the remote URL is kept for
							// now.
							if(ImageCaching.localURLForURL(context, meetingParticipant.attendeeData.image, false) != null)
							{
								meetingParticipant.attendeeData.image = ImageCaching.localURLForURL(context, meetingParticipant.attendeeData.image, true).toString();
							}
							else
							{
								ImageCaching.cacheURL(context, meetingParticipant.attendeeData.image, null);
							}
						}
					}
					else if(SyncEngine.getMdsId(context).equals(meetingParticipant.participantObjectId) || SyncEngine.getFmid(context).equals(meetingParticipant.participantObjectId))
					{
						// A participant found among neither persons nor friends, but equal to the
						// id from SyncEngine.getMdsId or getFmid, takes the user's own profile
						// data. Any other participant keeps whatever attendeeData its constructor
						// left.
						meetingParticipant.attendeeData = MyProfileRepository.getAttendeeData(context);
					}

					meetingObject.participants.add(meetingParticipant);
    			}
    		}

    		// Runs only after all participants are attached. If the participant query throws, no
    		// meeting's status is recomputed and the list is still returned.
    		for(MeetingObject meetingObject : meetingObjects)
    		{
    			meetingObject.updateMeetingStatus(context);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(meetingParticipantsCursor != null)
    		{
    			meetingParticipantsCursor.close();
    		}
    	}

    	return meetingObjects;
    }

    /**
     * Loads one meeting by rowid with its participants, or returns null when no row matches or
     * loading fails. A null rowid fails unboxing inside the try and also yields null.
     */
    public static MeetingObject getMeetingObject(Context context, Long rowid)
    {
    	MeetingObject meetingObject = null;
    	Cursor cursor = null;
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		cursor = db.query("userMeetingObjects", null, "rowid=?", new String[]{Long.toString(rowid)}, null, null, null);
    		if(cursor.moveToFirst())
    		{
    			meetingObject = new MeetingObject(cursor);
    			// Replaces the participant list with the stored rows and recomputes the status
    			// through updateMeetingStatus.
    			getMeetingParticipants(context, meetingObject);
				meetingObject.getMeetingStatus(context);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}
    	return meetingObject;
    }

    /**
     * The single id is matched against both serverId and clientId, so callers can pass either one;
     * if several rows match, only the first row returned is used.
     */
    public static MeetingObject getMeetingObject(Context context, String serverId)
    {
    	MeetingObject meetingObject = null;
    	Cursor cursor = null;
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		cursor = db.query("userMeetingObjects", null, "serverId = ? OR clientId = ?", new String[]{ serverId, serverId }, null, null, null);
    		if(cursor.moveToFirst())
    		{
    			meetingObject = new MeetingObject(cursor);
    			getMeetingParticipants(context, meetingObject);
				meetingObject.getMeetingStatus(context);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}
    	return meetingObject;
    }

    /**
     * Saves a batch of meetings, matching each one first by its own rowid, then by clientId, then
     * by serverId, and inserting it when none matches. Participants are saved after each meeting
     * so that its rowid is already set. Unlike saveMeetingObject, this method does not touch
     * lastUpdated.
     */
    public static void saveMeetingObjects(Context context, List<MeetingObject> meetings)
    {
    	if(meetings == null || meetings.size() < 1)
    		return;

    	// Both id maps are read once before the loop, so matching a meeting costs no query.
    	Map<String, Long> clientIdMap = new HashMap<String, Long>();
    	Map<String, Long> serverIdMap = new HashMap<String, Long>();
    	Cursor cursor = null;
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		cursor = db.query("userMeetingObjects", new String[]{"rowid", "clientId", "serverId"}, null, null, null, null, null);
    		while(cursor.moveToNext())
    		{
    			clientIdMap.put(cursor.getString(1), cursor.getLong(0));
    			// Rows without a serverId are left out of serverIdMap, so a null serverId never
    			// matches.
    			if(!cursor.isNull(2))
    			{
    				serverIdMap.put(cursor.getString(2), cursor.getLong(0));
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}

    	for(MeetingObject meeting : meetings)
    	{
    		try
    		{

    			if(meeting.rowid != null)
    			{
    				updateMeetingObject(context, meeting);
    			}
    			else if(meeting.clientId != null && clientIdMap.containsKey(meeting.clientId))
    			{
    				// Adopting the found rowid lets updateMeetingObject update by rowid and lets
    				// saveMeetingParticipants link the participants to that row.
    				meeting.rowid = clientIdMap.get(meeting.clientId);
    				updateMeetingObject(context, meeting);
    			}
    			else if(meeting.serverId != null && serverIdMap.containsKey(meeting.serverId))
    			{
    				meeting.rowid = serverIdMap.get(meeting.serverId);
    				updateMeetingObject(context, meeting);
    			}
    			else
    			{
    				insertMeetingObject(context, meeting);
    			}
    			saveMeetingParticipants(context, meeting);
    		}
    		catch(Exception e)
    		{
    			// Errors here are only printed, not reported, and the loop moves on to the next
    			// meeting, so one bad meeting does not stop the rest of the batch.
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * Saves one meeting and its participants, stamping lastUpdated with the current time first.
     * The existence check uses the same priority as saveMeetingObjects but queries the database
     * directly. A meeting with a clientId is looked up only by clientId, even when it also has a
     * serverId.
     */
    public static void saveMeetingObject(Context context, MeetingObject meeting)
    {
    	if(meeting == null)
    		return;

    	boolean matchFound = false;

    	try
    	{
    		if(meeting.rowid != null)
    		{
    			matchFound = true;
    		}
    		else if(meeting.clientId != null)
    		{
    			matchFound = UserDatabase.queryHasResults(context, "SELECT rowid FROM userMeetingObjects WHERE clientId=?", new String[]{ meeting.clientId });
    		}
    		else if(meeting.serverId != null)
    		{
    			matchFound = UserDatabase.queryHasResults(context, "SELECT rowid FROM userMeetingObjects WHERE serverId=?", new String[]{ meeting.serverId });
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}

    	// If the lookup above threw, matchFound stays false and the meeting is inserted as new.
    	try
    	{
    		meeting.lastUpdated = new Date();
    		if(matchFound)
    		{
    			updateMeetingObject(context, meeting);
    		}
    		else
    		{
    			insertMeetingObject(context, meeting);
    		}
    		saveMeetingParticipants(context, meeting);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * <b>IMPORTANT: </b>This method does NOT save the results to the database.
     * The consumer should be responsible for calling saveMeetingObject(s) when they are finished with
     * adding participants
     *
     * Creates a new MeetingObject locally:
     * - generates a temporary clientId for tracking and client-database CRUD operations
     * - sets the status to 'awaiting'
     * - creates a MeetingParticipant for the user (use MyProfile data)
     * - creates a MeetingParticipant for the given participantId
     * @param participantId The profile id of the person the meeting request should be sent to
     */
    public static MeetingObject createMeetingObject(Context context, String participantId)
    {
    	// Self is added before the other participant, so the list starts with the initiator. A
    	// null participantId yields a meeting that holds only the user.
    	MeetingObject meetingObject = new MeetingObject();
    	meetingObject.generateClientId();
    	meetingObject.status = "awaiting";
    	addSelf(context, meetingObject);
    	if(participantId != null)
		{
			addParticipant(context, meetingObject, participantId);
		}
    	return meetingObject;
    }

    /**
     * <b>IMPORTANT: </b>This method does NOT save the results to the database.
     * The consumer should be responsible for calling saveMeetingObject(s) when they are finished with
     * adding participants
     *
     * Adds a participant for the given participantId, which can be a person or a friend
     * @param participantId The profile id of the person to be added as a participant
     */
    public static void addParticipant(Context context, MeetingObject meetingObject, String participantId)
    {
    	if(meetingObject == null)
    		return;
		// A participant is still added when no attendee data is found; its attendeeData is then
		// null.
		AttendeeData attendeeData = fetchAttendeeData(context, participantId);
    	MeetingParticipant p = new MeetingParticipant();
    	// New invitees start as pending and non-initiating, with action add, so
    	// saveMeetingParticipants inserts or updates them rather than deleting them.
    	p.status = "pending";
    	p.attendeeData = attendeeData;
    	p.participantObjectId = participantId;
    	p.action = "add";
    	p.initiator = false;
    	p.type = "attendee";
    	meetingObject.participants.add(p);
    }

    /**
     * <b>IMPORTANT: </b>This method does NOT save the results to the database.
     * The consumer should be responsible for calling saveMeetingObject(s) when they are finished with
     * adding participants
     *
     * Adds a MeetingParticipant to the given meetingObject, with data pulled directly from MyProfile
     */
    public static void addSelf(Context context, MeetingObject meetingObject)
    {
    	if(meetingObject == null)
    		return;
    	MeetingParticipant p = new MeetingParticipant();
    	p.status = "accepted";
    	p.attendeeData = MyProfileRepository.getAttendeeData(context);
    	// The user is recorded under the fmid as the accepted initiator. The loaders recognise the
    	// user by either the mds id or the fmid.
    	p.participantObjectId = SyncEngine.getFmid(context);
    	p.action = "add";
    	p.initiator = true;
    	p.type = "attendee";
    	meetingObject.participants.add(p);
    }

    /**
     * Replaces the meeting's participant list with the rows stored under its rowid, so unsaved
     * in-memory participants are dropped, then recomputes the status. Unlike getAllMeetingObjects,
     * this does not swap image URLs for cached copies. A null rowid makes Long.toString throw
     * inside the try, which leaves an empty list and a cleared status.
     */
    public static void getMeetingParticipants(Context context, MeetingObject meetingObject)
    {
    	if(meetingObject == null)
    		return;
    	meetingObject.participants = new ArrayList<MeetingParticipant>();
		meetingObject.status = null;
    	Cursor cursor = null;
    	// Loads every person and friend, keyed by attendee id, for the lookups below.
    	Map<String, AttendeeData> attendeeDataMap = fetchAttendeeData(context);
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		cursor = db.query("userMeetingParticipants", null, "meetingObjectId=?", new String[]{Long.toString(meetingObject.rowid)}, null, null, null);
    		while(cursor.moveToNext())
    		{
    			MeetingParticipant participant = new MeetingParticipant(cursor);
				if(attendeeDataMap.containsKey(participant.participantObjectId))
				{
					participant.attendeeData = attendeeDataMap.get(participant.participantObjectId);
				}
				else if(SyncEngine.getMdsId(context).equals(participant.participantObjectId) || SyncEngine.getFmid(context).equals(participant.participantObjectId))
				{
					participant.attendeeData = MyProfileRepository.getAttendeeData(context);
				}
    			meetingObject.participants.add(participant);
    		}
			meetingObject.updateMeetingStatus(context);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}
    }

    /**
     * Brings the meeting's stored participant rows in line with its in-memory list, matching rows
     * by participantObjectId within this meeting. This needs meeting.rowid to be set, which is why
     * the save methods write the meeting first. Stored rows that are absent from the list are left
     * untouched.
     */
    public static void saveMeetingParticipants(Context context, MeetingObject meeting)
    {
    	if(meeting == null || meeting.participants == null || meeting.participants.size() < 1)
    		return;

    	Map<String, Long> idMap = new HashMap<String, Long>();
    	Cursor cursor = null;
    	try
    	{
    		SQLiteDatabase db = UserDatabase.getDatabase(context);
    		cursor = db.query("userMeetingParticipants", new String[]{"rowid", "participantObjectId"}, "meetingObjectId=?", new String[]{Long.toString(meeting.rowid)}, null, null, null);
    		while(cursor.moveToNext())
    		{
    			// Keyed by participantObjectId; if one participant has several rows in the same
    			// meeting, the last row read wins.
    			idMap.put(cursor.getString(1), cursor.getLong(0));
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}

    	List<String> removeList = new ArrayList<String>();
    	for(MeetingParticipant participant : meeting.participants)
    	{
    		try
    		{
    			boolean matchFound = false;
    			if(participant.participantObjectId != null && idMap.containsKey(participant.participantObjectId))
    			{
    				participant.rowid = idMap.get(participant.participantObjectId);
    				matchFound = true;
    			}

    			// Participants created in memory have no meetingObjectId yet and inherit the
    			// meeting's rowid here; a value that is already set is kept.
    			if(participant.meetingObjectId == null)
    			{
    				participant.meetingObjectId = meeting.rowid;
    			}

    			// A remove action deletes only a row that already exists; a remove for a
    			// participant that was never stored is dropped. For example, an existing
    			// participant with rowid 7 and action remove adds "7" to removeList.
    			if("remove".equals(participant.action))
    			{
    				if(matchFound)
    				{
    					removeList.add(Long.toString(participant.rowid));
    				}
    			}
    			else
    			{
    				if(matchFound)
    				{
    					updateMeetingParticipant(context, participant);
    				}
    				else
    				{
    					insertMeetingParticipant(context, participant);
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			// Per-participant errors are printed and skipped, so the rest of the list is still
    			// saved.
    			e.printStackTrace();
    		}
    	}

    	int removeListSize = removeList.size();

        // All deletes run once, after the loop, in a single statement. This step is outside any
        // try, so a failure here propagates to the caller. Removed participants also stay in
        // meeting.participants in memory.
        if (removeListSize > 0)
        {
            String[] removeArgs = removeList.toArray(new String[removeListSize]);
            UserDatabase.getDatabase(context).delete("userMeetingParticipants", "rowid in ("+QueryBuilder.createQueryPlaceholders(removeListSize)+")", removeArgs);
        }
    }

    // used by saveMeetingObject(s)
    protected static void updateMeetingObject(Context context, MeetingObject meeting)
    {
    	if(meeting == null)
    		return;
    	// Updates by rowid when it is known. Otherwise it updates by clientId, or by serverId when
    	// there is no clientId, then reads the row back to fill meeting.rowid. With neither id
    	// set, nothing is written.
    	SQLiteDatabase db = UserDatabase.getDatabase(context);
    	if(meeting.rowid != null)
    	{
    		db.update("userMeetingObjects", meeting.getContentValues(true), "rowid=?", new String[]{ Long.toString(meeting.rowid) });
    	}
    	else
    	{
    		String rowSelect = null;
    		String rowResult = null;
    		if(meeting.clientId != null)
    		{
    			rowSelect = "clientId=?";
    			rowResult = meeting.clientId;
    		}
    		else if(meeting.serverId != null)
    		{
    			rowSelect = "serverId=?";
    			rowResult = meeting.serverId;
    		}

    		if(rowSelect == null || rowResult == null)
    			return;

    		// If no row has this id, the update changes nothing and the read-back leaves rowid
    		// null.
    		db.update("userMeetingObjects", meeting.getContentValues(true), rowSelect, new String[]{ rowResult });
    		Cursor cursor = null;
        	try
        	{
        		cursor = db.query("userMeetingObjects", new String[]{"rowid"}, rowSelect, new String[]{ rowResult }, null, null, null);
        		if(cursor.moveToFirst())
        		{
        			meeting.rowid = cursor.getLong(0);
        		}
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        	finally
        	{
        		if(cursor != null)
        		{
        			cursor.close();
        		}
        	}
    	}
    }

    // used by saveMeetingObject(s)
    protected static void updateMeetingParticipant(Context context, MeetingParticipant participant)
    {
    	if(participant == null)
    		return;
    	SQLiteDatabase db = UserDatabase.getDatabase(context);
    	if(participant.rowid != null)
    	{
    		db.update("userMeetingParticipants", participant.getContentValues(true), "rowid=?", new String[]{ Long.toString(participant.rowid) });
    	}
    	else
    	{
    		// Without a rowid, the row is found by participant id within its meeting, so
    		// meetingObjectId must be non-null here.
    		db.update("userMeetingParticipants", participant.getContentValues(true), "participantObjectId=? AND meetingObjectId=?", new String[]{ participant.participantObjectId, Long.toString(participant.meetingObjectId) });
    	}
    }

    // used by saveMeetingObject(s)
    protected static void insertMeetingObject(Context context, MeetingObject meeting)
    {
    	if(meeting == null)
    		return;
    	SQLiteDatabase db = UserDatabase.getDatabase(context);
    	// Inserts only when rowid is unset and stores the returned rowid; SQLiteDatabase.insert
    	// returns -1 on failure, and that value is stored as given.
    	if(meeting.rowid == null)
    	{
    		meeting.rowid = db.insert("userMeetingObjects", null, meeting.getContentValues(false));
    	}
    }

    // used by saveMeetingObject(s)
    protected static void insertMeetingParticipant(Context context, MeetingParticipant participant)
    {
    	if(participant == null)
    		return;
    	SQLiteDatabase db = UserDatabase.getDatabase(context);
    	if(participant.rowid == null)
    	{
    		// Inserts only when the participant has no rowid yet and keeps the rowid returned by
    		// insert.
    		participant.rowid = db.insert("userMeetingParticipants", null, participant.getContentValues(true));
    	}
    }

    /**
     * Resolves one id to display data. It looks first for a person in the FMDatabase persons
     * table, then for a friend in the user database, and returns null when neither has the id or
     * the friend lookup fails. A failing persons query falls through to the friend lookup.
     */
    public static AttendeeData fetchAttendeeData(Context context, String participantId)
    {
		try
		{
			QueryResults qr;

			qr = FMDatabase.getDatabase(context).rawQuery("SELECT attendeeId, name, companyName, pictureUrl FROM persons WHERE attendeeId = ?",
					new String[] { participantId });
			if (qr.moveToFirst())
			{
				AttendeeData attendee = new AttendeeData();
				attendee.attendeeId = qr.getString(0);
				attendee.name = qr.getString(1);
				attendee.type = "person";
				if (!qr.isNull(3)) attendee.image = qr.getString(3);
				// An empty companyName is treated like null and leaves company unset.
				if (!qr.isNull(2)  &&  qr.getString(2).length() > 0) attendee.company = qr.getString(2);
				return attendee;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		////////////////
		// Query the UserDatabase also to find friends with an attendee ID that match
		////////////////
		Cursor friendCursor = null;
		try
		{
			friendCursor = UserDatabase.getDatabase(context).rawQuery("SELECT serverId, firstName, lastName, encryptedAsJson FROM friends WHERE serverId = ?", new String[]{ participantId });

			if(!friendCursor.moveToFirst())
			{
				return null;
			}

			// The friend's stored JSON is decrypted using its serverId; image and company come
			// from the decrypted fields, while the name comes from the plain columns.
			JSONObject decryptedData = Crypt.decryptAsJson(
					context,
					friendCursor.getString(0)/*serverId*/,
					"",
					friendCursor.getString(3)); // encrypted JSON

			AttendeeData attendeeData = new AttendeeData();
			attendeeData.attendeeId = friendCursor.getString(0); // serverId
			// The name is first and last name joined by one space; Java string concatenation turns
			// a null part into the text null.
			attendeeData.name = friendCursor.getString(1) + " " + friendCursor.getString(2); // firstName + lastName
			attendeeData.type = "friend";

			// optString returns an empty string for a missing key and can return the text null for
			// a JSON null, so both are rejected before the value is used.
			if(decryptedData.optString("profile_image_url").length() > 0 && !"null".equals(decryptedData.optString("profile_image_url")))
			{
				String thumbURL = decryptedData.optString("profile_image_url");
				attendeeData.image = thumbURL;
				// When a cached copy exists, the remote URL is replaced by its local URI;
				// otherwise caching is started and the remote URL is returned for now.
				Uri localURL = ImageCaching.localURLForURL(context, thumbURL, false);
				if(localURL == null)
					ImageCaching.cacheURL(context, thumbURL, null);
				else
					attendeeData.image = localURL.toString();
			}

			if(decryptedData.optString("company").length() > 0 && !"null".equals(decryptedData.optString("company")))
			{
				attendeeData.company = decryptedData.optString("company");
			}

			return attendeeData;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		finally
		{
			if(friendCursor != null)
			{
				friendCursor.close();
			}
		}
		return null;
    }

	/**
	 * Returns a map where the keys are attendee IDs and values are
	 * the corresponding AttendeeData for each of those people.
	 *
	 * NOTE: This is used by "getAllMeetingObjects".
	 */
	public static Map<String, AttendeeData> fetchAttendeeData(Context context)
	{
		// Friends are added after persons, so a friend that shares an id with a person replaces
		// that person's entry.
		Map<String, AttendeeData> attendeeDataMap = new HashMap<>();
		Cursor friendCursor = null;
		try
		{
			QueryResults qr;

			// Persons and friends share one try block, so if the persons query throws, no friends
			// are loaded and the map holds only what was read before the failure.
			qr = FMDatabase.getDatabase(context).rawQuery("SELECT attendeeId, name, companyName, pictureUrl FROM persons",
					null);
			if (qr != null)
			{
				while (qr.moveToNext())
				{
					AttendeeData attendee = new AttendeeData();
					attendee.attendeeId = qr.getString(0);
					attendee.name = qr.getString(1);
					attendee.type = "person";
					if (!qr.isNull(2)  &&  qr.getString(2).length() > 0) attendee.company = qr.getString(2);
					if (!qr.isNull(3)) attendee.image = qr.getString(3);
					attendeeDataMap.put(attendee.attendeeId, attendee);
				}
			}

			friendCursor = UserDatabase.getDatabase(context).rawQuery("SELECT serverId, firstName, lastName, encryptedAsJson FROM friends", null);

			if (friendCursor != null)
			{
				while (friendCursor.moveToNext()) {

					JSONObject decryptedData = Crypt.decryptAsJson(
							context,
							friendCursor.getString(0)/*serverId*/,
							"",
							friendCursor.getString(3)); // encrypted JSON

					AttendeeData attendeeData = new AttendeeData();
					attendeeData.attendeeId = friendCursor.getString(0); // serverId
					attendeeData.name = friendCursor.getString(1) + " " + friendCursor.getString(2); // firstName + lastName
					attendeeData.type = "friend";

					// A friend whose data did not decrypt is still added, with only id, name and
					// type set.
					if (decryptedData != null)
					{
						if(decryptedData.optString("profile_image_url").length() > 0 && !"null".equals(decryptedData.optString("profile_image_url")))
						{
							String thumbURL = decryptedData.optString("profile_image_url");
							attendeeData.image = thumbURL;
							Uri localURL = ImageCaching.localURLForURL(context, thumbURL, false);
							if(localURL == null)
								ImageCaching.cacheURL(context, thumbURL, null);
							else
								attendeeData.image = localURL.toString();
						}

						if(decryptedData.optString("company").length() > 0 && !"null".equals(decryptedData.optString("company")))
						{
							attendeeData.company = decryptedData.optString("company");
						}
					}
					attendeeDataMap.put(attendeeData.attendeeId, attendeeData);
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
			if (friendCursor != null)
			{
				friendCursor.close();
			}
		}

		// On error the partial map is returned, never null, so callers can use containsKey on it
		// directly.
		return attendeeDataMap;
	}
}
