/*
 * Shows one alert's detail page in the fragment's web view. onActivityCreated sets the title and
 * timing. init then loads the alert off the main thread from the fragment arguments. onPostExecute
 * marks the alert read and builds HTML from a Template bottom-up: each value goes into TEXT and is
 * parsed into a title or paragraph block, then into an item, items into a section, and sections
 * into main.content before the finished page is loaded.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;

public class ShellAlertDetailFragment extends FMTemplateFragment {

	public final static String TAG = "ShellAlertDetailFragment";
	private ShellAlert alert;
	
	public ShellAlertDetailFragment() {
		// Sets base-class fields: the tag is the public TAG constant, and the fragment is flagged
		// as not a left-pane fragment.
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return super.onCreateView(inflater, container, savedInstanceState, R.layout.shell_alert_detail);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setActionBarTitle(ShellUtils.localizeString(activity, "Alert"));
		setTimedAction("Alert Detail View");
		Bundle arguments = getArguments();

		// getArguments() is used here without a null check, so the fragment must be created with
		// an arguments bundle; serverid is optional and only feeds timing.
		if (arguments.containsKey("serverid")) {
			setTimedId(arguments.getString("serverid"));
		}

		init();
	}

	private void init() {
		AsyncTask<Void, Integer, ShellAlert> asyncTask = new AsyncTask<Void, Integer, ShellAlert>() {
			@Override
			protected ShellAlert doInBackground(Void... params) {
				try {
					// Any failure is reported silently and yields null, so onPostExecute keeps
					// whatever alert this fragment already held.
					return (ShellAlert) AlertConveniences.getAlert(activity, getArguments());
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(ShellAlert result) {
				// A null result leaves the field unchanged rather than clearing it.
				if (result != null) {
					alert = result;
				}
				try {
					
					// Already-read alerts skip markAsRead, so repeat views don't write the read
					// state again.
					if(!alert.read){
						alert.markAsRead(activity);
					}
					
					/*Start Template Manipulation*/
					Template t = FMTemplateTheme.getTemplate(activity, null, null, alert.serverId);
					t.assign("TMPLBODYCLASS", "no_bg simple");
					t.assign("DETAILTYPE", "alert");
					t.assign("TEXT", alert.title);
					t.parse("main.content.section.item.title");
					t.parse("main.content.section.item");
					
					// Date formatting has its own try block, so a failure here drops only the date
					// item and the rest of the page still renders.
					try {
						SimpleDateFormat format;
						// Chooses the 24-hour or 12-hour localized pattern from the device
						// setting, falling back to the quoted default patterns.
						if (DateFormat.is24HourFormat(activity)) {
							format = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
						} else {
							format = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
						}
						t.assign("TEXT", format.format(alert.date));
						t.parse("main.content.section.item.paragraph");
						t.parse("main.content.section.item");
					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					}
					
					// The title and date items are closed into a header section before the
					// description starts its own section.
					t.assign("SECTIONCLASS", "section-header");
					t.assign("SECTIONHEADERCLASS", "header");
					t.parse("main.content.section");
					
					String description = alert.description;
					// The description becomes a second section only when both the raw text and its
					// HTML conversion are non-empty.
					if (description != null && description.length() > 0) {
						String blockHtml = Html.convertPlainTextToHtml(activity, description, 14);
						if (blockHtml != null && blockHtml.length() > 0) {
							t.assign("TEXT", blockHtml);
							t.parse("main.content.section.item.paragraph");
							t.parse("main.content.section.item");
							t.assign("SECTIONCLASS", "section-description");
							t.assign("SECTIONHEADERCLASS", "");
							t.parse("main.content.section");
						} 
					}
									
					t.parse("main.content");

					// Registers the JavaScript bridge under the name "Android" before the page
					// loads, so the page's scripts can reach it.
					webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
					String htmlData = finishParsingTemplate(t); 
					webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
					/*End Template Manipulation*/
					
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		};
		
		asyncTask.execute();
	}
}
