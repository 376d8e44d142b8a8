/*
 * Builds HTML pages from theme templates and shows them in a WebView, sending link taps to app
 * handlers instead of loading them. onCreate sets up the shared static WebView and builds a
 * Template with the action-based getTemplate. finishParsingTemplate, which needs tpl already set,
 * renders and loads the page. The static getTemplate and getTemplateFromString overloads fetch
 * template text and CSS from SyncEngine, expand [[key]] placeholders and assign user, server and
 * display variables. HTMLViewWebViewClient shows a progress dialog while a page loads, restores
 * the scroll offset saved in onPause and routes each URL through shouldOverrideUrlLoading.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FMTemplateTheme extends TimedDualPaneActivity {
    /**
     * Static, so every instance shares one view: the latest onCreate replaces it, and all instance
     * methods act on that view.
     */
    protected static WebViewMod webView;
    protected ProgressDialog progressDialog;

    protected Template tpl;
    /**
     * Saved in onPause and reapplied in onPageFinished, so a reload keeps the reader's place.
     */
    protected int scrollPosition;
    protected String src;

    /**
     * Set to true when a page finishes or fails to load, and never reset here.
     */
    protected boolean fullyLoaded = false;

    /**
     * Returning true stops the WebView from loading the URL, and false lets it load in place. URLs
     * with no scheme, and the schedule, speaker, exhibitor, event, exhibitorcategory and attendee
     * schemes, are consumed with no action. The app's own scheme and any other scheme go to
     * FMUriLauncher with this screen's secondary id. file: URLs load in place, and mailto opens a
     * send intent.
     */
    protected boolean shouldOverrideUrlLoading(WebView newWebView, String url) {

        Uri uri = Uri.parse(url);

        if (uri.getScheme() == null) {
            return true;
        } else if (uri.getScheme().equals("schedule")) {
            return true;
        } else if (uri.getScheme().equals("speaker")) {
            return true;
        } else if (uri.getScheme().equals("exhibitor")) {
            return true;
        } else if (uri.getScheme().equals("event")) {
            return true;
        } else if (url.startsWith(SyncEngine.urlscheme(FMTemplateTheme.this))) {
            FMUriLauncher.launchUri(FMTemplateTheme.this, Uri.parse(url), getSecondaryId());
            return true;
        } else if (url.startsWith("file:")) {
            return false;
        } else if (uri.getScheme().equals("mailto")) {
            // MailTo splits the URI into recipient, subject and body for a plain-text ACTION_SEND.
            // The recipient is wrapped in a one-element array because EXTRA_EMAIL takes a
            // String[].
            MailTo mt = MailTo.parse(uri.toString());
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            startActivity(i);
            return true;

        } else if (uri.getScheme().equals("exhibitorcategory")) {
            return true;
        } else if (uri.getScheme().equals("attendee")) {
            return true;
        }
        else {
            // Any remaining scheme, such as http, goes to the launcher rather than loading in this
            // WebView.
            FMUriLauncher.launchUri(FMTemplateTheme.this, Uri.parse(url), getSecondaryId());
            return true;
        }
    }

    /**
     * tpl must already be built by onCreate. Only the "main" block is parsed into the output,
     * which loads with a null base URL, so relative links resolve against about:blank.
     */
    protected void finishParsingTemplate() {
        tpl.parse("main");
        String html = tpl.out();

        WebSettings ws = webView.getSettings();
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Same as the three-argument form with no object id.
     */
    public void onCreate(Bundle savedInstanceState, String action) {
        onCreate(savedInstanceState, action, null);
    }
    /**
     * action is the key under the theme JSON's "templates" object. When objectId is non-empty, it
     * selects object-specific theme data. Nothing is loaded here; the page appears only after
     * finishParsingTemplate runs.
     */
    public void onCreate(Bundle savedInstanceState, String action, String objectId) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_no_actionbar);
        webView = (WebViewMod) findViewById(R.id.webview);
        // A transparent background lets the layout behind the WebView show through pages that set
        // no background.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(new HTMLViewWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        WebSettings webSet = webView.getSettings();
        // File access lets pages use cached theme resources that are referenced as file URLs.
        webSet.setAllowFileAccess(true);
        webSet.setBuiltInZoomControls(true);
        // setAllowFileAccessFromFileURLs exists only from API 16 and setDisplayZoomControls from
        // API 11, hence the level checks.
        if (Device.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN)) {
            webSet.setAllowFileAccessFromFileURLs(true);
        }
        
        if (Device.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            webSet.setDisplayZoomControls(false);
        }
        webSet.setSupportZoom(true);

        tpl = getTemplate(FMTemplateTheme.this, action, true, objectId);
    }

    /**
     * Prints each page console message to standard output; returning true marks it as handled.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            System.out.println(consoleMessage.message());
            return true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read from the static view, so it records the offset of whichever page that view shows.
        scrollPosition = webView.getScrollY();
    }

    /**
     * Hook for subclasses. It runs after every finished page, once the dialog is gone and the
     * scroll offset has been restored.
     */
    protected void pageFinishedLoading(WebView view, String url) {
    }

    private int imgCounter;

    /**
     * Produces img1, img2 and so on from a counter kept per instance. baseName is not used.
     */
    protected String createUniqueImageName(String baseName) {
        imgCounter += 1;
        return "img" + Integer.toString(imgCounter);
    }

    protected void scrollToBottom() {
        // Passing true jumps to the bottom instead of moving one screen.
        webView.pageDown(true);
    }

    protected void updateImageWithSrcURL(String imgName, String src) {
        // imgName goes in unescaped as a JavaScript expression. src is escaped into a quoted
        // literal, and a null src becomes the text null.
        webView.loadUrl("javascript:document[" + imgName + "].src=" + toJsStringLiteral(String.valueOf(src)) + ";");
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/:.-_?=&".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public class HTMLViewWebViewClient extends WebViewClient {
        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Below API 24 the system calls this String overload. From API 24 it calls the
            // WebResourceRequest overload, so this one returns true there without routing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            } else {
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl().toString());
        }
        
        protected boolean handleOverride(WebView view, String url) {
            if (FMTemplateTheme.this.shouldOverrideUrlLoading(view, url))
                return true;
            // Reached only when the activity returns false, as for file: URLs, so the base client
            // decides and the page loads.
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * IllegalArgumentException from dismiss is caught and printed rather than thrown. The
         * field is cleared so a second call does nothing.
         */
        public void dismissProgressDialog() {
            try {
                if (progressDialog != null  && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch(java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            try {
                // show can throw BadTokenException when the activity window is not usable. The
                // page still loads, just with no dialog. A cancelable dialog can be closed with
                // back before loading ends.
                progressDialog = ProgressDialog.show(FMTemplateTheme.this, SyncEngine.localizeString(FMTemplateTheme.this, "Loading..."), null, true);
                progressDialog.setCancelable(true);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The steps run in this order: dismiss the dialog, mark the page loaded, restore the
            // scroll offset and then call the subclass hook.
            dismissProgressDialog();
            super.onPageFinished(view, url);
            fullyLoaded = true;
            // Scrolls the static field, not the view parameter.
            webView.scrollTo(0, scrollPosition);
            pageFinishedLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error also ends loading, so the dialog is dismissed and fullyLoaded is set,
            // but the scroll offset is not restored.
            dismissProgressDialog();
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Uses the "primary" template with no object id. localFileUse is false, so the no_bg classes
     * are assigned.
     */
    public static Template getTemplate(Context ctx, String captionContext) {
        return getTemplate(ctx, captionContext, null, null);
    }

    /**
     * Copies str while replacing each [[key]] whose key uses only letters, digits and _ - . :
     * characters. A "showResource:" key is looked up in the show record's resources and yields a
     * cached local URL when one exists, otherwise the remote URL. Every other key goes to
     * SyncEngine.getThemeResourceUrl. For example, "a [[logo]] b" becomes "a " +
     * getThemeResourceUrl(ctx, "logo", objectId) + " b". A null input returns null.
     */
    public static String replaceResourceAndVariables(Context ctx, String str, String objectId) {
        String replacedStr = str;
        if (replacedStr == null) {
            return replacedStr;
        }
        StringBuilder finishedStringBuilder = new StringBuilder();

        int cursor = 0;
        //Iterate through the string
        while(cursor < str.length()) {
            //Find the next '[['
            int openBrackets = str.indexOf("[[", cursor);
            //If we aren't found, then break out of the loop, we're done
            if(openBrackets < 0) {
                // Appends the text after the last placeholder, or the whole string when there is
                // none.
                finishedStringBuilder.append(str.substring(cursor, str.length()));
                break;
            }
            finishedStringBuilder.append(str.substring(cursor, openBrackets));
            //Set some sort of boolean so we know if no closing ']]' was found
            boolean noClosingBrackets = false;

            //Positions inside the '[[' and ']]' brackets
            int replaceArgStart = openBrackets + 2;
            // replaceArgEnd moves over key characters. cursor is set to replaceArgEnd + 2 before
            // each check, which keeps charAt(replaceArgEnd + 1) inside the string.
            int replaceArgEnd = replaceArgStart;

            //Now search for the closing bracket ']]'
            while(true) {
                //Position right after a closing ']]' at the current scan position
                cursor = replaceArgEnd + 2;
                //Ensure the next 2 characters are inside the actual length of the string we started with
                if(cursor < str.length()) {
                    //Check for allowed key characters
                    char currentChar = str.charAt(replaceArgEnd);
                    if((currentChar >= 'a' && currentChar <= 'z')
                            || (currentChar >= 'A' && currentChar <= 'Z')
                            || (currentChar >= '0' && currentChar <= '9')
                            || (currentChar == '_')
                            || (currentChar == '-')
                            || (currentChar == '.')
                            || (currentChar == ':')) {
                        //Move the scan position over by one
                        ++replaceArgEnd;
                        //Jump to the next iteration to keep looking for characters
                        continue;
                    }
                    else if(currentChar == ']' && str.charAt(replaceArgEnd+1) == ']') {
                        //Found it, the scan position is on the first ']'
                        break;
                    }
                }
                //Reached the end of the string or an unexpected character before a closing bracket
                noClosingBrackets = true;
                break;
            }

            String stringToReplace;
            // When no ']]' closes the key, the text from '[[' to the stop point still becomes the
            // lookup key. For example, "x [[a b" looks up "[[a" and resumes scanning at the space.
            if(!noClosingBrackets) {
                // replacedStr holds the same string as str, so these indexes line up.
                stringToReplace = replacedStr.substring(replaceArgStart, replaceArgEnd);
            } else {
                //Without closing brackets the key runs from the '[[' to where the scan stopped
                stringToReplace = replacedStr.substring(openBrackets, replaceArgEnd);
                //Continue from where the scan stopped
                cursor = replaceArgEnd;
            }

            String replacementString = null;
            // For example, "[[showResource:map]]" looks up "map" in the show record's resources
            // object.
            if(stringToReplace.startsWith("showResource:")) {
                stringToReplace = stringToReplace.replace("showResource:", "");
                JSONObject show = SyncEngine.getShowRecord(ctx);
                if(show != null) {
                    JSONObject resources = show.optJSONObject("resources");
                    // If the show record is null or lacks the key, replacementString stays null
                    // and the stripped key falls through to the theme lookup below.
                    if(resources.has(stringToReplace)) {

                        replacementString = resources.optString(stringToReplace, null);
                        Uri uri = Uri.parse(replacementString);
                        if(!uri.getLastPathSegment().toLowerCase().endsWith(".pdf")) {
                            ImageCaching.localURLForURL(ctx, replacementString, false);
                        }
                        // When no cached copy exists, caching is requested and the remote URL is
                        // used for this page.
                        Uri localUri = ImageCaching.localURLForURL(ctx, replacementString, false);

                        if(localUri == null) {
                            ImageCaching.cacheURL(ctx, replacementString, null);
                        }
                        else {
                            replacementString = localUri.toString();
                        }
                    }
                }
            }
            if(replacementString == null) {
                // Handles ordinary keys and showResource keys that were not found.
                replacementString = SyncEngine.getThemeResourceUrl(ctx, stringToReplace, objectId);
            }
            finishedStringBuilder.append(replacementString);
        }
        return finishedStringBuilder.toString();
    }

    /**
     * localFileUse is false, so the no_bg body classes are set.
     */
    public static Template getTemplate(Context ctx, String captionContext, String templateName, String objectId) {
        return getTemplate(ctx, captionContext, templateName, objectId, false);
    }

    /**
     * Returns null when there is no template for templateName. It can also return a partly set-up
     * Template, or null, if any step throws, because the exception is only reported.
     */
    public static Template getTemplate(Context ctx, String captionContext, String templateName, String objectId, boolean localFileUse) {
        Template tpl = null;
        if(templateName == null) {
            // With no name given, the theme's "primary" template is used.
            templateName = "primary";
        }
        try {
            String templateData = SyncEngine.getThemeTemplate(ctx, templateName);
            if (templateData == null) {
                return null;
            }
            // Localization runs before placeholder expansion, so [[key]] markers in localized text
            // are still expanded.
            if (captionContext != null && captionContext.length() > 0) {
                templateData = SyncEngine.localizeTemplate(ctx, templateData, captionContext);
            }
            // CSS specific to objectId, expanded with the same placeholder rules as the template.
            String css = SyncEngine.getObjectThemeCss(ctx, objectId);
            templateData = replaceResourceAndVariables(ctx, templateData, objectId);
            css = replaceResourceAndVariables(ctx, css, objectId);

            tpl = new Template(templateData);
            // With no CSS, the CSS variable is left unassigned. getTemplateFromString instead
            // always assigns it.
            if (css != null) {
                tpl.assign("CSS", css);
            }
            if (Device.isBlackBerry(ctx)) {
                tpl.assign("ISBLACKBERRY", "true");
            }
            tpl.assign("USERFMID", SyncEngine.getFmid(ctx));
            tpl.assign("USERSECUREID", SyncEngine.getSecureId(ctx));
            tpl.assign("SERVERADDRESS", SyncEngine.getServerUrl(ctx));
            // abbreviation is called twice; an empty string stands in when it returns null.
            tpl.assign("SHOWCODE", SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : "");
            // Display variables are assigned last, after all the SyncEngine values.
            setTemplateDisplay(ctx, tpl, localFileUse);
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return tpl;
    }

    /**
     * Works like getTemplate but starts from the given HTML. The default theme CSS is prepended to
     * css when requested. Placeholders are expanded with a null objectId. No ISBLACKBERRY flag is
     * set. Exceptions are reported and can leave a partly set-up Template or null.
     */
    public static Template getTemplateFromString(Context ctx, String captionContext, String htmlTemplate, String css, boolean isLocalFile, boolean includeDefaultThemeCss) {
        Template tpl = null;
        try {
            if (captionContext != null && captionContext.length() > 0) {
                htmlTemplate = SyncEngine.localizeTemplate(ctx, htmlTemplate, captionContext);
            }
            String defaultCss = "";
            String fullCss = "";
            if(includeDefaultThemeCss)
                defaultCss = SyncEngine.getDefaultThemeCss(ctx);
            if (css != null) {
                fullCss = defaultCss + css;
            } else {
                fullCss = defaultCss;
            }
            htmlTemplate = replaceResourceAndVariables(ctx, htmlTemplate, null);
            fullCss = replaceResourceAndVariables(ctx, fullCss, null);
            tpl = new Template(htmlTemplate);
            tpl.assign("CSS", fullCss);
            tpl.assign("USERFMID", SyncEngine.getFmid(ctx));
            tpl.assign("USERSECUREID", SyncEngine.getSecureId(ctx));
            tpl.assign("SERVERADDRESS", SyncEngine.getServerUrl(ctx));
            tpl.assign("SHOWCODE", SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : "");

            setTemplateDisplay(ctx, tpl, isLocalFile);

        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return tpl;
    }

    public static Template getTemplate(Context ctx, String action, boolean isLocalFileUse, String objectId) {
        Template tpl = null;
        try {
            JSONObject theme;
            if (objectId != null && objectId.length() > 0) {
                theme = new JSONObject(SyncEngine.getThemeData(ctx,objectId));
            } else {
                theme = new JSONObject(SyncEngine.getThemeData(ctx));
            }

            String footerData = theme.getString("footer");
            String css = SyncEngine.getThemeCSS(ctx);

            JSONObject templates = theme.getJSONObject("templates");
            String headerData = theme.getString("header");
            String templateContent = templates.getString(action);

            if (isLocalFileUse) {
                templateContent = headerData + templateContent + footerData;
            }

            if (templateContent == null) {
                return null;
            }

            if (objectId != null && objectId.length() > 0) {
                templateContent = SyncEngine.localizeTemplate(ctx, templateContent, objectId);
            }

            Iterator<?> keys = theme.getJSONObject("resources").keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                String resourceUrl = "file:///" + SyncEngine.getThemeResourceUrlLegacy(ctx, key);
                // A plain text replace, so only keys listed under "resources" change. Other
                // [[key]] markers stay as written, in both the template and the CSS.
                templateContent = templateContent.replace("[[" + key + "]]", resourceUrl);
                if (css != null) {
                    css = css.replace("[[" + key + "]]", resourceUrl);
                }

            }

            tpl = new Template(templateContent);
            tpl.assign("CSS", css);
            tpl.assign("USERFMID", SyncEngine.getFmid(ctx));
            tpl.assign("USERSECUREID", SyncEngine.getSecureId(ctx));
            tpl.assign("SERVERADDRESS", SyncEngine.getServerUrl(ctx));
            tpl.assign("SHOWCODE", SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tpl;
    }


    /**
     * The main nav width is the full screen width on phones. On pane tablets it is half of what
     * the message center leaves: for example, 1600 px with a 400 px message center gives (1600 -
     * 400) / 2 = 600. The theme variables for the message center percentages win over the computed
     * fallback.
     */
    private static void setTemplateDisplay(Context ctx, Template tpl, boolean isLocalFileUse) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        boolean isTablet = Theming.isPanesTablet(ctx);
        int mcWidth = MessageCenterFragment.getMessageCenterWidth(ctx);
        float mainNavWidth = !isTablet ? metrics.widthPixels : ((float) metrics.widthPixels - mcWidth) / 2.0F;
        String mcTabletWidthPercent = SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt") != null ? SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt").value : Float.toString(mcWidth / metrics.widthPixels);
        String mcWidthPercent = SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt") != null ? SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt").value : Float.toString(mcWidth / metrics.widthPixels);

        tpl.assign("MCTABLETPCNT", mcTabletWidthPercent);
        tpl.assign("MCSCREENPCNT", mcWidthPercent);

        // The no_bg classes are assigned only when the page is not built for local file use.
        if (!isLocalFileUse) {
            tpl.assign("TMPLHTMLCLASS", "no_bg");
            tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
            tpl.assign("TMPLBODYCLASS", "no_bg");
        }
        tpl.assign("ANDROIDTYPE", !isTablet ? "android" : "android-split");
        tpl.assign("ANDROIDSCREENDENSITY", Integer.toString(metrics.densityDpi));
        tpl.assign("MAINNAVPIXELSIZE", Integer.toString(Math.round(mainNavWidth)));
        tpl.assign("DEVICEIDSTRING", getDeviceIdString());
    }

    /**
     * Built on the first call and reused for the rest of the process.
     */
    private static String deviceIdString;

    private static String getDeviceIdString() {
        if (deviceIdString != null) {
            return deviceIdString;
        }

        // Format is brand,model,SDK level.
        deviceIdString = SyncEngine.getDeviceBrand() + "," + SyncEngine.getDeviceModel() + "," + android.os.Build.VERSION.SDK_INT;

        return deviceIdString;
    }
}
