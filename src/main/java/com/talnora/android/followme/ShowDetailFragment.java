package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.talnora.android.followme.Template.MsaShellInterface;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.DateFormat;

/**
 * One show of the multi-show shell ("openshow://abbr", "msaShowDetail"): its name, dates, place
 * and description, with Open and Delete buttons. The page's small MSA script object is driven
 * through MsaShellInterface. A locked show can't be opened here; a show in preview opens once its
 * preview code is entered.
 */
public class ShowDetailFragment extends TimedFragment {
    public static final String TAG = "ShowDetailFragment";

    private WebView webView;
    /**
     * Created after JavaScript is enabled and bound to this webView; its calls reach the MSA
     * functions that buildHtml puts in the page.
     */
    private MsaShellInterface msa;
    /**
     * Read by handleUrl, updateButtons and the preview dialog; it is set before any of them can
     * run.
     */
    private FMShow show;

    public ShowDetailFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String abbr = getArguments() != null ? getArguments().getString("abbreviation") : null;
        show = abbr != null ? ShellUtils.getShow(activity, abbr) : null;
        // With no argument or an unknown show, the pane removes itself instead of rendering.
        if (show == null) {
            popLastFragment();
            return;
        }
        setTimedAction("Show Detail");
        setTimedId(show.abbreviation);
        setActionBarTitle(show.name);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        msa = new MsaShellInterface(activity, webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link tap is decided by handleUrl, which returns true in each case, so the
                // WebView itself never navigates.
                return handleUrl(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The buttons are filled only after the load, because the MSA functions and the
                // button elements exist only once the page is parsed; until then the buttons are
                // empty.
                updateButtons();
            }
        });
        webView.loadDataWithBaseURL("file:///android_asset/", buildHtml(activity, show), "text/html", "UTF-8", null);
    }

    /**
     * The inline MSA script defines the functions updateButtons calls, each finding its element by
     * id (open, delete, size). Text from the show is HTML-escaped before it is inserted; the dates
     * are formatted with the app's date format.
     */
    static String buildHtml(Context ctx, FMShow show) {
        DateFormat format = Temporal.getDateFormat(ctx);
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<script>var MSA={")
                .append("updateOpenButton:function(l,e){var b=document.getElementById('open');b.innerHTML=l;b.className=e?'':'off';},")
                .append("updateDeleteButton:function(l,e){var b=document.getElementById('delete');b.innerHTML=l;b.className=e?'':'off';},")
                .append("setDeleteButtonVisible:function(v){document.getElementById('delete').style.display=v?'inline-block':'none';},")
                .append("updateSizeField:function(t){document.getElementById('size').innerHTML=t;}};</script>")
                .append("<style>body{font-family:sans-serif;padding:12px}a.b{display:inline-block;padding:10px 18px;margin:8px 8px 0 0;")
                .append("background:#006BBD;color:#fff;text-decoration:none;border-radius:4px}a.off{background:#999}</style></head><body>");
        // The icon appears only when its value is non-empty; the value becomes the img src.
        if (show.icon != null && show.icon.length() > 0) {
            html.append("<img style=\"max-width:96px\" src=\"").append(TextUtils.htmlEncode(show.icon)).append("\"/>");
        }
        // A show without a name is titled with its abbreviation.
        html.append("<h2>").append(TextUtils.htmlEncode(show.name != null ? show.name : show.abbreviation)).append("</h2>");
        // Dates appear only when both the start and the end are known.
        if (show.startDate != null && show.endDate != null) {
            html.append("<p>").append(format.format(show.startDate.getTime())).append(" - ").append(format.format(show.endDate.getTime())).append("</p>");
        }
        if (show.location != null) {
            html.append("<p>").append(TextUtils.htmlEncode(show.location)).append("</p>");
        }
        // The empty size paragraph and the two button links are placeholders that updateButtons
        // fills after the load.
        html.append("<p id=\"size\"></p>");
        html.append("<a class=\"b\" id=\"open\" href=\"msa://open\"></a><a class=\"b\" id=\"delete\" href=\"msa://delete\"></a>");
        if (show.description != null) {
            html.append("<p>").append(TextUtils.htmlEncode(show.description)).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private void updateButtons() {
        // Locked only when the show is neither installed nor unlocked; an installed show is never
        // shown as locked.
        boolean installed = ShellUtils.isShowInstalled(activity, show.abbreviation);
        boolean locked = !installed && !show.isUnlocked(activity);
        // For example, a show that is not installed but unlocked reads "Download", while one that
        // is not installed and locked reads "Locked" and its button is greyed.
        String openLabel = installed ? "Open" : (locked ? "Locked" : "Download");
        msa.updateOpenButton(ShellUtils.localizeString(activity, openLabel), !locked);
        msa.updateDeleteButton(ShellUtils.localizeString(activity, "Delete"), installed);
        msa.setDeleteButtonVisible(installed);
        // The size shows only for a show that still has to be downloaded and whose size is known;
        // otherwise the field is cleared.
        msa.updateSizeField(show.size > 0 && !installed ? Formatter.formatShortFileSize(activity, show.size) : "");
    }

    boolean handleUrl(Uri uri) {
        // Links of any other scheme go to the router with this fragment as the current pane.
        if (!"msa".equals(uri.getScheme())) {
            PanesURILauncher.launchUri(activity, uri, this);
            return true;
        }
        if ("open".equals(uri.getHost())) {
            // The checks run in order: an installed show opens directly, a locked one does
            // nothing, a show still in preview asks for its code, and any other show opens.
            if (ShellUtils.isShowInstalled(activity, show.abbreviation)) {
                ShellUtils.openShow(activity, show.abbreviation);
            } else if (!show.isUnlocked(activity)) {
                return true;
            } else if (!show.isOutOfPreview(activity)) {
                askPreviewCode();
            } else {
                ShellUtils.openShow(activity, show.abbreviation);
            }
        } else if ("delete".equals(uri.getHost()) && ShellUtils.isShowInstalled(activity, show.abbreviation)) {
            ShellUtils.uninstallShowSync(activity, show.abbreviation, new ShellUtils.UninstallShowCompleteListener() {
                @Override
                public void onShowUninstalled(String abb, boolean success) {
                    // The callback may arrive after the pane was removed. The page is updated only
                    // while the fragment is attached, but the shell's show list is told either
                    // way.
                    if (isAdded()) {
                        updateButtons();
                    }
                    ShellFragment.onShowListUpdated(activity);
                }
            });
        }
        // Returning true for every msa link keeps the WebView from trying to load the msa scheme.
        return true;
    }

    /** A show in preview opens only with its own preview code; the code is then remembered. */
    private void askPreviewCode() {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(ShellUtils.localizeString(activity, "Preview Code"))
                .setView(input)
                .setPositiveButton(ShellUtils.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The comparison ignores case and surrounding spaces; show.previewCode
                        // must not be null here.
                        if (show.previewCode.equalsIgnoreCase(input.getText().toString().trim())) {
                            // The flag goes into the show's own "Prefs", named with "_" turned
                            // into "-", and commit writes it before the show is opened.
                            ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE, show.abbreviation.replace("_", "-"))
                                    .edit().putBoolean("outOfPreview", true).commit();
                            ShellUtils.openShow(activity, show.abbreviation);
                        } else {
                            // A wrong code leaves the show closed and shows the code error.
                            ShellUtils.showCodeError(activity, null);
                        }
                    }
                })
                .setNegativeButton(ShellUtils.localizeString(activity, "Cancel"), null)
                .show();
    }
}
