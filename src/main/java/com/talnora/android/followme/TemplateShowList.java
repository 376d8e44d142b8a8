/*
 * Builds the HTML of the show list by feeding shows one at a time into a block template and
 * returning the filled page. The constructor turns the filter parameter into the two flags that
 * isListed checks. generateShowList walks the shows in their given order and parses one show block
 * per listed show. It closes the open group section whenever the group changes, and again at the
 * end. When no show is listed, the empty block is parsed instead, so the page always has content.
 */
package com.talnora.android.followme;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.mivarix.paneslayout.PanesActivity;

import java.util.List;
import java.util.Map;

/**
 * The shell's list of shows ("selectShow"), rendered from a page template: one section per group
 * (featured, current, installed, upcoming, past) in the order the shows arrive, each show linking
 * to openshow://abbreviation. With parameter filter=browse the installed shows are left out; with
 * filter=installed only they are listed.
 */
public class TemplateShowList extends ShowListController {

    /**
     * Blocks nest, with each group block holding its show blocks, and the braced placeholders are
     * filled by assign before each parse.
     */
    static final String DEFAULT_TEMPLATE = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
            + "<style>body{font-family:sans-serif;margin:0} h3{background:#e4e4e4;margin:0;padding:6px 10px;font-size:14px}"
            + " a{display:block;padding:10px;border-bottom:1px solid #ddd;color:#000;text-decoration:none} span{display:block;color:#666;font-size:13px}</style></head><body>"
            + "<!-- BEGIN: group --><h3>{GROUPTITLE}</h3><!-- BEGIN: show --><a href=\"openshow://{ABBREVIATION}\">{NAME}<span>{DATES} {LOCATION}</span></a><!-- END: show --><!-- END: group -->"
            + "<!-- BEGIN: empty --><p style=\"padding:10px\">{EMPTYTEXT}</p><!-- END: empty -->"
            + "</body></html>";

    public TemplateShowList(PanesActivity activity, Map<String, String> parameters, ShellController shell) {
        super(activity, parameters, shell);
        // A null parameter map or a missing filter leaves both flags false, so every show is
        // listed.
        String filter = parameters != null ? parameters.get("filter") : null;
        isBrowseList = "browse".equals(filter);
        isInstalledList = "installed".equals(filter);
    }

    /** The page template; its blocks are group, group.show and empty. */
    protected String getTemplateHtml() {
        return DEFAULT_TEMPLATE;
    }

    @Override
    public void populateMenu(List<View> views) {
        views.add(menuButton("Refresh", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadList();
            }
        }));
    }

    @Override
    public void populateSecondaryMenu(List<View> views) {
        views.add(menuButton("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        }));
    }

    private TextView menuButton(String caption, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        button.setText(ShellUtils.localizeString(activity, caption));
        button.setClickable(true);
        button.setOnClickListener(listener);
        return button;
    }

    /** Whether a show belongs in this list, as set by the filter parameter. */
    protected boolean isListed(FMShow show) {
        // Only the installed group counts: with filter=installed a current show gives false, with
        // filter=browse an installed show gives false, and with no filter both give true.
        boolean installed = FMShow.INSTALLED.equals(show.group);
        return isInstalledList ? installed : !(isBrowseList && installed);
    }

    @Override
    public String generateShowList(List<FMShow> shows) {
        Template tpl = new Template(getTemplateHtml());
        java.text.DateFormat format = com.talnora.android.followme.Utils.Temporal.getDateFormat(activity);
        String group = null;
        int listed = 0;
        if (shows != null) {
            for (FMShow show : shows) {
                if (!isListed(show)) {
                    continue;
                }
                // Shows are not sorted here, so a group closes as soon as the next listed show has
                // another group; for example, an order of installed, current, installed yields
                // three sections.
                if (group != null && !group.equals(show.group)) {
                    closeGroup(tpl, group);
                }
                group = show.group;
                tpl.assign("ABBREVIATION", show.abbreviation);
                // Text going into the page is HTML-encoded, and a show without a name shows its
                // abbreviation.
                tpl.assign("NAME", TextUtils.htmlEncode(show.name != null ? show.name : show.abbreviation));
                tpl.assign("LOCATION", show.location != null ? TextUtils.htmlEncode(show.location) : "");
                // A show without a start date leaves DATES empty, so the line starts with the
                // space before the location.
                tpl.assign("DATES", show.startDate != null ? format.format(show.startDate.getTime()) : "");
                tpl.assign("ICON", show.icon != null ? show.icon : "");
                tpl.parse("group.show");
                listed++;
            }
        }
        // The loop closes a group only when the next one starts, so the last open group is closed
        // here.
        if (group != null) {
            closeGroup(tpl, group);
        }
        // Also reached for a null or empty list and when the filter drops every show.
        if (listed == 0) {
            tpl.assign("EMPTYTEXT", ShellUtils.localizeString(activity, "No shows found"));
            tpl.parse("empty");
        }
        return tpl.out();
    }

    private void closeGroup(Template tpl, String group) {
        // Title-cases the group key before localizing, so installed becomes Installed; the group
        // must be non-empty for substring to succeed.
        String title = group.substring(0, 1).toUpperCase() + group.substring(1);
        tpl.assign("GROUPTITLE", TextUtils.htmlEncode(ShellUtils.localizeString(activity, title)));
        tpl.parse("group");
    }
}
