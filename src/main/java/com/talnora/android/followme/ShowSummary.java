/*
 * Builds an email summary of a user's activity at a show by filling a shared Template with notes,
 * exhibitor and product bookmarks, visits, session bookmarks, meetings and downloads, then hands
 * the rendered text and any saved slide images to an email intent. Each parse method reads user
 * tables and show tables, assigns template variables and parses named blocks from the innermost
 * (such as 'main.group.note.note_regular') outward to 'main.group'. The caller supplies the
 * Template and the attachment list, and every section writes into them. Two AsyncTasks drive the
 * flow: one renders every section for the current show, the other renders only notes for the
 * current show and each other installed show. Both first check for an email client through
 * canEmailSummary, and both show a cancelable progress dialog while they render in the background.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.SlideAnnotation;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.library.R;

/**
 * Holds only static helpers and two nested tasks, with no instance state, so each parse call
 * depends only on its arguments and the databases it reads.
 */
public class ShowSummary {
	/**
	 * Passed as the translation context for the note section captions, and also as the second
	 * argument when the notes-only task loads its template.
	 */
	final static String NOTES_CAPTION_CONTEXT = "Notes";
	
	/**
	 * Treats the existence of any handler for the VIEW action as the test for a usable email
	 * client. When showWarning is true and none is found, it also shows an alert. The result is
	 * returned either way, so one call both gates the work and warns the user.
	 */
	public static boolean canEmailSummary(Context context, boolean showWarning) {
		boolean canEmail = FMApplication.isIntentAvailable(context, "android.intent.action.VIEW");

		if (showWarning && ! canEmail) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(SyncEngine.localizeString(context, "Email Account Needed"));
			builder.setMessage(SyncEngine.localizeString(context, "You need an email account configured on your device to email your show summary."));
			// The listener is empty because pressing the button already dismisses an AlertDialog.
			builder.setPositiveButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				
			});
			// The back button can also dismiss the warning.
			builder.setCancelable(true);
			
			builder.show();
		}
		return canEmail;
	}
	
	// Add notes strings + images 
	static void parseNotes(Context context, ShowDatabase database, SQLiteDatabase userDatabase, Template template, String pageString, List<File> attachments) {
		// Renders four note sources in a fixed order: free-form user notes, map notes grouped by
		// place, handout pages that are bookmarked or annotated, and presentation slide notes.
		// Slide images that need rendering are written to JPEG files and appended to attachments.
		// The cursors are declared outside the try so the finally block can close them even when a
		// query or render step throws. Any exception only prints a stack trace, and whatever was
		// already parsed stays in the template.
		Cursor noteCursor = null;
		Cursor placeCursor = null;
		
		try {
			noteCursor = userDatabase.rawQuery("SELECT linkedName, notes, noteType, linkedId " +
						"FROM userNotes", null);
	
			placeCursor = userDatabase.rawQuery("SELECT userMapNotes.placeId From userMapNotes " +
					"GROUP BY userMapNotes.placeId", null);
	
			// Records whether the group header was written, so the closing 'main.group' parse at
			// the end happens only when a header was opened.
			boolean started = false;
			
			List<PDFViewer.HandoutWrapper> handoutsWithBookmarksOrNotes = UserDatabase.getHandoutsWithBookmarksOrNotes(context, userDatabase);
			Map<String, UserDatabase.PresentationNote> presentationNotes = UserDatabase.getAllPresentationNotes(context);
	
			// The header is written if any of the four sources has something. When all four are
			// empty, the notes section writes nothing at all.
			if (noteCursor.getCount() > 0 || placeCursor.getCount() > 0 || !handoutsWithBookmarksOrNotes.isEmpty() || !presentationNotes.isEmpty()) {
				started = true;

				template.assign("TITLE", SyncEngine.localizeString(context, "Show Notes"));
				template.parse("main.group.header");
			}
	
			while (noteCursor.moveToNext()) {
				String noteHeader;
				// A null linkedName stays null, so the generic branch below can leave out the
				// title block.
				if (noteCursor.isNull(0)) {
					noteHeader = null;
				} else {
					noteHeader = noteCursor.getString(0);
				}
				String noteText = noteCursor.getString(1);
				// Capitalizes the first letter of noteType before localizing, so a type of
				// 'meeting' is looked up as 'Meeting'.
				String noteSubheader = SyncEngine.localizeString(context, noteCursor.getString(2).substring(0, 1).toUpperCase() + noteCursor.getString(2).substring(1));
	
	
				// Notes with null or empty text are skipped entirely, titles included.
				if (noteCursor.getString(1) != null && noteCursor.getString(1).length() > 0) {
	
					// A meeting note is shown only if its meeting can be found. The meetings table
					// is checked first, and the note is dropped if that row is hidden. Only when
					// no row exists there does the code fall back to userMeetingObjects, matching
					// the linked id against either serverId or clientId.
					if (noteCursor.getString(2).equals("meeting")) {
						Cursor cursor = null;
						
						try {
							cursor = userDatabase.rawQuery("SELECT hidden FROM meetings WHERE serverId = ?", new String[]{noteCursor.getString(3)});

							if (cursor.moveToFirst()) {
								// A hidden value of 1 suppresses the note, and any other value
								// lets it through.
								if (cursor.getInt(0) != 1) {
									template.assign("NOTETITLE", noteHeader);
									template.parse("main.group.note.note_regular.header");
			
									template.assign("NOTESUBTITLE", noteSubheader);
									template.parse("main.group.note.note_regular.subtitle");
			
									template.assign("TEXT", noteText.replaceAll("\\n", "<br>"));
									template.parse("main.group.note.note_regular");
			
									template.parse("main.group.note");									
								}
							} else {
									// The first cursor is closed before the variable is
									// reassigned, because the finally block can only close
									// whichever cursor the variable holds last.
									cursor.close();
									cursor = userDatabase.rawQuery("SELECT rowid FROM userMeetingObjects WHERE serverId = ? OR clientId = ? LIMIT 1", new String[]{noteCursor.getString(3), noteCursor.getString(3)});
									if (cursor.moveToFirst()) {
			
									template.assign("NOTETITLE", noteHeader);
									template.parse("main.group.note.note_regular.header");
			
									template.assign("NOTESUBTITLE", noteSubheader);
									template.parse("main.group.note.note_regular.subtitle");
			
									template.assign("TEXT", noteText.replaceAll("\\n", "<br>"));
									template.parse("main.group.note.note_regular");
			
									template.parse("main.group.note");									
								}
							}

						} catch (Exception ex) {
							// A failure on one meeting note is reported and swallowed, so the loop
							// moves on to the next note.
							ex.printStackTrace();
							FMApplication.handleSilentException(ex);
						} finally {
							if (cursor != null && ! cursor.isClosed()) {
								cursor.close();
							}
						}
					} else {
						// For notes that are not meeting notes, the title block is written only
						// when linkedName is present.
						if (noteHeader != null) {
							template.assign("NOTETITLE", noteHeader);
							template.parse("main.group.note.note_regular.header");
						}
	
						if (noteSubheader != null) {
							template.assign("NOTESUBTITLE", noteSubheader);
							template.parse("main.group.note.note_regular.subtitle");
						}
	
						// Newlines become <br> so that multi-line notes keep their line breaks in
						// the rendered markup.
						template.assign("TEXT", noteText.replaceAll("\\n", "<br>"));
						template.parse("main.group.note.note_regular");
	
						template.parse("main.group.note");
					}
				}
			}
	
			// Each distinct placeId that has map notes becomes one section whose pages are that
			// place's note texts. A place whose notes cursor comes back empty produces nothing.
			while (placeCursor.moveToNext()) {
				Place place = PlaceConveniences.getPlaceMatching(context, "serverId = ?", new String[] {
					placeCursor.getString(0)
				});
				
				Cursor mapNoteCursor = null;
				mapNoteCursor = PlaceConveniences.getMapNotesCursor(context, place);
	
				if (mapNoteCursor.getCount() > 0) {
					template.assign("SECTIONHEADER", place.name);
					template.parse("main.group.note.note_section.header");
					String sectionTitle = SyncEngine.localizeString(context, "Map", "Map", NOTES_CAPTION_CONTEXT);
	
					template.assign("SECTIONSUBTITLE", sectionTitle);
					template.parse("main.group.note.note_section.subtitle");
	
					while (mapNoteCursor.moveToNext()) {
						// Column 0 of the map-notes cursor supplies the note text, with newlines
						// converted the same way as for other notes.
						template.assign("TEXT", mapNoteCursor.getString(0).replaceAll("\\n", "<br>"));
						template.parse("main.group.note.note_section.pages.note_page");
					}
					template.parse("main.group.note.note_section.pages");
					template.parse("main.group.note.note_section");
	
					template.parse("main.group.note");
				}
			}
	
			// A handout's name comes from the show database. When it is no longer listed there,
			// the name falls back to the one stored with the user's notes. The pages and owning
			// name are loaded before the section header is written.
			for (PDFViewer.HandoutWrapper handout : handoutsWithBookmarksOrNotes) {
				handout.name = UserDatabase.getHandoutName(context, handout.handoutId, handout.type, database);
				if (handout.name == null) {
					handout.name = UserDatabase.getHandoutNameFromNotes(context, handout.handoutId, handout.type);
				}
	
				handout.handoutPages = UserDatabase.getHandoutPages(handout, userDatabase);
				handout.owningName = PDFViewer.getHandoutOwningName(context, handout);
	
				template.assign("SECTIONHEADER", handout.name);
				template.parse("main.group.note.note_section.header");
	
				String sectionTitle;
	
				// Only the exact type 'document' gets the Document caption, and every other type
				// is captioned Handout.
				if (handout.type.equals("document")) {
					sectionTitle = SyncEngine.localizeString(context, "Document", "Document", NOTES_CAPTION_CONTEXT);
				} else {
					sectionTitle = SyncEngine.localizeString(context, "Handout", "Handout", NOTES_CAPTION_CONTEXT);
				}				
	
				template.assign("TITLE", handout.name);
				
				// With an owning name, the subtitle joins that name and the caption, for example
				// 'Opening Talk - Handout'. Without one, the caption stands alone.
				if (handout.owningName != null) {
					template.assign("SECTIONSUBTITLE", handout.owningName + " - " + sectionTitle);
					template.parse("main.group.note.note_section.subtitle");		
				} else {
					template.assign("SECTIONSUBTITLE", sectionTitle);
					template.parse("main.group.note.note_section.subtitle");
				}
	
				for (int i = 0; i < handout.handoutPages.size(); i++) {
					PDFViewer.HandoutPage page = handout.handoutPages.get(i);
					
					boolean bookmarked = page.bookmarked;
					boolean hasNote = page.noteText != null;
	
					// Pages that are neither bookmarked nor annotated are left out. The section
					// header and subtitle were already written above, so a handout still gets its
					// section.
					if (bookmarked || hasNote) {
						template.assign("IMAGEURL", page.url);
						
						// pageNumber is zero-based, so page 0 of a handout named 'Guide' with
						// pageString 'page' is labelled 'Guide page 1'.
						String handoutPageName = handout.name + " " + pageString + " " + (page.pageNumber + 1);
						template.assign("IMAGELINKTEXT", handoutPageName);
						template.parse("main.group.note.note_section.pages.note_page.imagelink");
	
						if (hasNote) {
							template.assign("TEXT", page.noteText.replaceAll("\\n", "<br>"));
						} else {
							// Bookmark-only pages get an explicit empty TEXT value, so each page's
							// note text is set for that page alone.
							template.assign("TEXT", "");
						}
						template.parse("main.group.note.note_section.pages.note_page");
					}
				}
		
				template.parse("main.group.note.note_section.pages");
				template.parse("main.group.note.note_section");
	
				template.parse("main.group.note");
			}
			
			// Presentation notes are resolved in three batched lookups: slides by note key, then
			// the presentations of those slides, then the events of those presentations. Each
			// lookup uses an IN clause with one placeholder per id.
			if (! presentationNotes.isEmpty()) {
				Set<String> ids = presentationNotes.keySet();
				int size = ids.size();
				String placeholders = QueryBuilder.createQueryPlaceholders(size);
				String[] args = ids.toArray(new String[size]);
				
				// Ordering by presentationId and then slideNumber keeps each presentation's slides
				// together. The loop below relies on this to open a new section only when the
				// presentation changes.
				List<PresentationSlide> slides = CoreAppsDatabase.getInstance(context).rawQuery(PresentationSlide.class, "SELECT * FROM presentationSlides WHERE serverId IN (" + placeholders + ") ORDER BY presentationId, slideNumber", args);
				List<String> presentationIds = new ArrayList<String>();
				
				// LinkedHashMap keeps the query's slide order when keySet is iterated later.
				Map<String, PresentationSlide> slideMap = new LinkedHashMap<String, PresentationSlide>();
				
				for (PresentationSlide slide : slides) {
					slideMap.put(slide.serverId, slide);
					
					// Each presentationId is kept once, in first-seen order, to build the next IN
					// clause.
					if (! presentationIds.contains(slide.presentationId)) {
						presentationIds.add(slide.presentationId);
					}
				}
				
				size = presentationIds.size();
				placeholders = QueryBuilder.createQueryPlaceholders(size);
				args = presentationIds.toArray(new String[size]);				
				
				Map<String, Presentation> presentationsMap = new LinkedHashMap<String, Presentation>();				
				List<Presentation> presentationsList = CoreAppsDatabase.getInstance(context).rawQuery(Presentation.class, "SELECT * FROM presentations WHERE serverId IN (" + placeholders + ")", args);
				
				List<String> eventIds = new ArrayList<String>();
				
				for (Presentation presentation : presentationsList) {
					presentationsMap.put(presentation.serverId, presentation);
					
					// Presentations without an eventId add nothing to the event lookup.
					if (presentation.eventId != null && ! eventIds.contains(presentation.eventId)) {
						eventIds.add(presentation.eventId);
					}
				}
				
				size = eventIds.size();
				placeholders = QueryBuilder.createQueryPlaceholders(size);
				args = eventIds.toArray(new String[size]);
				
				Map<String, Event> eventsMap = new LinkedHashMap<String, Event>();
				List<Event> eventsList = CoreAppsDatabase.getInstance(context).rawQuery(Event.class, "SELECT * FROM events WHERE serverId IN (" + placeholders + ")", args);
				
				for (Event event : eventsList) {
					eventsMap.put(event.serverId, event);
				}
				
				String currentPresentationId = null;
				
				// The minimum stroke widths for the pen and for the highlighter are computed once,
				// before the slide loop.
				float penMin = Graphics.dpToPx(context, 1f);
				float highlighterMin = Graphics.dpToPx(context, 8f);
				
				// Slides are visited in query order, and a slide whose key has no note entry is
				// skipped.
				for (String slideId : slideMap.keySet()) {
					UserDatabase.PresentationNote note = presentationNotes.get(slideId);
					
					if (note == null) {
						continue;
					}
					
					PresentationSlide slide = slideMap.get(slideId);
					
					Presentation presentation = presentationsMap.get(slide.presentationId);
					
					// When the presentation changes, the open section is closed in the order
					// pages, section, note before the new header is written. Before the first
					// presentation, currentPresentationId is null, so nothing is closed.
					if (! presentation.serverId.equals(currentPresentationId)) {
						// Close out any previous presentation
						if (currentPresentationId != null) {
							template.parse("main.group.note.note_section.pages");
							template.parse("main.group.note.note_section");
							template.parse("main.group.note");
						}
						
						String sectionTitle = presentation.title;
						
						if (presentation.eventId != null) {
							eventsMap.get(presentation.eventId);
						}
						

						template.assign("SECTIONHEADER", sectionTitle);
						template.parse("main.group.note.note_section.header");
						
						// Presentation sections always get an empty subtitle.
						template.assign("SECTIONSUBTITLE", "");
						
						template.parse("main.group.note.note_section.subtitle");
						
						currentPresentationId = presentation.serverId;
					}
					
					String imageUrl = null;
					
					// The image is chosen in one of three ways. A note with a serverUrl links to
					// that URL. A note with annotations has them drawn onto the cached slide
					// image, which is saved as an attachment and gets no link. Otherwise the plain
					// slide image is linked, and it is also saved as an attachment when the slide
					// is a favorite or has note text.
					if (note.serverUrl != null) {
						imageUrl = note.serverUrl;
					} else if (note.annotations != null) {
						List<AnnotatedImageView.Annotation> converted = new ArrayList<AnnotatedImageView.Annotation>();
						
						for (SlideAnnotation annotation : note.annotations) {
							// The yellow pen tool is drawn at highlighter width, and every other
							// tool at pen width.
							float strokeWidth = (annotation.toolType == SlideAnnotation.TOOL_PEN_YELLOW) ? highlighterMin : penMin;
								
							converted.add(PresentationViewer.convertAnnotation(annotation, strokeWidth));
						}
						
						Bitmap originalSlideImage = ImageCaching.imageForURL(context, slide.image, true);
						
						// If the slide image cannot be loaded, the annotated version is left out
						// without a message.
						if (originalSlideImage != null) {
							Bitmap annotatedSlideImage = AnnotatedImageView.renderAnnotations(originalSlideImage, converted);
							// Bitmaps are recycled right after use to free their memory before the
							// next slide is loaded.
							originalSlideImage.recycle();
							
							// File names join the presentation id and slide id, for example
							// 'p1_s7.jpeg'. Annotated slides use note.slideId, while plain slides
							// use slide.serverId.
							File file = Image.saveBitmapAsJpeg(annotatedSlideImage, presentation.serverId + "_" + note.slideId + ".jpeg");
							attachments.add(file);
							annotatedSlideImage.recycle();
						}
					} else {
						imageUrl = slide.image;
						
						if (note.favorite || (note.notes != null && note.notes.length() > 0)){
							Bitmap originalSlideImage = ImageCaching.imageForURL(context, slide.image, true);
							
							if (originalSlideImage != null) {
								File file = Image.saveBitmapAsJpeg(originalSlideImage, presentation.serverId + "_" + slide.serverId + ".jpeg");
								attachments.add(file);
								originalSlideImage.recycle();
								System.gc();
							}
						}
					}
					
					// In the annotated case imageUrl stays null, so no image link is written and
					// the slide appears only as an attachment.
					if (imageUrl != null) {
						template.assign("IMAGEURL", imageUrl);
						template.assign("IMAGELINKTEXT", presentation.title);
						template.parse("main.group.note.note_section.pages.note_page.imagelink");
					}
					
					if (note.notes != null) {
						template.assign("TEXT", note.notes);					
					} else {
						template.assign("TEXT", "");
					}
					
					template.parse("main.group.note.note_section.pages.note_page");
				}
				
				// Closes the section opened for the last presentation reached in the loop.
				template.parse("main.group.note.note_section.pages");
				template.parse("main.group.note.note_section");
	
				template.parse("main.group.note");				
			}
	
			if (started) {
				template.parse("main.group");
			}
	
		} catch (Exception ex) {
			// Any failure ends the notes section early. Output already parsed stays in the
			// template, and the caller carries on with its next section.
			ex.printStackTrace();
		} finally {
			if (noteCursor != null) {
				noteCursor.close();
			}
	
			if (placeCursor != null) {
				placeCursor.close();
			}
		}
	}

	/**
	 * Lists each exhibitor the user bookmarked or visited, with the status 'Bookmarked', 'Visited'
	 * or both. Rows flagged isDeleted = 1 are excluded. If both tables are empty, the method
	 * returns before writing a header, and the finally block still closes both cursors.
	 */
	static void parseExhibitorTags(Context context, ShowDatabase database,
			SQLiteDatabase userDatabase, Template template, String language) {
		Cursor bookmarksCursor = null;
		Cursor visitsCursor = null;
		QueryResults resultCursor = null;

		try {
			bookmarksCursor = userDatabase.rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);

			visitsCursor = userDatabase.rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted = 0 OR isDeleted IS NULL", null);

			if (bookmarksCursor.getCount() < 1 && visitsCursor.getCount() < 1) {
				return;
			}

			template.assign("TITLE", SyncEngine.localizeString(context, "%%Exhibitor%% Bookmarks & Visits"));
			template.parse("main.group.header");

			List<String> bookmarked = new ArrayList<String>();
			List<String> visited = new ArrayList<String>();
			// eitherIds is the union of both lists without duplicates, used for a single IN query
			// over the show's exhibitors.
			List<String> eitherIds = new ArrayList<String>();
			
			while (bookmarksCursor.moveToNext()) {
				String exhibitorId = bookmarksCursor.getString(0);

				bookmarked.add(exhibitorId);

				if (! eitherIds.contains(exhibitorId)) {
					eitherIds.add(exhibitorId);
				}
			}

			while (visitsCursor.moveToNext()) {
				String exhibitorId = visitsCursor.getString(0);

				visited.add(exhibitorId);

				if (! eitherIds.contains(exhibitorId)) {
					eitherIds.add(exhibitorId);
				}
			}
			int size = eitherIds.size();
			
			// Names are sorted by sortText, falling back to the lowercased name when sortText is
			// NULL.
			resultCursor = database.rawQuery("SELECT name, serverId FROM exhibitors WHERE serverId IN (" + QueryBuilder.createQueryPlaceholders(size) + ") ORDER BY coalesce(exhibitors.sortText,lower(exhibitors.name))", eitherIds.toArray(new String[size]));

			Map<String, String> translations = Translation.getAllTranslationsForField(context, "name", "exhibitor", language);
			while (resultCursor.moveToNext()) {
				String status = "";

				String exhibitorId = resultCursor.getString(1);

				if (bookmarked.contains(exhibitorId)) {
					status = SyncEngine.localizeString(context, "Bookmarked");
				}

				if (visited.contains(exhibitorId)) {
					// The comma is added only when 'Bookmarked' was already written, so an
					// exhibitor in both lists reads 'Bookmarked, Visited'.
					String appendValue = (status.length() < 1) ? SyncEngine.localizeString(context, "Visited") : ", " + SyncEngine.localizeString(context, "Visited");
					status += appendValue;
				}
				String exhibitorName = resultCursor.getString(0);
				// A translation keyed by the exhibitor's serverId replaces the stored name.
				if (translations.containsKey(resultCursor.getString(1))) {
					exhibitorName = translations.get(resultCursor.getString(1));
				}

				// Produces lines such as 'Exhibitor Name - Bookmarked, Visited'.
				template.assign("TEXT", exhibitorName + " - " + status);
				template.parse("main.group.note.note_regular");

				template.parse("main.group.note");
			}
			
			template.parse("main.group");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (bookmarksCursor != null) {
				bookmarksCursor.close();
			}

			if (visitsCursor != null) {
				visitsCursor.close();
			}
		}
	}

	/**
	 * Lists the events the user bookmarked, plus the events linked to abstracts the user tagged,
	 * sorted by date and then by title. The group header is parsed only when userScheduleItems has
	 * rows. The method returns without output when neither source yields an event id.
	 */
	static void parseSessionTags(Context context, ShowDatabase database, SQLiteDatabase userDatabase, Template template, String language) {
		Cursor resultCursor = null;
		Cursor abstractTagsCursor = null;
		
		try {
			resultCursor = userDatabase.rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted = 0 OR isDeleted IS NULL", null);

			List<String> eventIds = new ArrayList<String>();
			
			if (resultCursor.getCount() > 0) {
				template.assign("TITLE", SyncEngine.localizeString(context, "%%Event%% Bookmarks"));
				template.parse("main.group.header");

				while (resultCursor.moveToNext()) {
					eventIds.add(resultCursor.getString(0));
				}
			}
			
			// Tagged abstracts are mapped to events through eventAbstracts. Events already in the
			// bookmark list are not added a second time.
			abstractTagsCursor = userDatabase.rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted <> 1", null);
			
			if (abstractTagsCursor.getCount() > 0) {
				List<String> abstractIds = new ArrayList<String>();
				
				while (abstractTagsCursor.moveToNext()) {
					abstractIds.add(abstractTagsCursor.getString(0));
				}
				
				abstractTagsCursor.close();
				
				int size = abstractIds.size();

				String sql = "SELECT events.serverId " +
								"FROM events " +
								"INNER JOIN eventAbstracts " +
									"ON eventAbstracts.eventId = events.serverId " +
								"WHERE eventAbstracts.abstractId IN (" + QueryBuilder.createQueryPlaceholders(size) + ") ";
			
				
				QueryResults abstractEventsCursor = database.rawQuery(sql, abstractIds.toArray(new String[size]));
				
				while (abstractEventsCursor.moveToNext()) {
					if (! eventIds.contains(abstractEventsCursor.getString(0))) {
						eventIds.add(abstractEventsCursor.getString(0));
					}
				}
			}
			if (eventIds.size() < 1) {
				return;
			}
			
			int size = eventIds.size();
			QueryResults sessionCursor = database.rawQuery("SELECT title, serverId, date, onDemand FROM events WHERE serverId IN (" + QueryBuilder.createQueryPlaceholders(size) + ") ORDER BY date, coalesce(sortText, lower(title))", eventIds.toArray(new String[size]));

			SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
			SimpleDateFormat dateFormat = Temporal.getDateFormat(context);
			
			// Both formats use the show's time zone, so the printed times follow the show's zone
			// and not the device's.
			timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
			dateFormat.setTimeZone(FMDatabase.getTimeZone(context));

			String onDemandString = SyncEngine.localizeString(context, "On Demand");
			while (sessionCursor.moveToNext()) {
				
				String translatedEventTitle = Translation.getTranslation(context, "title", sessionCursor.getString(0), language, sessionCursor.getString(1));

				// The date column holds seconds, so it is scaled to the milliseconds that Date
				// expects; for example, 60 becomes 60000.
				Date startDate = new Date(sessionCursor.getLong(2) * 1000);

				String text = translatedEventTitle + " - ";

				// An onDemand value of 1 replaces the date and time with the localized 'On Demand'
				// label. NULL or any other value prints the start date and time.
				if (! sessionCursor.isNull(3) && sessionCursor.getInt(3) == 1) {
					text += onDemandString;
				} else {
					text += dateFormat.format(startDate) + " " + timeFormat.format(startDate);
				}

				template.assign("TEXT", text);
				template.parse("main.group.note.note_regular");

				template.parse("main.group.note");
			}

			template.parse("main.group");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (resultCursor != null) {
				resultCursor.close();
			}
			if (abstractTagsCursor != null) {
				abstractTagsCursor.close();
			}
		}
	}

	static void parseArbitraryMeetingTags(Context context, Template template) {
		try {
			// Lists every meeting returned by MeetingManager with its subject, start date and
			// time, and the names of the participants that have attendee data. An empty list
			// returns before any header is written.
			List<MeetingObject> meetings = MeetingManager.getAllMeetingObjects(context);

			if (meetings.size() < 1) {
				return;
			}

			template.assign("TITLE", SyncEngine.localizeString(context, "Meetings"));
			template.parse("main.group.header");

			SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
			SimpleDateFormat dateFormat = Temporal.getDateFormat(context);
			
			timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
			dateFormat.setTimeZone(FMDatabase.getTimeZone(context));

			for (MeetingObject meeting : meetings) {
				StringBuilder meetingSummaryBuilder = new StringBuilder(meeting.subject);
				
				meetingSummaryBuilder.append(" - " + dateFormat.format(meeting.start) + " " + timeFormat.format(meeting.start));
				if (meeting.participants != null && meeting.participants.size() > 0) {
					// first prevents a leading comma. Participants without attendeeData are
					// skipped without adding a separator, so two named participants produce ' X,
					// Y'.
					boolean first = true;
					for (MeetingParticipant participant : meeting.participants) {
						if (participant.attendeeData == null) {
							continue;
						}
						
						if (first == true) {
							first = false;
						} else {
							meetingSummaryBuilder.append(",");
						}
						
						meetingSummaryBuilder.append(" " + participant.attendeeData.name);
					}
				}
				String text = meetingSummaryBuilder.toString();
								
				template.assign("TEXT", text);
				template.parse("main.group.note.note_regular");

				template.parse("main.group.note");
			}

			template.parse("main.group");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lists bookmarked products by translated name, sorted by sortText or by lowercased name. It
	 * returns with no output when no bookmarks survive the isDeleted filter.
	 */
	static void parseProductTags(Context context, ShowDatabase database,
			SQLiteDatabase userDatabase, Template template, String language) {
		Cursor productBookmarkCursor = null;

		try {
			productBookmarkCursor = userDatabase.rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted = 0 OR isDeleted IS NULL", null);

			if (productBookmarkCursor.getCount() < 1) {
				return;
			}

			template.assign("TITLE", SyncEngine.localizeString(context, "%%Product%% Bookmarks"));
			template.parse("main.group.header");

			List<String> ids = new ArrayList<String>();
			while (productBookmarkCursor.moveToNext()) {
				ids.add(productBookmarkCursor.getString(0));
			}

			int size = ids.size();
			QueryResults productCursor = database.rawQuery("SELECT name, serverId FROM products WHERE serverId IN (" + QueryBuilder.createQueryPlaceholders(size) + ") ORDER BY coalesce(sortText, lower(name))", ids.toArray(new String[size]));

			while (productCursor.moveToNext()) {
				// The translation is looked up for the name field, passing both the stored name
				// and the product's serverId.
				String productName = Translation.getTranslation(context, "name", productCursor.getString(0), language, productCursor.getString(1));

				template.assign("TEXT", productName);
				template.parse("main.group.note.note_regular");

				template.parse("main.group.note");
			}

			template.parse("main.group");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (productBookmarkCursor != null) {
				productBookmarkCursor.close();
			}
		}
	}

	/**
	 * Lists each user download as a title plus a link. The title is resolved by trying, in order,
	 * exhibitor handouts, exhibitor videos, event handouts, product handouts and product videos,
	 * each matched on the owner id and the URL. If none match, it falls back to the download's own
	 * name and URL.
	 */
	static void parseDownloads(Context context, ShowDatabase database,
			SQLiteDatabase userDatabase, Template template) {
		Cursor downloadCursor = null;
		try {
			downloadCursor = userDatabase.rawQuery("SELECT id, owningServerId, url, name FROM userDownloads ORDER BY name", null);

			if (downloadCursor.getCount() < 1) {
				return;
			}

			template.assign("TITLE", SyncEngine.localizeString(context, "Downloads"));
			template.parse("main.group.header");

			while (downloadCursor.moveToNext()) {
				QueryResults handoutCursor = database.rawQuery("SELECT title, url, removeAfter FROM handouts WHERE assignedId = ? AND assignedType = 'exhibitor' AND url = ?", new String[] {
					downloadCursor.getString(1), downloadCursor.getString(2)
				});

				if (handoutCursor.moveToFirst()) {
					// An exhibitor handout with a removeAfter value drops the download entirely,
					// without trying the other lookups.
					if (! handoutCursor.isNull(2)) {
						continue;
					}
					template.assign("NOTETITLE", handoutCursor.getString(0));
					template.parse("main.group.note.note_regular.header");
					// The link text is the URL itself.
					String downloadText = "<a href=\"" + handoutCursor.getString(1) + "\">" + handoutCursor.getString(1) + "</a>";

					template.assign("TEXT", downloadText);
					template.parse("main.group.note.note_regular");

					template.parse("main.group.note");
					// continue skips the event and product lookups once an exhibitor match has
					// been written.
					continue;
				} else {
					QueryResults videoCursor = database.rawQuery("SELECT title, sourceUrl FROM videos WHERE assignedId = ? AND assignedType = 'exhibitor' AND sourceUrl = ?", new String[] {
						downloadCursor.getString(1), downloadCursor.getString(2)
					});

					if (videoCursor.moveToFirst()) {
						template.assign("NOTETITLE", videoCursor.getString(0));
						template.parse("main.group.note.note_regular.header");
						String downloadText = "<a href=\"" + videoCursor.getString(1) + "\">" + videoCursor.getString(1) + "</a>";

						template.assign("TEXT", downloadText);
						template.parse("main.group.note.note_regular");

						template.parse("main.group.note");
						continue;
					}
				}

				// Reached only when neither an exhibitor handout nor an exhibitor video matched.
				handoutCursor = database.rawQuery("SELECT title, url, removeAfter FROM handouts WHERE assignedId = ? AND assignedType = 'event' AND url = ?", new String[] {
					downloadCursor.getString(1), downloadCursor.getString(2)
				});

				if (handoutCursor.moveToFirst()) {
					// An event handout with a removeAfter value also drops the download.
					if (! handoutCursor.isNull(2)) {
						continue;
					}
					template.assign("NOTETITLE", handoutCursor.getString(0));
					template.parse("main.group.note.note_regular.header");
					String downloadText = "<a href=\"" + handoutCursor.getString(1) + "\">" + handoutCursor.getString(1) + "</a>";

					template.assign("TEXT", downloadText);
					template.parse("main.group.note.note_regular");

					template.parse("main.group.note");
				} else {
					handoutCursor = database.rawQuery("SELECT title, url FROM handouts WHERE handouts.assignedId = ? AND assignedType = 'product' AND url = ?", new String[] {
						downloadCursor.getString(1), downloadCursor.getString(2)
					});

					if (handoutCursor.moveToFirst()) {
						template.assign("NOTETITLE", handoutCursor.getString(0));
						template.parse("main.group.note.note_regular.header");
						String downloadText = "<a href=\"" + handoutCursor.getString(1) + "\">" + handoutCursor.getString(1) + "</a>";

						template.assign("TEXT", downloadText);
						template.parse("main.group.note.note_regular");

						template.parse("main.group.note");
					} else {
						QueryResults videoCursor = database.rawQuery("SELECT title, sourceUrl FROM videos WHERE assignedId = ? AND assignedType = 'product' AND sourceUrl = ?", new String[] {
							downloadCursor.getString(1), downloadCursor.getString(2)
						});
						if (videoCursor.moveToFirst()) {
							template.assign("NOTETITLE", videoCursor.getString(0));
							template.parse("main.group.note.note_regular.header");
							String downloadText = "<a href=\"" + videoCursor.getString(1) + "\">" + videoCursor.getString(1) + "</a>";

							template.assign("TEXT", downloadText);
							template.parse("main.group.note.note_regular");

							template.parse("main.group.note");
						} else {
							// The fallback uses the name and url columns stored in userDownloads.
							template.assign("NOTETITLE", downloadCursor.getString(3));
							template.parse("main.group.note.note_regular.header");
							String downloadText = "<a href=\"" + downloadCursor.getString(2) + "\">" + downloadCursor.getString(2) + "</a>";
							template.assign("TEXT", downloadText);
							template.parse("main.group.note.note_regular");

							template.parse("main.group.note");
						}
					}
				}
			}

			template.parse("main.group");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (downloadCursor != null) {
				downloadCursor.close();
			}
		}
	}

	static void parseHeader(Context context, ShowDatabase database,
			Template template, String showName, String abbr) {
		// Writes the show name as the title. The subtitle holds the show's start and end dates,
		// formatted in the show's own time zone as a short month name, a two-digit day and a
		// four-digit year, joined by ' - '.
		template.assign("TITLE", showName);
		template.parse("main.title");

		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		
		dateFormat.setTimeZone(FMDatabase.getTimeZone(context, abbr));

		template.assign("SUBTITLE", dateFormat.format(FMDatabase.getShowStartDate(context, abbr)) + " - " + dateFormat.format(FMDatabase.getShowEndDate(context, abbr)));
		template.parse("main.subtitle");
	}	
	
	static void parseShowSummary(Context context, ShowDatabase database, SQLiteDatabase userDatabase, Template template, String pageString, List<File> attachments) {		
		// The order of these calls sets the order of sections in the email. Each section closes
		// its own group, and the final parse of 'main' wraps them all, so it must run last.
		String language = SyncEngine.getLanguage(context);
		
		parseNotes(context, database, userDatabase, template, pageString, attachments);
		parseExhibitorTags(context, database, userDatabase, template, language);
		parseSessionTags(context, database, userDatabase, template, language);
		parseArbitraryMeetingTags(context, template);
		parseProductTags(context, database, userDatabase, template, language);
		parseDownloads(context, database, userDatabase, template);
		template.parse("main");
	}

	public static void emailMSANotes(Activity activity) {
		// Starts the notes-only task across every installed show, but only when an email client
		// exists. Otherwise only the warning dialog appears.
		if (canEmailSummary(activity, true)) {
			new EmailMSANotesTask(activity).execute();
		}
	}
	
	public static void emailShowSummary(Activity activity) {
		// The tap is logged before the email check, so it is recorded even when no email client is
		// found.
		UserDatabase.logAction(activity, "Tapped Email Show Summary Button");
		if (canEmailSummary(activity, true)) {
			new EmailShowSummary(activity).execute();
		}
	}
	
	/**
	 * Collects the notes of the current show and of each other installed show into one email, with
	 * one header and one notes block per show.
	 */
	static class EmailMSANotesTask extends AsyncTask<Void, Void, String> {
		
		private Activity activity;
		/**
		 * Filled in doInBackground and read in onPostExecute when the attachments are sent.
		 */
		List<File> attachments;
		
		public EmailMSANotesTask(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onPreExecute() {
			// Cancelling the progress dialog cancels the task with interruption allowed.
			Ui.showShellProgressDialog(activity, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					EmailMSANotesTask.this.cancel(true);
				}
			});
		}

		@Override
		public void onCancelled() {
			// On cancellation onPostExecute does not run, so the dialog is dismissed here.
			Ui.dismissProgressDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Returns early if the task was cancelled before it started.
			if (isCancelled()) {
				return null;
			}
			
			List<FMShow> allShows = ShellUtils.getAllShows(activity);
			
			attachments = new ArrayList<File>();
			Template template = FMTemplateTheme.getTemplate(activity, NOTES_CAPTION_CONTEXT, NotesFragment.getNotesTemplateName(), null);
			
			String pageString = SyncEngine.localizeString(activity, "page");
			
			// When no show is open, currentAbbr becomes empty, so the loop below skips no
			// installed show for being current.
			String currentAbbr = SyncEngine.abbreviation(activity);
			
			if (currentAbbr != null) {
				ShowDatabase database = FMDatabase.getDatabase(activity);
				
				parseHeader(activity, database, template, SyncEngine.getShowName(activity), currentAbbr);
				parseNotes(activity, database, UserDatabase.getDatabase(activity), template, pageString, attachments);
			} else {
				currentAbbr = "";
			}
			
			boolean isLegacyMSA = ShellUtils.isMSAUpgrade(activity);
			
			for (FMShow show : allShows) {
				// The current show was already rendered above from its own databases.
				if (show.abbreviation.equals(currentAbbr)) {
					continue;
				}
				
				if (! ShellUtils.isShowInstalled(activity, show)) {
					continue;
				}
				
				// Cancellation is checked between shows, and the database helpers are reset before
				// returning, as on the normal path.
				if (isCancelled()) {
					FMDatabase.resetDatabase();
					UserDatabase.resetDatabase();
					return null;
				}
				
				// Abbreviations with '_' are turned into the form with '-' used for the database
				// files, so 'my_show' becomes 'my-show'.
				String realAbbr = show.abbreviation.replace("_", "-");
				File userFile;
				File showFile;
				
				// Shows flagged as legacy upgrades keep their databases in the app's default
				// database folder. The others use a per-show path.
				if (isLegacyMSA && ShellUtils.isAbbrMSAUpgrade(activity, realAbbr)) {
					userFile = activity.getDatabasePath("user.sqlite3");
					showFile = activity.getDatabasePath(realAbbr + "_db.sqlite3");
				} else {
					userFile = ShellUtils.getDatabasePath(activity, "user.sqlite3", realAbbr);
					showFile = ShellUtils.getDatabasePath(activity, realAbbr + "_db.sqlite3", realAbbr);
				}
				
				ShowDatabase otherDatabase = FMDatabase.getDatabase(activity, showFile, true);
				SQLiteDatabase otherUserDatabase = UserDatabase.getDatabase(activity, userFile, true);

				parseHeader(activity, otherDatabase, template, show.name, realAbbr);
				parseNotes(activity, otherDatabase, otherUserDatabase, template, pageString, attachments);
			}

			// The single 'main' parse wraps every show's header and notes together.
			template.parse("main");
			
			// Both database helpers are reset once all shows are rendered, the same step the
			// cancel path takes.
			FMDatabase.resetDatabase();
			UserDatabase.resetDatabase();
			
			return template.out();
		}
		
		@Override
		public void onPostExecute(String summary) {
			Ui.dismissProgressDialog();
			
			// The email is not started if the task was cancelled after rendering finished.
			if (summary != null && ! isCancelled()) {
				// Uses the app name as the subject and attaches every slide image collected across
				// all shows.
				Email.startEmailIntentWithAttachments(activity, activity.getString(R.string.app_name), summary, attachments);
			}
		}
	}

	
	/**
	 * Renders the full summary for the current show: header, notes, bookmarks, visits, meetings,
	 * products and downloads.
	 */
	static class EmailShowSummary extends AsyncTask<Void, Void, String> {
		
		private Activity activity;
		List<File> attachments;
		
		public EmailShowSummary(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onPreExecute() {
			Ui.showShellProgressDialog(activity, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					EmailShowSummary.this.cancel(true);
				}
			});
		}

		@Override
		public void onCancelled() {
			Ui.dismissProgressDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			
			attachments = new ArrayList<File>();
			Template template = FMTemplateTheme.getTemplate(activity, null, "group_notes_email", null);
			
			// Here pageString is localized in the Notes context, unlike in the notes-only task.
			String pageString = SyncEngine.localizeString(activity, "page", NOTES_CAPTION_CONTEXT);
			
			ShowDatabase database = FMDatabase.getDatabase(activity);
			SQLiteDatabase userDatabase = UserDatabase.getDatabase(activity);
				
			// The header is parsed before the sections so that it leads the output.
			parseHeader(activity, database, template, SyncEngine.getShowName(activity), SyncEngine.abbreviation(activity));
			parseShowSummary(activity, database, userDatabase, template, pageString, attachments);
			
			UserDatabase.logAction(activity, "Email Show Summary");
			return template.out();
		}
		
		@Override
		public void onPostExecute(String summary) {
			Ui.dismissProgressDialog();
			
			if (summary != null && ! isCancelled()) {
				// Passes null as the subject, unlike the notes-only task, which uses the app name.
				Email.startEmailIntentWithAttachments(activity, null, summary, attachments);
			}
		}
	}


}
