/*
 * Builds the HTML detail page for one speaker by filling a shared Template, using the Speaker
 * object and several database queries. renderTemplate is the entry point. It reads the current
 * language and lazily creates the survey id, the Template and the sidebar, which are cached in
 * fields and reused on later calls. It then fills the body either from a per-speaker custom_detail
 * JSON layout or from a fixed default order of sections. Each section helper assigns variables and
 * parses nested blocks from innermost to outermost, ending with main.content.section, so variables
 * set by one helper stay set for the next unless overwritten. Exceptions inside a section are
 * logged and passed to FMApplication.handleSilentException, so the rest of the page still renders.
 */
package com.talnora.android.followme.speakers;

import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.Conveniences.AttributeConveniences;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerTemplateProvider {
	/**
	 * Lists the name, embargo date and server id of each abstract the speaker is linked to through
	 * abstractAuthors. Abstracts with embargoType 'all' and isEmbargoed 1 are left out. Rows are
	 * sorted case-insensitively by sortText, or by name where sortText is null.
	 */
	private static final String ABSTRACT_QUERY = "SELECT a.name, a.embargoDate, a.serverId FROM abstracts a, abstractAuthors aa WHERE a.serverId = aa.abstractId AND aa.speakerId = ? AND NOT (a.embargoType = 'all' AND a.isEmbargoed == 1) ORDER BY coalesce(upper(sortText),upper(name))";

	/**
	 * Created once by getTemplate and reused by every later render on this instance;
	 * renderTemplate reassigns it to the value parseThemeSettings returns.
	 */
	Template tpl;
	Context context;
	/**
	 * Set at the start of each renderTemplate and passed to every translation lookup and to the
	 * custom_detail query.
	 */
	String language;
	
	/**
	 * Cached by getSurveyId; an empty string means no survey applies, and the rating button is
	 * hidden.
	 */
	String surveyId;
	public static final String CAPTION_CONTEXT = "Speakers";
	
	/**
	 * Buttons the sidebar is told to support; getSidebar either points rate_speaker at a survey
	 * URL or hides it.
	 */
	public static final String[] SIDEBAR_BUTTONS = new String[]{
			"rate_speaker",
			"toggle_help"
	};
	
	TemplateSidebar sidebar;
	
	public SpeakerTemplateProvider(Context context){
		this.context = context;
	}

	/**
	 * Returns the speaker's own survey_id attribute if a non-null one is stored, else the show
	 * record's speaker_survey_id, else an empty string. The result is cached in surveyId after the
	 * first call, so speakerId is consulted only on that first call.
	 */
	public String getSurveyId(String speakerId) {
		if(surveyId == null) {
			QueryResults objAttributesCursor = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND name = ? AND value IS NOT NULL AND objectType = 'speaker'", new String[]{speakerId, "survey_id"});
			if (objAttributesCursor.moveToFirst()) { //does this speaker override the show-level survey id?
				surveyId = objAttributesCursor.getString(0);
			} else {
				//will be unused in parsing if we leave empty, the button will be hidden
				JSONObject show = SyncEngine.getShowRecord(context);
				surveyId = show.optString("speaker_survey_id", "");
			}
		}
		return surveyId;
	}
	
	/**
	 * Builds the sidebar once, after surveyId and tpl exist, because both are read here; later
	 * calls return the cached sidebar whatever speakerId is passed.
	 */
	public TemplateSidebar getSidebar(String speakerId){
		if(sidebar == null){
			getSurveyId(speakerId); //prefetch surveyId
			getTemplate(speakerId); // prefetch Template object
			
			// Getting our TemplateSidebar object ready:
			
			sidebar = new TemplateSidebar(context, tpl, "speaker", null);
			sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
			sidebar.setUrlVariable("SERVERID", speakerId);
			sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(context));
			
			if (surveyId != null && !surveyId.isEmpty()){
				sidebar.setUrlVariable("SURVEYID", surveyId);
				sidebar.setUrlVariable("OTHERID", speakerId);
				sidebar.setUrlOverride("rate_speaker", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
			}else{
				sidebar.setVisible("rate_speaker", false);
			}
			
			// Parsed only after every URL variable, override and visibility change has been set.
			sidebar.parse(CAPTION_CONTEXT);
		}
		
		return sidebar;
	}
		
	/**
	 * Loads the themed Template for the Speakers caption context once and sets page-wide class
	 * defaults; renderTemplate later overrides TMPLBODYCLASS and DETAILTYPE.
	 */
	public Template getTemplate(String speakerId){
		if(tpl == null){
			tpl = FMTemplateTheme.getTemplate(context, CAPTION_CONTEXT, null, speakerId);

            //local styles:
			tpl.assign("TMPLBODYCLASS", "no_bg");
			tpl.assign("TMPLHTMLCLASS", "no_bg");
			tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
            tpl.assign("DETAILTYPE", "product");
		}
		return tpl;
	}
	
	/**
	 * Fills the cached Template for one speaker and returns its final output. The three lazy
	 * getters run first because the sidebar needs surveyId and tpl, and the body class chosen
	 * below needs surveyId.
	 */
	public String renderTemplate(Speaker speaker){
		language = SyncEngine.getLanguage(context);
		getSurveyId(speaker.serverId);
		getTemplate(speaker.serverId);
		getSidebar(speaker.serverId);
		
		// Without a survey, the body gets an extra class, giving 'no_bg simple'.
		if (surveyId != null && !surveyId.isEmpty()){
			tpl.assign("TMPLBODYCLASS", "no_bg");
		}else{
			tpl.assign("TMPLBODYCLASS", "no_bg simple");
		}
		
		tpl.assign("SECTIONHEADERCLASS", "header");
		tpl.assign("DETAILTYPE", "speaker");
		
		// Reads one custom_detail attribute for this speaker, in the current language or with no
		// locale. If several rows match, LIMIT 1 keeps whichever the database returns first.
		QueryResults customDetailCursor = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[]{speaker.serverId, language});
		// A missing row, a null value, or text that fails to parse as a JSON array all fall back
		// to the default section order.
		if (customDetailCursor.moveToFirst()){
			JSONArray detail = null;
			try{
				String serialized = customDetailCursor.getString(0);
				if(serialized != null){
					detail = new JSONArray(serialized);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			
			if(detail != null){
				parseCustomDetail(tpl, detail, speaker);
			}else{
				parseDefaultDetail(tpl, speaker);
			}
		}else{
			parseDefaultDetail(tpl, speaker);
		}
		
		// If parsing the content or the theme settings throws, the exception is reported and main
		// is still parsed and returned below.
		try{
			tpl.parse("main.content");
			tpl = parseThemeSettings(tpl);
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		tpl.parse("main");
		return tpl.out();	
	}
	
	/**
	 * Renders sections in the order the JSON array lists them, choosing by each object's name; an
	 * unknown name renders nothing. Each section runs in its own try, so a failure skips only that
	 * section. Section variables are blanked afterwards so classes and ids do not carry into the
	 * next section. A non-object entry gives null from optJSONObject; the optString call then
	 * throws and lands in the catch, which also skips the blanking.
	 */
	private void parseCustomDetail(Template template, JSONArray customDetail, Speaker speaker){		
		for(int i=0; i<customDetail.length(); i++){
			JSONObject section = customDetail.optJSONObject(i);
			try{				
				String section_name = section.optString("name");
				if(section_name.equals("Info")){
					parseInfo(template, speaker);
				} else if(section_name.equals("Contact")){
					parseContact(template, speaker);
				} else if(section_name.equals("Disclosures")){
					parseDisclosures(template, speaker);
				} else if(section_name.equals("Events")){
					parseEvents(template, speaker);
				} else if(section_name.equals("Abstracts")){
					parseAbstracts(template, speaker);
				} else if(section_name.equals("Custom")){
					parseCustomSection(template, section);
				}
				
				// clense the template of any section-related variables
				template.assign("SECTIONCLASS", "");
				template.assign("SECTIONHEADERCLASS", "");
				template.assign("TABNAME", "");
				template.assign("SECTIONID", "");
				template.assign("BTNCLASS", "");
				template.assign("LISTCLASS", "");
				template.assign("ITEMCLASS", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fixed order used when there is no valid custom layout: info, contact, disclosures, events,
	 * abstracts.
	 */
	private void parseDefaultDetail(Template template, Speaker speaker){
		parseInfo(template, speaker);
		parseContact(template, speaker);
		parseDisclosures(template, speaker);
		parseEvents(template, speaker);
		parseAbstracts(template, speaker);
	}
	
	
	/**
	 * Header section with photo, name, job title and company; each is a separate item in its own
	 * try, so one failure drops only that item.
	 */
	private void parseInfo(Template template, Speaker speaker){	
		//<!-- START Info section, with Image, Title, Jobtitle and Company -->
				
		//Image:
		try{
			// Uses the locally cached image when one exists. Otherwise it asks ImageCaching to
			// cache the URL and shows the remote URL for this render.
			if(speaker.imageUrl != null && speaker.imageUrl.trim().length() > 0){
				Uri cachedImageUrl = ImageCaching.localURLForURL(context, speaker.imageUrl, false);
				if(cachedImageUrl != null){
					template.assign("IMAGEURL",cachedImageUrl.toString());
					template.parse("main.content.section.item.image");
					template.parse("main.content.section.item");
				} else {
					ImageCaching.cacheURL(context, speaker.imageUrl, null);
					template.assign("IMAGEURL",speaker.imageUrl);
					template.parse("main.content.section.item.image");
					template.parse("main.content.section.item");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		
		//Title:
		try{
			template.assign("TEXT", speaker.name);
			template.parse("main.content.section.item.title");
			template.parse("main.content.section.item");
		}catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		//Jobtitle:
		try{
			String title = speaker.title;
			// Blank titles are turned into null before the translation lookup, and the heading is
			// added only when the lookup returns non-null.
			if(title == null || title.trim().length() == 0){
				title = null;
			}
			title = getTranslation("title", title, speaker);
			
			if(title != null){
				template.assign("TEXT", title);
				template.parse("main.content.section.item.heading");
				template.parse("main.content.section.item");
			}
		}catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		//Company:
		try{
			String company = speaker.company;
			// Same blank-to-null rule as the job title.
			if(company == null || company.trim().length() == 0){
				company = null;
			}
			company = getTranslation("company", company, speaker);
			
			if(company != null){
				template.assign("TEXT", company);
				template.parse("main.content.section.item.heading");
				template.parse("main.content.section.item");
			}
		}catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// The header section is always parsed, even when every item above failed or was skipped.
		template.assign("SECTIONCLASS", "section-header");
		template.assign("SECTIONHEADERCLASS", "header");
		template.parse("main.content.section");
	}
	
	/**
	 * Builds the about section: a table of contact links and custom attribute rows, followed by
	 * the translated bio. showContactButtons decides whether the table item is emitted, and
	 * showContactSection decides whether the whole section is. A bio alone therefore still yields
	 * a section, with no empty table.
	 */
	private void parseContact(Template template, Speaker speaker){
		// Contact:
		
		boolean showContactButtons = false;
		boolean showContactSection = false;
		
		// Twitter:
		try{
			if(speaker.twitter != null && speaker.twitter.trim().length() > 0){
				if(speaker.twitter.contains("twitter.com/")){
					if(!speaker.twitter.contains("://")){
						speaker.twitter = "https://" + speaker.twitter;
					}
				}else{
					speaker.twitter = "https://twitter.com/" + speaker.twitter;
				}
				
				template.assign("NAME", SyncEngine.localizeString(this.context, "Twitter", "Twitter", "Speakers"));
				template.assign("BTNURL", speaker.twitter);
				template.assign("VALUE", getTranslation("twitter", speaker.twitter, speaker));
				template.parse("main.content.section.item.table.link_table_row");
				
				showContactButtons = true;
				showContactSection = true;
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// LinkedIn:
		try{
			if(speaker.linkedIn != null && speaker.linkedIn.trim().length() > 0){
				parseContactField(template, speaker.linkedIn, "LinkedIn", "linkedin", speaker);
				showContactButtons = true;
				showContactSection = true;
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Facebook:
		try{
			if(speaker.facebook != null && speaker.facebook.trim().length() > 0){
				parseContactField(template, speaker.facebook, "Facebook", "facebook", speaker);
				showContactButtons = true;
				showContactSection = true;
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Website:
		try{
			if(speaker.website != null && speaker.website.trim().length() > 0){
				parseContactField(template, speaker.website, "Website", "website", speaker);
				showContactButtons = true;
				showContactSection = true;
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Email:
		try{
			if(speaker.email != null && speaker.email.trim().length() > 0){
				String ref = "mailto:"+speaker.email;
				template.assign("NAME", SyncEngine.localizeString(this.context, "Email", "Email", "Speakers"));
				template.assign("BTNURL", ref);
				template.assign("VALUE", speaker.email);
				template.parse("main.content.section.item.table.link_table_row");
				
				showContactButtons = true;
				showContactSection = true;
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Phone:
		try{
			if(speaker.phone != null && speaker.phone.trim().length() > 0){
				String ref = "tel://"+speaker.phone;
				template.assign("NAME", SyncEngine.localizeString(this.context, "Phone", "Phone", "Speakers"));
				template.assign("BTNURL", ref);
				template.assign("VALUE", speaker.phone);
				template.parse("main.content.section.item.table.link_table_row");
				
				showContactButtons = true;
				showContactSection = true;
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Custom links:
		try{
			// Each attribute returned for this speaker with a non-blank value becomes a plain
			// name/value row with no link, its name localized as a caption.
			List<ObjectAttribute> customLinks = AttributeConveniences.getAttributes(this.context, "speaker", speaker.serverId);
			if(customLinks.size() > 0){
				for(ObjectAttribute customLink : customLinks){
					if(customLink.value != null && customLink.value.trim().length() > 0){
						template.assign("NAME", SyncEngine.localizeString(this.context, customLink.name, customLink.name, "Speakers"));
						template.assign("VALUE", customLink.value);
						template.parse("main.content.section.item.table.table_row");
						showContactButtons = true;
						showContactSection = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Rows build up inside the table block, and the table is emitted as one item only if at
		// least one row was added.
		if(showContactButtons){
			try{
				template.parse("main.content.section.item.table");
				template.parse("main.content.section.item");
			} catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		// Bio:
		try{
			// The translated bio replaces speaker.bio on the object and is converted from plain
			// text to HTML for display.
			speaker.bio = getTranslation("bio", speaker.bio, speaker);
			if(speaker.bio != null && speaker.bio.trim().length() > 0){
				template.assign("TEXT", SyncEngine.localizeString(this.context, "About", "About", "Speakers"));
				template.parse("main.content.section.item.heading");
				template.assign("TEXT", Html.convertPlainTextToHtml(context, speaker.bio, 14));
				template.parse("main.content.section.item.paragraph");
				template.parse("main.content.section.item");
				
				showContactSection = true;
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// SECTIONHEADERCLASS is cleared so the 'header' value set by the info section is not
		// applied here.
		if(showContactSection){
			template.assign("SECTIONCLASS", "section-about");
			template.assign("SECTIONHEADERCLASS", "");
			template.parse("main.content.section");
		}
	}
	
	private void parseDisclosures(Template template, Speaker speaker){
		// Disclosures:
		try{
			// Shown as its own section only when the translated text is non-blank; the translation
			// is written back to the Speaker.
			speaker.disclosures = getTranslation("disclosures", speaker.disclosures, speaker);
			if(speaker.disclosures != null && speaker.disclosures.trim().length() > 0){				
				template.assign("SECTIONCLASS", "section-about");
				template.assign("SECTIONHEADERCLASS", "");

				template.assign("TEXT", SyncEngine.localizeString(this.context, "Disclosures", "Disclosures", "Speakers"));
				template.parse("main.content.section.item.heading");
				
				template.assign("TEXT", Html.convertPlainTextToHtml(context, speaker.disclosures, 14));
				template.parse("main.content.section.item.paragraph");
				template.parse("main.content.section.item");
				
				template.parse("main.content.section");
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	
	/**
	 * Lists the events the speaker is linked to, excluding those with unlisted 1, in date order;
	 * each links to its event by server id.
	 */
	private void parseEvents(Template template, Speaker speaker){
		//related sessions
		try{
			QueryResults relatedEventsCursor = FMDatabase.getDatabase(context).rawQuery("SELECT events.serverId, events.title, events.date, eventSpeakers.role, events.onDemand FROM events INNER JOIN eventSpeakers ON events.serverId = eventSpeakers.eventId WHERE eventSpeakers.speakerId = ? AND events.unlisted <> 1 ORDER BY events.date", new String[]{speaker.serverId});
			
			SimpleDateFormat fmt = Temporal.getDateTimeFormat(this.context);
			fmt.setTimeZone(FMDatabase.getTimeZone(this.context));
			
			// The heading is emitted only when the cursor has rows. The cursor starts before the
			// first row, so the while loop visits every row.
			if(relatedEventsCursor.getCount() > 0){
				template.assign("TEXT", SyncEngine.localizeString(this.context, "Related Sessions", "Related Sessions", "Speakers"));
				template.parse("main.content.section.item.heading");
				template.parse("main.content.section.item");

				while(relatedEventsCursor.moveToNext()){
					String title = Translation.getTranslation(this.context, "title", relatedEventsCursor.getString(1), language, relatedEventsCursor.getString(0));
					// On-demand events (onDemand 1) show no time, and a null flag counts as not on
					// demand. The date column is multiplied by 1000 and treated as seconds for
					// Date, so 90 becomes 90000 ms.
					if(relatedEventsCursor.isNull(4) || relatedEventsCursor.getInt(4) != 1){
						title += " @ " + fmt.format(new Date(relatedEventsCursor.getLong(2)*1000));
					}
					template.assign("LINEONE", title);
					template.parse("main.content.section.item.list.list_item.lineone");

                    //LINETWO shows the speaker's role, falling back to "Speaker"
					if(relatedEventsCursor.isNull(3) || relatedEventsCursor.getString(3).length() <= 0){
						template.assign("LINETWO", SyncEngine.localizeString(this.context, "Speaker", "Speaker", "Speakers"));
					}else{
						template.assign("LINETWO", relatedEventsCursor.getString(3));
					}

					template.parse("main.content.section.item.list.list_item.linetwo");

					template.assign("ITEMURL", SyncEngine.urlscheme(this.context)+"://event?event="+relatedEventsCursor.getString(0));
					template.parse("main.content.section.item.list.list_item");
				}
				template.parse("main.content.section.item.list");
				template.parse("main.content.section.item");
				
				template.assign("SECTIONCLASS", "section-about");
				template.assign("SECTIONHEADERCLASS", "");
				template.parse("main.content.section");
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	private void parseAbstracts(Template template, Speaker speaker){
		//related abstracts
		try{
			QueryResults relatedAbstractsCursor = FMDatabase.getDatabase(context).rawQuery(ABSTRACT_QUERY, new String[]{speaker.serverId});
			
			if(relatedAbstractsCursor.getCount() > 0){
				template.assign("SECTIONHEADERCLASS", "");
				template.assign("TEXT", SyncEngine.localizeString(this.context, "Related Abstracts", "Related Abstracts", "Speakers"));
				template.parse("main.content.section.item.heading");

				while(relatedAbstractsCursor.moveToNext()){
					template.assign("ITEMURL", "abstract://"+relatedAbstractsCursor.getString(2));
					template.assign("LINEONE", relatedAbstractsCursor.getString(0));
					template.parse("main.content.section.item.list.list_item.lineone");

					template.parse("main.content.section.item.list.list_item");
				}
				template.parse("main.content.section.item.list");
				template.parse("main.content.section.item");
				
				template.assign("SECTIONCLASS", "section-abstracts");
				template.parse("main.content.section");
			}
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Renders a JSON-defined section as raw HTML. The contents are localized, then resources and
	 * variables are replaced. The class, header class, tab name and id come from the same object,
	 * and missing keys give empty strings.
	 */
	private void parseCustomSection(Template template, JSONObject section){
		if(section == null)
			return;
		String content = section.optString("contents");
		content = SyncEngine.localizeTemplate(context, content, "Speakers");
		content = FMTemplateTheme.replaceResourceAndVariables(context, content, null);
		
		template.assign("HTML", content);
		template.assign("SECTIONCLASS", section.optString("sectionClass"));
		template.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
		template.assign("TABNAME", section.optString("tabName"));
		template.assign("SECTIONID", section.optString("sectionId"));
		
		template.parse("main.content.section.item.raw");
		template.parse("main.content.section.item");
		template.parse("main.content.section");
	}
	
	private void parseContactField(Template template, String button_url, String button_name, String button_attribute, Speaker speaker) {
		String ref = button_url;
		if(!ref.contains("://")){
			ref = "http://"+ref;
		}
		template.assign("NAME", SyncEngine.localizeString(this.context, button_name, button_name, CAPTION_CONTEXT));
		template.assign("BTNURL", ref);
		template.assign("VALUE", getTranslation(button_attribute, ref, speaker));
		template.parse("main.content.section.item.table.link_table_row");
		return;
	}

	
	/**
	 * Looks up the translation of one speaker attribute in the language set by renderTemplate.
	 */
	private String getTranslation(String attribute_name, String value, Speaker speaker) {
		return Translation.getTranslation(this.context, attribute_name, value, this.language, speaker.serverId);
	}
	/**
	 * Adds the show's theme block only when features has a themeBlock with content and a non-empty
	 * themeSettings object. A missing features object throws JSONException, which is only logged,
	 * and the template is returned as it was.
	 */
	private Template parseThemeSettings(Template template){
		//<!-- START optional custom theme settings -->
		try{
			JSONObject showRecord = SyncEngine.getShowRecord(context);
			JSONObject show_features = showRecord.getJSONObject("features");
			
			JSONObject themeSettings;
			if (show_features.has("themeSettings")) {
				themeSettings = show_features.getJSONObject("themeSettings");
			} else {
				themeSettings = null;
			}
			
			if (show_features.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) { 
				JSONObject themeBlock = show_features.getJSONObject("themeBlock");
				if(themeBlock.has("content")){
					template.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
					template.parse("main.showthemeblock");
				}
			}
			//<!-- END optional custom theme settings -->
		}catch(JSONException e){
			e.printStackTrace();
		}
		return template;
	}
}
