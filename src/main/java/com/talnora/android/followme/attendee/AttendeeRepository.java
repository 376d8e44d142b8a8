/*
 * Reads and writes attendee data for the attendee screens. It queries the event database through
 * QueryBuilder and CoreAppsDatabase, and reads bookmarks and friends from the user database. It
 * also renders detail templates through AttendeeTemplateProvider, starts the persons sync, inserts
 * device contacts and sends friend requests over HTTP. Most query methods catch exceptions, report
 * them to FMApplication.handleSilentException and return an empty, null or false result instead of
 * throwing.
 */
package com.talnora.android.followme.attendee;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;

import com.talnora.android.followme.BooleanSearch;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.PersonGroup;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Result;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendeeRepository {
    /**
     * Used for every database, preference and content-resolver access; it is null after release.
     */
    Context context;
    AttendeeTemplateProvider templateProvider;

    public AttendeeRepository(Context context){
        this.context = context;
        templateProvider = new AttendeeTemplateProvider(context);
    }

    /**
     * Drops the Context and template provider; any later call that needs them will fail, so this
     * should be the last call.
     */
    public void release(){
        context = null;
        templateProvider = null;
    }

    public String getLanguage(){
        return SyncEngine.getLanguage(context);
    }

    public void syncAttendees(){
        int version;
        // ORDER BY currentVersion DESC with LIMIT 1 picks the highest version recorded for the
        // persons table.
        QueryResults c = FMDatabase.getDatabase(context).rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'persons' ORDER BY currentVersion DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            version = c.getInt(0);
        } else {
            // no manifest entry for persons yet, fall back to the current show version
            version = SyncEngine.getCurrentShowVersion(context);
        }

        int showVersion = SyncEngine.getCurrentShowVersion(context);
        // Caps the sync version at the show version: a manifest of 12 with a show version of 10
        // syncs from 10, while a manifest of 8 with a show version of 10 syncs from 8.
        if (showVersion < version) version = showVersion;
        SyncEngine.entitySync(context, "persons", version);
    }

    public boolean hasGroups(){
        try {
            // Existence check: LIMIT 1 stops at the first match, and groups belonging only to
            // hidden persons or with an empty or null name do not count.
            QueryBuilder qb = new QueryBuilder("SELECT pg.serverId");
            qb.addFrom("personGroups pg");
            qb.addJoin("INNER JOIN persons p ON pg.personId = p.serverId");
            qb.appendAnd("p.isHidden <> 1");
            qb.appendAnd("groupName IS NOT ''");
            qb.appendAnd("groupName IS NOT NULL");
            qb.setLimit(1);
            return FMDatabase.queryHasResults(context, qb.getQuery(), null);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // Reached only when the query throws, so an error reads as having no groups.
        return false;
    }

    /**
     * Gets all existing groups for this event
     * @return PersonGroups for this event
     */
    public List<PersonGroup> getGroups(){
        try {
            QueryBuilder qb = new QueryBuilder("SELECT pg.*");
            qb.addFrom("personGroups pg");
            qb.addJoin("INNER JOIN persons p ON pg.personId = p.serverId");
            qb.appendAnd("p.isHidden <> 1");
            qb.appendAnd("groupName IS NOT ''");
            qb.appendAnd("groupName IS NOT NULL");
            // Grouping by name gives one row per distinct group name; SQLite takes the other pg.*
            // columns from one row of each group.
            qb.addGroup("pg.groupName");

            CoreAppsDatabase db = CoreAppsDatabase.getInstance(this.context);

            return db.rawQuery(PersonGroup.class,qb.getQuery(), null);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return new ArrayList<PersonGroup>();
    }

    /**
     * Gets the visible persons matching the given filters.
     * @param searchText the search text entered by the user
     * @param bookmarkedIds serverIds to restrict to when filterFavorites is set
     * @param customAttendeeList ids to restrict to, if not null
     * @param groupName group to filter by, if not null
     * @param filterFavorites whether to restrict to bookmarkedIds
     *
     * @return List of People objects for the given filters, or an empty list on error.
     */
    public List<Person> getAttendees(String searchText, List<String> bookmarkedIds,
                                     List<String> customAttendeeList, String groupName, boolean filterFavorites){
        // Arguments bind positionally, so each one must be added in the same order as the ?
        // placeholder it fills.
        List<String> args = new ArrayList<String>();
        QueryBuilder builder=new QueryBuilder("SELECT persons.*");
        builder.addFrom("persons");

        builder.appendAnd("isHidden = 0");

        // With the favorites filter set the list is required; an empty list produces an empty IN clause.
        if (filterFavorites) {
            // One placeholder per bookmarked id, so three ids give three placeholders and three
            // arguments.
            builder.appendAnd("persons.serverId IN (" + QueryBuilder.createQueryPlaceholders(bookmarkedIds.size()) + ")");
            args.addAll(bookmarkedIds);
        }

        if (customAttendeeList != null) {
            // This filter matches the persons table's attendeeId column against the list.
            builder.appendAnd("persons.attendeeId IN (" + QueryBuilder.createQueryPlaceholders(customAttendeeList.size()) + ")");
            args.addAll(customAttendeeList);
        }

        if (groupName != null) {
            // The inner join drops persons who have no personGroups row.
            builder.addJoin("INNER JOIN personGroups ON persons.serverId = personGroups.personId ");
            builder.appendAnd("personGroups.groupName = ?");
            args.add(groupName);
        }
        BooleanSearch search = new BooleanSearch(this.context);
        search.setSearchString(searchText);
        // Skipped when the search yields no terms, for example when the search text is empty.
        if (search.getSearchTerms().size() > 0) {
            // IfNull turns a null column into '' so its LIKE is false rather than null, and
            // lower() lowercases the column side; search.getQuery turns this template into the
            // clause that is appended.
            String query = "(" + "IfNull(lower(persons.name), '') LIKE '%[[@]]%' OR IfNull(lower(persons.bio), '') LIKE '%[[@]]%' OR IfNull(lower(persons.companyName), '') LIKE '%[[@]]%' OR IfNull(lower(persons.title), '') LIKE '%[[@]]%'" + ")";
            query = search.getQuery(query);
            builder.appendAnd(query);
        }
        List<Person> list = null;

        int numberOfArgs = args.size();
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(this.context);

            // The array is sized exactly to the collected arguments.
            list = db.rawQuery(Person.class, builder.getQuery(), args.toArray(new String[numberOfArgs]));
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            // The method never returns null; on failure the caller gets an empty list.
            list = new ArrayList<Person>();
        }

        return list;
    }

    public Person getAttendee(String id){
        Person p = null;

        try {
            CoreAppsDatabase database = CoreAppsDatabase.getInstance(context);
            // Matching either column lets callers pass a serverId or an attendeeId; p stays null
            // if the load throws.
            p = database.load(Person.class,
                    "serverId = ? OR attendeeId = ?",
                    new String[] { id, id });
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return p;
    }

    public boolean isBookmarked(String serverId){
        return UserDatabase.isPersonBookmarked(context, serverId);
    }

    public boolean hadAttendeePhotos(){
        // Only asks whether any person has a pictureUrl; LIMIT 1 stops at the first match.
        return FMDatabase.queryHasResults(context, "SELECT serverId FROM persons WHERE pictureUrl IS NOT NULL LIMIT 1", null);
    }

    public TemplateSidebar getSidebar(Person p){
        return templateProvider.getSidebar(p);
    }

    public String getTemplateHtml(Person p){
        return templateProvider.renderTemplate(p);
    }

    public void toggleBookmark(String serverId){
        UserDatabase.togglePersonBookmark(context, serverId);
    }

    public boolean addAttendeeToContacts(Person attendee){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The raw contact insert must be at index 0, because each data row below refers back to
        // its id through withValueBackReference(..., 0).
        ops.add(
                ContentProviderOperation.newInsert(
                        ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());

        // Each data row is added only when its field is non-null; an empty string still produces a
        // row.
        if (attendee.name != null) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, attendee.name)
                    .build());
        }

        if (attendee.phoneNumber != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, attendee.phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        if (attendee.email != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, attendee.email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        // Requires both company and title to be non-blank; for example, a company with a title of
        // spaces adds no organization row.
        if (attendee.companyName != null && attendee.companyName.trim().length() > 0 && attendee.title != null && attendee.title.trim().length() > 0) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, attendee.companyName)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, attendee.title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }

        // Any failure in the batch returns false; unlike the other methods, this exception is not
        // passed to handleSilentException.
        try {
            //Insert the contact
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<String> getBookmarkedAttendeeIds(){
        List<String> ids = new ArrayList<String>();
        Cursor c = null;
        try {
            // Rows with isDeleted null or 0 count as bookmarked, so rows flagged as deleted are
            // skipped.
            String sql = "SELECT personServerId FROM userPersonTags " +
                    "WHERE isDeleted IS NULL OR isDeleted = 0";

            c = UserDatabase.getDatabase(context).rawQuery(sql, null);
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }finally {
            // The cursor is closed even after a failure, and ids read before the failure are still
            // returned.
            if(c != null)
                c.close();
        }

        return ids;
    }

    public List<String> getFriendIds() {
        List<String> ids = new ArrayList<String>();
        Cursor c = null;
        try {
            // Returns every row of friends, with no filter.
            String sql = "SELECT serverId FROM friends";
            c = UserDatabase.getDatabase(context).rawQuery(sql, null);
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally {
            if(c != null)
                c.close();
        }

        return ids;
    }

    public Map<String, String> getDetailText(List<Person> attendees) {
        Map<String, String> detailTexts = new HashMap<String, String>();
        try {
            // With a null or empty list only this name filter applies, so every customDetailText
            // attribute is loaded.
            StringBuilder where = new StringBuilder("name='customDetailText'");
            if(attendees != null && attendees.size() > 0){
                where.append(" AND objectId IN (");
                for(Person a : attendees){
                    // A comma goes before every id except the first: ids a, b and c become the
                    // escaped, quoted list 'a','b','c'.
                    if(attendees.indexOf(a) > 0)
                        where.append(",");
                    where.append(DatabaseUtils.sqlEscapeString(String.valueOf(a.serverId)));
                }

                where.append(")");
            }

            CoreAppsDatabase db = CoreAppsDatabase.getInstance(this.context);
            List<ObjectAttribute> list = db.query(ObjectAttribute.class, where.toString(), null, null, null);

            for (ObjectAttribute attr : list) {
                // Attributes with a null or empty value map to "", so each objectId found gets a
                // key; a later attribute for the same objectId overwrites an earlier one.
                if (attr.value != null && attr.value.length() > 0) {
                    detailTexts.put(attr.objectId, attr.value);
                } else {
                    detailTexts.put(attr.objectId, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return detailTexts;
    }

    public Result sendFriendRequest(String theirId) {
        // Own id is read from shared preferences and is null when the key is absent.
        String myId = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getString("FMID", null);
        Result r = new Result();
        try {
            // Both ids go into the query string of the friends/request path under the server URL
            // and abbreviation.
            URL url = new URL(SyncEngine.getServerUrl(context) + "/" + SyncEngine.abbreviation(context) + "/friends/request?myid=" + myId + "&theirid=" + theirId);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Allows 10 seconds to connect and 60 seconds to read the response.
            conn.setConnectTimeout(10 * 1000);// Millis
            conn.setReadTimeout(60 * 1000); // Millis
            conn.setRequestMethod("GET");
            conn.connect();

            // Only HTTP 200 counts as success; for any other status the error body is read into
            // content.
            r.success = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            if (!r.success) {
                StringBuilder ret = new StringBuilder();
                InputStream in = conn.getErrorStream();
                // The error body is decoded as UTF-8 and its lines are joined with no separators.
                BufferedReader r1 = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line = r1.readLine(); line != null; line = r1.readLine()) {
                    ret.append(line);
                }

                r.content = ret.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            r.success = false;
            // Any exception, including a failed connection, gives success false with this fixed
            // message, so the caller always gets a Result.
            r.content = "Unknown Friend Request Error.";
        }

        return r;
    }
}
