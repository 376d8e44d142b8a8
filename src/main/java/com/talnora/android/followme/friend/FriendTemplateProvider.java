/*
 * Builds the HTML detail page for one friend by filling a shared Template through repeated assign
 * and parse calls on nested block paths. renderTemplate looks up an optional per-friend
 * 'custom_detail' JSON array in the database. If one is found, its sections are rendered in array
 * order; otherwise the page gets the heading, the info table and the activity feed. The template
 * and sidebar are created lazily and cached on the instance, so later calls reuse the first
 * sidebar and its friend id. Inner blocks are always parsed before the blocks that contain them:
 * rows, then table, item and section, and finally main.content and main.
 */
package com.talnora.android.followme.friend;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.HumanComparer;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.myprofile.MyProfileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendTemplateProvider {
    /**
     * Used for three things: the key for template lookup, the localization context for every
     * caption, and the context passed when the sidebar is parsed.
     */
    public static final String CAPTION_CONTEXT = "Friends";
    Context context;
    Template tpl;
    TemplateSidebar sidebar;
    String language;

    /**
     * Button ids handed to the sidebar; request_arbitrary_meeting is later either given a URL
     * override or hidden, depending on profile and feature state.
     */
    public static final String[] SIDEBAR_BUTTONS = {
            "friend_message",
            "friend_notes",
            "friend_schedule",
            "friend_address",
            "friend_remove",
            "request_arbitrary_meeting",
            "toggle_help"
    };

    public FriendTemplateProvider(Context context) {
        this.context = context;
    }

    /**
     * DETAILTYPE is assigned only once, when the template is first fetched, and stays set for
     * every later render on this instance.
     */
    public Template getTemplate() {
        if (tpl == null) {
            tpl = FMTemplateTheme.getTemplate(context, CAPTION_CONTEXT);
            tpl.assign("DETAILTYPE", "friend");
        }
        return tpl;
    }
    /**
     * The sidebar is built and parsed only on the first call, so a later call with a different
     * friendPid still returns the sidebar bound to the first id. Exceptions are printed and
     * swallowed, which means the result can be null if construction failed.
     */
    public TemplateSidebar getSidebar(String friendPid, FriendData data) {
        if (sidebar == null) {
            try {
                sidebar = new TemplateSidebar(context, getTemplate(), "friend", null);
                //Set up variables

                sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
                // These URL variables fill placeholders in button URLs, such as {URLSCHEME} in the
                // override set below.
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(context));
                sidebar.setUrlVariable("SERVERID", friendPid);

                // The meeting request button gets its URL only when the user's own profile is
                // filled out and the arbitraryMeetings feature check passes; otherwise it is
                // hidden.
                if(MyProfileRepository.profileFilledOut(context) && SyncEngine.isFeatureEnabled(context, "arbitraryMeetings", true)) {
                    sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + friendPid);
                }
                else {
                    sidebar.setVisible("request_arbitrary_meeting", false);
                }

                // Parsed only after all buttons, variables and visibility have been set, so the
                // output reflects that configuration.
                sidebar.parse(CAPTION_CONTEXT);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return sidebar;
    }

    public String renderTemplate(String friendServerId, FriendData data) {
        Template tpl = getTemplate();
        // Called for its side effect: it makes sure the sidebar exists and has been parsed into
        // the template before main is parsed. Its return value is not needed here.
        getSidebar(friendServerId, data);
        // Stored in a field because parseActivityFeed reads it when resolving object names.
        this.language = SyncEngine.getLanguage(context);

        FMDatabase db = FMDatabase.getDatabase(context);
        // Takes at most one custom_detail value for this object, in the current language or with
        // no locale. Without ORDER BY, SQL does not fix which row wins when both a localized and
        // an unlocalized row exist.
        QueryResults result = db.rawQuery("SELECT value FROM objectAttributes"
                + " WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '')"
                + " AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1",
                new String[] { friendServerId, language });

        // Stays null when there is no row, the value is null or the JSON fails to parse, and each
        // of these leads to the default layout.
        JSONArray detailDefinition = null;

        // Verify that there is a custom detail definition available for this item
        if (result.moveToFirst()) {
            try {
                String detailDefinitionStr = result.getString(0);
                if(detailDefinitionStr != null) {
                    detailDefinition = new JSONArray(detailDefinitionStr);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Render the custom detail view, or fall back on default if no
        // customization exists.
        if(null != detailDefinition)
            parseCustomDetail(tpl, detailDefinition, data);
        else
            parseDefaultDetail(tpl, data);

        // main.content is parsed after all sections so their accumulated output lands inside it;
        // main is parsed last.
        tpl.parse("main.content");

        tpl.parse("main");

        return tpl.out();
    }

    /**
     * Sections are rendered in array order, and a name may repeat to render that part more than
     * once. Entries that are not objects are skipped, and unknown names render nothing. An
     * exception in one section is printed and the loop continues, but the blanking of section
     * variables is skipped for that entry.
     */
    private void parseCustomDetail(Template tpl, JSONArray detailDefinition, FriendData data) {
        for(int i = 0; i < detailDefinition.length(); i++) {
            JSONObject section = detailDefinition.optJSONObject(i);
            if (section == null) {
                continue;
            }
            String sectionName = section.optString("name");

            try {
                if(sectionName.equals("Heading")) {
                    parseHeading(tpl, data);
                }
                else if(sectionName.equals("Info")) {
                    parseInfo(tpl, data);
                }
                else if(sectionName.equals("Activities")) {
                    parseActivityFeed(tpl, data);
                }
                else if(sectionName.equals("Custom")) {
                    parseCustomSection(tpl, section);
                }

                //Blank the logic variables for the next run through
                tpl.assign("SECTIONCLASS", "");
                tpl.assign("SECTIONHEADERCLASS", "");
                tpl.assign("TABNAME", "");
                tpl.assign("SECTIONID", "");
                tpl.assign("BTNCLASS", "");
                tpl.assign("LISTCLASS", "");
                tpl.assign("ITEMCLASS", "");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed fallback order when no custom definition exists.
     */
    private void parseDefaultDetail(Template tpl, FriendData data) {
        parseHeading(tpl, data);
        parseInfo(tpl, data);
        parseActivityFeed(tpl, data);
    }

    /**
     * The logo block is parsed only when a picture URL exists; the header block is parsed after
     * its children so both end up inside it.
     */
    private void parseHeading(Template tpl, FriendData data) {

        if(data.pictureUrl != null) {
            tpl.assign("LOGOURL", data.pictureUrl);
            tpl.parse("main.header.logo");
        }
        tpl.assign("NAME", escapeHtml(data.name));
        tpl.parse("main.header.heading");
        tpl.parse("main.header");
    }

    /**
     * Rows appear in a fixed order: title and company, then sorted custom profile fields, then
     * phone, email, social profiles and status. After them come the closing of the table and the
     * share-schedule toggle, each in its own item of one section.
     */
    private void parseInfo(Template tpl, FriendData data) {
        List<String> fieldsUsed = new ArrayList<String>();
        if (data.title != null) {
            // Falls back to the raw key when no profile field definition or caption exists.
            String caption = getProfileCaption("title");
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.title));
            tpl.parse("main.content.section.item.table.table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        if (data.company != null) {
            String caption = getProfileCaption("company");
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.company));
            tpl.parse("main.content.section.item.table.table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        class FieldEntry {
                public String name;
                public String value;

                public FieldEntry(String name, String value) {
                    this.name = name;
                    this.value = value;
                }
            }
        List<FieldEntry> customFields = new ArrayList<FieldEntry>();
        // A string value is used as is; anything else is read as an array and joined with ", ", so
        // ["a","b"] becomes "a, b". A value that is neither throws in getJSONArray, and that field
        // is skipped by the catch.
        JSONObject fields = data.data.optJSONObject("custom_profile");
        if (fields != null) {
            for (Iterator iterator = fields.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                try {
                    String value = "";
                    Object v = fields.get(key);
                    if (v instanceof String) {
                        value = (String)v;
                    } else {
                        JSONArray a = fields.getJSONArray(key);
                        for (int i = 0; i < a.length(); i += 1)
                            value += (i > 0 ? ", " : "") + a.getString(i);
                    }
                    // Drops values that are the literal text "null" or only whitespace.
                    if (!"null".equals(value) && !value.trim().isEmpty()) {
                        customFields.add(new FieldEntry(key, value));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //Sort into alphabetical order
            Collections.sort(customFields, new Comparator<FieldEntry>() {
                @Override
                public int compare(FieldEntry s1, FieldEntry s2) {
                    // Sorting uses the raw keys, not the captions shown later, so the displayed
                    // order follows the keys.
                    return HumanComparer.compareStringTo(s1.name, s2.name);
                }
            });
            for (FieldEntry field : customFields) {
                try {
                    String name = field.name;
                    boolean valueIsHtml = false;
                    try {
                        // If the definition has no caption, getString throws and the raw key is
                        // kept as the name. If the caption is found but type is missing, the
                        // caption is kept and the value stays unchanged.
                        JSONObject def = MyProfileRepository.getProfileField(context, field.name);
                        if (def != null) {
                            name = def.getString("caption");
                            if ("multiselect".equals(def.getString("type"))) { // Multiselect case
                                // Strips JSON array punctuation, so the string ["x","y"] becomes
                                // x,y.
                                field.value = field.value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
                            }
                            if ("multiline".equals(def.getString("type"))) {
                                // The converted value is already HTML, so the flag makes the line
                                // below skip escaping it.
                                field.value = Html.convertPlainTextToHtml(this.context, field.value, 2);
                                valueIsHtml = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        //pass, will use the field name if the caption can't be found
                    }
                    tpl.assign("NAME", escapeHtml(SyncEngine.localizeString(this.context, name, name, CAPTION_CONTEXT)));
                    tpl.assign("VALUE", valueIsHtml ? field.value : escapeHtml(field.value));
                    tpl.parse("main.content.section.item.table.table_row");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (data.phone != null) {
            String caption = getProfileCaption("phone");
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.phone));
            // Link rows also need BTNURL; the scheme decides what tapping the row opens.
            tpl.assign("BTNURL", escapeHtml("tel://" + data.phone));
            tpl.parse("main.content.section.item.table.link_table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        if (data.email != null) {
            String caption = getProfileCaption("email");
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.email));
            tpl.assign("BTNURL", escapeHtml("mailto://" + data.email));
            tpl.parse("main.content.section.item.table.link_table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        if (data.twitterProfile != null) {
            String caption = getProfileCaption("twitter_profile");
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.twitterProfile));
            tpl.assign("BTNURL", escapeHtml("https://twitter.com/" + data.twitterProfile));
            tpl.parse("main.content.section.item.table.link_table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        if (data.facebookProfile != null) {
            String caption = getProfileCaption("facebook_profile");
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.facebookProfile));
            tpl.assign("BTNURL", escapeHtml("http://" + data.facebookProfile));
            tpl.parse("main.content.section.item.table.link_table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        if (data.linkedInProfile != null) {
            String caption = getProfileCaption("linkedin_profile");
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.linkedInProfile));
            tpl.assign("BTNURL", escapeHtml("http://" + data.linkedInProfile));
            tpl.parse("main.content.section.item.table.link_table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        if (data.status != null) {
            String caption = "Status";
            tpl.assign("NAME", SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
            tpl.assign("VALUE", escapeHtml(data.status));
            tpl.parse("main.content.section.item.table.table_row");
            fieldsUsed.add(SyncEngine.localizeString(this.context, caption, caption, CAPTION_CONTEXT));
        }
        // Closes the table and its item before the separate toggle item starts.
        tpl.parse("main.content.section.item.table");
        tpl.parse("main.content.section.item");
        // The toggle uses SETON and SETOFF as its action URLs. VALUE carries the current state as
        // "true" or "false", and ON is assigned only when sharing is enabled.
        tpl.assign("LABEL", SyncEngine.localizeString(this.context, "Share Schedule", "Share Schedule", CAPTION_CONTEXT));
        tpl.assign("SETON", "shareScheduleOn://");
        tpl.assign("SETOFF", "shareScheduleOff://");
        if (data.shareSchedule) {
            tpl.assign("ON", "on");
            tpl.assign("VALUE", "true");
        } else {
            tpl.assign("VALUE", "false");
        }
        tpl.parse("main.content.section.item.toggle.option");
        tpl.parse("main.content.section.item.toggle");
        tpl.parse("main.content.section.item");
        tpl.parse("main.content.section");
    }

    private void parseActivityFeed(Template tpl, FriendData data) {
        // The whole feed section, heading included, is rendered only when the friend has at least
        // one activity.
        List<PersonalActivity> personalActivities = PersonalActivity.getAllActivitiesFromId(context, data.serverId);
        if(personalActivities.size() > 0) {
            String caption = "Activity Feed";
            tpl.assign("TEXT", SyncEngine.localizeString(context, caption, caption, CAPTION_CONTEXT));
            tpl.parse("main.content.section.item.heading");
            tpl.parse("main.content.section.item");

            tpl.assign("FEEDID", "personal_activity");

            for(PersonalActivity activity : personalActivities) {
                tpl.assign("ITEMID", activity.serverId);
                tpl.assign("NAME", escapeHtml(activity.name));
                tpl.assign("USERTARGET", "");
                // Every feed item shows the friend's picture, or an empty string when there is
                // none.
                tpl.assign("USERIMAGEURI", data.pictureUrl != null ? data.pictureUrl : "");
                tpl.assign("TIMESTAMP", Temporal.formatDateRelativeToNow(context, activity.date));

                String objectName = activity.getObjectName(this.context, language);
                // An activity is shown when it has no object type, or when its object name
                // resolves to non-blank text. Activities that point to an object whose name cannot
                // be resolved are left out of the feed.
                if (activity.objectType == null || activity.objectType.length() <= 0
                        || (objectName != null && objectName.trim().length() >= 1)) {

                    // The localization key is "Activity " plus the action. Its text may contain
                    // {{OBJECTNAME}}, {{MESSAGE}} and {{OBJECTURL}}, which are replaced below,
                    // with empty strings for missing values.
                    String content = SyncEngine.localizeString(context, "Activity " + activity.action);
                    content = content.replace("{{OBJECTNAME}}", objectName != null ? objectName : "");
                    content = content.replace("{{MESSAGE}}", activity.message != null ? activity.message : "");
                    String objectUrl = "";
                    if (activity.objectId != null) {
                        objectUrl = activity.createActivityUrl(this.context);
                    }
                    content = content.replace("{{OBJECTURL}}", objectUrl);
                    // The filled text is escaped for JavaScript rather than HTML before it goes
                    // into CONTENT.
                    tpl.assign("CONTENT", TemplateInterface.javascriptEscape(content));

                    if (null != activity.imageUrl) {
                        String imageUrl = activity.imageUrl;
                        // If no local copy exists yet, caching is started and the remote URL is
                        // used for this render; once cached, the local URI is used instead.
                        Uri localUri = ImageCaching.localURLForURL(context, imageUrl, false);
                        if (null == localUri) {
                            ImageCaching.cacheURL(context, imageUrl, null);
                        } else {
                            imageUrl = localUri.toString();
                        }
                        tpl.assign("IMAGEURI", imageUrl);
                        // An empty object URL makes the image link point to "#".
                        if (objectUrl != null && objectUrl.isEmpty()) {
                            tpl.assign("IMAGETARGET", "#");
                        } else {
                            tpl.assign("IMAGETARGET", objectUrl);
                        }
                    } else {
                        tpl.assign("IMAGEURI", "");
                        tpl.assign("IMAGETARGET", "");
                    }

                    // Only activities that passed the check above get an item block; skipped ones
                    // leave nothing behind.
                    tpl.parse("main.content.section.item.activity_feed.preloaded.item");
                }
            }

            // The enclosing feed blocks are closed from the inside out once all items are in.
            tpl.parse("main.content.section.item.activity_feed.preloaded");
            tpl.parse("main.content.section.item.activity_feed");
            tpl.parse("main.content.section.item");
            tpl.parse("main.content.section");
        }
    }

    /**
     * The contents string is localized and then passed through theme resource and variable
     * replacement. It is inserted into the raw block without HTML escaping. The section class and
     * id variables set here are blanked again by parseCustomDetail after this returns.
     */
    private void parseCustomSection(Template tpl, JSONObject section) {
        if (null==section) {
            return;
        }

        String code = SyncEngine.localizeTemplate(context, section.optString("contents"), CAPTION_CONTEXT);
        code = FMTemplateTheme.replaceResourceAndVariables(context, code, null);
        tpl.assign("HTML", code);
        tpl.assign("SECTIONCLASS", section.optString("sectionClass"));
        tpl.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
        tpl.assign("TABNAME", section.optString("tabName"));
        tpl.assign("SECTIONID", section.optString("sectionId"));
        tpl.parse("main.content.section.item.raw");
        tpl.parse("main.content.section.item");
        tpl.parse("main.content.section");
    }

    /**
     * Null is passed through unchanged instead of being encoded.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Returns the caption from the profile field definition, or the given field name when there is
     * no definition or it has no caption.
     */
    private String getProfileCaption(String fieldName) {
        JSONObject def = MyProfileRepository.getProfileField(this.context, fieldName);
        if (def == null) {
            return fieldName;
        } else {
            try {
                return def.getString("caption");
            } catch (JSONException e) {
                e.printStackTrace();
                return fieldName;
            }
        }
    }
}
