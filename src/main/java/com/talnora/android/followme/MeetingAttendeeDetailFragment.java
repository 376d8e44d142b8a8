/*
 * Shows one meeting attendee's details as an HTML page and lets the user save them as a phone
 * contact. onActivityCreated registers the fragment as its own URL listener and starts a task. The
 * task builds the nav bar, reads the attendee row named by the "attendeeId" argument, and fills a
 * template section for each non-empty field. It then loads the page, or shows an error and pops
 * the fragment. The task stores name, phoneNumber and email in fields, which overrideUrl later
 * reads when the page asks to add a contact.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.test_show.R;

import java.io.IOException;
import java.io.InputStreamReader;

public class MeetingAttendeeDetailFragment extends HTMLViewFragment implements HTMLViewFragment.URLListener {

	public static final String TAG = "MeetingAttendeeDetailFragment";
	String email;
	String phoneNumber;
	String name;
	MessageCenterNav messageCenterNav;
	String attendeeId;

	public MeetingAttendeeDetailFragment() {
		fragmentTag = TAG;
		useActionBar = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setURLListener(this);
		init();
	}

	private void init() {
		InitializeMeetingAttendeeDetailTask task = new InitializeMeetingAttendeeDetailTask();
		task.execute();
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		// Any URL containing "addToContacts" is consumed and not loaded; every other URL returns
		// false and is left to the default handling.
		if (url.contains("addToContacts")){
			ContactInfo contact = new ContactInfo();
			contact.setDisplayName(name);
			contact.setEmailAddress(email);
			contact.setPhoneNumber(phoneNumber);
			addToContacts(contact);
			return true;
		}
		return false;
	}
	
	public void addToContacts(ContactInfo contact) {
		// The toast appears only when saveContact reports success.
		if (ContactAbstractor.getInstance().saveContact(activity, contact))
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Saved to contacts!"), Toast.LENGTH_SHORT).show();
	}
	
	private class InitializeMeetingAttendeeDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			
			messageCenterNav = new MessageCenterNav(MeetingAttendeeDetailFragment.this, 
					parentView.findViewById(R.id.message_center_navbar), 
					SyncEngine.localizeString(activity, "Attendee"),
					false);
		}

		@Override
		protected String doInBackground(Void... params) {
			
			attendeeId = getArguments().getString("attendeeId");
			
			Template template = null;
			try{
				// A template that cannot be read returns null, which onPostExecute shows as an
				// error.
				template = new Template(new InputStreamReader(activity.getResources().openRawResource(R.raw.attendee_html)));
			}	
			catch(IOException e){
				e.printStackTrace();
				return null;
			}
			
			Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, title, company, phone, email, pictureUrl FROM meetingAttendees WHERE attendeeId = ?", new String[] { attendeeId });
			
			// No row for the id also returns null.
			if (c.moveToFirst()){

				name = c.getString(0);
				template.assign("NAME", TextUtils.htmlEncode(name != null ? name : ""));
				
				template.assign("URLSCHEME", SyncEngine.urlscheme(activity));
				
				// Each optional block is parsed only when its column has text, so empty fields
				// leave no empty markup; every value is HTML-encoded before it goes into the page.
				if (c.getString(1) != null && c.getString(1).length() > 0){
					template.assign("TITLE", TextUtils.htmlEncode(c.getString(1)));
					template.parse("main.title");
				}

				// Photo URLs containing "null" anywhere are skipped, while phone is skipped only
				// when it equals "null" exactly.
				if (c.getString(5) != null && c.getString(5).trim().length() > 0 && !c.getString(5).contains("null")){
					
					template.assign("PHOTO", "<img src=\"" + TextUtils.htmlEncode(c.getString(5)) + "\">");
					template.parse("main.photo");
				}
				
				if (c.getString(2) != null && c.getString(2).trim().length() > 0){
					template.assign("COMPANY", TextUtils.htmlEncode(c.getString(2)));
					template.parse("main.company");
				}
				
				if (c.getString(3) != null && c.getString(3).trim().length() > 0 && !"null".equals(c.getString(3))){		
					phoneNumber = c.getString(3);
					template.assign("PHONE", TextUtils.htmlEncode(phoneNumber));
					template.parse("main.phone");
				}
				
				if (c.getString(4) != null && c.getString(4).trim().length() > 0){		
					email = c.getString(4);
					template.assign("EMAIL", TextUtils.htmlEncode(email));
					template.parse("main.email");
				}
				
				template.assign("ADDCONTACT", SyncEngine.localizeString(activity, "Add to Contacts"));
				
				// The outer "main" block is parsed last, after its sub-blocks are filled.
				template.parse("main");
				// The cursor is closed on both the found and not-found paths.
				c.close();
				return template.out();
			}
			
			c.close();
			return null;
		}
		
		@Override
		public void onPostExecute(String html){
			if (html != null){
				
				// The asset base URL lets relative references in the page resolve against the
				// app's assets.
				webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null); 
				
			} else {
				
				Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred"), Toast.LENGTH_SHORT).show();
				popLastFragment();
			}
		}
	}
}
