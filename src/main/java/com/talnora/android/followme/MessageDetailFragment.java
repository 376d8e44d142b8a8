/*
 * Shows one user message as template-built HTML in a web view, with a sidebar of reply, delete and
 * meeting-request actions. Once the activity is created, an AsyncTask sets up the message-center
 * navbar. In the background it loads the message row, marks it read, finds the sender's display
 * name and fills the template, either from a JSON "custom_detail" layout or with a default heading
 * then body. onPostExecute then loads the HTML into the web view. The subject, body, sender ids
 * and server id that the task stores in fields are read later by the URL handler for reply and
 * delete, so those actions depend on the task having run.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.friend.FriendDetailFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
    public static final String TAG = "MessageDetailFragment";
    public static final String CAPTION_CONTEXT = "Message";
    /**
     * Passed to the sidebar as its supported set; doInBackground either gives
     * request_arbitrary_meeting a URL or hides it.
     */
    public static final String[] SIDEBAR_BUTTONS = {"message_reply", "message_delete", "request_arbitrary_meeting","toggle_help"};

    private TemplateSidebar sidebar;

    /**
     * Created in onPreExecute; messageReply and the delete confirmation use it to open the reply
     * form and to go back.
     */
    MessageCenterNav messageCenterNav;
    /**
     * Stays null when the host activity does not implement the interface, because onAttach only
     * logs the failed cast.
     */
    ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;

    String language;
    /**
     * Read from column 6 of the loaded row; used as the timed id, as the key for the read and
     * deleted updates and as objectId for the custom_detail lookup.
     */
    String messageServerId;
    String messageSubject;
    /**
     * Holds the body already converted to HTML, so parseBody inserts it without encoding it again.
     */
    String messageBody;
    /**
     * The task sets at most one of the two sender ids, checking the attendee first; a reply goes
     * to the attendee id if set, else the exhibitor id.
     */
    String fromAttendeeId;
    String fromExhibitorId;
    /**
     * Copy of fromAttendeeId, used as the friends-table key and passed as "serverid" when opening
     * friend details.
     */
    String friendServerId;

    public MessageDetailFragment() {
    	this.fragmentTag = TAG;
    	this.useActionBar = false;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timing's id is filled in later by setTimedId once the message's server id is known.
        setTimedAction("Message View");
        setURLListener(this);
        // Runs after the URL listener is set, so links in the page this task loads are routed to
        // overrideUrl.
        init();
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {
    		this.refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener)activity;
    	} catch (ClassCastException e) {
    		Log.d("debug", "Exception: " + activity.toString() + " does not implement ScreenRendererFragment.RefreshDashboardListener");
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
    }
    
    @Override
    public void onLoadFinished(WebView view, String url) {
    	helpManager.trigger("ch_tmpl_message");
    }
    
    private void init() {
    	new InitializeMessageDetailTask().execute();
    }
    
    private class InitializeMessageDetailTask extends AsyncTask<Void, Void, String> {
        /**
         * Stored in seconds; parseHeader multiplies it by 1000 before formatting.
         */
        long messageDate;

        @Override
        protected void onPreExecute() {
        	// Needs parentView to be inflated already, since the navbar view is looked up in it.
        	messageCenterNav = new MessageCenterNav(MessageDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Message"), false);
            if (messageCenterNav != null) {
                MessageCenterFragment.openMessagesTab(activity);
            }
        }
        
        @Override
        protected String doInBackground(Void... params){
        	String fromName = "";

        	language = SyncEngine.getLanguage(activity); 
        	
        	// get extras
            Cursor query = null;
            // Arguments must carry either a string "serverId" or a long row "id"; "serverId" is
            // checked first when both are present.
            Bundle extras = getArguments();
            try {
	            if (extras.containsKey("serverId")) {
	                query = UserDatabase.getDatabase(activity)
	                    .rawQuery("SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE serverId = ?", new String[] { extras.getString("serverId") });
	            } else if (extras.containsKey("id")) {
	                query = UserDatabase.getDatabase(activity)
	                    .rawQuery("SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE rowid = ?", new String[] { Long.toString(extras.getLong("id")) });
	            }
	            // If no row matches, every message field stays null and messageDate stays 0.
	            if (query.moveToFirst()) {
	            	messageServerId = query.getString(6);
	            	setTimedId(messageServerId);
	                // The message is marked read and notifications refreshed as soon as the row is
	                // found, before any rendering.
	                markMessageRead(activity, messageServerId);
		        	ScreenRendererActivity.updateNotifications(activity);
		        	
					// A blank subject leaves messageSubject null, so the heading has no title and
					// a reply subject is just the prefix.
					if(!query.isNull(4) && query.getString(4).trim().trim().length() > 0) {
						messageSubject = query.getString(4);  
					}
					
					messageDate = query.getLong(1);

					if(!query.isNull(3) && query.getString(3).trim().length() > 0) {
						messageBody = Html.convertPlainTextToHtml(activity, query.getString(3), 14);
					}

					// The exhibitor column is read only when the attendee column is null.
					if(!query.isNull(0)) { // fromAttendeeId
						fromAttendeeId = query.getString(0);
		                friendServerId = fromAttendeeId;
		                
		                Cursor friendCursor = null;
		                try {
			                friendCursor = UserDatabase.getDatabase(activity)
			                    .query("friends",new String[] { "firstName", "lastName", "rowId" }, "serverId = ?", new String[] { friendServerId }, null, null, null);
			                if (friendCursor.moveToFirst()) {
			                	// Missing name parts become empty strings, so first name "Ann"
			                	// with a null last name gives "Ann ".
			                	String firstName = !friendCursor.isNull(0) && friendCursor.getString(0).length() > 0 ? friendCursor.getString(0) : "";
				            	String lastName = !friendCursor.isNull(1) && friendCursor.getString(1).length() > 0 ? friendCursor.getString(1) : "";
		        	            fromName = TextUtils.htmlEncode(firstName + " " + lastName);
		        	            // The link host is the encoded attendee id, but overrideUrl
		        	            // ignores the host and opens friendServerId instead.
		        	            fromName = "<a href=\"friend://" + TextUtils.htmlEncode(fromAttendeeId) + "\">" + fromName + "</a>";
				            } else {
				            	// A sender who is not in friends is looked up in the people table
				            	// by attendee_id; that name is shown without a link.
				            	QueryResults agendaPersonQuery = FMDatabase.getDatabase(activity).query("people", new String[] { "name", "rowId" }, "attendee_id = ?",  new String[] { friendServerId }, null, null, null);
				            	if (agendaPersonQuery.moveToFirst()) {
				            		if (!agendaPersonQuery.isNull(0) && agendaPersonQuery.getString(0).length() > 0)
				            			fromName = TextUtils.htmlEncode(agendaPersonQuery.getString(0));
				            	}
				            }
		                } catch (Exception e) {
		                	e.printStackTrace();
		                } finally {
		                	if (friendCursor != null)
		                		friendCursor.close();
		                }
					} else if (!query.isNull(2)) {
						fromExhibitorId = query.getString(2);
						try {
							QueryResults fromExhibitorName = FMDatabase.getDatabase(activity).query("exhibitors", new String[] {"name"}, "serverId = ?", new String[] { fromExhibitorId }, null, null, null);
							fromName = !fromExhibitorName.isNull(0) ? TextUtils.htmlEncode(fromExhibitorName.getString(0)) : "";
					        fromName = fromName + " ";
					        // The exhibitor name gets a trailing space and is wrapped in an
					        // app-scheme link whose host is the exhibitor id.
					        fromName = "<a href=\"" + SyncEngine.urlscheme(activity) + "://" + TextUtils.htmlEncode(fromExhibitorId) + "\">" + fromName + "</a>";
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	            }
            } catch (Exception e) {
            	e.printStackTrace();
            	// Failures are reported silently and rendering goes on with whatever fields were
            	// set.
            	FMApplication.handleSilentException(e);
            } finally {
            	if (query != null) {
            		query.close();
            	}
            }
            
            // The template is built even when no message was loaded.
            Template tmpl = FMTemplateTheme.getTemplate(activity, "message");
            tmpl.assign("DETAILTYPE", "message");
            
            try {
    			sidebar = new TemplateSidebar(activity, tmpl, "message", webView);
    			sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
    			sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
    	    	sidebar.setUrlOverride("message_reply", "{URLSCHEME}://messageReply");
    	    	sidebar.setUrlOverride("message_delete", "{URLSCHEME}://messageDelete");
    	    	// The meeting button gets a URL only when the profile is filled out and the
    	    	// "arbitraryMeetings" feature is on (default true); otherwise it is hidden.
    	    	if (MyProfileRepository.profileFilledOut(activity) && SyncEngine.isFeatureEnabled(activity, "arbitraryMeetings", true)) {
    	    		sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + fromAttendeeId);
    	    	} else {
    	    		sidebar.setVisible("request_arbitrary_meeting", false);
    	    	}
    	    	sidebar.parse(CAPTION_CONTEXT);
            } catch (Exception e) {
            	e.printStackTrace();
            	FMApplication.handleSilentException(e);
            }
            
            // Takes a value for the current language or one with no locale; LIMIT 1 keeps a single
            // row if both exist.
            QueryResults customDetailQuery = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[] { messageServerId, language });
            if (customDetailQuery.moveToFirst()) {
            	JSONArray customDetail = null;
            	try {
					String jsonText = customDetailQuery.getString(0);
					if (jsonText != null)
						customDetail = new JSONArray(jsonText);
				} catch (Exception e) {
					e.printStackTrace();
				}
            	// A value that fails to parse as a JSON array leaves customDetail null and falls
            	// back to the default layout.
            	if (customDetail != null)
            		parseCustomDetail(tmpl, customDetail, fromName);
            	else
            		parseDefaultDetail(tmpl, fromName);
            } else {
            	parseDefaultDetail(tmpl, fromName);
            }
            
            try {
				tmpl.parse("main.content");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
            // The finished HTML is handed to onPostExecute, which runs on the UI thread.
            return finishParsingTemplate(tmpl);
        }

        @Override
        public void onPostExecute(String html){
        	// The "Android" interface is added before the page loads so its scripts can reach it.
        	webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView),"Android");
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            sidebar.setTemplateLoaded(activity);
            rebuildActionBarMenuItems();
            dismissProgressDialog();
        }
        
        /**
         * Renders sections in array order; entries with unrecognised names add nothing.
         */
        private void parseCustomDetail(Template tmpl, JSONArray customDetail, String fromName) {
        	for (int i = 0; i < customDetail.length(); i++) {
        		JSONObject section = customDetail.optJSONObject(i);
        		try {
        			String sectionName = section.optString("name");
        			if (sectionName.equals("Heading")) {
    					parseHeader(tmpl, fromName);
    				} else if (sectionName.equals("Body")) {
    					parseBody(tmpl);
    				} else if (sectionName.equals("Custom")) {
    					parseCustomSection(tmpl, section);
    				}
        			
					// Section variables are cleared after each entry so that classes and ids set
					// by a custom section do not carry over into the next section.
					tmpl.assign("SECTIONCLASS", "");
					tmpl.assign("SECTIONHEADERCLASS", "");
					tmpl.assign("TABNAME", "");
					tmpl.assign("SECTIONID", "");
					tmpl.assign("BTNCLASS", "");
					tmpl.assign("LISTCLASS", "");
					tmpl.assign("ITEMCLASS", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
        
        private void parseDefaultDetail(Template tmpl, String fromName) {
        	parseHeader(tmpl, fromName);
        	parseBody(tmpl);
        }
        
        /**
         * Builds the heading section: a title item when there is a subject, then a table with a
         * From row (only when a name was found) and a Date row.
         */
        private void parseHeader(Template tmpl, String fromName) {	
        	try {
	            if (messageSubject != null) {
	            	tmpl.assign("TEXT", TextUtils.htmlEncode(messageSubject));
	                tmpl.parse("main.content.section.item.title");
	                tmpl.parse("main.content.section.item");
	            }
	            
	            if(fromName.length() > 0) {
	            	tmpl.assign("NAME", SyncEngine.localizeString(activity, "From"));
	            	tmpl.assign("VALUE", fromName);
	            	tmpl.parse("main.content.section.item.table.table_row");
	            }
	            
	            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE, MMM d h:mm a");
	            dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
	            // Seconds times 1000 gives the milliseconds Date expects; the text is formatted in
	            // the database's configured time zone.
	            String formattedDate = dateFormatter.format(new Date(messageDate * 1000));
	            tmpl.assign("NAME", SyncEngine.localizeString(activity, "Date"));
	            tmpl.assign("VALUE", formattedDate);
	            tmpl.parse("main.content.section.item.table.table_row");
	
	            tmpl.parse("main.content.section.item.table");
	            tmpl.parse("main.content.section.item");
	            
	            // Set just before the section is parsed so only the heading gets "header";
	            // parseBody resets the class to an empty string.
	            tmpl.assign("SECTIONHEADERCLASS", "header");
	            tmpl.parse("main.content.section");
        	} catch (Exception e) {
        		e.printStackTrace();
        		FMApplication.handleSilentException(e);
        	}
        }
        
        private void parseBody(Template tmpl) {
        	// With no body, nothing is added and the page has only the heading.
        	if (messageBody != null) {
        		try {
		            tmpl.assign("SECTIONHEADERCLASS", "");
		        	tmpl.assign("TEXT", messageBody != null ? messageBody : "");
					tmpl.parse("main.content.section.item.paragraph");
		            tmpl.parse("main.content.section.item");
		            tmpl.parse("main.content.section");
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	FMApplication.handleSilentException(e);
			    }	        	
	        }
        }
        
        /**
         * The section's "contents" are localized, then resource references and variables are
         * replaced, and the result is inserted as raw HTML with the section's own class, tab name
         * and id.
         */
        private void parseCustomSection(Template tmpl, JSONObject section) {
        	if (section == null) return;
        	String content = SyncEngine.localizeTemplate(activity, section.optString("contents"), CAPTION_CONTEXT);
			tmpl.assign("HTML", FMTemplateTheme.replaceResourceAndVariables(activity, content, null));
			tmpl.assign("SECTIONCLASS", section.optString("sectionClass"));
			tmpl.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
			tmpl.assign("TABNAME", section.optString("tabName"));
			tmpl.assign("SECTIONID", section.optString("sectionId"));
			tmpl.parse("main.content.section.item.raw");
			tmpl.parse("main.content.section.item");
			tmpl.parse("main.content.section");
        }
    }

    public static void markMessageRead(Context context, String serverId) {
    	// Sets the read flag for every row with this server id, then signals that user info
    	// changed.
    	UserDatabase.getDatabase(context).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] { serverId });
    	SyncEngine.userInfoUpdated(context);
    }
    
    public static void markMessageDeleted(Context context, String serverId) {
    	// Besides flagging the row, logs a "messageDeleted" action with the server id before
    	// signalling the update.
    	UserDatabase.getDatabase(context).execSQL("UPDATE userMessages SET deleted = 1 WHERE serverId = ?", new String[] { serverId });
    	UserDatabase.logAction(context, "messageDeleted", serverId);
    	SyncEngine.userInfoUpdated(context);
    }

    @Override
    public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // For app-scheme links the host names the action, e.g. "{scheme}://messageReply" gives
        // host "messageReply".
        String type = uri.getHost();
        if (uri.getScheme().equals("friend")) {
            Fragment acf = new FriendDetailFragment();
            Bundle args = new Bundle();
            // Uses the stored friendServerId, not the URL host.
            args.putString("serverid", friendServerId);
            acf.setArguments(args);
            if (this.activity != null) {
                if (this.activity instanceof FragmentLauncher) {
                    ((PanesActivity) this.activity).openInMenu(acf);
                }
            }
            return true;
        } else if (uri.getScheme().equals("friend")) {
            PersonDetailFragment pdf = new PersonDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", Long.valueOf(uri.getHost()));
            pdf.setArguments(args);
            addFragment(pdf);
            return true;
        } else if ("messageReply".equals(type)) {
            messageReply();
            return true;
        } else if ("messageDelete".equals(type)) {
            messageDelete();
            return true;
        }
        // Links not handled above go to the base class's handling.
        return super.shouldOverrideUrlLoading(view, url);
    }

    public void messageReply() {
    	// The prefix is added only once: with "Re" as the localized word, "Lunch" becomes "Re:
    	// Lunch", "Re: Lunch" stays the same, and no subject gives "Re: ".
    	String replyText = SyncEngine.localizeString(activity, "Re") + ": ";
    	String subject = messageSubject != null ? messageSubject : "";
        // messageSubject is null when the message had no subject, so an empty subject is used in
        // that case.
        if (!subject.startsWith(replyText)) {
        	subject = replyText + subject;
        }
        Fragment acf = new SendMessageFragment();
        Bundle args = new Bundle();
        // Replies go to the attendee sender when known, otherwise to the exhibitor id.
        args.putString("id", fromAttendeeId == null ? fromExhibitorId : fromAttendeeId);
        args.putString("subject", subject);
        acf.setArguments(args);
        if (this.activity != null) {
            if (this.activity instanceof FragmentLauncher) {
                messageCenterNav.openInMenu(acf);
            }
        }
    }

    public void messageDelete() {
        // Asks for confirmation; Yes flags the message deleted, refreshes notifications and
        // navigates back, while No or cancelling leaves everything unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Warning"));
        builder.setMessage(SyncEngine.localizeString(activity, "Do you wish to delete this message?"));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                markMessageDeleted(activity, messageServerId);
                ScreenRendererActivity.updateNotifications(activity);
                messageCenterNav.back();
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }

        });
        builder.setCancelable(true);
        builder.show();
    }
}
