/*
 * Shows one lead as an HTML page in the fragment's WebView. InitializeLeadDetailTask loads the
 * lead by badge ID or row id and fills the template header, detail rows, sidebar and optional
 * theme block. It returns the finished HTML, which onPostExecute loads and then attaches the
 * "Android" JavaScript bridge. overrideUrl handles the sidebar's notes and survey links using the
 * badgeId, leadName, leadId and surveyId that the task stores.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Temporal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
  public static final String TAG = "LeadDetailFragment";
  public static final String CAPTION_CONTEXT = "Leads";
  /**
   * These four fields are written by the background task and read by overrideUrl.
   */
  private String leadName;
  private String badgeId;
  private long leadId;
  private String surveyId;
  /**
   * Only these sidebar buttons are offered; "survey" is hidden when no survey id is found.
   */
  public static final String[] SIDEBAR_BUTTONS = {"edit_notes", "survey", "toggle_help"};  

  public LeadDetailFragment() {
    super();
    fragmentTag = TAG;
    showProgressDialog = false;
    leftPaneFragment = false;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setTimedAction("Lead Detail");
    // The URL listener is registered before the task starts, so sidebar links are caught once the
    // page loads.
    setUseActiveFragmentMenuOnly(true);
    setURLListener(this);
    init();
  }
  
  private void init() {
    new InitializeLeadDetailTask().execute();
  }
  
  @Override
  public boolean overrideUrl(WebView view, String urlString) {
    Uri uri = Uri.parse(urlString);
    
    // Handles the sidebar's notes and survey links in-app; any other URL goes to default handling.
    // A URL with no host matches neither link and goes to default handling.
    if ("notes".equals(uri.getHost())) {
      // Notes open in Evernote when that is set up for this badge; otherwise the in-app notes
      // fragment opens, linked by badge ID and name.
      if (NotesConveniences.useEvernote(activity, badgeId)) {
        NotesConveniences.openEvernote(activity, this, "lead", badgeId, leadName, null, null, null);
      } else {
        Bundle args = new Bundle();
        args.putString("type", "lead");
        args.putString("linkedId", badgeId);
        args.putString("linkedName", leadName);
        NotesFragment notes = new NotesFragment();
        notes.setArguments(args);
        addFragment(notes);
      }
      return true;
    }
    
    if ("survey".equals(uri.getHost())) {
      SurveyFragment surveyFragment = new SurveyFragment();
      Bundle args = new Bundle();
      ArrayList<String> surveyIds = new ArrayList<String>(1);
      surveyIds.add(surveyId);
      args.putSerializable("surveys", surveyIds);
      args.putString("type", "lead");
      args.putLong("leadId", leadId);
      surveyFragment.setArguments(args);
      addFragment(surveyFragment);
      return true;
    }
    return false;
  }
  
  /**
   * Null or empty values add no row. A filled value parses the row and then its enclosing table
   * block, with the label localized.
   */
  private void assignRow(Template t, String name, String value) {
    if (value != null && value.length() > 0) {
      t.assign("NAME", SyncEngine.localizeString(activity, name));
      t.assign("VALUE", value);
      t.parse("main.content.section.item.table.table_row");
      t.parse("main.content.section.item.table");
    }   
  }
  
  /**
   * The theme block is added only when the features object has a themeBlock with content and a
   * non-empty themeSettings. A JSON error, including a missing "features", leaves the template as
   * it was.
   */
  private Template parseTheme(Template t) {
  	try {
			JSONObject data = SyncEngine.getShowRecord(activity).getJSONObject("features");
			JSONObject theme = null;
			if (data.has("themeSettings")) {
				theme = data.getJSONObject("themeSettings");
			}
			if (!data.has("themeBlock")) {
				return t;
			}
			if (theme != null && theme.length() > 0) {
				JSONObject themeBlock = data.getJSONObject("themeBlock");
				if (themeBlock.has("content")) {
					t.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
					t.parse("main.showthemeblock");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
  	return t;
  }
  
  private class InitializeLeadDetailTask extends AsyncTask<Void, Void, String> {
    private TemplateSidebar sidebar;

    @Override
    protected String doInBackground(Void... params) {
      try {
        setActionBarTitle(SyncEngine.localizeString(activity, "Lead"));
        setTimedAction("Lead Detail");
        Lead lead;
        SimpleDateFormat datetimeFormat = Temporal.getDateTimeFormat(activity);
        datetimeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
        
        // A "badgeId" argument wins over "id"; LeadCaptureManager.handleSavedLead passes only the
        // row id.
        if (getArguments().containsKey("badgeId")) {
          lead = LeadsListFragment.getLead(activity, 0L, getArguments().getString("badgeId"));
        } else {
          lead = LeadsListFragment.getLead(activity, getArguments().getLong("id"));
        }
        
        badgeId = lead.badgeId;
        leadId = lead.rowId;
        
        Template t = FMTemplateTheme.getTemplate(activity, null);
        t.assign("DETAILTYPE", "lead");
        
        sidebar = new TemplateSidebar(activity, t, "lead", webView);
        sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
        sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
        sidebar.setUrlVariable("SERVERID", lead.badgeId);
        surveyId = LeadsListFragment.getExhibitorLeadSurvey(activity);
        // Falls back to the show record's lead_survey_id when no exhibitor survey is set.
        if (surveyId == null && SyncEngine.getShowRecord(activity).has("lead_survey_id")) {
          surveyId = SyncEngine.getShowRecord(activity).optString("lead_survey_id");
        }
        
        if (surveyId == null) {
        	sidebar.setVisible("survey", false);
        }
        sidebar.parse(CAPTION_CONTEXT);

        leadName = lead.firstName +" "+ lead.lastName;
          
        t.assign("SECTIONCLASS", "header");
        // Lead text is HTML-encoded because the template inserts values as raw HTML.
        t.assign("TEXT", TextUtils.htmlEncode(leadName));
       
        t.parse("main.content.section.item.title");
        
        t.parse("main.content.section.item");
        
        // The stored date is in seconds, so a value of 60 becomes 60000 milliseconds before
        // formatting.
        assignRow(t, "Date", datetimeFormat.format(new Date(lead.date * 1000L)));
        assignRow(t, "Title", lead.title != null ? TextUtils.htmlEncode(lead.title) : null);
        assignRow(t, "Company", lead.company != null ? TextUtils.htmlEncode(lead.company) : null);

        if (lead.email != null && lead.email.length() > 0) {
          String email = TextUtils.htmlEncode(lead.email.trim());
          // Email and phone are trimmed and encoded first, then wrapped in mailto and tel links.
          assignRow(t, "Email", "<a href=\"mailto://" + email + "\">" + email + "</a>");
        }
        if (lead.phone != null && lead.phone.length() > 0) {
          String phone = TextUtils.htmlEncode(lead.phone.trim());
          assignRow(t, "Phone", "<a href=\"tel://" + phone + "\">" + phone + "</a>");
        }
        
        t.parse("main.content.section.item");
        t.parse("main.content.section");
        t.parse("main.content");
        t = parseTheme(t);

        
        // Any exception returns null, which makes onPostExecute load nothing.
        return finishParsingTemplate(t);
      } catch (Exception e) {
        e.printStackTrace();
      	FMApplication.handleSilentException(e);
        return null;
      }
    }

    @Override
    public void onPostExecute(String data) {
    	if (data == null) {
    		return;
    	}
      webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
      // The bridge is attached after the load call, under the name "Android".
      webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
      sidebar.setTemplateLoaded(activity);
  }
    
  }
}
