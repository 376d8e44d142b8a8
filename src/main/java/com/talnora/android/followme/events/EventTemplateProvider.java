/*
 * Builds the HTML detail page and the action sidebar for one event (session) by filling a shared
 * Template from the show database, the user database and feature flags. getSidebar runs first,
 * either directly or through renderTemplate, and stores rating, survey, location, booth and ARS
 * state in fields that renderTemplate, parseInfo, parseSubsessions and getArbitraryButtons read
 * later. renderTemplate then fills the content sections in one of two ways: from a per-event JSON
 * layout stored in objectAttributes, or in a fixed default order. Each section helper assigns
 * variables, parses inner blocks before their enclosing blocks, and clears section-level variables
 * so they do not carry into the next section. The template and sidebar stay cached until reset is
 * called.
 */
package com.talnora.android.followme.events;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.Conveniences.AttributeConveniences;
import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.BoothAssignment;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.abstracts.AbstractAction;
import com.talnora.android.followme.speakers.SpeakerDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventTemplateProvider {
	/**
	 * Names of the sidebar buttons this screen supports. getSidebar later hides or re-targets many
	 * of them per event, so per-event behaviour for a button listed here is decided there.
	 */
	public static final String[] SIDEBAR_BUTTONS = {"add_schedule_session",
													"edit_notes",
													"rate_session",
													"see_booth",
													"session_add_calendar",
													"session_checkin",
													"share",
													"session_ars",
													"cn_presentation",
													"session_get_directions",
													"toggle_help"};
    /**
     * Template variable names for the label and value of an Info table row. The attribute rows use
     * these constants, while the parent, location, date and duration rows use the same literal
     * names.
     */
    private static final String ATTRIBUTENAME = "NAME";
    private static final String ATTRIBUTEVALUE = "VALUE";
    /**
     * Suffix appended to every target of a button read from the event's 'buttons' attribute in
     * getArbitraryButtons, after a missing scheme has been added.
     */
    private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
    private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
    /**
     * Localization context passed to every localizeString call in this class, and the caption
     * context used when the theme template is loaded.
     */
    public static final String CAPTION_CONTEXT = "Events";
    
	/**
	 * tpl and sidebar are built lazily by getTemplate and getSidebar and cleared by reset.
	 * language is read once in the constructor and used for every translation lookup.
	 */
	Context context;
	Template tpl;
	TemplateSidebar sidebar;
	String language;
	
	/**
	 * Derived state written while getSidebar builds the sidebar and read later during rendering.
	 * canRateSession and surveyEventId drive the rate link, the big rate button and the subsession
	 * survey adornments. enableARS adds the ARS button, and the location fields feed the Info
	 * section. Because getSidebar skips all of this once sidebar is cached, these fields keep
	 * their values until the next rebuild after reset.
	 */
	boolean enableARS;
	boolean canRateSession;
	String surveyEventId;
	boolean allowBookmark;
	boolean hasLinkableLocation;
	String location;
	String locationUrl, boothId, placeId;
	
	/**
	 * The content language is fetched once here, so a language change after construction is not
	 * seen by this instance.
	 */
	public EventTemplateProvider(Context context) {
		this.context = context;
		language = SyncEngine.getLanguage(context);
	}
	
	/**
	 * Drops the cached template and sidebar so the next getTemplate or getSidebar call rebuilds
	 * them. The derived fields are left as they are and are overwritten during that rebuild.
	 */
	public void reset() {
		tpl = null;
		sidebar = null;
	}
	
	
	/**
	 * Loads the event theme template on first use and tags it with the detail type and event id.
	 * Later calls return the same instance even when passed a different event, so switching events
	 * needs reset first.
	 */
	public Template getTemplate(Event event) {
		if (tpl == null) {
			// DETAILTYPE and ENTITYID are assigned only at creation, so they stay with the cached
			// template for its whole lifetime.
			tpl = FMTemplateTheme.getTemplate(context, CAPTION_CONTEXT, null, event.serverId);
			tpl.assign("DETAILTYPE", "session");
			tpl.assign("ENTITYID", event.serverId);
        }
		
		return tpl;
	}
	
	/**
	 * Builds the sidebar once per cached lifetime. It ensures the template exists, then decides
	 * per button whether to hide it or override its URL, based on bookmarks, calendar
	 * availability, presentations, rating flags, booth data, check-in and ARS settings, and
	 * finally parses it. Any exception is logged and reported silently; whatever sidebar object
	 * exists by then stays cached and is returned, or null if construction itself failed.
	 */
	public TemplateSidebar getSidebar(Event event, EventPresentations eventPresentations, boolean hasCalendar) {
		if (sidebar == null) {
			try {
				// The sidebar is constructed from tpl, so the template must exist first.
				getTemplate(event);
				
				sidebar = new TemplateSidebar(context, tpl, "session", null);
	            sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
	            sidebar.setUrlVariable("SERVERID", event.serverId);

	            // A bookmarked event shows the toggled title and the toggled class on the
	            // add-to-schedule button.
	            if (UserDatabase.isEventBookmarked(context, event.serverId)) {
	            	sidebar.addTitleOverride("add_schedule_session", sidebar.getButtonTitle("add_schedule_session", true, "Events"));
	            	sidebar.addClassOverride("add_schedule_session", "toggled");
	            }
	            
	            // The calendar button needs both the caller's hasCalendar flag and an installed
	            // calendar; either one missing hides it.
	            if ((!hasCalendar) || (!Scheduling.isCalendarInstalled(context))) {
	    	    	sidebar.setVisible("session_add_calendar", false);
	            }
	            
	            // One link points at the event's own presentation and a separate one at the
	            // current presentation with liveLink=true. Each stays null when that presentation
	            // is absent.
	            String eventPresPath = null;
	            String currentPresPath = null;
	            if(eventPresentations.eventPresentation != null) {
	                eventPresPath = SyncEngine.urlscheme(context) + "://presentation?presentation=" + eventPresentations.eventPresentation.serverId;
	            }
	            if(eventPresentations.current != null) {
	                currentPresPath = SyncEngine.urlscheme(context) + "://presentation?presentation=" + eventPresentations.current.serverId + "&liveLink=true";
	            }
	            
	            // Priority for the notes button: the event's own presentation first, then the
	            // current presentation only when it is not live, otherwise hidden. A live
	            // presentation is offered instead as a separate button in the Info section.
	            if(SyncEngine.isFeatureEnabled(context, "conferenceNotesEnabled", true)) {
		            if(eventPresentations.eventPresentation != null) {
		            	sidebar.setUrlOverride("cn_presentation", eventPresPath);
		            } else if(eventPresentations.current != null && !eventPresentations.hasLivePresentation) {
		            	sidebar.setUrlOverride("cn_presentation", currentPresPath);
		            } else {
			        	sidebar.setVisible("cn_presentation", false);
		            }
	            } else {
	            	sidebar.setVisible("cn_presentation", false);
	            }
		
				//survey buttons set
				canRateSession = false;
				try{
					if(SyncEngine.isFeatureEnabled(context, "sessionRating", true)){
						ShowDatabase database = FMDatabase.getDatabase(context);
						QueryResults attributesRS = database.rawQuery("SELECT value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectId = ?", new String[] { event.serverId });
	
						// The event is ratable unless a 'ratable' attribute exists whose value is
						// 'false' in any letter case; no attribute row means ratable. For example,
						// a value of FALSE blocks rating, while 'no' or a missing row allows it.
						if(!attributesRS.moveToFirst() || (!attributesRS.getString(0).equalsIgnoreCase("false"))) {
							canRateSession = true;
						}
					}

					//Determine if this item is a subsession
					boolean isSubSession = (event.parentId != null && !event.parentId.isEmpty());
					// hasSubSessions counts only children with unlisted not equal to 1, so an
					// event whose children are all unlisted is treated as having none. A non-empty
					// parentId is what marks this event as a subsession.
					boolean hasSubSessions = FMDatabase.queryHasResults(context, "SELECT events.serverId FROM events WHERE events.parentId = ? AND unlisted <> 1", new String[] {event.serverId});
					//if we have subsession ratings at parent sessions...
					surveyEventId = event.serverId;
					// In session-level mode a subsession is rated through its parent:
					// surveyEventId switches to the parent id, and the parent's ratable attribute
					// replaces this event's result, unless subsession ratings are disabled. A
					// parent with listed children loses rating only when parent ratings are
					// disabled. Example: subsession S of parent P, with P ratable='false', ends
					// with canRateSession false and surveyEventId P.
					if(SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false)) {
						if(isSubSession) {
							//if subsession ratings are disabled, make sure to disable the rating
							if(SyncEngine.isFeatureEnabled(context, "disableRatingsOnSubsessions", false)) {
								canRateSession = false;
							} else {
								//otherwise default to parent functionality
								surveyEventId = event.parentId;
								ShowDatabase database = FMDatabase.getDatabase(context);
								QueryResults attributesRS = database.rawQuery("SELECT value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectId = ?", new String[] { event.parentId });

								if(attributesRS.moveToFirst()) {
									//check to see if this session is parent ratable == false
									if(attributesRS.getString(0).equalsIgnoreCase("false")) {
										canRateSession = false;
									} else {
										//Parent session state is ratable
										canRateSession = true;
									}
								} else {
									canRateSession = true;
								}
							}
						} else {
							//if rating disabled on parent sessions
							if(SyncEngine.isFeatureEnabled(context, "disableRatingsOnParentSessions", false)) {
								//mark unratable IF this session has subsessions
								if(hasSubSessions) {
									canRateSession = false;
								}
							}
						}
					} else {
						//subsession ratings are disabled
						if(SyncEngine.isFeatureEnabled(context, "disableRatingsOnSubsessions", false)) { 
							// In per-session mode each event keeps its own id, and the two disable
							// flags can only turn rating off. They are checked independently, so
							// an event that is both a subsession and a parent is switched off by
							// either flag.
							if(isSubSession) {
								canRateSession = false;
							}
						}
						
						//parent ratings are disabled
						//if this session has subitems
						if(SyncEngine.isFeatureEnabled(context, "disableRatingsOnParentSessions", false)) {
							//mark unratable
							if(hasSubSessions) {
								canRateSession = false;
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
	            
	            // The sidebar rate link targets surveyEventId, which is the parent id when rating
	            // has moved to the session level.
	            if (!canRateSession) {
	            	sidebar.setVisible("rate_session", false);
	            } else {
		        	sidebar.setUrlOverride("rate_session", SyncEngine.urlscheme(context) + "://rateSession?session=" + surveyEventId);
	            }
	         
	            //booth stuff, being ugly	            
	            hasLinkableLocation = false;
	            
	            // Location text starts from the translated location description. If it stays
	            // blank, the booth caption found below is used instead.
	            location = Translation.getTranslation(context, "location_description", event.locationDescription, language, event.serverId);
	            if ((location == null) || (location.trim().length() == 0)) {
	            	location = Translation.getTranslation(context, "location_description", event.locationDescription, language, event.serverId);
	            }
	
	            
	            // The booth comes from the event's locationBoothId first. Failing that, it comes
	            // from the first booth assignment for this event, with the query limited to one
	            // row.
	            CoreAppsDatabase cadb = CoreAppsDatabase.getInstance(context);
	            
	            Booth eventBooth = null;
	            if (event.locationBoothId != null) {
	            	eventBooth = cadb.load(Booth.class, "serverId = ?", new String[]{event.locationBoothId});
	            }
	            
	            if (eventBooth == null) {
	            	List<BoothAssignment> assignments = cadb.query(BoothAssignment.class, "assignedId = ?", new String[]{event.serverId}, null, null, "1");
	            	if (assignments.size() > 0) {
	            		BoothAssignment ba = assignments.get(0);
	           			eventBooth = cadb.load(Booth.class, "serverId = ?", new String[]{ba.boothId});
	            	}
	            }
	            
	            // Finding a booth is what makes the location linkable. The map URL combines the
	            // booth's place id and its server id.
	            if (eventBooth != null) {
	            	placeId = eventBooth.placeId;
	            	boothId = eventBooth.serverId;
	            	hasLinkableLocation = true;
	            	if ((location == null) || (location.trim().length() == 0)) {
	            		location = eventBooth.requiredCaption;
	            	}
	            	locationUrl = SyncEngine.urlscheme(context) + "://map?map=" + eventBooth.placeId + "&booth=" + eventBooth.serverId;
	            }
	            
	            
	            if (!hasLinkableLocation) {
	            	sidebar.setVisible("see_booth", false);
	            } else {
	            	sidebar.setUrlOverride("see_booth", locationUrl);
	            }
	            
	            // Directions need a booth plus getDirectionsSession (on by default) and mapRouting
	            // (off by default). eventBooth is non-null in the else branch because
	            // hasLinkableLocation is only set after a booth was loaded.
	            if (!hasLinkableLocation || !SyncEngine.isFeatureEnabled(context, "getDirectionsSession", true) || !SyncEngine.isFeatureEnabled(context, "mapRouting", false)) {
	            	sidebar.setVisible("session_get_directions", false);
	            } else {
		           	sidebar.setUrlOverride("session_get_directions", SyncEngine.urlscheme(context) + "://exhibitorSearch?destinationRoom=" + eventBooth.serverId);
	            }      
	            
	            // An allowAddToSchedule of 0 hides the schedule button; any other value keeps it.
	            allowBookmark = (event.allowAddToSchedule != 0);
	            
	            if (!allowBookmark) {
	            	sidebar.setVisible("add_schedule_session", false);
	            }

	            // Check-in needs the sessionVerification flag and checkInEnabled equal to 1. It
	            // also parses the check-in action block into the main template, so building the
	            // sidebar changes the page content as a side effect.
	            boolean canCheckIn = false;
				try {
					if(SyncEngine.isFeatureEnabled(context, "sessionVerification", false) && event.checkInEnabled == 1){
						tpl.assign("CHECKINURL", "sessioncheckin");
						this.tpl.parse("main.actions.checkin");
						canCheckIn = true;
					} 
				} catch(Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				
				if (!canCheckIn) {
					sidebar.setVisible("session_checkin", false);
				}
				
				// ARS is enabled by either audience response or questions. The same field later
				// adds the ARS button in getArbitraryButtons.
				enableARS = (event.audienceResponseEnabled == 1 || event.questionsEnabled == 1);
				if (!enableARS) {
					sidebar.setVisible("session_ars", false);
				}
	            
	            // Parsing comes last so that every visibility and URL override above is applied.
	            sidebar.parse(CAPTION_CONTEXT);

			} catch (Exception e) {
				e.printStackTrace();
	            FMApplication.handleSilentException(e);
			}		
		}
		
		return sidebar;
	}
	
	/**
	 * Returns a new form bound to the cached template, creating the template first if needed.
	 */
	public TemplateForm getTemplateForm(Event event) {
        getTemplate(event);
            
        return new TemplateForm(context, tpl);
    }
	
	/**
	 * Renders the whole page. The sidebar is built first because its fields (canRateSession,
	 * surveyEventId, location, locationUrl, hasLinkableLocation, enableARS) are read while
	 * sections are filled. Then come an optional thank-you notice, the event sections, and finally
	 * the content and main blocks, whose output is returned.
	 */
	public String renderTemplate(Event event, EventPresentations eventPresentations, boolean hasCalendar) {
        tpl = getTemplate(event);
        getSidebar(event, eventPresentations, hasCalendar);
        
        // The rated-session list is fetched once and shared by the notice check here and the
        // subsession survey adornments.
        List<String> ratedSessionList = EventRepository.generateRatedSessionList(context);
		//show a notice if this session was already rated
        if(canRateSession) {
			try {
				// The notice appears when this event was rated or, in session-level rating mode,
				// when its parent was rated.
				if (ratedSessionList.contains(event.serverId) || (SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false) && ratedSessionList.contains(event.parentId))) {
					tpl.assign("TEXT", SyncEngine.localizeString(context, "sessionSurveySubmitted", "Thank you for submitting your feedback.", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}					
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
        }
        
        ShowDatabase database = FMDatabase.getDatabase(context);
		// Looks for a non-null custom_detail layout whose locale matches the content language or
		// is null or empty. Only the first returned row is used.
		QueryResults qr = database.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1",
										  new String[] {event.serverId, language});
		JSONArray customJSON = null;
		// Invalid JSON is only logged and leaves customJSON null, so the default layout is
		// rendered instead.
		if(qr.moveToFirst()) {
			//Found a custom view template
			try {
				String customView = qr.getString(0);
				if(customView != null) {
					customJSON = new JSONArray(customView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(customJSON == null) {
			parseDefaultDetail(tpl, event, eventPresentations, hasLinkableLocation, ratedSessionList);
		} else {
			parseCustomDetail(tpl, event, eventPresentations, customJSON, hasLinkableLocation, ratedSessionList);
		}
		
		// Content and main are parsed after all sections so they contain everything accumulated by
		// the helpers.
		tpl.parse("main.content");
		tpl.parse("main");
		
		return tpl.out();
	}
	
	/**
	 * Renders sections in the order they appear in the JSON array, dispatching on each object's
	 * name; unknown names produce nothing. After each entry the section-level variables are
	 * blanked, so classes, tab names or ids set by one section (notably a Custom one) do not carry
	 * into the next. An exception in one entry is logged and the remaining entries still render.
	 */
	private void parseCustomDetail(Template tpl, Event event, EventPresentations eventPresentations, JSONArray customJSON, boolean hasLinkableLocation, List<String> ratedSessionList) {
		//Outer loop, iterate through sections
		JSONObject curObject;
		for(int index = 0; index < customJSON.length(); index++) {
			curObject = customJSON.optJSONObject(index);
									
			try {
				String sectionName = curObject.optString("name");
	            if(sectionName.equals("Heading")) {
					parseHeading(tpl, event);
				} else if (sectionName.equals("Info")) {
					parseInfo(tpl, event, eventPresentations, hasLinkableLocation);
				} else if(sectionName.equals("Feedback")) {
					parseFeeback(tpl, event);
				} else if(sectionName.equals("Description")) {
					parseDescription(tpl, event);
				} else if(sectionName.equals("Subsessions")) {
					parseSubsessions(tpl, event, ratedSessionList);
				} else if(sectionName.equals("Speakers")) {
					parseSpeakers(tpl, event);
				} else if(sectionName.equals("Abstracts")) {
					parseAbstracts(tpl, event);
				} else if(sectionName.equals("Tracks")) {
					parseTracks(tpl, event);
				} else if(sectionName.equals("Exhibitors")) {
					parseExhibitors(tpl, event);
				} else if(sectionName.equals("Resources")) {
					parseResources(tpl, event);
				} else if(sectionName.equals("Custom")) {
					parseCustomSection(tpl, curObject);
				}
	            tpl.assign("SECTIONCLASS", "");
	            tpl.assign("SECTIONHEADERCLASS", "");
	            tpl.assign("TABNAME", "");
	            tpl.assign("SECTIONID", "");
	            tpl.assign("BTNCLASS", "");
	            tpl.assign("LISTCLASS", "");
	            tpl.assign("ITEMCLASS", "");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fixed order used when no custom layout exists. Every section helper is called, and each one
	 * decides for itself whether it has anything to output.
	 */
	private void parseDefaultDetail(Template tpl, Event event, EventPresentations eventPresentations, boolean hasLinkableLocation, List<String> ratedSessionList) {
		parseHeading(tpl, event);
		parseInfo(tpl, event, eventPresentations, hasLinkableLocation);
		parseFeeback(tpl, event);
		parseDescription(tpl, event);
        parseSubsessions(tpl, event, ratedSessionList);
		parseSpeakers(tpl, event);
        parseAbstracts(tpl, event);
		parseTracks(tpl, event);
        parseExhibitors(tpl, event);
		parseResources(tpl, event);
		
	}

	/**
	 * Emits a sponsor image item when an image URL is set, with a link only if a link URL exists.
	 * Then a non-blank translated title becomes an item closed into its own section with the
	 * header class, which is cleared right after.
	 */
	private void parseHeading(Template tpl, Event event) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE HEADING
        //////////////////////////////////////////////////////////////////////////////        
        
        //image
        try {
        	if(event.sponsorImageUrl != null && event.sponsorImageUrl.trim().length() > 0) {
        		tpl.assign("IMAGEURL", event.sponsorImageUrl);
        		if(event.sponsorLinkUrl != null) {
        			tpl.assign("BTNURL", event.sponsorLinkUrl);
        		}
        		tpl.parse("main.content.section.item.image_link");
        		tpl.parse("main.content.section.item");
        	}
        } catch (Exception e) {
        	e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        
        try {
        	String title = Translation.getTranslation(context, "title", event.title, language, event.serverId);
        	if((title != null) && (title.trim().length() > 0)) {
        		tpl.assign("TEXT", title);
        		tpl.parse("main.content.section.item.title");
        		tpl.parse("main.content.section.item");
	        	tpl.assign("SECTIONHEADERCLASS", "header");
	        	tpl.parse("main.content.section");
	        	tpl.assign("SECTIONHEADERCLASS", "");
        	}
        } catch(Exception e) {
        	e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
	}
	
	/**
	 * Builds the Info section. It adds table rows for the parent session, location, date and
	 * duration, then one row per event attribute, then closes the table. After that come the live
	 * presentation button and the arbitrary buttons as separate items. It relies on location,
	 * locationUrl and, through getArbitraryButtons, on enableARS and canRateSession having been
	 * set by getSidebar.
	 */
	private void parseInfo(Template tpl, Event event, EventPresentations eventPresentations, boolean hasLinkableLocation) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE INFO SECTION
        //////////////////////////////////////////////////////////////////////////////

        SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
		SimpleDateFormat dateFormat = Temporal.getDateFormat(context);
		// Both formats use the show database's time zone rather than the device default.
		timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
		dateFormat.setTimeZone(FMDatabase.getTimeZone(context));
        
		Date date = event.date;
		
        //parent
        try{
        	// The parent row links to the parent event opened at the right-hand position and is
        	// labelled with the parent's title. Nothing is shown when the parent id has no row in
        	// the events table.
        	if(event.parentId != null) {
        		ShowDatabase db = FMDatabase.getDatabase(context);
                QueryResults cursor = db.rawQuery("SELECT title FROM events WHERE serverId = ?", new String[] { event.parentId });
                if (cursor.moveToFirst()){
                	String presentationsUrl = SyncEngine.urlscheme(context) + "://event?event=" + event.parentId + "&position=right";
                    tpl.assign("NAME", SyncEngine.localizeString(context, "Session", "Session", CAPTION_CONTEXT) + ": ");
                    tpl.assign("VALUE", Html.formatHyperlink(presentationsUrl, cursor.getString(0)));
                    tpl.parse("main.content.section.item.table.table_row");
                }

        	}
        
        } catch (Exception e){
        	e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
		
        // location
        try {
	        // The location is shown as a link only when getSidebar found a booth; otherwise it is
	        // shown as plain text.
	        if((location != null) && (location.trim().length() > 0)) {
				if(hasLinkableLocation && locationUrl != null) {
	                tpl.assign("NAME", SyncEngine.localizeString(context, "Location", "Location", CAPTION_CONTEXT) + ": ");
	                tpl.assign("VALUE", Html.formatHyperlink(locationUrl, location));
				} else {
	                tpl.assign("NAME", SyncEngine.localizeString(context, "Location", "Location", CAPTION_CONTEXT) + ":");
	                tpl.assign("VALUE", location);
				}
                tpl.parse("main.content.section.item.table.table_row");
	        }
        } catch (Exception e){
        	e.printStackTrace();
        }

        // The date and time parts are joined with one space and linked to an events list filtered
        // to those running during this event.
        StringBuilder dateString = new StringBuilder(dateFormat.format(date)).append(" " + timeFormat.format(date));
        try{
        	String eventUrl = SyncEngine.urlscheme(context) + "://events?duringEvent=" + event.serverId;
            // Date and duration rows are skipped for on-demand events (onDemand equal to 1) and
            // for events whose duration is zero or negative.
            if ((event.onDemand == null || event.onDemand != 1) && (event.duration > 0)) {
                tpl.assign("NAME", SyncEngine.localizeString(context, "Date", "Date", CAPTION_CONTEXT) + ":");
                tpl.assign("VALUE", "<a href=" + eventUrl + ">" + dateString.toString() + "</a>");
                
                tpl.parse("main.content.section.item.table.table_row");
            }
            
        } catch (Exception e){
        	e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        
        try{
            if ((event.onDemand == null || event.onDemand != 1) && (event.duration > 0)) {
                tpl.assign("NAME", SyncEngine.localizeString(context, "Duration", "Duration", CAPTION_CONTEXT) + ":");
                tpl.assign("VALUE", Temporal.getDurationAsString(context, event.duration));
                tpl.parse("main.content.section.item.table.table_row");
            }
        } catch (Exception e){
        	e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        
        //handle objectAttributes
        List<ObjectAttribute> attributes = AttributeConveniences.getAttributes(context, "event", event.serverId);
        
        // Each attribute with a non-blank name and value becomes a row. exhibitor_id and
        // abstract_id are resolved to linked names, and http, https and mailto values become link
        // rows. Anything else becomes a plain table row, where continue skips the link-row parse
        // at the end of the loop body.
        Iterator<ObjectAttribute> attributeIterator = attributes.iterator();
        while (attributeIterator.hasNext()){
        	ObjectAttribute object = attributeIterator.next();
        	String name = object.name;
        	String value = object.value;
        	
        	if (name != null && value != null && name.trim().length() > 0 && value.trim().length() > 0) {
        		if (name.toLowerCase().equals("exhibitor_id")) {
	    			try {
	    				ShowDatabase db = FMDatabase.getDatabase(context);
	    				QueryResults cursor = db.rawQuery("SELECT serverId, name FROM exhibitors WHERE serverId = ?", new String[] { value });
	    				cursor.moveToFirst();
	    				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(context, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
	    				tpl.assign("BTNURL", cursor.getString(0));
	    				tpl.assign(ATTRIBUTEVALUE, cursor.getString(1));
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		} else if (name.toLowerCase().equals("abstract_id")) {
	    			try {
	    				ShowDatabase db = FMDatabase.getDatabase(context);
	    				// An abstract that is fully embargoed (embargoType all and isEmbargoed 1)
	    				// is not found, and the continue drops that attribute without emitting a
	    				// row.
	    				QueryResults cursor = db.rawQuery("SELECT serverId, name, embargoDate, embargoType FROM abstracts WHERE serverId = ? AND NOT (embargoType = 'all' AND isEmbargoed == 1) ", new String[] { value });
	    				if(cursor.moveToFirst()) {
							tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(context, "Abstract", "Abstract", CAPTION_CONTEXT));
							tpl.assign("BTNURL", cursor.getString(0));
							tpl.assign(ATTRIBUTEVALUE, cursor.getString(1));
	    				} else {
	    					continue;
	    				}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
        		} else if (value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("https://")) {
        			tpl.assign(ATTRIBUTENAME, name);
        			tpl.assign("BTNURL", value);
        			tpl.assign(ATTRIBUTEVALUE, value);
        		} else if (value.toLowerCase().startsWith("mailto:")) {
        			tpl.assign(ATTRIBUTENAME, name);
        			tpl.assign("BTNURL", value);
        			// Strips the seven-character mailto: prefix for display, so mailto:name is
        			// shown as name while the link keeps the full value.
        			tpl.assign(ATTRIBUTEVALUE, value.substring(7));
        		} else {
        			tpl.assign(ATTRIBUTENAME, name);
        			tpl.assign(ATTRIBUTEVALUE, value);
        			
                	tpl.parse("main.content.section.item.table.table_row");
                	
                	continue;
        		}
        		tpl.parse("main.content.section.item.table.link_table_row");
        	}
        }
        
        // The table is closed once after all rows and then wrapped into an item.
        tpl.parse("main.content.section.item.table");
        tpl.parse("main.content.section.item");
        
      //add any arbitrary buttons
        List<ArbitraryButton> arbitraryButtons = getArbitraryButtons(event);
        // parseBTS decides whether an extra item is parsed after the buttons. It is false only
        // when there are no arbitrary buttons and no live presentation.
        boolean parseBTS = true;
        if (arbitraryButtons.isEmpty() && !eventPresentations.hasLivePresentation) {
        	parseBTS = false;
        }
        
        // A live presentation gets its own button here, which is why getSidebar does not point the
        // notes button at a live current presentation.
        if(eventPresentations.hasLivePresentation && SyncEngine.isFeatureEnabled(context, "conferenceNotesEnabled", true)) {
        	tpl.assign("BTNURL", SyncEngine.urlscheme(context) + "://presentation?presentation=" + eventPresentations.current.serverId + "&liveLink=true");
        	tpl.assign("BTNCLASS", "cn-pres-btn");
			tpl.assign("BTNTEXT", SyncEngine.localizeString(context, "Live Presentation", "Live Presentation", CAPTION_CONTEXT));
			tpl.parse("main.content.section.item.link");
        	tpl.parse("main.content.section.item");
        }
        
        // Each button's class combines css_class and icon, separated by a space. For example, the
        // built-in ARS button has no icon and gets just ars-btn.
        for (ArbitraryButton button : arbitraryButtons) {
        	StringBuilder cssClass = new StringBuilder("");
        	if (button.css_class != null) {
        		cssClass.append(button.css_class);
        	}
        	
        	if (button.icon != null) {
        		if (cssClass.length() > 0) { cssClass.append(" ");}
        		cssClass.append(button.icon);
        	}
        	
        	// The target goes through localizeString with itself as both key and default, so a
        	// localized entry for that exact target string replaces it.
        	tpl.assign("BTNURL", SyncEngine.localizeString(context, button.target, button.target, CAPTION_CONTEXT));
			tpl.assign("BTNCLASS", cssClass.toString());
			tpl.assign("BTNTEXT", button.label);
			tpl.parse("main.content.section.item.link");
        	tpl.parse("main.content.section.item");
        }
		
		// BTNCLASS is cleared so the last button's class does not reach later blocks.
		tpl.assign("BTNCLASS", "");
        if ( parseBTS ){
        	tpl.parse("main.content.section.item");
        }

        // Closes the Info section; resetting the header class keeps it out of the next section.
        tpl.parse("main.content.section");
        tpl.assign("SECTIONHEADERCLASS", "");
        
        // END INFO SECTION
	}
	
	/**
	 * Shows attendance feedback buttons only when the event has a feedback_option_count attribute.
	 * With a count of N, buttons 1 to N-1 use localized EventFeedbackChoice keys, and a final
	 * default button with index 0 and class ss-ban is added, giving N buttons to match SPLITCOUNT.
	 * For example, a count of 3 produces buttons 1, 2 and 0.
	 */
	private void parseFeeback(Template tpl, Event event) {
      	try{
      		// only print feedback buttons if feedback is enabled for this session
      		ShowDatabase database = FMDatabase.getDatabase(context);
      		QueryResults attributesRS = database.rawQuery("SELECT value FROM objectAttributes WHERE name = 'feedback_option_count' AND objectId = ?", new String[] { event.serverId });

      		if(attributesRS.moveToFirst()) {
      			int count = attributesRS.getInt(0);
      			// optional top text
      			tpl.assign("TEXT", SyncEngine.localizeString(context, "EventFeedbackDescription", "Please select your choice for attending this %%session%%.", CAPTION_CONTEXT));
      			tpl.parse("main.content.section.item.paragraph");
      			tpl.parse("main.content.section.item");

      			// start buttons
      			tpl.assign("BUTTONGROUPID", "feedback-buttons");
      			// number of buttons
      			tpl.assign("SPLITCOUNT", Integer.toString(count));

      			// setup each button
      			for(int i = 1; i < count; i++){

      				// local localized text
      				tpl.assign("BUTTONTEXT", SyncEngine.localizeString(context, "EventFeedbackChoice%i".replace("%i", Integer.toString(i)), Integer.toString(i), CAPTION_CONTEXT));

      				// send this value in the URL when tapped
      				tpl.assign("BUTTONINDEX", Integer.toString(i));
      				tpl.assign("ISSELECTED", "");

      				// call this add with as many buttons exists
      				tpl.parse("main.content.section.item.server_feedback_buttons.serverbutton");
      			}

      			tpl.assign("BUTTONTEXT", SyncEngine.localizeString(context,"EventFeedbackDefaultChoice", "", CAPTION_CONTEXT));
      			tpl.assign("BUTTONINDEX", "0");
      			tpl.assign("ISSELECTED", "");
      			tpl.assign("BUTTONCLASS", "ss-ban");
      			tpl.parse("main.content.section.item.server_feedback_buttons.serverbutton");

      			// close the tag
      			tpl.parse("main.content.section.item.server_feedback_buttons");
      			tpl.parse("main.content.section.item");
      			tpl.parse("main.content.section");
      		}
      		// end feedback buttons
      	} catch (Exception e){
              e.printStackTrace();
              FMApplication.handleSilentException(e);
      	}
	}
	
	/**
	 * Translates the description and writes it back into the Event object passed in. When it is
	 * not blank, it is converted to HTML and placed in a section-about section.
	 */
	private void parseDescription(Template tpl, Event event) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE DESCRIPTION SECTION
        //////////////////////////////////////////////////////////////////////////////

        // description
        try {
        	event.description = Translation.getTranslation(context, "description", event.description, language, event.serverId);
        	if ((event.description != null) && (event.description.trim().length() > 0)) {
                tpl.assign("SECTIONCLASS", "section-about");
                tpl.assign("TEXT", Html.convertPlainTextToHtml(context, event.description, 14));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
        		tpl.parse("main.content.section");
                tpl.assign("SECTIONHEADERCLASS", "");
        	}
        } catch (Exception e) {
        	e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        
        // END DESCRIPTION SECTION
	}
	
	/**
	 * Lists child events as a timeline. The handout, note and unratable id lists are loaded once
	 * up front and checked for each subsession. Each row gets a time label or On Demand, the
	 * translated title, optional adornments and a past/present/future class. When the subsession
	 * has exactly one speaker, the row also shows that speaker's name and translated role.
	 */
	private void parseSubsessions(Template tpl, Event event, List<String> ratedSessionList) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE SUBSESSIONS
        //////////////////////////////////////////////////////////////////////////////

        List<String> subsessionsWithHandouts = subsessionsWithHandouts(context, event.serverId);
        List<String> subsessionsWithNotes = subsessionsWithNotes(context, event.serverId);
        List<String> ratedSessions = ratedSessionList;
        List<String> unratableSessions = unratableSubsessions(event.serverId);
        
        try {
        	// Children are ordered by date, then sortText, then case-insensitive title.
        	List<Event> subsessions = CoreAppsDatabase.getInstance(context).query(Event.class, "parentId = ?", new String[] { event.serverId }, null, "date, events.sortText, upper(title) ASC");
        	
    		boolean subsessionsParsed = false;
        	
            if (subsessions.size() > 0) {
            	
                tpl.assign("TEXT", SyncEngine.localizeString(context, "Topics", "Topics", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.parse("main.content.section.item");
                tpl.assign("SECTIONCLASS", "section-timeline");
                tpl.assign("LISTCLASS", "btn_list-timeline");    
                
                subsessionsParsed = true;
            }

        	for(Event subsession : subsessions) {
	    		Date date;
	    		Calendar schedTime = null;
	    		String speakerName = null, speakerId = null, speakerRole = null;
	    		boolean hasAdditionalInfo = false;
	    		
	    		//Check to see if the subsession has a speaker associated
		    	if( SyncEngine.isFeatureEnabled(context, "ShowSubSessionSpeakerInfo",  true) ) {   
		    		try {
		    			ShowDatabase sdb= FMDatabase.getDatabase(context);
		    			QueryResults speakerRS = sdb.rawQuery("SELECT s.serverId, s.name, es.role FROM speakers s INNER JOIN eventSpeakers es ON s.serverId = es.speakerId WHERE es.eventId = ?", new String[] { subsession.serverId });
				    	
				    	// Speaker lines appear only when exactly one speaker is linked; with none
				    	// or several, the row shows no speaker.
				    	if(speakerRS.getCount() == 1) {			    		
				    		speakerRS.moveToFirst();
			    			speakerId = speakerRS.getString(0);
			    			speakerName = speakerRS.getString(1);
			    			
			    			if(!speakerRS.isNull(2)) {
			    				speakerRole = speakerRS.getString(2);
			    			}
				    	}
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    			    	
	    		SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
	    		timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
	    		
        		// On-demand subsessions get a fixed label and no schedTime, so the timing-class
        		// step below is skipped for them.
        		if (subsession.onDemand != null && subsession.onDemand == 1){
        			tpl.assign("LABEL", SyncEngine.localizeString(context, "On Demand", "On Demand", CAPTION_CONTEXT));
        		} else {
        			date = subsession.date;
        			schedTime = Calendar.getInstance();
        			schedTime.setTimeInMillis(date.getTime());
                    tpl.assign("LABEL",timeFormat.format(schedTime.getTime()));
        		}
        		
                String title = Translation.getTranslation(context, "title", subsession.title, language, subsession.serverId);
                tpl.assign("LINEONE", title);
                                
                //adornments
                if(subsessionsWithHandouts.contains(subsession.serverId)) {
                	tpl.parse("main.content.section.item.list.list_item.adornments.pdf");
                	hasAdditionalInfo = true;
                }

                if(subsessionsWithNotes.contains(subsession.serverId)) {
                	tpl.parse("main.content.section.item.list.list_item.adornments.notes");
                	hasAdditionalInfo = true;
                }
                
    			// The survey adornment needs rating enabled, the subsession not marked
    			// ratable=false, and subsession ratings not disabled; in session-level mode it
    			// also needs the parent to be ratable. In that mode a rating of either the parent
    			// or the subsession fills the icon; otherwise only the subsession's own rating
    			// does.
    			if(SyncEngine.isFeatureEnabled(context, "sessionRating", true)){
    				if(!unratableSessions.contains(subsession.serverId)) {
    					boolean showParentRate = SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false);
    					if(!SyncEngine.isFeatureEnabled(context, "disableRatingsOnSubsessions", false) && (!showParentRate || canRateSession)) {
    						boolean israted = false;
    						if(SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false)) {
            					if(ratedSessions.contains(event.serverId) || ratedSessions.contains(subsession.serverId)) {
            						israted = true;
            					}
    						} else {
    							if(ratedSessions.contains(subsession.serverId)){
									israted = true;
    							}
    						}

    						if(israted) {
    							tpl.assign("FILLED", "filled");
    						} else {
    							tpl.assign("FILLED", "");
    						}
    						tpl.parse("main.content.section.item.list.list_item.adornments.survey");
    						hasAdditionalInfo = true;
    					}
    				}
    			}
    			
    			// The adornments container is parsed only if at least one adornment was added.
    			if (hasAdditionalInfo) {
    				tpl.parse("main.content.section.item.list.list_item.adornments");
    			}
    			
            	
        		// Timing class: future if the start is after now, present if now is before start
        		// plus duration minutes, otherwise past. Example: start 10:00 with duration 45
        		// gives present at 10:30 and past at 10:50.
        		if (schedTime != null) {
        			Date now = new Date();
					if (schedTime.getTimeInMillis() > now.getTime()) {
	            		tpl.assign("ITEMCLASS", "future");
					} else {
	        			schedTime.add(Calendar.MINUTE, subsession.duration);
	        			if (schedTime.getTimeInMillis() > now.getTime()) {
	            			tpl.assign("ITEMCLASS", "present");
	        			} else {
	            			tpl.assign("ITEMCLASS", "past");
	        			}
					}
        		}
                tpl.assign("ITEMURL", "event://" + subsession.serverId);
                tpl.parse("main.content.section.item.list.list_item.lineone.label");
                tpl.parse("main.content.section.item.list.list_item.lineone");

	    		if(speakerId != null) {
                    tpl.assign("LINETWO", speakerName);
                    tpl.parse("main.content.section.item.list.list_item.linetwo");		    			

	    			if(speakerRole != null) {
	    				title = Translation.getTranslation(context, "title", speakerRole, language, speakerId);
	    				tpl.assign("LINETHREE", title);
	                    tpl.parse("main.content.section.item.list.list_item.linethree");	    				
	    			}
	    		}
            	
            	tpl.parse("main.content.section.item.list.list_item");
            }	
        	
	        // Only a non-empty list closes the section, after which the section and list classes
	        // are cleared.
	        if (subsessionsParsed) {
	            tpl.parse("main.content.section.item.list");
	            tpl.parse("main.content.section.item");
	            tpl.parse("main.content.section");
	            tpl.assign("SECTIONCLASS", "");
	            tpl.assign("LISTCLASS", "");                       
	        }
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        //////////////////////////////////////////////////////////////////////////////
        // END SUBSESSIONS
        //////////////////////////////////////////////////////////////////////////////	
	}
	
	/**
	 * Lists the event's speakers with a thumbnail, role, name and an optional third line, under a
	 * heading that reads Speaker or Speakers depending on the row count.
	 */
	private void parseSpeakers(Template tpl, Event event) {
        try {            
			boolean hasSpeakers = false;
            QueryResults speakersCursor = null;
            String speakerLabel = SyncEngine.localizeString(context, "Speaker", "Speaker", CAPTION_CONTEXT);
            ShowDatabase fdb = FMDatabase.getDatabase(context);
            // Empty or null roles fall back to the localized Speaker label, both for display and
            // for ordering. Rows with an empty or null sortOrder are ordered by the bound
            // Integer.MAX_VALUE text instead, and ties are broken by role and then sortText.
            speakersCursor = fdb.rawQuery("SELECT DISTINCT speakers.name as name, " + 
            		"COALESCE(NULLIF(eventSpeakers.role,''), ?) AS speakerRole, " + 
            		"speakers.serverId as _id, speakers.company, speakers.imageUrl, eventSpeakers.sortOrder, upper(speakers.sortText) " + 
            		" FROM speakers INNER JOIN eventSpeakers on eventSpeakers.speakerId = speakers.serverId WHERE eventSpeakers.eventId = ? AND eventSpeakers.deleted <> 1 " + 
            		"ORDER BY COALESCE(NULLIF(eventSpeakers.sortOrder,''), ?), UPPER(COALESCE(NULLIF(eventSpeakers.role,''), ?)), speakers.sortText", 
            		new String [] {speakerLabel, event.serverId, Integer.toString(Integer.MAX_VALUE), speakerLabel});

        	Map<String, String> speakerDetailText = null;
            
            if (speakersCursor.getCount() > 0) {

                hasSpeakers = true;
                
                if (speakersCursor.getCount() > 1) {
                    tpl.assign("TEXT", SyncEngine.localizeString(context, "Speakers", "Speakers", CAPTION_CONTEXT));
                } else {
                    tpl.assign("TEXT", SyncEngine.localizeString(context, "Speaker", "Speaker", CAPTION_CONTEXT));
                }
                tpl.parse("main.content.section.item.heading");
                
                // Per-speaker detail text for this event, keyed by speaker id. It is only fetched
                // when speakers exist, which is also the only case in which the loop below runs.
                speakerDetailText = SpeakerDataSource.getEventSpeakersDetailText(context, event.serverId);
            }

			while(speakersCursor.moveToNext()) {
				try {
					SpeakerItem speakerItem = new SpeakerItem(speakersCursor);

                    // A locally cached image is preferred. When none exists, caching is requested
                    // and the remote URL is shown in the meantime.
                    Uri imageUri = null;
					if (speakerItem.imageUrl != null) {
						imageUri = ImageCaching.localURLForURL(context, speakerItem.imageUrl, false);
						
						if (imageUri == null) {
							ImageCaching.cacheURL(context, speakerItem.imageUrl, null);
							imageUri = Uri.parse(speakerItem.imageUrl);
						}
					}
					
					if (imageUri != null) {
						tpl.assign("THUMBURL", imageUri.toString());
						tpl.parse("main.content.section.item.list.list_item.thumbnail");
					}
                    
                    tpl.assign("LINEONE", speakerItem.role);
                    tpl.parse("main.content.section.item.list.list_item.lineone");
                    tpl.assign("LINETWO", speakerItem.name);
                    tpl.parse("main.content.section.item.list.list_item.linetwo");
                    
                    // Event-specific detail text takes priority over the company; a blank company
                    // produces no third line.
                    if( speakerDetailText.containsKey(speakerItem.id) ){
						tpl.assign("LINETHREE", speakerDetailText.get(speakerItem.id));
					    tpl.parse("main.content.section.item.list.list_item.linethree");
                 	
                    } else {
                      	if ((speakerItem.company != null) && (speakerItem.company.length() > 0)) {  // don't display this if empty
                      		tpl.assign("LINETHREE", speakerItem.company);
                     		tpl.parse("main.content.section.item.list.list_item.linethree");
                     	}
                    }
                    
                    tpl.assign("ITEMURL", "speaker://" + speakerItem.id);
                    tpl.parse("main.content.section.item.list.list_item");
				} catch (Exception e) {
					e.printStackTrace();
                    FMApplication.handleSilentException(e);
				}   
			}

        	// If we are actually assigning at least one speaker, then parse the item out of the view.
			if(hasSpeakers) {
	            // The accordion list class and the section wrapping apply only when there was at
	            // least one speaker.
	            tpl.assign("LISTCLASS", "btn_list-accordion");
	            tpl.parse("main.content.section.item.list");
	            tpl.parse("main.content.section.item");

		        tpl.assign("SECTIONCLASS", "section-about");
	        	tpl.assign("SECTIONHEADERCLASS", "");
	        	tpl.parse("main.content.section");
			}

        } catch (Exception e) {
        	e.printStackTrace();
            FMApplication.handleSilentException(e);
        }  		
	}
	
	/**
	 * Collects the event's listed abstracts into SessionAbstract objects and sorts them. Each is
	 * then rendered as a disclosed link, with a bookmark toggle when bookmark buttons are enabled.
	 */
	private void parseAbstracts(Template tpl, Event event) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE ABSTRACTS
        // Also need to set up bookmarks
        //////////////////////////////////////////////////////////////////////////////
				
        List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();
        
		try {
			ShowDatabase database = FMDatabase.getDatabase(context);
			// Abstracts are excluded only when embargoType is all and isEmbargoed is 1. Other
			// embargoed abstracts are listed, with their embargo date and type read into the
			// object.
			QueryResults cursor = database.rawQuery("SELECT abstracts.serverId, abstracts.name, eventAbstracts.number, embargoDate, abstracts.sortText, embargoType " +
					 " FROM abstracts INNER JOIN eventAbstracts ON abstractId = abstracts.serverId WHERE eventId = ? AND eventAbstracts.deleted <> 1 AND NOT (abstracts.embargoType = 'all' AND abstracts.isEmbargoed == 1)" + 
					 " ORDER BY coalesce(upper(abstracts.sortText), upper(eventAbstracts.number), upper(name))", new String[] { event.serverId });

			List<String> bookmarkedAbstractIds = UserDatabase.getBookmarkedAbstractIds(context);
	        // sortBookmarksFirst is a static field, so the value set here applies class-wide
	        // before the sort below, not just to this list.
	        SessionAbstract.sortBookmarksFirst = SyncEngine.isFeatureEnabled(context, "abstractsSortBookmarksFirst", true);
			
			while(cursor.moveToNext()) {
				SessionAbstract sa = new SessionAbstract();
				
				sa.serverId = cursor.getString(0);
				
				if (!cursor.isNull(3)) {
					try {
						// embargoDate is stored in seconds and converted to milliseconds; for
						// example, 1000 becomes 1,000,000 ms.
						sa.embargoDate = new Date(cursor.getLong(3) * 1000); 
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				sa.embargoType = cursor.getString(5);

	            // With a non-blank number, the label and sort key become 'number. name' and
	            // 'number. sortText'; for example, number 12 and name Foo give '12. Foo'.
	            // Otherwise the plain name and sortText are used.
	            if (!cursor.isNull(2) && (cursor.getString(2).trim().length() > 0)) {
					sa.displayText = cursor.getString(2) + ". " + cursor.getString(1);
	            } else {
					sa.displayText = cursor.getString(1);				
	            }

				if (!cursor.isNull(2) && (cursor.getString(2).trim().length() > 0)) {
					sa.sortText = cursor.getString(2) + ". " + cursor.getString(4);
	            } else {
					sa.sortText = cursor.getString(4);				
	            }
				sa.bookmarked = bookmarkedAbstractIds.contains(sa.serverId);
				abstracts.add(sa);
			}
			
			if (abstracts.size() > 0) {
				Collections.sort(abstracts, new EventAbstractComparator(context));
			}

		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
		
		try {
			boolean showAbstracts = false;
			boolean showBookmarkButtons = true;
			
			if (!abstracts.isEmpty()) {
				showAbstracts = true;
				// Bookmark toggles default to shown, but the setting is only checked when
				// abstracts exist, which is the only case that reaches the loop.
				showBookmarkButtons = AbstractAction.showBookmarkAbstractsButton(context);
	            tpl.assign("TEXT", SyncEngine.localizeString(context, "Abstracts", "Abstracts", CAPTION_CONTEXT));
		        tpl.parse("main.content.section.item.heading");
	        }
			
			for (SessionAbstract sa : abstracts) {
                if (showBookmarkButtons) {
                    tpl.assign("OBJECTID", sa.serverId);
                    tpl.assign("FAVSELECTED", (sa.bookmarked ? "selected" : ""));
            		tpl.assign("OBJECTFAVURL", BOOKMARK_ABSTRACT + "://" + sa.serverId);
            		tpl.parse("main.content.section.item.fav_link.favorite");
            	}                	
        		tpl.assign("BTNCLASS", "disclosed");
        		tpl.assign("BTNURL", "abstract://" + sa.serverId);
                tpl.assign("BTNTEXT", sa.displayText);
                tpl.parse("main.content.section.item.fav_link");
        		tpl.parse("main.content.section.item");
			}

            if (showAbstracts) {
	            tpl.parse("main.content.section");
	            tpl.assign("SECTIONHEADERCLASS", "");
            }
            
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}

        //////////////////////////////////////////////////////////////////////////////
        // END ABSTRACTS
        //////////////////////////////////////////////////////////////////////////////
	}
	
	/**
	 * Groups the event's tracks by type, each group under its own pluralized heading. Types that
	 * are null, empty or 'track' in any letter case form one generic group. For example, rows
	 * typed null and then 'track' share a single heading, while a following 'Topic' row closes
	 * that section and starts a new one.
	 */
	private void parseTracks(Template tpl, Event event) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE TRACKS
        //////////////////////////////////////////////////////////////////////////////
        
        String trackTitle;
        String lastType = null;
        String rawType = null;
        String trackType = null;
        ShowDatabase db = FMDatabase.getDatabase(context);
        // Ordering by upper(trackType) keeps rows of one type adjacent, which the grouping below
        // relies on.
        QueryResults cursor = db.rawQuery("SELECT tracks.title as name, tracks.serverId as _id, tracks.trackType " +
                "FROM tracks INNER JOIN eventTracks on eventTracks.trackId = tracks.serverId WHERE eventTracks.eventId = ? AND eventTracks.deleted <> 1 " +
                "ORDER BY upper(tracks.trackType), tracks.sortText, upper(tracks.title)", new String[] { event.serverId });

        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()){
            	boolean lastWasGenericTrack = lastType == null ? false : lastType.equalsIgnoreCase("track");
            	boolean isGenericTrack = false;
            	if(((cursor.isNull(2)) || (cursor.getString(2).length() == 0)) || (cursor.getString(2).equalsIgnoreCase("track"))){
            		isGenericTrack = true;
            	}
            	
            	// A new group starts on the first row, when switching between generic and typed
            	// tracks, or when the typed name changes. The previous group's section is closed
            	// first.
            	if(lastType == null || (lastWasGenericTrack != isGenericTrack) || (!isGenericTrack && !lastType.equals(cursor.getString(2)))) {
                	if(lastType != null) {
                        tpl.assign("SECTIONCLASS", "section-about");
            			tpl.assign("SECTIONHEADERCLASS", "");
        	            tpl.parse("main.content.section");
                	}
                	
                	lastType = cursor.getString(2);
                	if(lastType == null || lastType.length() == 0) {
                		lastType = "Track";
                	}
                	rawType = Translation.getTrackTypeTranslation(context, lastType);
                    // The heading key is the translated type with an s appended; for example, a
                    // type translated as Topic gives the key Topics.
                    trackType = SyncEngine.localizeString(context, rawType + "s", rawType + "s", CAPTION_CONTEXT);

                    tpl.assign("TEXT", trackType);
                    tpl.parse("main.content.section.item.heading");
                	tpl.parse("main.content.section.item");
            	}
            	tpl.assign("BTNCLASS", "");
                trackTitle = Translation.getTranslation(context, "title", cursor.getString(0), language, cursor.getString(1));
                tpl.assign("BTNTEXT", trackTitle);

                // Each track links to the events list filtered by that track and, when the event
                // has a type, also by the URL-encoded type.
                String url = SyncEngine.urlscheme(context) + "://events?track=" + cursor.getString(1);
                if (event.type != null && event.type.length() > 0){
                	url += "&type=" + Uri.encode(event.type);
                }
                tpl.assign("BTNURL", url);
                tpl.parse("main.content.section.item.link");
            	tpl.parse("main.content.section.item");
            }
           
            // Closes the last group's section after the loop.
            tpl.assign("SECTIONCLASS", "section-about");
			tpl.assign("SECTIONHEADERCLASS", "");
            tpl.parse("main.content.section");
            tpl.assign("SECTIONHEADERCLASS", "");
        }
        
        //////////////////////////////////////////////////////////////////////////////
        // END TRACKS
        //////////////////////////////////////////////////////////////////////////////
	}
	
	/**
	 * Shows a single exhibitor link when exhibitorId resolves to an exhibitor; an unknown id
	 * produces nothing.
	 */
	private void parseExhibitors(Template tpl, Event event) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE EXHIBITORS
        //////////////////////////////////////////////////////////////////////////////
		
		try {
			if(event.exhibitorId != null) {
				Exhibitor exhibitor = CoreAppsDatabase.getInstance(context).load(Exhibitor.class, "serverId = ?", new String[] { event.exhibitorId });
				if(exhibitor != null){
					tpl.assign("TEXT", SyncEngine.localizeString(context, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
	                tpl.parse("main.content.section.item.heading");
	                
	        		tpl.assign("BTNCLASS", "disclosed");
	        		tpl.assign("BTNURL", SyncEngine.urlscheme(context) + "://exhibitors?exhibitor=" + exhibitor.serverId);
	                tpl.assign("BTNTEXT", Translation.getTranslation(context, "name", exhibitor.name, language, exhibitor.serverId));
	                tpl.parse("main.content.section.item.link");
	        		tpl.parse("main.content.section.item");
	                tpl.parse("main.content.section");
	                tpl.assign("SECTIONHEADERCLASS", "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
        
        //////////////////////////////////////////////////////////////////////////////
        // END EXHIBITORS
        //////////////////////////////////////////////////////////////////////////////
	}
	
	/**
	 * Lists the event's handouts that fall within their hold/remove window as an accordion under a
	 * Resources heading.
	 */
	private void parseResources(Template tpl, Event event) {
        //////////////////////////////////////////////////////////////////////////////
        // MAKE RESOURCES
        //////////////////////////////////////////////////////////////////////////////
		
		try {
			//handouts
            CoreAppsDatabase cadb = CoreAppsDatabase.getInstance(context);
            
    		// Times are compared in seconds. A handout shows when holdUntil is null or before now,
    		// and removeAfter is null or after now. For example, with now at T, a holdUntil of
    		// T+60 keeps it hidden for one more minute.
    		List<Handout> handouts = cadb.query(Handout.class,
    				"assignedId = ? AND assignedType = 'event' AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) AND deleted <> 1",
    				new String[] { event.serverId, Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000) },
    				null, "sortText, title COLLATE NOCASE");
    		
    		if (handouts.size() > 0) {
    			tpl.assign("BTNCLASS", "");
    			tpl.assign("SECTIONID", "resources");
	    		tpl.assign("TEXT", SyncEngine.localizeString(context, "Resources", "Resources", CAPTION_CONTEXT));
		        tpl.parse("main.content.section.item.heading");
	    		tpl.parse("main.content.section.item");
	    		
	    		String title = "Handouts";
	    		// The title key is singular for exactly one handout, and the count is appended,
	    		// e.g. Handouts (3).
	    		if (handouts.size() == 1) {
	    			title = "Handout";
	    		}
	        	tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(context, title, title, CAPTION_CONTEXT) + " (" + handouts.size() + ")");
	        	// IID ties the accordion button to the list items, which are given the same
	        	// handouts id in the loop.
	        	tpl.assign("IID", "handouts");
	        	tpl.parse("main.content.section.item.list_accordion_button");
	        	tpl.assign("LISTCLASS", "btn_list-accordion");
	        	tpl.assign("IID", "");
    			
	        	Cursor cursor = null;
    			for (Handout hand : handouts) {
                	tpl.assign("IID","handouts");
                	
                	tpl.assign("LINEONE", hand.title);
                	
                	// Any userDownloads row for the handout id, whatever its completed value,
                	// gives the disclosed class; otherwise the download class is used.
                	cursor = UserDatabase.getDatabase(context).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{hand.serverId});
                	if (cursor.moveToFirst()) {
                    	tpl.assign("BTNCLASS", "disclosed");
                	} else {
                    	tpl.assign("BTNCLASS", "download");
                	}
	            	// A new user-database cursor is opened for each handout, so each one is closed
	            	// within the same iteration.
	            	cursor.close();
	                tpl.assign("ITEMID", hand.serverId);
	            	tpl.assign("ITEMURL", SyncEngine.urlscheme(context) + "://handout?type=event&id=" + hand.serverId);
                    tpl.parse("main.content.section.item.list.list_item.lineone");

        			// Adds the note adornment for handouts the user has notes on.
        			if(UserDatabase.getHandoutIdsWithNotes(context, "event").contains(hand.serverId))  {
        				tpl.parse("main.content.section.item.list.list_item.adornments.notes");
        				tpl.parse("main.content.section.item.list.list_item.adornments");
        			}
                	
                	tpl.parse("main.content.section.item.list.list_item");
    			}
            	
            	tpl.parse("main.content.section.item.list");
            	tpl.parse("main.content.section.item");
	    		
	    		tpl.assign("SECTIONCLASS", "section-about");
	    		tpl.assign("SECTIONHEADERCLASS", "");
	            tpl.parse("main.content.section");
	            tpl.assign("SECTIONHEADERCLASS", "");
	            // SECTIONID is cleared after closing the section so the resources id does not
	            // reach later sections.
	            tpl.assign("SECTIONID", "");
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        //////////////////////////////////////////////////////////////////////////////
        // END RESOURCES
        //////////////////////////////////////////////////////////////////////////////
	}
	
	
	/**
	 * Returns ids of child events that have at least one handout inside its hold/remove window. An
	 * id can appear once per matching handout, which does not affect the contains checks in
	 * parseSubsessions. On failure, whatever was collected so far is returned.
	 */
	private List<String> subsessionsWithHandouts(Context context, String parentId){
		List<String> subIds = new ArrayList<String>();
		try {
			ShowDatabase database = FMDatabase.getDatabase(context);
			QueryResults cursor = database.rawQuery("SELECT events.serverId FROM events " +
							" INNER JOIN handouts ON events.serverId = handouts.assignedId " +
							" WHERE events.parentId = ? " + 
							" AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?) " +
							" AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)",
							new String[] { parentId, Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000) });
			
			while (cursor.moveToNext()) {
				subIds.add(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
		return subIds;
	}
	
	/**
	 * Returns ids of child events the user has linked notes to, found by filtering the children
	 * against every note-linked id.
	 */
	private List<String> subsessionsWithNotes(Context context, String parentId){
		List<String> subIds = new ArrayList<String>();
		try {
			List<String> notes = UserDatabase.fetchAllNoteLinkedIds(context, false);
			ShowDatabase database = FMDatabase.getDatabase(context);
			QueryResults cursor = database.rawQuery("SELECT serverId FROM events WHERE parentId = ? ORDER BY date, sortText, upper(title) ASC", new String[] { parentId });
			
			while (cursor.moveToNext()) {
				if (notes.contains(cursor.getString(0))) {
					subIds.add(cursor.getString(0));
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
		return subIds;
	}
		
	/**
	 * Returns ids of child events whose ratable attribute equals 'false' in any letter case; a
	 * missing or other value leaves the child ratable.
	 */
	private List<String> unratableSubsessions(String eventId) {
		List<String> subIds = new ArrayList<String>();
		try {
			ShowDatabase database = FMDatabase.getDatabase(context);
			QueryResults cursor = database.rawQuery("SELECT oa.objectId, oa.value " +
					" FROM objectAttributes oa LEFT JOIN events e ON oa.objectId = e.serverId" +
					" WHERE lower(oa.name) = 'ratable' AND oa.objectType = 'event' AND e.parentId = ?", new String[] { eventId });
			
			while (cursor.moveToNext()) {
				String value = cursor.getString(1);
				String objectId = cursor.getString(0);
				
				if(value != null && value.equalsIgnoreCase("false")) {
					subIds.add(objectId);
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
		return subIds;

	}
	
	/**
	 * Builds the extra Info buttons in a fixed order: ARS when enableARS is set, the big rate
	 * button when sessionsShowBigRateButton and canRateSession both allow it, then buttons from
	 * the event's JSON 'buttons' attribute. Both flags come from getSidebar.
	 */
	private ArrayList<ArbitraryButton> getArbitraryButtons(Event event) { 
		ShowDatabase db = FMDatabase.getDatabase(context);

		
		// Only the first matching 'buttons' attribute with visible equal to 0 is read.
		QueryResults btnsRs = db.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND name = 'buttons' AND visible = 0",
				new String[] { event.serverId });
		
		ArrayList<ArbitraryButton> buttons = new ArrayList<ArbitraryButton>();
		
		if (enableARS) {
	    	ArbitraryButton button = new ArbitraryButton();
			button.label = SyncEngine.localizeString(context,
                    "Audience Response System", "Audience Response System", "Events");
			button.css_class = "ars-btn";
			button.target = SyncEngine.urlscheme(context) + "://ars?session=" + event.serverId;
			buttons.add(button);
		}
		
		if(SyncEngine.isFeatureEnabled(context, "sessionsShowBigRateButton", true) && canRateSession) {
	    	ArbitraryButton button = new ArbitraryButton();
			button.label = SyncEngine.localizeString(context,
                    "sidebarRateEvent", "Rate Event", "Events");
			button.css_class = "rating-btn";
			// The rate target uses surveyEventId, so in session-level mode it points at the
			// parent; bigButton=true is added to the link.
			button.target = SyncEngine.urlscheme(context) + "://rateSession?session=" + surveyEventId + "&bigButton=true";
			buttons.add(button);
		}
		
		if (btnsRs.moveToFirst()) {
			try {
		        JSONArray bts = new JSONArray(btnsRs.getString(0));
		        for (int i = 0; i < bts.length(); i++) {
		        	JSONObject b = bts.getJSONObject(i);
		        	if (b != null) {
		        		ArbitraryButton button = new ArbitraryButton();
		        		button.label = b.optString("label");
		        		button.icon = b.optString("icon");
		        		button.css_class = b.optString("css_class");
		        		
		        		String target = b.optString("target");
		        		if (target != null) {
		        			// Targets without :// and not starting with mailto: get the app
		        			// abbreviation as their scheme, and every target then gets the suffix.
		        			// For example, a target of agenda becomes
		        			// <abbreviation>://agenda/arbitrarybutton.
		        			if (!target.contains("://") && !target.startsWith("mailto:")) {
		        				target = SyncEngine.abbreviation(context) + "://" + target;
		        			}
		        			
		        			button.target = target + ARBITRARY_BUTTON_APPEND;
		        		}
		        		
		        		if (button.target == null) {
		        			button.target = "#";
		        		}
		        		
		        		buttons.add(button);
		        	}
		        }
			} catch (Exception e) {
				// Malformed JSON stops the loop, but the buttons already added, including the ARS
				// and rate buttons, are still returned.
				e.printStackTrace();
			}
		}
		
		return buttons;
	}
	
	/**
	 * Renders a Custom section from the raw HTML in the object's contents, after localization and
	 * resource and variable substitution. Section class, header class, tab name and id are taken
	 * from the object, and missing keys become empty strings. parseCustomDetail blanks these
	 * variables again afterwards.
	 */
	private void parseCustomSection(Template tpl, JSONObject curObject) {
		if(curObject == null) {
			return;
		}
		
		String html = curObject.optString("contents");
		
		html = SyncEngine.localizeTemplate(context, html, CAPTION_CONTEXT);
		html = FMTemplateTheme.replaceResourceAndVariables(context,
				html, null);
		
		tpl.assign("HTML", html);
	
		tpl.assign("SECTIONCLASS", curObject.optString("sectionClass"));
		tpl.assign("SECTIONHEADERCLASS", curObject.optString("sectionHeaderClass"));
		tpl.assign("TABNAME", curObject.optString("tabName"));
		tpl.assign("SECTIONID", curObject.optString("sectionId"));
		tpl.parse("main.content.section.item.raw");
        tpl.parse("main.content.section.item");
        tpl.parse("main.content.section");
	}

}
