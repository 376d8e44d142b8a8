/*
 * Renders the detail page for one person as HTML by filling a block template and building its
 * action sidebar. renderTemplate is the entry point: it makes sure the cached template and sidebar
 * exist, decides whether the person is the signed-in user by comparing the attendee id with two
 * stored preference ids, and then lays out the body either from a per-object "custom_detail" JSON
 * array of section descriptors or from the default header plus about sections. Rendering works by
 * assigning variables and parsing dotted block names from the innermost block outward, so each
 * row, item and section is emitted before its enclosing block is parsed. The template, the sidebar
 * and the list of rendered field captions are instance state; the first two are built once and
 * reused, so an instance is tied to the first person it is given.
 */
package com.talnora.android.followme.attendee;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talnora.android.followme.Conveniences.AttributeConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.myprofile.MyProfileTemplateProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeTemplateProvider {
    Context context;
    Template tpl;
    TemplateSidebar sidebar;
    /**
     * Captions of the fields written on the page, in render order, starting with the localized
     * "Name"; parseHeader replaces the list each time it runs, and rows rendered with parseFields
     * false are left out.
     */
    List<String> parsedFields;

    public static final String CAPTION_CONTEXT = "People";

    /**
     * Button ids the sidebar is allowed to show; getSidebar adjusts the URL, title or visibility
     * of the first three by id, while "toggle_help" keeps whatever the sidebar gives it.
     */
    public static final String[] SIDEBAR_BUTTONS = {
            "person_address",
            "add_favorite",
            "request_arbitrary_meeting",
            "toggle_help"
    };

    public AttendeeTemplateProvider(Context context) {
        this.context = context;
    }

    /**
     * Loads the themed template on the first call only, keyed by the person's attendee id; later
     * calls return the cached one and ignore their argument.
     */
    public Template getTemplate(Person person) {
        if (this.tpl == null) {
            this.tpl = FMTemplateTheme.getTemplate(this.context, CAPTION_CONTEXT, null, person.attendeeId);
            this.tpl.assign("DETAILTYPE", "person");

        }
        return tpl;
    }

    /**
     * Built once and cached like the template. A person counts as the current user when the
     * attendee id equals either the stored "FMID" or "mds_id" preference; that flag hides the
     * add-to-contacts and meeting-request buttons.
     */
    public TemplateSidebar getSidebar(Person person) {
        if (this.sidebar == null) {
            SharedPreferences sharedPrefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
            String FMID = sharedPrefs.getString("FMID", "");
            String mdsId = sharedPrefs.getString("mds_id", "");

            boolean thisIsMe = false;
            if (person.attendeeId != null) {
                if (person.attendeeId.equals(FMID) || person.attendeeId.equals(mdsId)) {
                    thisIsMe = true;
                }
            }

            try {
                boolean shouldAddToContacts = false;
                // A failing feature lookup is logged and treated as disabled, so the rest of the
                // sidebar still gets built.
                try {
                    shouldAddToContacts = SyncEngine.isFeatureEnabled(context, "attendeesAddToContacts", false);
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                // Example: feature on and viewing someone else gives true; feature on but viewing
                // oneself gives false.
                if (shouldAddToContacts && !thisIsMe) {
                    shouldAddToContacts = true;
                } else {
                    shouldAddToContacts = false;
                }
                // getTemplate is called here, so building the sidebar first also loads the
                // template.
                this.sidebar = new TemplateSidebar(context, getTemplate(person), "person", null);
                this.sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
                this.sidebar.setUrlVariable("SERVERID", person.serverId);
                this.sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(this.context));

                // For a bookmarked person the favorite button shows its toggled title and gets the
                // "toggled" CSS class.
                if (UserDatabase.isPersonBookmarked(context, person.serverId)) {
                    this.sidebar.addTitleOverride("add_favorite", this.sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
                    this.sidebar.addClassOverride("add_favorite", "toggled");
                }

                this.sidebar.setUrlOverride("person_address", SyncEngine.urlscheme(context) + "://addPersonToContacts");
                this.sidebar.setVisible("person_address", shouldAddToContacts);


                if (!thisIsMe && SyncEngine.isFeatureEnabled(context, "arbitraryMeetings", true)
                        &&
                        person.attendeeId != null
                        && person.attendeeId.length() > 0) {
                    // The {URLSCHEME} placeholder matches the URL variable set above; the attendee
                    // id is passed as the attendeeId query parameter.
                    this.sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + person.attendeeId);
                } else {
                    this.sidebar.setVisible("request_arbitrary_meeting", false);
                }
                this.sidebar.parse(CAPTION_CONTEXT);
            } catch (Exception ex) {
                // An exception after the constructor leaves a partly set-up sidebar cached and
                // returned; one thrown by the constructor leaves the field null, so the next call
                // tries again.
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            }
        }
        return this.sidebar;
    }

    /**
     * Example: a custom_detail value of [{"name":"Heading"},{"name":"About"}] renders the same
     * sections as the default layout; a value that is not a JSON array, or no attribute at all,
     * falls back to the default. The current-user check is repeated here because getSidebar keeps
     * its flag local.
     */
    public String renderTemplate(Person person) {
        getTemplate(person);
        getSidebar(person);
        SharedPreferences sharedPrefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
        String FMID = sharedPrefs.getString("FMID", "");
        String mdsId = sharedPrefs.getString("mds_id", "");

        boolean thisIsMe = false;
        if (person.attendeeId != null) {
            if (person.attendeeId.equals(FMID) || person.attendeeId.equals(mdsId)) {
                thisIsMe = true;
            }
        }

        ObjectAttribute attr = getCustomDetail(person.serverId);
        if (attr != null) {
            JSONArray customDetailAry = null;
            try {
                if (attr.value != null) {
                    customDetailAry = new JSONArray(attr.value);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (customDetailAry != null) {
                parseCustomDetail(tpl, person, customDetailAry, thisIsMe);
            } else {
                parseDefaultDetail(tpl, person, thisIsMe);
            }
        } else {
            parseDefaultDetail(tpl, person, thisIsMe);
        }
        // Inner block before outer: the content first, then the page wrapper, whose output is
        // returned.
        tpl.parse("main.content");
        tpl.parse("main");
        return tpl.out();
    }

    /**
     * Looks up the profile field definition and returns its "caption"; when there is no definition
     * or it lacks a caption, the field key itself, e.g. "company", is used.
     */
    private String getProfileCaption(String profileField) {
        JSONObject obj = MyProfileRepository.getProfileField(context, profileField);
        if (obj == null)
            return profileField;

        String caption = profileField;
        try {
            caption = obj.getString("caption");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return caption;
    }

    /**
     * Both the shown value and the button URL are HTML-encoded here; the caption is localized and
     * recorded in parsedFields before the row block is parsed.
     */
    private void parseLinkTableRow(String name, String value, String url) {
        try {
            name = SyncEngine.localizeString(context, name, name, CAPTION_CONTEXT);
            tpl.assign("NAME", name);
            tpl.assign("VALUE", htmlEncode(value));
            tpl.assign("BTNURL", htmlEncode(url));
            this.parsedFields.add(name);
            tpl.parse("main.content.section.item.table.link_table_row");
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    private void parseTableRow(String name, String value) {
        parseTableRow(name, value, true);
    }

    /**
     * Null passes through unchanged, so callers can encode optional fields without checking.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * With parseFields false the caption is neither localized nor recorded. The value is inserted
     * as given in both cases, so callers pass text they have already encoded or built as HTML.
     */
    private void parseTableRow(String name, String value, boolean parseFields) {
        try {
            if (parseFields) {
                name = SyncEngine.localizeString(context, name, name, CAPTION_CONTEXT);
                this.parsedFields.add(name);
            }
            tpl.assign("NAME", name);
            tpl.assign("VALUE", value);
            tpl.parse("main.content.section.item.table.table_row");
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Descriptors are rendered in array order; only "Heading", "About" and "Custom" produce
     * sections, and any other name or a non-object entry renders nothing.
     */
    private void parseCustomDetail(Template tpl, Person person, JSONArray customDetailAry, boolean thisIsMe) {
        for (int i = 0; i < customDetailAry.length(); i++) {
            // optJSONObject gives null for entries that are not objects; such entries are
            // skipped.
            JSONObject o = customDetailAry.optJSONObject(i);
            if (o == null)
                continue;
            String name = o.optString("name");
            try {
                if (name.equals("Heading")) {
                    parseHeader(tpl, person, thisIsMe);
                } else if (name.equals("About")) {
                    parseAbout(tpl, person);
                } else if (name.equals("Custom")) {
                    parseCustomSection(tpl, o);
                }
                // Section variables are cleared after every descriptor so classes, tab name and id
                // set by a custom section do not carry over into the next one.
                tpl.assign("SECTIONCLASS", "");
                tpl.assign("SECTIONHEADERCLASS", "");
                tpl.assign("TABNAME", "");
                tpl.assign("SECTIONID", "");
                tpl.assign("BTNCLASS", "");
                tpl.assign("LISTCLASS", "");
                tpl.assign("ITEMCLASS", "");
            } catch (Exception ex) {
                // A failure is logged and only that descriptor is abandoned; its reset is skipped
                // and the loop goes on.
                ex.printStackTrace();
            }
        }
    }

    private void parseDefaultDetail(Template tpl, Person person, boolean thisIsMe) {
        parseHeader(tpl, person, thisIsMe);
        parseAbout(tpl, person);
    }

    /**
     * Builds one header section holding the picture, the name as title, a table of detail rows
     * and, for other people, a friend request button.
     */
    private void parseHeader(Template tpl, Person person, boolean thisIsMe) {
        tpl.assign("SECTIONCLASS", "header");

        try {
            if (person.pictureUrl != null && !person.pictureUrl.isEmpty()) {
                // If a local cached copy exists its URL is used; otherwise the remote URL is shown
                // and caching is started so a later render can use the local file.
                if (ImageCaching.localURLForURL(context, person.pictureUrl, false) != null) {
                    tpl.assign("IMAGEURL", ImageCaching.localURLForURL(context, person.pictureUrl, true).toString());
                } else {
                    tpl.assign("IMAGEURL", person.pictureUrl);
                    ImageCaching.cacheURL(context, person.pictureUrl, null);
                }
                tpl.parse("main.content.section.item.image");
                tpl.parse("main.content.section.item");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // A fresh list per header, so the recorded fields always belong to the latest render.
        parsedFields = new ArrayList<>();
        try {
            tpl.assign("TEXT", htmlEncode(person.name));
            tpl.parse("main.content.section.item.title");
            tpl.parse("main.content.section.item");
            // "Name" is recorded although the name is rendered as the title, not as a table row.
            parsedFields.add(SyncEngine.localizeString(context, "Name",  "Name",  CAPTION_CONTEXT));
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

        if (person.title != null && person.title.trim().length() > 0) {
            parseTableRow(getProfileCaption("title"), htmlEncode(person.title));
        }

        if (person.companyName != null && person.companyName.trim().length() > 0) {
            parseTableRow(getProfileCaption("company"), htmlEncode(person.companyName));
        }

        // Attributes named in the static profile field list are skipped; every other non-empty
        // attribute becomes a row in the order returned.
        List<String> myProfileFieldNames = MyProfileTemplateProvider.getStaticFieldNames();
        List<ObjectAttribute> attributes = AttributeConveniences.getAttributes(context, "person", person.serverId);
        for (ObjectAttribute attr : attributes) {
            if (myProfileFieldNames.contains(attr.name))
                continue;


            if (attr.value != null && attr.value.length() >= 1) {
                String caption = "";
                String value = "";
                boolean isHtml = false;
                try {
                    JSONObject obj = MyProfileRepository.getProfileField(context, attr.name);
                    value = attr.value;
                    caption = attr.name;
                    if (obj != null) {
                        caption = obj.getString("caption");
                        // Example: ["Red","Blue"] is shown as Red,Blue.
                        if ("multiselect".equals(obj.getString("type"))) {
                            value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
                        }
                        // Multiline text becomes HTML, so it is marked to skip encoding below.
                        if ("multiline".equals(obj.getString("type"))) {
                            value = Html.convertPlainTextToHtml(context, value, 2);
                            isHtml = true;
                        }
                    }
                } catch (JSONException ex) {
                    // A definition missing "caption" or "type" drops back to the raw attribute
                    // name and the plain value, encoded, even if the caption was already read.
                    caption = attr.name;
                    value = attr.value;
                    isHtml = false;
                }
                // parseFields is false, so these captions are neither localized nor added to
                // parsedFields.
                parseTableRow(caption, isHtml ? value : htmlEncode(value), false);
            }
        }

        if (person.phoneNumber != null && person.phoneNumber.trim().length() > 0) {
            parseLinkTableRow(getProfileCaption("phone"), person.phoneNumber, "tel://" + person.phoneNumber.replaceAll(" ", ""));
        }
        if (person.email != null && person.email.trim().length() > 0) {
            parseLinkTableRow(getProfileCaption("email"), person.email, "mailto:" + person.email);
        }
        if (person.twitter != null && person.twitter.trim().length() > 0) {
            String url = person.twitter;
            if (url.contains("twitter.com/")) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://" + url;
                }
            } else {
                url = "https://twitter.com/" + url;
            }
            parseLinkTableRow(getProfileCaption("twitter_profile"), person.twitter, url);
        }
        if (person.facebook != null && person.facebook.trim().length() > 0) {
            String url = person.facebook;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            parseLinkTableRow(getProfileCaption("facebook_profile"), person.facebook, url);
        }
        if (person.linkedIn != null && person.linkedIn.trim().length() > 0) {
            String url = person.linkedIn;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            parseLinkTableRow(getProfileCaption("linkedin_profile"), person.linkedIn, url);
        }

        // Non-blank address parts are encoded and joined with <br>, e.g. city "Oslo" and country
        // "Norway" give "Oslo<br>Norway"; no row is added when all parts are blank.
        StringBuilder address = new StringBuilder();
        if (person.address1 != null && person.address1.trim().length() > 0) {
            address.append(htmlEncode(person.address1));
        }
        if (person.address2 != null && person.address2.trim().length() > 0) {
            if (address.length() > 0)
                address.append("<br>");
            address.append(htmlEncode(person.address2));
        }
        if (person.city != null && person.city.trim().length() > 0) {
            if (address.length() > 0)
                address.append("<br>");
            address.append(htmlEncode(person.city));
        }
        if (person.state != null && person.state.trim().length() > 0) {
            if (address.length() > 0)
                address.append("<br>");
            address.append(htmlEncode(person.state));
        }
        if (person.zip != null && person.zip.trim().length() > 0) {
            if (address.length() > 0)
                address.append("<br>");
            address.append(htmlEncode(person.zip));
        }
        if (person.country != null && person.country.trim().length() > 0) {
            if (address.length() > 0)
                address.append("<br>");
            address.append(htmlEncode(person.country));
        }
        if (address.length() > 0)
            parseTableRow("Address", address.toString());

        // Parsing the table once after all rows gathers them into a single table item.
        tpl.parse("main.content.section.item.table");
        tpl.parse("main.content.section.item");

        // Friendship is looked up by attendee id in the local friends table.
        boolean isFriend = UserDatabase.queryHasResults(context, "SELECT serverId FROM friends WHERE serverId = ?", new String[]{person.attendeeId});

        // The button is offered only for someone else with a non-empty attendee id who is not yet
        // a friend.
        if (!thisIsMe && !isFriend && person.attendeeId != null && person.attendeeId.length() > 0) {
            tpl.assign("BTNTEXT", SyncEngine.localizeString(context, "Request %%Friend%%", "%%Request Friend%%", CAPTION_CONTEXT));
            tpl.assign("BTNURL", SyncEngine.urlscheme(context) + "://friendRequest");
            tpl.parse("main.content.section.item.link");
            tpl.parse("main.content.section.item");
        }


        // The section's own classes are set just before it is parsed, replacing the "header" value
        // assigned at the start.
        tpl.assign("SECTIONCLASS", "section-header");
        tpl.assign("SECTIONHEADERCLASS", "header");
        tpl.parse("main.content.section");
    }

    /**
     * The about section is added only when the bio converts to non-empty HTML; otherwise nothing
     * is emitted.
     */
    private void parseAbout(Template tpl, Person person) {
        try {
            if (person.bio != null && person.bio.trim().length() > 0) {
                String bio = Html.convertPlainTextToHtml(this.context, person.bio, 2);
                if (bio != null && bio.length() > 0) {
                    tpl.assign("TEXT", bio);
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");

                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.parse("main.content.section");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Contents are localized and theme resources and variables are replaced, then inserted as raw
     * HTML without encoding. Missing keys read as empty strings through optString.
     */
    private void parseCustomSection(Template tpl, JSONObject o) {
        if (o == null)
            return;

        String contents = o.optString("contents");
        contents = SyncEngine.localizeTemplate(context, contents, CAPTION_CONTEXT);
        contents = FMTemplateTheme.replaceResourceAndVariables(context, contents, null);

        tpl.assign("HTML", contents);
        tpl.assign("SECTIONCLASS", o.optString("sectionClass"));
        tpl.assign("SECTIONHEADERCLASS", o.optString("sectionHeaderClass"));
        tpl.assign("TABNAME", o.optString("tabName"));
        tpl.assign("SECTIONID", o.optString("sectionId"));
        tpl.parse("main.content.section.item.raw");
        tpl.parse("main.content.section.item");

        tpl.parse("main.content.section");
    }

    /**
     * Selects one "custom_detail" attribute for the object in the current language or with no
     * locale, and returns null when none matches or the query fails. LIMIT 1 comes with no ORDER
     * BY, so when both a localized and an unlocalized row exist the query does not say which one
     * comes back.
     */
    public ObjectAttribute getCustomDetail(String serverId) {
        String locale = SyncEngine.getLanguage(context);
        QueryBuilder qbOA = new QueryBuilder("SELECT oa.*");
        qbOA.addFrom("objectAttributes oa");
        qbOA.appendAnd("objectId = ?");
        qbOA.appendAnd("(locale = ? OR locale IS NULL OR locale = '')");
        qbOA.appendAnd("value IS NOT NULL");
        qbOA.appendAnd("name = 'custom_detail'");
        qbOA.setLimit(1);

        try {
            CoreAppsDatabase database = CoreAppsDatabase.getInstance(context);
            // Arguments bind in placeholder order: the object id first, then the locale.
            List<ObjectAttribute> orderedItems = database.rawQuery(ObjectAttribute.class, qbOA.getQuery(), new String[]{serverId, locale});
            if (!orderedItems.isEmpty()) {
                return orderedItems.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return null;
    }
}
