/*
 * Represents a named screen whose HTML comes from the content database and is rendered in a
 * WebView. loadScreen starts ScreenFetchTask, which loads the ShellScreen record by name and
 * replaces each [[name]] placeholder with its resource value. Remote resources are pointed at
 * cached local copies when they exist and otherwise queued for caching. The task also localizes
 * the title, then loads the HTML and notifies the handler. The finished HTML is kept in the html
 * field, so later loads skip the database.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ShellScreen;
import com.talnora.android.followme.DataClasses.ShellScreenResource;

import java.util.List;

public class Screen {
    String name;
    String title;
    String html;
    ShellScreen shellScreen;
    ScreenHandler handler;


    public Screen(String name) {
        this.name = name;
    }
    public Screen(String name, String title) {
        this.name = name;
        this.title = title;
    }

    /**
     * The fetched record's localized title takes priority over the constructor title; with
     * neither, returns null.
     */
    public String getScreenTitle() {
        if (shellScreen != null) {
            return shellScreen.title;
        } else if (title != null) {
            return title;
        } else {
            return null;
        }
    }

    public void loadScreen(Context ctx, WebView webView, ScreenHandler handler) {
        (new ScreenFetchTask(ctx, webView, handler)).execute();
    }

    private class ScreenFetchTask extends AsyncTask<Void, Void, String> {

        WebView webview;
        Context ctx;
        ScreenHandler handler;

        public ScreenFetchTask(Context ctx, WebView webview, ScreenHandler handler) {
            this.ctx = ctx;
            this.webview = webview;
            this.handler = handler;
        }

        @Override
        protected String doInBackground(Void... v) {
            // A page built earlier is reused as is, so resources that were uncached then are not
            // re-resolved.
            if (html != null) {
                return html;
            }

            try {
                CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);

                // No matching screen returns null, so onPostExecute shows nothing and the handler
                // is never called.
                shellScreen = db.load(ShellScreen.class, "name=?", new String[] {name});
                if (shellScreen == null) {
                    return null;
                }

                List<ShellScreenResource> resources = db.query(ShellScreenResource.class, "screenId = ?",
                        new String[] {shellScreen.serverId}, null, null);
                html = shellScreen.content;

                for (ShellScreenResource res : resources) {

                    if ("resource".equals(res.type) && (res.value.startsWith("http://")
                            || res.value.startsWith("https://"))) {
                        String url = SyncEngine.cachedFileURL(ctx,
                                SyncEngine.getResourceFileName(res.value));

                        if (url != null) {
                            if (!url.contains("://")) {
                                url = "file://" + url;
                            }
                            res.value = url;
                        } else {
                            SyncEngine.cacheResource(ctx, res.value);
                        }
                    }
                    // Replaces every occurrence of the placeholder, rewritten or not.
                    html = html.replace("[[" + res.name + "]]", res.value);
                }

                shellScreen.title = SyncEngine.localizeString(ctx, shellScreen.title);

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            // After an exception, returns whatever html holds by then, which may be partly
            // substituted.
            return html;
        }

        @Override
        protected void onPostExecute(String html) {
            if (html == null) {
                return;
            }

            try {
                if (webview != null) {
                    // The asset base URL lets relative links in the page resolve against the app's
                    // bundled assets.
                    webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                }
                if (handler != null) {
                    handler.onLoad(Screen.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }

    interface ScreenHandler {
        void onLoad(Screen screen);
    }
}
