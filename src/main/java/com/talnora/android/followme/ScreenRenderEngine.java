/*
 * Renders a stored screen, looked up by name, into a complete HTML page string. render loads the
 * Screen row, builds a template from a fixed skeleton and the screen's resolved CSS, fills CONTENT
 * from the first html block, sets three class slots, parses the "main" block and returns the
 * output. It returns null when the screen is missing or any step throws. Both the CSS and the HTML
 * have [[key]] resource placeholders swapped for cached local URIs, with the remote URL and a
 * cache request as fallback, and are localized when they contain %%.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Screen;
import com.talnora.android.followme.Template.Template;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenRenderEngine {

    /**
     * Used for the database, image cache and localization calls.
     */
    Context ctx;

    public ScreenRenderEngine(Context context)
    {
        ctx = context;
    }

    /**
     * Replacement keys are matched as plain text, not as regular expressions, and are applied to
     * the raw html before resource placeholders are resolved.
     */
    public String render(String name, Map<String,String> replacements) {
        String html = null;

        try{

            CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);
            Screen screenEntry = db.load(Screen.class, "name = ?", new String[]{name});

            if (screenEntry != null) {
                JSONObject screenJSON = new JSONObject(screenEntry.json);

                Template tmpl = FMTemplateTheme.getTemplateFromString(ctx, name, getEmptyTemplateSrc(), this.parseScreenCSS(screenJSON), true, false);

                this.renderHtmlBlock(tmpl, screenJSON, replacements);

                tmpl.assign("TMPLHTMLCLASS", "no_bg"); // html element
                tmpl.assign("TMPLHTMLBODYCLASS", "no_bg"); // body element
                tmpl.assign("TMPLBODYCLASS", "no_bg"); // div inside body containing content blocks

                // The main block must be parsed before out() returns anything for it.
                tmpl.parse("main");
                html = tmpl.out();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return html;
    }

    protected String parseScreenCSS(JSONObject screenJSON){
        String css = screenJSON.optString("css");
        // A literal "null" (any case) counts as no CSS; a missing key gives "" from optString,
        // which the length check below also skips.
        if (css.equalsIgnoreCase("null")) {
            css = null;  // this is a weird case where the screen json from the server contains the string 'null'
        }
        if(css != null && css.length() > 0) {
            if(screenJSON.has("resources")) {
                JSONObject resources = screenJSON.optJSONObject("resources");
                if(resources != null && resources.names() != null){
                    JSONArray resourceKeys = resources.names();
                    for(int k = 0; k < resourceKeys.length(); k++) {
                        String key = resourceKeys.optString(k);
                        String resourceURL = resources.optString(key);

                        // An uncached resource starts a cache request and uses the remote URL for
                        // this render, so a later render can pick up the local copy.
                        Uri localURI = ImageCaching.localURLForURL(ctx, resourceURL, false);
                        if( localURI == null ) {
                            ImageCaching.cacheURL(ctx, resourceURL, null);
                            localURI = Uri.parse(resourceURL);
                        }
                        css = css.replace("[["+key+"]]", localURI.toString());
                    }
                }
            }
        }
        // Localization only runs when a %% marker is present.
        if(css != null && css.contains("%%")) {
            css = SyncEngine.localizeString(ctx, css);
        }
        return css;
    }

    protected void renderHtmlBlock(Template tmpl, JSONObject screen, Map<String,String> replacements) {

        JSONObject htmlBlock = null;

        JSONArray blocks = screen.optJSONArray("content");
        for (int i = 0; i < blocks.length(); i++){
            JSONObject block = blocks.optJSONObject(i);
            if ("html".equals(block.optString("type"))) {
                htmlBlock = block;
                break;
            }
        }

        String html = "";

        if (htmlBlock != null) {
            html = htmlBlock.optString("content");

            if(html != null && replacements != null && replacements.size() > 0){
                // Replacements run in the map's iteration order, so one value containing another
                // key can change the result.
                for(String key : replacements.keySet()) {
                    html = html.replace(key, replacements.get(key));
                }
            }

            // Resources are resolved after replacements, so a replacement value like "[[logo]]" is
            // still turned into the logo's URI.
            if(html != null && html.length() > 0) {
                if(screen.has("resources")) {
                    JSONObject resources = screen.optJSONObject("resources");
                    if(resources != null && resources.names() != null) {
                        JSONArray resourceKeys = resources.names();
                        for(int k = 0; k < resourceKeys.length(); k++) {
                            String key = resourceKeys.optString(k);
                            String resourceURL = resources.optString(key);

                            Uri localURI = ImageCaching.localURLForURL(ctx, resourceURL, false);
                            if( localURI == null ) {
                                ImageCaching.cacheURL(ctx, resourceURL, null);
                                localURI = Uri.parse(resourceURL);
                            }
                            html = html.replace("[["+key+"]]", localURI.toString());
                        }
                    }
                }
            }
            if(html.contains("%%")) {
                html = SyncEngine.localizeString(ctx, html);
            }
        }

        // CONTENT is always assigned, as an empty string when the screen has no html block.
        tmpl.assign("CONTENT", html);
    }

    /**
     * The [[jquery]] placeholder here is not part of the screen html, so the resource pass in
     * renderHtmlBlock does not touch it.
     */
    protected String getEmptyTemplateSrc() {
        String src = "<!-- BEGIN: main --><!DOCTYPE html> <html class=\"{TMPLHTMLCLASS}\"><head>";
        src += "   <meta charset=\"utf-8\">";
        src += "   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">";
        src += "   <title>{TITLE}</title>";
        src += "   <style type=\"text/css\">{CSS}</style>";
        src += "   <script src=\"[[jquery]]\"></script></head><body class=\"{TMPLHTMLBODYCLASS}\">";
        src += "   <div class=\"template_body {TMPLBODYCLASS}\">";
        src += "       {CONTENT}";
        src += "   </div></body></html><!-- END: main -->";

        return src;
    }
}
