/*
 * Builds the sidebar buttons for one template type from the theme's "defaults"/"sidebar-buttons"
 * array and renders them through a Template. getSidebarButtons filters that array by a fixed name
 * list, by whether the entry's "default-types" contains the template name, and by visibility set
 * through setVisible; it keeps the help toggle for last. parse then emits one
 * "main.sidebar.sidebar_button" block for each button that is also in the supported list, applying
 * URL, class and title overrides, and finally emits "main.sidebar". The filtered map is shared
 * state that every getSidebarButtons call rebuilds, so setToggled only sees buttons from the
 * latest build. Toggling a button that is already shown goes through JavaScript run in the
 * WebView.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSidebar extends TemplateInterface {

    String templateName;
    /**
     * Maps each button name to its theme JSON entry, in theme order with toggle_help last; it is
     * null until getSidebarButtons first runs and is replaced by each later call.
     */
    Map<String, JSONObject> sidebarButtons;
    Context ctx;
    Template tpl;
    Map<String, String> urlOverrides;
    /**
     * Maps placeholder names to values; getButtonUrl replaces every {name} in a button URL with
     * its value, overridden URLs included.
     */
    Map<String, String> urlVariables;
    Map<String, String> classOverrides;
    /**
     * Filled by setVisible; a button with no entry here counts as visible.
     */
    Map<String, Boolean> buttonVisibility;
    Map<String, String> titleOverrides;
    List knownButtonList;
    /**
     * Starts empty, so parse renders no button until setSupportedButtons is called.
     */
    List supportedButtons;


    /**
     * Only theme entries whose name is in this list enter the sidebar; any other name is skipped
     * even if the theme lists it for this template.
     */
    static final String[] KNOWN_BUTTONS = {
        "request_arbitrary_meeting",
        "prem_doc_downlod",
        "meeting_decline",
        "meeting_accept",
        "meeting_change",
        "add_favorite",
        "mark_visited",
        "share",
        "product_rate",
        "download",
        "edit_notes",
        "survey",
        "session_checkin",
        "rate_session",
        "message_reply",
        "message_delete",

        "friend_message",
        "friend_notes",
        "friend_schedule",
        "friend_address",
        "friend_remove",
        "person_address",
        "person_request",
        "add_schedule",
        "add_schedule_session",
        "rate_exhibitor",
        "rate_speaker",
        "request_meeting",
        "get_directions",
        "see_booth",
        "session_add_calendar",
        "session_ars",

        "toggle_help",
        "cn_presentation",
        "session_get_directions",

    };

    public TemplateSidebar(Context inCtx, Template inTpl, String inTemplateName,  WebView inWebView)
    {
        super(inWebView);
        ctx = inCtx;
        templateName = inTemplateName;
        tpl = inTpl;
        urlOverrides = new HashMap<String, String>();
        urlVariables = new HashMap<String, String>();
        classOverrides = new HashMap<String, String>();
        buttonVisibility = new HashMap<String, Boolean>();
        titleOverrides = new HashMap<String, String>();
        knownButtonList = Arrays.asList(KNOWN_BUTTONS);
        supportedButtons = new ArrayList<String>();
    }

    public void setUrlOverride(String btnName, String url)
    {
        urlOverrides.put(btnName, url);
    }
    public void addClassOverride(String btnName, String classname)
    {
        classOverrides.put(btnName, classname);
    }
    public void addTitleOverride(String btnName, String title)
    {
        titleOverrides.put(btnName, title);
    }
    public void setUrlVariable(String var, String value)
    {
        urlVariables.put(var, value);
    }

    public void setSupportedButtons(String[] buttons)
    {
        // Arrays.asList wraps the given array without copying it, so later writes to that array
        // change which buttons parse accepts.
        supportedButtons = Arrays.asList(buttons);
    }

    /**
     * Rebuilds sidebarButtons from the theme and returns it. A button is kept when its name is
     * known, its "default-types" array contains templateName, and setVisible has not hidden it.
     * For example, with templateName "exhibitor", an entry with default-types
     * ["session","exhibitor"] is kept and an entry with no default-types is dropped. Any exception
     * is printed and the buttons collected so far are returned.
     */
    public Map<String, JSONObject> getSidebarButtons()
    {
        sidebarButtons = new LinkedHashMap<String, JSONObject>();
        try {
            JSONArray sideButtonArray = SyncEngine.getThemeArray(ctx, "defaults", "sidebar-buttons");
            JSONObject help = null;
            for (int i = 0; i < sideButtonArray.length(); i++) {
                JSONObject sidebarButton = sideButtonArray.getJSONObject(i);
                String buttonName = sidebarButton.optString("name");
                if (!knownButtonList.contains(buttonName)) {
                    continue;
                }
                // The help entry skips the default-types check and is set aside until after the
                // loop, so the LinkedHashMap puts it last.
                if ("toggle_help".equals(buttonName)) {
                    help = sidebarButton;
                    continue;
                }

                JSONArray defaultTypes = sidebarButton.optJSONArray("default-types");
                if (defaultTypes == null) {
                    continue;
                }

                boolean visible = true;
                if (buttonVisibility.containsKey(buttonName)) {
                    visible = buttonVisibility.get(buttonName).booleanValue();
                }

                if (!visible) {
                    continue;
                }

                // The break stops at the first matching type, so a button whose types list the
                // template twice is still added once.
                for (int j = 0; j < defaultTypes.length(); j++) {
                    String type = defaultTypes.getString(j);
                    if (templateName.equals(type)) {
                        sidebarButtons.put(buttonName, sidebarButton);
                        break;
                    }
                }
            }
            // Help is added only when the theme has a help entry, at least one other button was
            // kept, and setVisible has not hidden it; if the theme has several help entries, the
            // last one wins.
            boolean showHelp = true;
            if (help != null && buttonVisibility.containsKey(help.optString("name"))) {
                showHelp = buttonVisibility.get(help.optString("name")).booleanValue();
            }
            // TODO: what if there were no buttons generated, but the help button is set to be shown? re-evaluate
            // these conditions.
            if (help != null && sidebarButtons.size() > 0 && showHelp) {
                sidebarButtons.put("toggle_help", help);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return sidebarButtons;
    }

    /**
     * Marks a built button as toggled by writing "toggled" and "toggled_class" into its JSON
     * entry, which parse later reads. getSidebarButtons must have run first, and names that are
     * not in the map are ignored.
     */
    public void setToggled(String button, String toggledClass)
    {
        if (!sidebarButtons.containsKey(button))
        {
            return;
        }

        try {
            sidebarButtons.get(button).put("toggled", true).put("toggled_class", toggledClass);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setVisible(String button, boolean visible)
    {
        buttonVisibility.put(button, visible);
    }

    /**
     * Rebuilds the buttons first, so visibility changes made with setVisible take effect here.
     */
    public void parse(String captionContext)
    {
        getSidebarButtons();

        // With no buttons, neither the button block nor "main.sidebar" is parsed.
        if (sidebarButtons.size() < 1)
        {
            return;
        }

        for (Map.Entry<String, JSONObject> buttonEntry : sidebarButtons.entrySet())
        {
            String button = buttonEntry.getKey();
            JSONObject button_info = buttonEntry.getValue();

            // This "visible" flag comes from the JSON entry itself and is separate from the
            // setVisible map already applied in getSidebarButtons.
            boolean visible = button_info.optBoolean("visible", true);

            if (!visible)
            {
                continue;
            }

            // A button must also be in supportedButtons; with the default empty list every button
            // is skipped here, yet "main.sidebar" is still parsed after the loop.
            if (!supportedButtons.contains(button))
            {
                continue;
            }


            String btnclass = "sidebar_btn";
            boolean toggled = button_info.optBoolean("toggled", false);
            // For example, toggled_class "on" gives "sidebar_btn on", and for the help button the
            // result becomes "sidebar_btn on sidebar_btn-help js-sidebarbtn-help".
            if (toggled)
            {
                btnclass = "sidebar_btn " + button_info.optString("toggled_class");
            }

            if ("toggle_help".equals(button)) {
                btnclass += " sidebar_btn-help js-sidebarbtn-help";
            }

            tpl.assign("BTNID", button);
            tpl.assign("BTNICON", button_info.optString("icon"));

            String btnurl = getButtonUrl(button);
            tpl.assign("BTNURL", btnurl);
            // A class override replaces the whole computed string, including the toggled and help
            // classes.
            if (classOverrides.containsKey(button))
            {
                btnclass = classOverrides.get(button);
            }
            tpl.assign("BTNCLASS", btnclass);
            // A title override is used exactly as given, with no localization and no toggled
            // variant.
            if (titleOverrides.containsKey(button)) {
                tpl.assign("BTNTEXT", titleOverrides.get(button));
            }
            else
            {
                // The same theme string serves as both the lookup key and the fallback text for
                // localizeString.
                String buttonTitle = !toggled ?
                    SyncEngine.localizeString(ctx, button_info.optString("title"), button_info.optString("title"), captionContext) :
                    SyncEngine.localizeString(ctx, button_info.optString("title_toggled"), button_info.optString("title_toggled"), captionContext);

                tpl.assign("BTNTEXT", buttonTitle);
            }
            tpl.parse("main.sidebar.sidebar_button");
        }

        tpl.parse("main.sidebar");
        // BTNCLASS is cleared after the sidebar block is parsed, so the last button's class does
        // not stay assigned in the template.
        tpl.assign("BTNCLASS", "");
    }

    /**
     * Rebuilds the button map through getSidebarButtons and returns the localized "title" or
     * "title_toggled". It returns null when the button is not in the current build, for example
     * when it is hidden or not listed for this template.
     */
    public String getButtonTitle(String buttonId,  boolean toggled, String captionContext) {
        JSONObject button_info = getSidebarButtons().get(buttonId);
        if (button_info == null) {
            return null;
        }
        String buttonTitle = "";
        if (!toggled) {
            buttonTitle = button_info.optString("title");
        }
        else {
            buttonTitle = button_info.optString("title_toggled");
        }
        return SyncEngine.localizeString(ctx, buttonTitle, buttonTitle, captionContext);
    }

    public void toggleButton(String buttonId, boolean toggled, String captionContext) {
        toggleItem(buttonId, getButtonTitle(buttonId, toggled, captionContext), toggled);
    }

    /**
     * Runs Template.toggleSidebarItem in the page; for example ("share", "Unshare", true) becomes
     * Template.toggleSidebarItem("share", true, "Unshare");. A null id or text turns into the
     * string "null" through String.valueOf, so a null from getButtonTitle reaches the page as that
     * text.
     */
    public void toggleItem(String buttonId, String toggledText, boolean toggled) {
        // Arguments are quoted as JavaScript string literals
        String js = "Template.toggleSidebarItem(" + JSONObject.quote(String.valueOf(buttonId)) + ", " + toggled + ", "
                + JSONObject.quote(String.valueOf(toggledText)) + ");";
        executeJavascript(js);
    }

    /**
     * Returns a button's action URL: the override from setUrlOverride if one exists, otherwise a
     * URL on the app's scheme chosen by button name, otherwise "#".
     */
    protected String getButtonUrl(String buttonName)
    {

        String url = "#";
        if (urlOverrides.containsKey(buttonName))
        {
            url = urlOverrides.get(buttonName);
        }
        else
        {
            String scheme = SyncEngine.urlscheme(ctx)+"://";
            if ("add_favorite".equals(buttonName))
            {
                url = scheme + "toggleBookmark?" + templateName + "={SERVERID}";
            }
            else if ("mark_visited".equals(buttonName))
            {
                url = scheme + "toggleVisit?" + templateName + "={SERVERID}";
            }
            else if ("edit_notes".equals(buttonName))
            {
                url = scheme + "notes?" + templateName + "={SERVERID}";
            }
            else if ("add_schedule_session".equals(buttonName) || "add_schedule".equals(buttonName))
            {
                url = scheme + "addToSchedule?" + templateName + "={SERVERID}";
            }
            else if ("person_address".equals(buttonName))
            {
                url = scheme + "addPersonToContacts?" + templateName + "={SERVERID}";
            }
            else if ("friend_schedule".equals(buttonName))
            {
                url = scheme + "friendSchedule?" + templateName + "={SERVERID}";
            }
            else if ("friend_notes".equals(buttonName))
            {
                url = scheme + "friendNotes?" + templateName + "={SERVERID}";
            }
            else if ("friend_remove".equals(buttonName))
            {
                url = scheme + "friendRemove?" + templateName + "={SERVERID}";
            }
            else if ("friend_message".equals(buttonName))
            {
                url = scheme + "friendMessage?" + templateName + "={SERVERID}";
            }
            else if ("friend_address".equals(buttonName))
            {
                url = scheme + "friendAddress?" + templateName + "={SERVERID}";
            }
            else if ("rate_exhibitor".equals(buttonName))
            {
                url = scheme + "rateExhibitor?" + templateName + "={SERVERID}";
            }
            else if ("session_add_calendar".equals(buttonName))
            {
                url = scheme + "sessionAddCalendar?" + templateName + "={SERVERID}";
            }
            else if ("rate_session".equals(buttonName))
            {
                url = scheme + "rateSession?" + templateName + "={SERVERID}";
            }
            else if ("rate_speaker".equals(buttonName))
            {
                url = scheme + "rateSpeaker?" + templateName + "={SERVERID}";
            }
            else if ("session_remove_calendar".equals(buttonName))
            {
                url = scheme + "sessionRemoveCalendar?" + templateName + "={SERVERID}";
            }
            else if ("get_directions".equals(buttonName))
            {
                url = scheme + "getDirections?" + templateName + "={SERVERID}";
            }
            else if ("session_checkin".equals(buttonName))
            {
                url = scheme + "sessionCheckin?" + templateName + "={SERVERID}";
            }
            else if ("request_meeting".equals(buttonName))
            {
                // Unlike the other actions, this URL has no query, so the variables have nothing
                // to replace.
                url = scheme + "requestMeeting";
            }
            else if ("survey".equals(buttonName))
            {
                url = scheme + "survey?" + templateName + "={SERVERID}";
            }
            else if ("share".equals(buttonName))
            {
                url = scheme + "share?" + templateName + "={SERVERID}";
            }
            else if ("session_ars".equals(buttonName))
            {
                url = scheme + "ars?" + templateName + "={SERVERID}";
            }
            // else use default value of #
        }

        for (String variable : urlVariables.keySet())
        {
            // The name is placed into a regex and the value is used as a replaceAll replacement
            // string, so regex characters in a name, or $ and \ in a value, are interpreted rather
            // than copied literally.
            String varReplaceStr = "\\{" + variable + "\\}";
            url = url.replaceAll(varReplaceStr, urlVariables.get(variable));
        }

        return url;
    }

}
