/*
 * Renders one abstract's detail page to an HTML string by filling a themed Template and its
 * sidebar. renderTemplate builds the template and the sidebar once and caches both in fields. It
 * then reads an optional per-abstract 'custom_detail' JSON attribute to choose which sections
 * appear and in what order. Without that attribute, a fixed default order is used. Each section
 * method assigns variables and parses its blocks from the innermost block out to
 * main.content.section, and only then are main.content and main parsed and the output returned.
 * Section-level variables such as SECTIONCLASS are cleared after some sections so they do not
 * carry into later ones.
 */
package com.talnora.android.followme.abstracts;

import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.speakers.SpeakerDataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbstractTemplateProvider {
    /**
     * Assigned as PID on the body paragraph only when on-demand body loading is enabled, so the
     * rendered body carries a fixed id.
     */
    public final static String BODY_ID = "abstract_body";

    /**
     * Context passed to every localizeString call and to the theme lookup, grouping all of this
     * page's captions.
     */
    public final static String CAPTION_CONTEXT = "Abstracts";

    /**
     * Buttons the sidebar may show; "download" is absent here and is also hidden explicitly in
     * getSidebar.
     */
    public final static String[] SIDEBAR_BUTTONS = {"add_favorite", "mark_visited", "toggle_help" };

    /**
     * Built once by getSidebar and reused afterwards; it stays null if the TemplateSidebar
     * constructor throws.
     */
    TemplateSidebar sidebar;

    Context context;

    /**
     * Read once at construction; filters the custom_detail locale and is passed to location
     * translations.
     */
    String language;

    /**
     * Created on the first getTemplate call from that call's Abstract; later calls reuse it, so
     * the first abstract decides the theme for this provider.
     */
    Template tpl;

    public AbstractTemplateProvider(Context c) {
        context = c;
        language = SyncEngine.getLanguage(context);
    }

    /**
     * absObj is only read on the first call, and it must be non-null then because its serverId is
     * dereferenced; later calls ignore it.
     */
    public Template getTemplate(Abstract absObj) {
        if (tpl == null) {
            tpl = FMTemplateTheme.getTemplate(context, CAPTION_CONTEXT, null, absObj.serverId);
            tpl.assign("DETAILTYPE", "abstract");
        }

        return tpl;
    }

    /**
     * Creates the sidebar once around tpl, which is why getTemplate runs first. An exception is
     * reported silently and not retried, so the sidebar may be null or only partly configured on
     * every later call.
     */
    public TemplateSidebar getSidebar(Abstract absObj) {
        if (sidebar == null) {
            getTemplate(absObj);
            try {
                sidebar = new TemplateSidebar(context, tpl, "abstract", null);
                sidebar.setSupportedButtons(SIDEBAR_BUTTONS);

                sidebar.setUrlVariable("SERVERID", absObj.serverId);
                sidebar.setUrlVariable("URLSCHEME",
                        SyncEngine.urlscheme(context));

                // The favorite button is hidden unless the bookmark feature check passes. When it
                // is shown, an already bookmarked abstract gets the toggled class and a "Remove"
                // caption, and any other gets an "Add" caption.
                if (AbstractAction.showBookmarkAbstractsButton(context)) {
                    if (UserDatabase.isAbstractBookmarked(context, absObj.serverId)) {
                        String caption = SyncEngine.localizeString(context, "Remove from favorites",
                                "Remove from favorites", CAPTION_CONTEXT);
                        sidebar.addClassOverride("add_favorite", "toggled");
                        sidebar.addTitleOverride("add_favorite", caption);
                    }
                    else {
                        String caption = SyncEngine.localizeString(context, "Add to favorites",
                                "Add to favorites", CAPTION_CONTEXT);
                        sidebar.addTitleOverride("add_favorite", caption);
                    }
                }
                else {
                    sidebar.setVisible("add_favorite", false);
                }

                // Only posters use mark_visited, with a case-insensitive type match. A visited
                // "Poster" is toggled and an unvisited poster keeps the button untoggled through
                // the empty branch. A null or other type hides the button.
                if (absObj.type != null && absObj.type.toLowerCase().equals("poster") &&
                        UserDatabase.isAbstractVisited(context, absObj.serverId)) {
                    sidebar.addClassOverride("mark_visited", "toggled");
                }
                else if (absObj.type != null && absObj.type.toLowerCase().equals("poster")) {

                }
                else {
                    sidebar.setVisible("mark_visited", false);
                }

                sidebar.setVisible("download", false);

                // Parsed last so every override and visibility change above is already applied.
                sidebar.parse(CAPTION_CONTEXT);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        return sidebar;
    }

    /**
     * The sidebar result is unused here; building it first makes sure it exists against tpl before
     * main is parsed. An exception from parsing main is not caught and reaches the caller.
     */
    public String renderTemplate(Abstract abstractItem) {
        getTemplate(abstractItem);
        getSidebar(abstractItem);

        FMDatabase fmdb = FMDatabase.getDatabase(context);
        // Accepts a value in the current language or with a null or empty locale. With LIMIT 1 and
        // no ORDER BY, either row may come back when both exist.
        QueryResults query = fmdb.rawQuery(
                "SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1",
                new String[]{ abstractItem.serverId, language });
        String custom_detail = null;
        // The default layout is used when there is no row, when the value is null, or when the
        // JSON fails to parse; the parse error is only printed.
        if (query.moveToFirst()) {
            JSONArray customDetail = null;
            try {
                custom_detail = query.getString(0);
                if (custom_detail != null) {
                    customDetail = new JSONArray(custom_detail);
                }
            } catch (Exception e) {
                    e.printStackTrace();
            }
            if (customDetail != null) {
                parseCustomDetail(tpl, abstractItem, customDetail);
            } else {
                parseDefaultDetail(tpl, abstractItem);
            }
        } else {
            parseDefaultDetail(tpl, abstractItem);
        }

        // A failure here is reported, but rendering still goes on to parse main and return output.
        try {
            tpl.parse("main.content");
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        tpl.parse("main");

        return tpl.out();
    }

    /**
     * Sections are emitted in array order, so [{"name":"Body"},{"name":"Name"}] puts the body
     * above the title. Unknown names emit nothing, and a repeated name emits its section again.
     */
    private void parseCustomDetail(Template tpl, Abstract absObj, JSONArray customDetail) {
        for (int i = 0; i < customDetail.length(); i++) {
            JSONObject item = customDetail.optJSONObject(i);
            // optJSONObject returns null for an element that is not an object. Such an element
            // is skipped.
            if (item == null) {
                continue;
            }
            // optString returns "" for a missing name, which matches no branch.
            String name = item.optString("name");

            try {
                    if (name.equals("Name")) {
                        parseName(tpl, absObj);
                    } else if (name.equals("Info")) {
                        parseInfo(tpl, absObj);
                    } else if (name.equals("Body")) {
                        parseBody(tpl, absObj);
                    } else if (name.equals("Events")) {
                        parseEvents(tpl, absObj);
                    } else if (name.equals("AuthorList")) {
                        parseAuthorList(tpl, absObj);
                    } else if (name.equals("AuthorText")) {
                        parseAuthorText(tpl, absObj);
                    } else if (name.equals("Download")) {
                        parseDownload(tpl, absObj);
                    } else if (name.equals("Custom")) {
                        parseCustomSection(tpl, item);
                    }

                // Clears section-level variables after every entry, so classes, tab name or id set
                // by one entry, most of all Custom, do not reach the next.
                tpl.assign("SECTIONCLASS", "");
                tpl.assign("SECTIONHEADERCLASS", "");
                tpl.assign("TABNAME", "");
                tpl.assign("SECTIONID", "");

                tpl.assign("BTNCLASS", "");
                tpl.assign("LISTCLASS", "");
                tpl.assign("ITEMCLASS", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Default order is title, full-paper link, attribute table, linked authors, free-text authors,
     * body, then sessions.
     */
    private void parseDefaultDetail(Template tpl, Abstract absObj) {
        parseName(tpl, absObj);
        parseDownload(tpl, absObj);
        parseInfo(tpl, absObj);
        parseAuthorList(tpl, absObj);
        parseAuthorText(tpl, absObj);
        parseBody(tpl, absObj);
        parseEvents(tpl, absObj);
    }

    /**
     * Emitted only for a non-null name. SECTIONHEADERCLASS is cleared after the section parse, but
     * SECTIONCLASS stays "section-header" until a later section sets it.
     */
    private void parseName(Template tpl, Abstract absObj) {
        try {
            if (absObj.name != null) {
                tpl.assign("TEXT", absObj.name);
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");
                tpl.assign("SECTIONCLASS", "section-header");
                tpl.assign("SECTIONHEADERCLASS", "header");
                tpl.parse("main.content.section");
                tpl.assign("SECTIONHEADERCLASS", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Runs only when fullAbstract is non-empty. With fullAbstractIsDownload == 1 the link is
     * "<scheme>://abstractDownload?serverId=<serverId>"; otherwise fullAbstract itself is the
     * link. There is no try/catch here, so any exception goes to the caller.
     */
    private void parseDownload(Template tpl, Abstract absObj) {
        if (absObj.fullAbstract != null && absObj.fullAbstract.length() > 0) {
            if (absObj.fullAbstractIsDownload == 1) {
                tpl.assign("ITEMURL", SyncEngine.urlscheme(context) + "://abstractDownload?serverId=" + absObj.serverId);
            } else {
                tpl.assign("ITEMURL", absObj.fullAbstract);
            }
            tpl.assign("LINEONE", SyncEngine.localizeString(context, "Full Paper", "Full Paper", CAPTION_CONTEXT));
            tpl.assign("ITEMID", absObj.serverId);
            tpl.parse("main.content.section.item.list.list_item.lineone");
            tpl.parse("main.content.section.item.list.list_item");
            tpl.parse("main.content.section.item.list");
            tpl.parse("main.content.section.item");
            tpl.assign("SECTIONCLASS", "section-resources");
            tpl.parse("main.content.section");
        }
    }

    /**
     * Rows are added for number, category and subcategory, skipping values that are null or only
     * whitespace. Subcategory appears only when category does, so an abstract with only
     * subCategory produces no section. Each row is parsed into both main.attributes.row and the
     * content table.
     */
    private void parseInfo(Template tpl, Abstract absObj) {
        try {
            boolean hasAttrs = false;

            if (absObj.number != null && absObj.number.trim().length() > 0) {
                hasAttrs = true;
                tpl.assign("NAME", SyncEngine.localizeString(context, "Number",
                        "Number", CAPTION_CONTEXT));
                tpl.assign("VALUE", absObj.number);
                tpl.parse("main.attributes.row");
                tpl.parse("main.content.section.item.table.table_row");
            }

            if (absObj.category != null && absObj.category.trim().length() > 0) {
                hasAttrs = true;
                tpl.assign("NAME", SyncEngine.localizeString(context, "Category",
                        "Category", CAPTION_CONTEXT));
                tpl.assign("VALUE", absObj.category);
                tpl.parse("main.attributes.row");
                tpl.parse("main.content.section.item.table.table_row");

                if (absObj.subCategory != null && absObj.subCategory.trim().length() > 0) {
                    tpl.assign("NAME", SyncEngine.localizeString(context, "Subcategory",
                            "Subcategory", CAPTION_CONTEXT));
                    tpl.assign("VALUE", absObj.subCategory);

                    tpl.parse("main.attributes.row");
                    tpl.parse("main.content.section.item.table.table_row");
                }
            }

            // The table, item and section blocks are parsed only after at least one row, so an
            // abstract without attributes adds nothing.
            if (hasAttrs) {
                tpl.parse("main.content.section.item.table");
                tpl.parse("main.content.section.item");
                tpl.parse("main.content.section");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Speakers are joined through abstractAuthors and ordered by sortOrder, then sortText, then
     * name. Result columns are 0 name, 1 serverId, 2 imageUrl, 3 company and 4 title.
     */
    private void parseAuthorList(Template tpl, Abstract absObj) {
        QueryResults results = null;
        Map<String, String> details;

        try {
            results = FMDatabase.getDatabase(context)
                    .rawQuery(
                            "SELECT DISTINCT speakers.name as name, speakers.serverId as _id, speakers.imageUrl, speakers.company, speakers.title FROM speakers INNER JOIN abstractAuthors ON abstractAuthors.speakerId = speakers.serverId INNER JOIN abstracts ON abstractAuthors.abstractId = abstracts.serverId WHERE abstracts.serverId = ? ORDER BY abstractAuthors.sortOrder, speakers.sortText, speakers.name",
                            new String[]{absObj.serverId});
            // Returns before the heading is parsed, so an abstract without linked speakers gets no
            // empty Authors section.
            if (results.getCount() <= 0) {
                return;
            }

            tpl.assign("TEXT", SyncEngine.localizeString(context, "Authors", "Authors",
                    CAPTION_CONTEXT));
            tpl.parse("main.content.section.item.heading");

            // Keyed by speaker serverId; where an entry exists, it takes the third line in place
            // of the company.
            details = SpeakerDataSource.getAuthorDetailText(context, absObj.serverId);

            while (results.moveToNext()) {
                // A failing row is reported and skipped; the remaining rows are still rendered
                try {
                    String name = results.getString(0);
                    String _id = results.getString(1);
                    String url = results.getString(2);

                    Uri localURL = null;
                    // A cached local image is preferred. An uncached one is queued for caching
                    // while the remote URL is used for now, and a null imageUrl gives no
                    // thumbnail.
                    if (url != null) {
                        localURL = ImageCaching.localURLForURL(context, url, false);
                        if (localURL == null) {
                            // Fetch the remote asset in the background
                            ImageCaching.cacheURL(context, url, null);

                            // ... but reference it directly to start with
                            localURL = Uri.parse(url);
                        }
                    }

                    if (localURL != null) {
                        tpl.assign("THUMBURL", localURL.toString());
                        tpl.parse("main.content.section.item.list.list_item.thumbnail");
                    }

                    tpl.assign("LINEONE", name);
                    tpl.parse("main.content.section.item.list.list_item.lineone");

                    if (!results.isNull(4)) {
                        tpl.assign("LINETWO", results.getString(4));
                        tpl.parse("main.content.section.item.list.list_item.linetwo");
                    }

                    if (details.containsKey(_id)) {
                        tpl.assign("LINETHREE", details.get(_id));
                        tpl.parse("main.content.section.item.list.list_item.linethree");
                    } else if (!results.isNull(3)) {
                        tpl.assign("LINETHREE", results.getString(3));
                        tpl.parse("main.content.section.item.list.list_item.linethree");
                    }

                    tpl.assign("ITEMURL", "speaker://" + _id);
                    tpl.parse("main.content.section.item.list.list_item");
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

            }

            tpl.parse("main.content.section.item.list");
            tpl.parse("main.content.section.item");
            tpl.assign("SECTIONCLASS", "section-about");
            tpl.parse("main.content.section");
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Shown only for non-blank free text, which is converted to HTML. The caption key "Authors
     * (Text)" falls back to "Authors". SECTIONCLASS is not set here, so this section inherits
     * whatever value is current.
     */
    private void parseAuthorText(Template tpl, Abstract absObj) {
        try {
            if (absObj.authors != null && absObj.authors.trim().length() > 0) {
                tpl.assign("TEXT", SyncEngine.localizeString(context, "Authors (Text)", "Authors",
                        CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.assign("TEXT", Html.convertPlainTextToHtml(context, absObj.authors));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                tpl.parse("main.content.section");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Shown when the body is non-blank or abstractBodyOnDemand is enabled. With the feature on,
     * the paragraph gets id BODY_ID and shows the converted body or a "Loading..." placeholder.
     * With it off, the body is used as is if it contains a link or image tag, and converted from
     * plain text otherwise.
     */
    private void parseBody(Template tpl, Abstract absObj) {
        try {
            if ((absObj.body != null && absObj.body.trim().length() > 0)
                    || (SyncEngine.isFeatureEnabled(context, "abstractBodyOnDemand", false))) {
                tpl.assign("TEXT", SyncEngine.localizeString(context, "Body", "Body", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                // The heading is parsed as its own item before the paragraph item, so one section
                // holds two items.
                tpl.parse("main.content.section.item");

                if (SyncEngine.isFeatureEnabled(context, "abstractBodyOnDemand", false)) {
                    // Convert the plain text to HTML if needed.
                    if (absObj.body != null && absObj.body.trim().length() > 0) {
                        // Overwrites absObj.body with the converted text, so the caller's object
                        // holds HTML afterwards.
                        absObj.body = Html.convertPlainTextToHtml(context, absObj.body, 2);
                    }
                    tpl.assign("PID", BODY_ID);
                    if (absObj.body != null && absObj.body.trim().length() > 0) {
                        tpl.assign("TEXT", absObj.body);
                    }
                    else {
                        tpl.assign("TEXT", SyncEngine.localizeString(context,
                                "Loading...", "Loading...", CAPTION_CONTEXT));
                    }
                }
                else if (absObj.body.matches("(?s).*\\<(a|img) [^>]+>.*")) {
                    tpl.assign("TEXT", absObj.body);
                } else {
                    tpl.assign("TEXT", Html.convertPlainTextToHtml(context, absObj.body,
                            2));
                }

                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                tpl.assign("SECTIONCLASS", "section-about");
                tpl.parse("main.content.section");
                tpl.assign("SECTIONCLASS", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Lists linked sessions except those with unlisted = 1, each with title, formatted time,
     * optional translated location and an event link.
     */
    private void parseEvents(Template tpl, Abstract absObj) {
        try {
            FMDatabase fmdb = FMDatabase.getDatabase(context);
            QueryResults results = fmdb
                    .rawQuery(
                            "SELECT events.title, events.serverId, events.date, events.locationDescription FROM events INNER JOIN eventAbstracts ON eventAbstracts.eventId = events.serverId WHERE eventAbstracts.abstractId = ? and events.unlisted <> 1",
                            new String[]{absObj.serverId});

            boolean hasEvents = results.getCount() > 0;

            if (hasEvents) {
                tpl.assign("TEXT", SyncEngine.localizeString(context, "Sessions", "Sessions",
                        CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");

                SimpleDateFormat formatter = Temporal.getDateTimeFormat(context);
                // Times are shown in the event database's time zone, not the device's.
                formatter.setTimeZone(FMDatabase.getTimeZone(context));
                while (results.moveToNext()) {
                    String _id = results.getString(1);

                    tpl.assign("LINEONE", results.getString(0));
                    tpl.parse("main.content.section.item.list.list_item.lineone");

                    Date when = new Date();
                    // The stored date is in seconds and Date expects milliseconds, so 90 becomes
                    // 90000.
                    when.setTime(results.getLong(2) * 1000);
                    tpl.assign("LINETWO", formatter.format(when));
                    tpl.parse("main.content.section.item.list.list_item.linetwo");

                    tpl.assign("ITEMURL", SyncEngine.urlscheme(context) + "://event?event=" + _id);

                    String where = results.getString(3);
                    if (where != null && where.length() > 0) {
                        tpl.assign(
                                "LINETHREE",
                                Translation.getTranslation(context, "location_description",
                                        where, language, _id));
                        tpl.parse("main.content.section.item.list.list_item.linethree");
                    }

                    tpl.parse("main.content.section.item.list.list_item");
                }

                tpl.parse("main.content.section.item.list");
                tpl.parse("main.content.section.item");
                tpl.assign("SECTIONCLASS", "section-about");
                tpl.assign("SECTIONHEADERCLASS", "");
                tpl.parse("main.content.section");
                tpl.assign("SECTIONCLASS", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Emits a raw HTML section from "contents". The contents are localized first, then resources
     * and variables are substituted. Missing keys become "" through optString, and
     * parseCustomDetail clears these section variables afterwards.
     */
    private void parseCustomSection(Template tpl, JSONObject item) {
        if (item == null) return;

        String contents = item.optString("contents");


        // Localize any translatable elements.
        contents = SyncEngine.localizeTemplate(context, contents, CAPTION_CONTEXT);
        contents = FMTemplateTheme.replaceResourceAndVariables(context, contents, null);

        tpl.assign("HTML", contents);
        tpl.assign("SECTIONCLASS", item.optString("sectionClass"));
        tpl.assign("SECTIONHEADERCLASS", item.optString("sectionHeaderClass"));
        tpl.assign("TABNAME", item.optString("tabName"));
        tpl.assign("SECTIONID", item.optString("sectionId"));

        tpl.parse("main.content.section.item.raw");
        tpl.parse("main.content.section.item");
        tpl.parse("main.content.section");
    }

}
