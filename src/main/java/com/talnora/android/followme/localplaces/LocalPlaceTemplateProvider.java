/*
 * Renders the HTML detail page for one local place with the app's Template engine. renderTemplate
 * looks up an optional custom_detail JSON layout for the place and the current language; if it
 * parses, each entry becomes a heading or a raw custom section, otherwise only the default heading
 * section is drawn. The filled main.content block is then parsed, the show's theme block is added
 * when configured, and main is output as a string. The Template is fetched once and cached in tpl,
 * so later renders reuse that instance.
 */
package com.talnora.android.followme.localplaces;

import android.content.Context;

import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Translation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPlaceTemplateProvider {
    /**
     * Context name used both for the template lookup and for localizing custom section text.
     */
    public static final String CAPTION_CONTEXT = "LocalPlaces";

    Template tpl;
    Context context;
    /**
     * Read once at construction; it selects translations and custom layouts for every later
     * render.
     */
    String language;

    public LocalPlaceTemplateProvider(Context context) {
        this.context = context;
        language = SyncEngine.getLanguage(context);
    }

    /**
     * Only the first call loads the template, using that call's place serverId, and assigns
     * DETAILTYPE; later calls return the cached instance whatever place is passed.
     */
    public Template getTemplate(LocalPlace localPlace) {
        if (null == tpl) {
            tpl = FMTemplateTheme.getTemplate(context, CAPTION_CONTEXT, null, localPlace.serverId);
            tpl.assign("DETAILTYPE", "local-place");
        }
        return tpl;
    }

    public String renderTemplate(LocalPlace place) {
        Template tpl = getTemplate(place);

        // Matches a custom_detail value for this place whose locale is the current language or is
        // unset; LIMIT 1 keeps a single row when both kinds exist.
        QueryResults savedCustom = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes " +
                "WHERE objectId = ? " +
                "AND (locale = ? OR locale IS NULL OR locale = '') " +
                "AND value IS NOT NULL " +
                "AND name = 'custom_detail' LIMIT 1", new String[]{place.serverId, language});

        JSONArray customJson = null;
        if (savedCustom.moveToFirst()) {
            // Malformed JSON is only logged, leaving customJson null so the default layout is used
            // instead.
            try {
                String customDetailString = savedCustom.getString(0);
                if (customDetailString != null) {
                    customJson = new JSONArray(customDetailString);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (customJson != null) {
            parseCustomDetail(tpl, customJson, place);
        } else {
            parseDefaultDetail(tpl, place);
        }

        // A failure while parsing the content block is reported, but the page is still themed and
        // output.
        try {
            tpl.parse("main.content");
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        tpl = parseTheme(tpl);
        this.tpl = tpl;

        tpl.parse("main");
        return tpl.out();
    }

    /**
     * Entries are drawn in array order, and names other than Heading and Custom are skipped. After
     * each entry the section variables are reset to empty so values set by a custom section do not
     * carry into the next one; a failing entry is logged and the loop goes on.
     */
    private void parseCustomDetail(Template tpl, JSONArray customJsonArray, LocalPlace place) {
        for(int i = 0; i < customJsonArray.length(); i++) {
            JSONObject obj = customJsonArray.optJSONObject(i);
            try {
                String sectionType = obj.optString("name");
                if(sectionType.equals("Heading")) {
                    parseHeading(tpl, place);
                } else if(sectionType.equals("Custom")) {
                    parseCustomSection(tpl, obj);
                }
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

    private void parseDefaultDetail(Template tpl, LocalPlace place) {
        parseHeading(tpl, place);
    }

    /**
     * Builds the header section: a title item with the translated name, then a table item with one
     * row each for website, phone and address when present, then a paragraph item for the
     * description. Each part has its own try block, so one failing field does not drop the others.
     */
    private void parseHeading(Template tpl, LocalPlace place) {
        boolean hasTableValues = false;
        try {
            // The translated name is written back onto the place object, so the caller's instance
            // is changed too.
            place.name = Translation.getTranslation(context, "name", place.name, language, place.serverId);
            tpl.assign("TEXT", place.name);
            tpl.parse("main.content.section.item.title");
            tpl.parse("main.content.section.item");
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        try {
            if (place.website != null && place.website.length() > 0) {
                if (!place.website.contains("://")) {
                    place.website = "http://"+place.website;
                }
                String websitelink = "<a href=\""+place.website+"\">"+place.website+"</a>";
                tpl.assign("NAME", SyncEngine.localizeString(context, "Website", "Website", "LocalPlaces"));
                tpl.assign("VALUE", websitelink);
                tpl.parse("main.content.section.item.table.table_row");
                hasTableValues = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        try {
            if (place.phone != null && place.phone.length() > 0) {
                tpl.assign("NAME", SyncEngine.localizeString(context, "Phone", "Phone", "LocalPlaces"));
                tpl.assign("VALUE", "<a href=\"tel://"+place.phone.trim()+"\">"+place.phone.trim()+"</a>");
                tpl.parse("main.content.section.item.table.table_row");
                hasTableValues = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        try {
            if (place.address != null && place.address.length() > 0) {
                tpl.assign("NAME", SyncEngine.localizeString(context, "Address", "Address", "LocalPlaces"));
                tpl.assign("VALUE", "<a href=\"location://"+place.serverId+"\">"+place.address+"</a>");
                tpl.parse("main.content.section.item.table.table_row");
                hasTableValues = true;
            }
        } catch(Exception e){
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // The table and its item are parsed only once at least one row was added, so a place
        // without contact details gets no empty table.
        if (hasTableValues) {
            tpl.parse("main.content.section.item.table");
            tpl.parse("main.content.section.item");
        }

        try {
            if (place.description != null && place.description.length() > 0) {
                tpl.assign("TEXT", Html.convertPlainTextToHtml(context, place.description, 2));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
            }
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // Marks this section as the header; parseCustomDetail resets SECTIONCLASS to empty
        // afterwards.
        tpl.assign("SECTIONCLASS", "header");
        tpl.parse("main.content.section");
    }

    /**
     * Localizes the entry's contents, replaces resources and variables, then outputs it as one raw
     * item in its own section using the entry's class, tab and id fields; missing fields become
     * empty strings through optString.
     */
    private void parseCustomSection(Template tpl, JSONObject contentObj) {
        if(null == contentObj) { return; }

        String customHtml = contentObj.optString("contents");
        customHtml = SyncEngine.localizeTemplate(context, customHtml, CAPTION_CONTEXT);
        customHtml = FMTemplateTheme.replaceResourceAndVariables(context, customHtml, null);

        tpl.assign("HTML", customHtml);

        tpl.assign("SECTIONCLASS", contentObj.optString("sectionClass"));
        tpl.assign("SECTIONHEADERCLASS", contentObj.optString("sectionHeaderClass"));
        tpl.assign("TABNAME", contentObj.optString("tabName"));
        tpl.assign("SECTIONID", contentObj.optString("sectionId"));

        tpl.parse("main.content.section.item.raw");
        tpl.parse("main.content.section.item");
        tpl.parse("main.content.section");
    }

    /**
     * Adds the show's theme block only when features has a themeBlock with content and a non-empty
     * themeSettings object; JSON errors are logged and the template is returned without the block.
     */
    private Template parseTheme(Template tpl) {
        try {
            JSONObject show = SyncEngine.getShowRecord(context);
            JSONObject features = show.getJSONObject("features");

            JSONObject themeSettings = null;
            if(features.has("themeSettings")) {
                themeSettings = features.getJSONObject("themeSettings");
            }
            if(features.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {

                JSONObject themeBlock = features.getJSONObject("themeBlock");

                if(themeBlock.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK",
                            themeBlock.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tpl;
    }
}
