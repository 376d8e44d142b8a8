/*
 * Builds the HTML detail page for one exhibitor by filling a Template with data from several local
 * databases, together with a TemplateSidebar of action buttons. renderTemplate drives the work: it
 * creates the template and sidebar, loads handouts and videos, fills the content either from a
 * per-exhibitor JSON layout or from a fixed default order of sections, then adds theme blocks and
 * parses the main block. The booth, handout, video, survey and phone getters store their first
 * result in fields, and the sidebar and section renderers read those fields. Most failures are
 * logged and reported through FMApplication.handleSilentException, so a section that throws is
 * left out of the page rather than stopping the render.
 */
package com.talnora.android.followme.exhibitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cached fields are not keyed by exhibitor, so once set, the first exhibitor's template,
 * sidebar, booths, handouts, videos, survey id and phone are returned for any later exhibitor
 * passed in; each instance therefore renders a single exhibitor.
 */
public class ExhibitorTemplateProvider {

    /**
     * Used both as the theme caption context for the template and as the context for every
     * localizeString call, so captions are looked up under the exhibitor strings.
     */
    private static final String CAPTION_CONTEXT = "Exhibitors";

    Context context;

    Template tpl;
    TemplateSidebar sidebar;

    SimpleDateFormat dateTimeFormat;

    String language;

    /**
     * Holds null until getBooths runs and is never null afterwards: an empty list is stored before
     * the query, so a failed query still leaves a list that size checks and loops can read.
     */
    List<Booth> booths;
    List<Handout> handouts;
    /**
     * Server id and place id of the first booth in the place-name then booth-number order used by
     * getBooths; they stay null when the exhibitor has no booth.
     */
    String largestBoothServerId = null;
    String largestBoothPlaceServerId = null;
    /**
     * Stays null when the exhibitor has no survey_id attribute, so getSurveyId queries again on
     * every call in that case.
     */
    String exhibitorSurveyId = null;
    String phone = null;
    /**
     * Filled by hasValidMeetingAvailability with the serverId of each staff row and then read by
     * isDeviceLinkedToExhibitor, so the availability check must run first.
     */
    List<String> staffAttendeeIds;
    List<Video> videos;

    /**
     * Button keys handed to the sidebar as its supported set; getSidebar hides or overrides
     * several of them by these same keys, so renaming one here also means changing those calls.
     */
    public static final String[] SIDEBAR_BUTTONS = {
            "add_favorite",
            "mark_visited",
            "edit_notes",
            "add_schedule",
            "see_booth",
            "rate_exhibitor",
            "request_meeting",
            "share",
            "get_directions",
            "toggle_help"
    };

    /**
     * Reads the language once for every translation lookup and prepares the date format used by
     * the events section.
     */
    public ExhibitorTemplateProvider(Context context) {
        this.context = context;

        this.language = SyncEngine.getLanguage(context);

        this.dateTimeFormat = Temporal.getDateTimeFormat(this.context);
        // Sets the formatter to the time zone returned by FMDatabase, so event dates are formatted
        // in that zone rather than the device's default.
        this.dateTimeFormat.setTimeZone(FMDatabase.getTimeZone(this.context));
    }

    /**
     * Creates the template on the first call only, using that exhibitor's serverId, and marks it
     * with DETAILTYPE so the theme can tell this detail page apart; later calls return the same
     * object.
     */
    public Template getTemplate(Exhibitor exhibitor) {
        if (this.tpl == null) {
            this.tpl = FMTemplateTheme.getTemplate(this.context, CAPTION_CONTEXT, null, exhibitor.serverId);

            this.tpl.assign("DETAILTYPE", "exhibitor");
        }

        return this.tpl;
    }

    /**
     * Builds the sidebar once: registers the buttons and URL variables, toggles or hides buttons
     * from bookmark, visited, feature, booth, survey and meeting state, then parses it under the
     * caption context. If any step throws, the partly configured sidebar stays in the field and is
     * returned on every later call, because the null check no longer passes.
     */
    public TemplateSidebar getSidebar(Exhibitor exhibitor) {
        if (this.sidebar == null) {
            try {
                Template tpl = this.getTemplate(exhibitor);

                this.sidebar = new TemplateSidebar(this.context, tpl, "exhibitor", null);
                this.sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
                this.sidebar.setUrlVariable("SERVERID", exhibitor.serverId);
                this.sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(context));

                // A bookmarked exhibitor gets the alternate title for add_favorite (the true
                // argument to getButtonTitle) and the toggled class, so the button reads as
                // already selected.
                if (UserDatabase.isExhibitorBookmarked(this.context, exhibitor.serverId)) {
                    this.sidebar.addTitleOverride("add_favorite", this.sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
                    this.sidebar.addClassOverride("add_favorite", "toggled");
                }

                if (UserDatabase.isExhibitorVisited(this.context, exhibitor.serverId)) {
                    this.sidebar.addClassOverride("mark_visited", "toggled");
                }

                // The visited button is shown unless the hideVisitedButton feature is on; the
                // feature defaults to off, so it is shown when the flag is absent.
                this.sidebar.setVisible("mark_visited",
                        !SyncEngine.isFeatureEnabled(this.context, "hideVisitedButton", false)

                );

                // Notes are shown unless the exhibitorNotes feature is turned off; it defaults to
                // on.
                this.sidebar.setVisible("edit_notes",
                        SyncEngine.isFeatureEnabled(this.context, "exhibitorNotes", true)
                );

                // Loads the booths so the directions and see-booth buttons below can use the
                // cached booth list and first-booth id.
                this.getBooths(exhibitor);

                if (this.largestBoothServerId != null) {
                    this.sidebar.setUrlVariable("BOOTHID", this.largestBoothServerId);
                    // The override URL holds the placeholders {URLSCHEME} and {BOOTHID}, which the
                    // sidebar fills from the URL variables set above, so directions end at the
                    // first booth.
                    this.sidebar.setUrlOverride("get_directions", "{URLSCHEME}://exhibitorSearch?endBooth={BOOTHID}");
                }
                else {
                    this.sidebar.setVisible("get_directions", false);
                }

                if (this.booths.size() == 1) {
                    Booth singleBooth = this.booths.get(0);
                    this.sidebar.setUrlOverride("see_booth",  SyncEngine.urlscheme(context) + "://map?map=" + singleBooth.placeId + "&booth=" + singleBooth.serverId + "&exhibitor=" + exhibitor.serverId);
                }

                else if (this.booths.size() > 1) {
                    this.sidebar.setUrlOverride("see_booth", "selectbooth://");
                }
                else {
                    this.sidebar.setVisible("see_booth", false);
                }

                // The rate button stays visible when either the exhibitor's own survey_id
                // attribute or the app-wide exhibitor survey id is set; it is hidden only when
                // both are null or empty.
                this.getSurveyId(exhibitor);
                String surveyId = SyncEngine.getExhibitorSurveyId(this.context);
                if ((this.exhibitorSurveyId == null || this.exhibitorSurveyId.isEmpty())
                        && (surveyId == null || surveyId.isEmpty())) {
                    this.sidebar.setVisible("rate_exhibitor", false);
                }

                boolean showSchedule = false;

                // Meetings are offered only when the exhibitor's meetingsApproved equals 1, at
                // least one staff member has a non-empty slot array, and this device is not linked
                // to the exhibitor or one of its staff. The availability check runs before the
                // link check because it fills staffAttendeeIds, which the link check compares
                // against.
                if (exhibitor.meetingsApproved == 1) {
                    showSchedule = this.hasValidMeetingAvailability(exhibitor.serverId);
                    showSchedule = this.isDeviceLinkedToExhibitor(exhibitor.serverId) ? false : showSchedule;
                }

                if (!showSchedule) {
                    this.sidebar.setVisible("request_meeting", false);
                }

                // Parsing happens after all overrides and visibility changes, so any change made
                // to the sidebar after this point does not appear in its output.
                this.sidebar.parse(CAPTION_CONTEXT);
            }
            catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        return this.sidebar;
    }

    /**
     * Runs the full render in a fixed order and returns the final HTML. The handouts and videos
     * must be loaded here because parseResources reads the handouts and videos fields directly
     * instead of calling the getters; without these two calls those lists would be missing from
     * the Resources section.
     */
    public String renderTemplate(Exhibitor exhibitor) {
        this.getTemplate(exhibitor);

        this.getSidebar(exhibitor);

        this.getHandouts(exhibitor);

        this.getVideos(exhibitor);

        // Looks for a custom_detail layout whose locale matches the current language or has no
        // locale, taking only one row. That row's value is a JSON array naming the sections to
        // render in order.
        QueryResults topLevels = FMDatabase.getDatabase(this.context).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? and (locale = ? OR locale IS NULL or locale = '') AND value IS NOT NULL AND name = 'custom_detail' limit 1", new String[]{exhibitor.serverId, this.language});
        if (topLevels.moveToFirst()) {
            JSONArray customDetail = null;

            try {
                String customDetailString = topLevels.getString(0);
                if (customDetailString != null) {
                    customDetail = new JSONArray(customDetailString);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // Falls back to the default section order when the attribute is missing, null, or not
            // a valid JSON array, so a malformed layout still yields a full page.
            if (customDetail != null) {
                this.parseCustomDetail(this.tpl, exhibitor, customDetail);
            }
            else {
                this.parseDefaultDetail(this.tpl, exhibitor);
            }
        }
        else {
            this.parseDefaultDetail(this.tpl, exhibitor);
        }

        try {
            // The main.content block is parsed after every section has been parsed into it; a
            // failure here is reported but rendering goes on to the theme and main blocks.
            this.tpl.parse("main.content");
        }
        catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }


        // Theme blocks are added after the content so they sit in their own main-level blocks;
        // parseTheme returns the same template it receives.
        this.tpl = this.parseTheme(this.tpl, exhibitor);

        this.tpl.parse("main");

        return tpl.out();
    }

    /**
     * Loads the booths assigned to the exhibitor, joined through boothAssignments and places,
     * ordered by place name and then booth number without regard to case, and records the first
     * row's ids. The list is loaded once and reused for later calls.
     */
    public List<Booth> getBooths(Exhibitor exhibitor) {
        if (this.booths == null) {
            // The empty list is assigned before the query so that, when the query throws, callers
            // still get a non-null list and the load is not tried again.
            this.booths = new ArrayList<>();
            try {
                this.booths    = CoreAppsDatabase.getInstance(context).rawQuery(
                        Booth.class,
                        "SELECT booths.* FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId INNER JOIN places ON places.serverId = booths.placeId WHERE boothAssignments.assignedId = ? ORDER BY places.name, booths.number COLLATE NOCASE",
                        new String[]{exhibitor.serverId});

                // Only the first row in the query order is kept as the first booth; for example
                // booths numbered 12 in hall B and 3 in hall A give the hall A booth, because
                // place name sorts before number.
                if (booths.size() > 0) {
                    this.largestBoothServerId = booths.get(0).serverId;
                    this.largestBoothPlaceServerId = booths.get(0).placeId;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        return this.booths;
    }

    /**
     * Loads the booths if needed and returns the first booth's server id, or null when the
     * exhibitor has no booth.
     */
    public String getLargestBoothId(Exhibitor exhibitor) {
        if (this.booths == null) {
            this.getBooths(exhibitor);
        }

        return this.largestBoothServerId;
    }

    /**
     * Reads the exhibitor's survey_id attribute once it exists; when several rows match, only the
     * first returned row is used.
     */
    public String getSurveyId(Exhibitor exhibitor) {
        if (this.exhibitorSurveyId == null) {
            QueryResults surveyResults = FMDatabase.getDatabase(this.context).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND name = ? AND value IS NOT NULL", new String[]{exhibitor.serverId, "survey_id"});
            if(surveyResults.moveToFirst()){
                this.exhibitorSurveyId = surveyResults.getString(0);
            }
        }

        return this.exhibitorSurveyId;
    }

    /**
     * Translates the phone value and removes all spaces, for example 12 34 56 becomes 123456; the
     * result is cached, and it stays null when the exhibitor has no phone.
     */
    public String getPhone(Exhibitor exhibitor) {
        if (this.phone == null && exhibitor.phone != null) {
            this.phone = this.getTranslation("phone", exhibitor.phone, exhibitor.serverId).replaceAll(" ", "");
        }

        return this.phone;
    }

    public List<Handout> getHandouts(Exhibitor exhibitor) {
        if (this.handouts == null) {
            try {
                // Selects handouts assigned to the exhibitor that are currently in their display
                // window: holdUntil must be null or earlier than now, and removeAfter null or
                // later than now, both in whole seconds. For example a current time of
                // 1700000000500 milliseconds is compared as 1700000000.
                this.handouts = CoreAppsDatabase.getInstance(this.context).query(
                        Handout.class,
                        "handouts.assignedId = ? AND handouts.assignedType = 'exhibitor' AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?)",
                        new String[]{exhibitor.serverId, Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000)},
                        null,
                        "sortText, title COLLATE NOCASE"
                );
            }
            catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                // A failed query leaves an empty list, so later checks and loops treat it as
                // having no handouts and the load is not tried again.
                this.handouts = new ArrayList<>();
            }
        }

        return this.handouts;
    }

    public List<Video> getVideos(Exhibitor exhibitor) {
        if (videos == null) {
            try {
                // Only mp4 formats are selected, with the format's url exposed as sourceUrl; a
                // video with several mp4 formats appears once per format.
                this.videos = CoreAppsDatabase.getInstance(context).rawQuery(
                        Video.class,
                        "SELECT videos.serverId, videos.title, vf.url as sourceUrl, videos.thumbnail FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE vf.type = 'mp4' AND assignedId = ? ORDER BY title COLLATE NOCASE",
                        new String[]{exhibitor.serverId}
                );
            }
            catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                this.videos = new ArrayList<>();
            }
        }

        return this.videos;
    }

    /**
     * Walks the layout array in order and renders each named section; entries that are not JSON
     * objects, and names that match no branch, add nothing.
     */
    private void parseCustomDetail(Template tpl, Exhibitor exhibitor, JSONArray customDetail) {
        for(int i = 0; i < customDetail.length(); i++) {
            JSONObject customObject = customDetail.optJSONObject(i);
            if (customObject == null) {
                continue;
            }

            String name = customObject.optString("name");
            try {
                if (name.equals("Heading")) {
                    this.parseHeading(tpl, exhibitor);
                }
                else if (name.equals("About")) {
                    this.parseAbout(tpl, exhibitor);
                }
                else if (name.equals("Contact")) {
                    this.parseContact(tpl, exhibitor);
                }
                else if (name.equals("Categories")) {
                    this.parseCategories(tpl, exhibitor);
                }
                else if (name.equals("Events")) {
                    this.parseEvents(tpl, exhibitor);
                }
                else if (name.equals("Resources")) {
                    this.parseResources(tpl, exhibitor);
                }
                else if (name.equals("Custom")) {
                    this.parseCustomSection(tpl, customObject);
                }

                // These section-level variables are cleared after every entry so that classes, tab
                // names and ids set by a Custom section do not carry into the sections parsed
                // after it.
                tpl.assign("SECTIONCLASS", "");
                tpl.assign("SECTIONHEADERCLASS", "");
                tpl.assign("TABNAME", "");
                tpl.assign("SECTIONID", "");
                tpl.assign("BTNCLASS", "");
                tpl.assign("LISTCLASS", "");
                tpl.assign("ITEMCLASS", "");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Default layout used when there is no valid custom_detail: heading, about, contact,
     * categories, events, then resources.
     */
    private void parseDefaultDetail(Template tpl, Exhibitor exhibitor) {
        this.parseHeading(tpl, exhibitor);
        this.parseAbout(tpl, exhibitor);
        this.parseContact(tpl, exhibitor);
        this.parseCategories(tpl, exhibitor);
        this.parseEvents(tpl, exhibitor);
        this.parseResources(tpl, exhibitor);
    }

    /**
     * Renders the header block: the logo unless the hideLogoInDetail attribute is the string true,
     * and the name unless the exhibitor asks to hide it and a logo was actually shown.
     */
    private void parseHeading(Template tpl, Exhibitor exhibitor) {
        try {
            boolean hideLogo = false;
            QueryResults hideLogoCsr    = FMDatabase.getDatabase(this.context).rawQuery("SELECT value FROM objectAttributes WHERE name = 'hideLogoInDetail' and objectType = 'exhibitor' AND objectId = ?", new String[]{exhibitor.serverId});
            if (hideLogoCsr.moveToFirst()) {
                // Only the exact lowercase value true hides the logo; any other stored value
                // leaves it shown.
                hideLogo = hideLogoCsr.getString(0).equals("true");
            }

            boolean displayedLogo = false;
            if (exhibitor.logoUrl != null  && !hideLogo) {
                // Uses the locally cached image when there is one; otherwise the page points at
                // the remote URL and a cache download is started so later renders can use the
                // local copy.
                Uri localURI = ImageCaching.localURLForURL(this.context, exhibitor.logoUrl, false);
                if (localURI != null) {
                    tpl.assign("LOGOURL", localURI.toString());
                }
                else {
                    tpl.assign("LOGOURL", exhibitor.logoUrl);
                    ImageCaching.cacheURL(this.context, exhibitor.logoUrl, null);
                }
                tpl.parse("main.header.logo");

                displayedLogo = true;
            }

            // The name is shown when hideNameIfLogo is null or not 1, or when no logo was drawn; a
            // missing or hidden logo therefore always leaves the name visible.
            if (exhibitor.hideNameIfLogo == null || exhibitor.hideNameIfLogo != 1 || !displayedLogo) {
                tpl.assign("NAME", this.getTranslation("name", exhibitor.name, exhibitor.serverId));

                tpl.parse("main.header.heading");
            }

            tpl.parse("main.header");
        }
        catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Builds the about section from three parts: visible attribute rows as a table, booth links
     * and booth text, and the translated description. The section block is parsed only when at
     * least one part produced output.
     */
    private void parseAbout(Template tpl, Exhibitor exhibitor) {
        boolean sectionHasContent = false;

        try {
            // The Booth attribute is left out of this table because it is rendered later as booth
            // text; rows with a null name or value are skipped by the query.
            QueryResults aboutInfoCsr = FMDatabase.getDatabase(this.context).rawQuery(
                    "SELECT name, value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL AND name is not ?",
                    new String[]{exhibitor.serverId, "Booth"});
            if (aboutInfoCsr.getCount() > 0) {
                boolean hasData = false;
                while(aboutInfoCsr.moveToNext()) {
                    String attributeText = aboutInfoCsr.getString(1);
                    if (attributeText != null && !attributeText.isEmpty()) {
                        // The attribute name is passed through localizeString with itself as the
                        // default, so it serves as its own caption key.
                        tpl.assign("NAME", SyncEngine.localizeString(this.context, aboutInfoCsr.getString(0), aboutInfoCsr.getString(0), CAPTION_CONTEXT));

                        // Values starting with http or https, in any case, become links showing
                        // the full URL; values starting with mailto become links whose text drops
                        // the seven-character mailto: prefix, so only the address shows.
                        if (attributeText.toLowerCase().startsWith("http://") || attributeText.toLowerCase().startsWith("https://")) {
                            tpl.assign("VALUE", "<a href=\"" + attributeText + "\">" + attributeText + "</a>");
                        }
                        else if (attributeText.toLowerCase().startsWith("mailto:")) {
                            tpl.assign("VALUE", "<a href=\"" + attributeText + "\">" + attributeText.substring(7) + "</a>");
                        }
                        else {
                            tpl.assign("VALUE", attributeText);
                        }

                        // Inner blocks are parsed before their enclosing blocks, here row, then
                        // table, then item, so each outer block picks up the inner output.
                        tpl.parse("main.content.section.item.table.table_row");

                        hasData = true;
                        sectionHasContent = true;
                    }
                }

                if (hasData) {
                    sectionHasContent = true;

                    tpl.parse("main.content.section.item.table");
                    tpl.parse("main.content.section.item");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        try {
            boolean hasBooths = false;

            this.getBooths(exhibitor);

            // Each booth from the cached list becomes a map link labelled with its booth number;
            // the link carries the map, booth and exhibitor ids.
            for (Booth booth : this.booths) {
                tpl.assign("URL", SyncEngine.urlscheme(context) + "://map?map=" + booth.placeId + "&booth=" + booth.serverId + "&exhibitor=" + exhibitor.serverId);
                tpl.assign("TEXT", booth.number);
                tpl.parse("main.content.section.item.booths.boothlink");

                hasBooths = true;
            }

            if (hasBooths) {
                sectionHasContent = true;

                tpl.parse("main.content.section.item.booths");
                tpl.parse("main.content.section.item");

                sectionHasContent = true;
            }

            hasBooths = false;

            // Free-text Booth attribute values are rendered as plain booth text in their own
            // booths item, separate from the linked booths above.
            QueryResults boothInfoCsr = FMDatabase.getDatabase(this.context).rawQuery("SELECT value FROM objectAttributes WHERE name = ? AND objectId = ? AND objectType = 'exhibitor'", new String[]{"Booth", exhibitor.serverId});
            while(boothInfoCsr.moveToNext()) {
                hasBooths = true;

                tpl.assign("TEXT", boothInfoCsr.getString(boothInfoCsr.getColumnIndex("value")));
                tpl.parse("main.content.section.item.booths.boothtext");
            }

            if (hasBooths) {
                sectionHasContent = true;

                tpl.parse("main.content.section.item.booths");
                tpl.parse("main.content.section.item");

                sectionHasContent = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        try {
            if (exhibitor.description != null && exhibitor.description.trim().length() > 0) {
                sectionHasContent = true;

                tpl.assign("TEXT", SyncEngine.localizeString(this.context, "About", "About", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");

                String description = this.getTranslation("description", exhibitor.description, exhibitor.serverId);

                // The translated description is converted from plain text to HTML before it is
                // placed in the paragraph block.
                tpl.assign("TEXT", Html.convertPlainTextToHtml(this.context, description, 14));
                tpl.parse("main.content.section.item.paragraph");

                tpl.parse("main.content.section.item");
            }

            if (sectionHasContent) {
                tpl.assign("SECTIONCLASS", "section-about");

                tpl.parse("main.content.section");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Adds one contact line for each non-blank field; the section heading and wrapper are parsed
     * only after at least one field was added, so an exhibitor with no contact data gets no
     * contact section.
     */
    private void parseContact(Template tpl, Exhibitor exhibitor) {
        try {
            boolean sectionHasContent = false;

            if (exhibitor.contactName != null && exhibitor.contactName.trim().length() > 0) {
                sectionHasContent = true;

                tpl.assign("CONTACTNAME", this.getTranslation("person_name", exhibitor.contactName, exhibitor.serverId));
                tpl.parse("main.content.section.item.contact.contact_name");
            }

            if (exhibitor.contactTitle != null && exhibitor.contactTitle.trim().length() > 0) {
                sectionHasContent = true;

                tpl.assign("CONTACTTITLE", this.getTranslation("person_title", exhibitor.contactTitle, exhibitor.serverId));
                tpl.parse("main.content.section.item.contact.contact_title");
            }

            if (exhibitor.email != null && exhibitor.email.trim().length() > 0) {
                sectionHasContent = true;

                tpl.assign("CONTACTEMAIL", this.getTranslation("email", exhibitor.email, exhibitor.serverId));
                tpl.parse("main.content.section.item.contact.contact_email");
            }

            if (exhibitor.website != null && exhibitor.website.trim().length() > 0) {
                sectionHasContent = true;

                String website = this.getTranslation("website", exhibitor.website, exhibitor.serverId).replaceAll("http://", "");

                tpl.assign("CONTACTWEBSITEURL", website.startsWith("http") ? website : "http://" + website);
                tpl.assign("CONTACTWEBSITE", website);
                tpl.parse("main.content.section.item.contact.contact_website");
            }

            if (exhibitor.address != null && exhibitor.address.trim().length() > 0) {
                sectionHasContent = true;

                // Builds the address as street, a line break when city, state or zip is non-blank,
                // then city, comma and state, space and zip, and the country on its own line. For
                // example street A, city B, state C, zip D and country E give A, newline, B, C D,
                // newline, E.
                StringBuilder address = new StringBuilder(this.getTranslation("address", exhibitor.address, exhibitor.serverId));

                if (exhibitor.city != null && !exhibitor.city.trim().isEmpty() || exhibitor.state != null && !exhibitor.state.trim().isEmpty() || exhibitor.zip != null && !exhibitor.zip.trim().isEmpty()) {
                    address.append("\n");
                }

                if (exhibitor.city != null && exhibitor.city.trim().length() > 0) {
                    address.append(exhibitor.city);
                }

                if (exhibitor.state != null && exhibitor.state.trim().length() > 0) {
                    address.append(", " + exhibitor.state);
                }

                if (exhibitor.zip != null && exhibitor.zip.trim().length() > 0) {
                    address.append(" " + exhibitor.zip);
                }

                if (exhibitor.country != null && exhibitor.country.trim().length() > 0) {
                    address.append("\n" + exhibitor.country);
                }

                tpl.assign("CONTACTADDRESS", address.toString());
                // The map link appends the assembled address, line breaks included, to the maps
                // query.
                tpl.assign("CONTACTADDRESSURL", "http://maps.google.com/maps/?q=" + address.toString());

                tpl.parse("main.content.section.item.contact.contact_address");
            }

            // Fills the phone field through the getter, which translates and strips spaces; the
            // check below uses that field.
            this.getPhone(exhibitor);
            if (this.phone != null && this.phone.trim().length() > 0) {
                sectionHasContent = true;

                tpl.assign("CONTACTPHONE", SyncEngine.localizeString(this.context, this.phone, this.phone, CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.contact.contact_phone");
            }

            if (exhibitor.fax != null && exhibitor.fax.trim().length() > 0) {
                sectionHasContent = true;

                String fax = this.getTranslation("fax", exhibitor.fax, exhibitor.serverId);

                tpl.assign("CONTACTFAX", SyncEngine.localizeString(this.context, fax, fax, CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.contact.contact_fax");
            }

            if (sectionHasContent) {
                tpl.assign("TEXT", SyncEngine.localizeString(this.context, "Contact", "Contact", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.parse("main.content.section.item.contact");
                tpl.parse("main.content.section.item");

                tpl.assign("SECTIONCLASS", "section-contact");
                tpl.parse("main.content.section");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Lists the exhibitor's categories that are not hidden, ordered by sortText then name, each
     * linking to its category screen and labelled with its full parent path.
     */
    private void parseCategories(Template tpl, Exhibitor exhibitor) {
        ShowDatabase db = FMDatabase.getDatabase(this.context);
        QueryResults exhibitorCategories = db.rawQuery("SELECT c.name, c.serverId FROM categoryAssignments ec, categories c WHERE ec.assignedId = ? AND ec.assignedType = 'exhibitor' AND ec.categoryId = c.serverId AND c.hidden = 0 ORDER BY c.sortText, c.name", new String[]{exhibitor.serverId});
        if (exhibitorCategories.getCount() > 0) {
            try {
                tpl.assign("TEXT", SyncEngine.localizeString(this.context, "Categories", "Categories", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");

                while (exhibitorCategories.moveToNext()) {
                    tpl.assign("ITEMURL", "exhibitorcategory://" + exhibitorCategories.getString(1));
                    // The label comes from getCategoryById rather than the name column, so nested
                    // categories show their ancestors, for example Parent > Child.
                    tpl.assign("LINEONE", this.getCategoryById(exhibitorCategories.getString(1)));

                    tpl.parse("main.content.section.item.list.list_item.lineone");
                    tpl.parse("main.content.section.item.list.list_item");
                }

                tpl.parse("main.content.section.item.list");
                tpl.parse("main.content.section.item");

                tpl.assign("SECTIONCLASS", "section-categories");
                tpl.parse("main.content.section");
            }
            catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }

    /**
     * Lists the exhibitor's events that are not unlisted, in date order, with title and formatted
     * date; a failed query leaves the list null, and nothing is rendered.
     */
    private void parseEvents(Template tpl, Exhibitor exhibitor) {
        List<Event> events = null;

        try {
            events = CoreAppsDatabase.getInstance(this.context).query(
                    Event.class,
                    "exhibitorId = ? AND unlisted <> 1",
                    new String[]{exhibitor.serverId},
                    null,
                    "date"
            );
        }
        catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        if (events != null && events.size() > 0) {
            try {
                tpl.assign("TEXT", SyncEngine.localizeString(this.context, "Exhibitor Events", "Exhibitor Events", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");

                for (Event event : events) {
                    tpl.assign("ITEMURL", "event://" + event.serverId);
                    // The date is formatted with the formatter set up in the constructor, so it
                    // uses the FMDatabase time zone.
                    tpl.assign("LINEONE", "<div>" + event.title + "</div><div>" + dateTimeFormat.format(event.date) + "</div>");

                    tpl.parse("main.content.section.item.list.list_item.lineone");
                    tpl.parse("main.content.section.item.list.list_item");
                }

                tpl.parse("main.content.section.item.list");
                tpl.parse("main.content.section.item");

                tpl.assign("SECTIONCLASS", "section-events");
                tpl.parse("main.content.section");
            }
            catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }

    /**
     * Builds the resources section from videos, handouts and products as accordion lists under one
     * heading. The heading is emitted only when at least one of the three lists has entries, and
     * IID is cleared after each list so the next list does not reuse it.
     */
    private void parseResources(Template tpl, Exhibitor exhibitor) {
        List<ExhibitorProduct> products = new ArrayList<>();

        // get products

        try {
            List<Product> pObjs = CoreAppsDatabase.getInstance(context).query(
                    Product.class,
                    "exhibitorId = ?",
                    new String[]{exhibitor.serverId},
                    null,
                    "sortText, upper(name)"
            );

            for (Product p : pObjs) {
                ExhibitorProduct ep = new ExhibitorProduct();
                ep.product = p;
                // Each product is wrapped with its bookmark state before sorting, so the re-sort
                // uses ExhibitorProduct's own ordering instead of the query's sortText order.
                ep.bookmarked = UserDatabase.isProductBookmarked(context, p.serverId);
                products.add(ep);
            }

            Collections.sort(products);
        }
        catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }


        if (this.handouts != null && this.handouts.size() > 0 || (this.videos != null && this.videos.size() > 0) || products.size() > 0) {
            tpl.assign("TEXT", SyncEngine.localizeString(this.context, "Resources", "Resources", CAPTION_CONTEXT));

            tpl.parse("main.content.section.item.heading");

            // The heading is parsed as its own item before SECTIONID is set, and the accordion
            // lists then follow as further items in the same section.
            tpl.parse("main.content.section.item");

            tpl.assign("SECTIONID", "resources");

            // display videos

            if (this.videos != null && this.videos.size() > 0) {
                try {
                    // The button title adds the count in parentheses, for example three videos
                    // give Videos (3).
                    tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(this.context, "Videos", "Videos", CAPTION_CONTEXT) + " (" + this.videos.size() + ")");

                    tpl.parse("main.content.section.item.list_accordion_button");

                    tpl.assign("LISTCLASS", "btn_list-accordion");

                    tpl.assign("IID", "videos");

                    for (Video item : this.videos) {
                        if (item.thumbnail != null) {
                            Uri localURI = ImageCaching.localURLForURL(this.context, item.thumbnail, false);
                            if (localURI != null) {
                                // The thumbnail field of the cached Video object is replaced with
                                // the local URI when one exists, so later renders from this
                                // instance use the local path directly.
                                item.thumbnail = localURI.toString();
                            }
                            else {
                                ImageCaching.cacheURL(this.context, item.thumbnail, null);
                            }

                            tpl.assign("THUMBURL", item.thumbnail);
                            tpl.parse("main.content.section.item.list.list_item.thumbnail");
                        }

                        tpl.assign("ITEMID", item.serverId);
                        tpl.assign("LINEONE", item.title);

                        tpl.parse("main.content.section.item.list.list_item.lineone");

                        // Any userDownloads row for the video's source URL marks it as disclosed,
                        // whatever its completed value.
                        Cursor downloadCheck = UserDatabase.getDatabase(this.context).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{item.sourceUrl});
                        if (downloadCheck.moveToFirst()) {
                            tpl.assign("BTNCLASS", "disclosed");
                        } else {
                            tpl.assign("BTNCLASS", "download");
                        }
                        downloadCheck.close();

                        // The source URL is encoded because it is itself a URL placed inside a
                        // query parameter.
                        tpl.assign("ITEMURL", SyncEngine.urlscheme(this.context) + "://video?type=exhibitor&url=" + Uri.encode(item.sourceUrl) + "&videoId=" + item.serverId + "&exhibitorId=" + exhibitor.serverId + "&exhibitorName=" + exhibitor.name + "&name=" + item.title);

                        tpl.parse("main.content.section.item.list.list_item");
                    }

                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }
                catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

                tpl.assign("IID", "");
            }

            // display handouts

            if (this.handouts != null && this.handouts.size() > 0) {
                try {
                    tpl.assign("IID", "handouts");

                    tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(this.context, "Handouts", "Handouts", CAPTION_CONTEXT ) + " (" + this.handouts.size() + ")");

                    tpl.parse("main.content.section.item.list_accordion_button");

                    tpl.assign("LISTCLASS", "btn_list-accordion");

                    for (Handout item : this.handouts) {

                        tpl.assign("IID", "handouts");

                        // For handouts, the download row is matched by exhibitor and handout id,
                        // and only a completed value of 1 marks it as disclosed; a row still in
                        // progress shows the download button.
                        Cursor downloadCheck = UserDatabase.getDatabase(this.context).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[]{exhibitor.serverId, item.serverId});
                        boolean cached = false;

                        if (downloadCheck.moveToFirst()) {
                            cached = downloadCheck.getInt(0) == 1;
                        }

                        downloadCheck.close();

                        if (cached) {
                            tpl.assign("BTNCLASS", "disclosed");
                        }
                        else {
                            tpl.assign("BTNCLASS", "download");
                        }

                        tpl.assign("ITEMID", item.serverId);
                        tpl.assign("LINEONE", item.title);

                        tpl.parse("main.content.section.item.list.list_item.lineone");

                        String baseHandoutURL = SyncEngine.urlscheme(this.context) + "://handout?type=exhibitor&url=" + Uri.encode(item.url) + "&exhibitorId=" + exhibitor.serverId + "&handoutId=" + item.serverId;

                        // Handouts that have user notes get the notes adornment block parsed into
                        // their list item.
                        List<String> handoutIdsWithNotes = UserDatabase.getHandoutIdsWithNotes(this.context, "exhibitor");

                        if (handoutIdsWithNotes.contains(item.serverId)) {
                            tpl.parse("main.content.section.item.list.list_item.adornments.notes");
                            tpl.parse("main.content.section.item.list.list_item.adornments");
                        }

                        tpl.assign("ITEMURL", baseHandoutURL);

                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }
                catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

                tpl.assign("IID", "");
            }

            // display products

            if (products.size() > 0) {
                try {
                    tpl.assign("IID", "products");

                    tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(this.context, "Products", "Products", CAPTION_CONTEXT) + " (" + products.size() + ")");

                    tpl.parse("main.content.section.item.list_accordion_button");

                    tpl.assign("LISTCLASS", "btn_list-accordion");

                    for (final ExhibitorProduct p : products) {
                        // Product name and description are translated per product id; the
                        // description has HTML stripped so it fits as plain text on the second
                        // line.
                        tpl.assign("LINEONE", Translation.getTranslation(context, "name", p.product.name, language, p.product.serverId));

                        tpl.parse("main.content.section.item.list.list_item.lineone");

                        String pDesc = Translation.getTranslation(context, "description", p.product.description, language, p.product.serverId);
                        if (pDesc != null && pDesc.length() > 0) {
                            tpl.assign("LINETWO", Html.stripHtml(pDesc));
                            tpl.parse("main.content.section.item.list.list_item.linetwo");
                        }

                        if ((p.product.imageUrl != null) && (p.product.imageUrl.length() > 0)) {
                            Uri localURI = ImageCaching.localURLForURL(this.context, p.product.imageUrl, false);

                            // When no local copy exists, the listener is given the remote URL and
                            // starts caching only when it reports connected with capturedWifi
                            // false; otherwise THUMBURL is set to an empty string.
                            if (localURI == null) {
                                final String productUrl = p.product.imageUrl;

                                ConnectivityCheck.isConnected(this.context, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                                    @Override
                                    public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
                                        if (connected && !capturedWifi) {
                                            ImageCaching.cacheURL(context, productUrl, null);

                                            tpl.assign("THUMBURL", productUrl);
                                        }
                                        else {
                                            tpl.assign("THUMBURL", "");
                                        }
                                    }
                                });
                            }
                            else {
                                tpl.assign("THUMBURL", localURI.toString());
                            }

                            tpl.parse("main.content.section.item.list.list_item.thumbnail");
                        }

                        tpl.assign("ITEMURL", SyncEngine.urlscheme(this.context) + "://product?product=" + p.product.serverId);
                        tpl.assign("ITEMID", p.product.serverId);

                        // Every product row gets a bookmark toggle link for that product id and a
                        // visible favourite control.
                        tpl.assign("OBJECTFAVURL", SyncEngine.urlscheme(this.context) + "://productBookmarkToggle?product=" + p.product.serverId);
                        tpl.assign("FAVVISIBLE", "visible");

                        tpl.parse("main.content.section.item.list.list_item");
                    }

                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }
                catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }

            tpl.assign("IID", "");

            // parse resources section
            tpl.assign("SECTIONCLASS", "section-resources");
            tpl.parse("main.content.section");
        }
    }

    /**
     * Renders a layout entry of type Custom: its contents are localized and have resources and
     * variables replaced, then go into a raw item, with section class, header class, tab name and
     * id taken from the same JSON object. Missing keys become empty strings through optString.
     */
    private void parseCustomSection(Template tpl, JSONObject customObject) {
        if (customObject == null) { return; }

        String contentHTML = customObject.optString("contents");
        contentHTML = SyncEngine.localizeTemplate(this.context, contentHTML, CAPTION_CONTEXT);
        contentHTML = FMTemplateTheme.replaceResourceAndVariables(this.context, contentHTML, null);

        tpl.assign("HTML", contentHTML);
        tpl.assign("SECTIONCLASS", customObject.optString("sectionClass"));
        tpl.assign("SECTIONHEADERCLASS", customObject.optString("sectionHeaderClass"));
        tpl.assign("TABNAME", customObject.optString("tabName"));
        tpl.assign("SECTIONID", customObject.optString("sectionId"));

        tpl.parse("main.content.section.item.raw");
        tpl.parse("main.content.section.item");
        tpl.parse("main.content.section");
    }

    /**
     * Adds optional theme blocks: the exhibitor's theme_block content, only when its
     * theme_settings attribute is a non-empty JSON object, and the show's themeBlock content, only
     * when the show record's themeSettings is non-empty. Malformed JSON skips the affected block.
     */
    private Template parseTheme(Template tpl, Exhibitor exhibitor) {
        JSONObject themeSettings = null;
        ShowDatabase database = FMDatabase.getDatabase(this.context);

        QueryResults colorsCheck = database.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND value IS NOT NULL AND name = 'theme_settings'", new String[]{exhibitor.serverId});
        if (colorsCheck.moveToFirst()) {
            String colorsString = colorsCheck.getString(0);
            JSONObject exhibitorThemeSettings = null;
            try {
                exhibitorThemeSettings = new JSONObject(colorsString);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }

            if (exhibitorThemeSettings != null && exhibitorThemeSettings.length() > 0) {
                // This lookup has no objectType filter, unlike the theme_settings query above.
                QueryResults themeBlockCsr = database.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND value IS NOT NULL AND name = 'theme_block'", new String[]{exhibitor.serverId});

                String blockString = null;
                if (themeBlockCsr.moveToFirst()) {
                    blockString = themeBlockCsr.getString(0);
                }

                if (blockString != null && blockString.length() > 0) {
                    try {
                        JSONObject themeBlock = new JSONObject(blockString);

                        if (themeBlock.has("content")) {
                            tpl.assign("THEMEBLOCK", themeBlock.getString("content"));

                            tpl.parse("main.themeblock");
                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        try {
            // A show record without a features object throws JSONException here; it is caught
            // below, and the show theme block is skipped.
            JSONObject showRecordObject = SyncEngine.getShowRecord(this.context).getJSONObject("features");

            if (showRecordObject.has("themeSettings")) {
                themeSettings = showRecordObject.getJSONObject("themeSettings");
            }

            if (showRecordObject.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {
                JSONObject themeBlock = showRecordObject.getJSONObject("themeBlock");
                if (themeBlock.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));

                    tpl.parse("main.showthemeblock");
                }
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return tpl;
    }

    /**
     * Returns true when at least one staff row of the exhibitor has a non-empty meetingSlots JSON
     * array; it also adds every staff serverId it reads to staffAttendeeIds. A row whose slots
     * fail to parse stops the loop, keeping the result found so far.
     */
    private boolean hasValidMeetingAvailability(String exhibitorId) {
        boolean valid = false;

        try {
            // Check if any of the exhibitor staff have availability
            if (this.staffAttendeeIds == null) {
                this.staffAttendeeIds = new ArrayList<>();
            }
            QueryResults staffCsr = FMDatabase.getDatabase(this.context).rawQuery("SELECT meetingSlots, serverId FROM exhibitorStaff WHERE exhibitorId = ?", new String[]{exhibitorId});
            while (staffCsr.moveToNext()) {
                JSONArray meetingAvailability = new JSONArray(staffCsr.getString(0));
                this.staffAttendeeIds.add(staffCsr.getString(1));
                if (meetingAvailability.length() > 0) {
                    valid = true;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Treats the device as linked when the stored linkedStaffExhibitorId equals this exhibitor, or
     * when a staff id is stored and either the FMID or linkedStaffId preference appears among this
     * exhibitor's staff ids.
     */
    private boolean isDeviceLinkedToExhibitor(String exhibitorId) {

        SharedPreferences prefs = ShellUtils.getSharedPreferences(this.context, "Prefs", Context.MODE_PRIVATE);
        String staffExhibitorId = prefs.getString("linkedStaffExhibitorId", null);

        if (staffExhibitorId != null && staffExhibitorId.equals(exhibitorId)) {
            return true;
        }

        else if (this.staffAttendeeIds != null && !this.staffAttendeeIds.isEmpty()) {
            String staffId = prefs.getString("linkedStaffId", "");
            // The staff list is compared only when a non-empty linkedStaffId is stored; with none
            // stored, only the exhibitor-id match can return true.
            if (staffId.length() >= 1) {
                String fmId = prefs.getString("FMID", "");
                if (this.staffAttendeeIds.contains(fmId) || this.staffAttendeeIds.contains(staffId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks up a translated value for the given key and resource id in the current language,
     * passing the original text as the default.
     */
    private String getTranslation(String key, String defaultText, String resourceId) {
        return Translation.getTranslation(this.context, key, defaultText, this.language, resourceId);
    }

    /**
     * Builds a category label by recursing through parentId, joining ancestors with > before the
     * translated name; for example Audio under Electronics with no further parent gives
     * Electronics > Audio. An unknown id returns null.
     */
    private String getCategoryById(String catId) {
        String catName = null;

        QueryResults nameCsr = FMDatabase.getDatabase(this.context).rawQuery("SELECT name, parentId FROM categories WHERE serverId = ?", new String[]{catId});

        if (nameCsr.moveToFirst()) {
            String parentId = nameCsr.getString(1);
            if (parentId != null && parentId.length() > 0) {
                String parentCat = getCategoryById(parentId);

                catName = parentCat + " > ";
            }

            String name = nameCsr.getString(nameCsr.getColumnIndex("name"));
            if (name != null) {
                name   = Translation.getTranslation(this.context, "name", name, this.language, catId);
                if (catName == null) {
                    catName = name;
                }
                else {
                    catName = catName + name;
                }
            }
        }

        return catName;
    }
}
