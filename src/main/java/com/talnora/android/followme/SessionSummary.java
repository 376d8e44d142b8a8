/*
 * Builds an HTML email summarising the user's bookmarked sessions, then opens an email composer
 * with it. emailSessionSummary logs the action and starts an AsyncTask. Its background step writes
 * the show name and date range, then for each bookmarked event its title, its time or an on-demand
 * label, an optional credit value and a grouped track list, and finally an optional credit total.
 * Credits and tracks come from two raw queries run up front and kept in maps keyed by event id,
 * which the per-event loop reads. The progress dialog shown at the start is dismissed on
 * completion or cancellation.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.EventTrackMapping;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.Utils.Units;
import com.talnora.android.followme.events.EventDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionSummary {

	public static void emailSessionSummary(final Activity activity) {
		UserDatabase.logAction(activity, "Opened Email Session Summary");
		new EmailSessionSummary(activity).execute();
	}

	/**
	 * Holds the Activity for the whole task, for database access, localisation and launching the
	 * email intent.
	 */
	static class EmailSessionSummary extends AsyncTask<Void, Void, String> {
		private Activity activity;

		public EmailSessionSummary(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onPreExecute() {
			Ui.showShellProgressDialog(activity, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) interrupts the background work. AsyncTask then calls
					// onCancelled instead of onPostExecute, and onCancelled closes the dialog.
					EmailSessionSummary.this.cancel(true);
				}
			});
		}

		@Override
		public void onCancelled() {
			Ui.dismissProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			StringBuilder sb = new StringBuilder();
			sb.append(SyncEngine.getShowName(activity));
			sb.append("<br>");
			Date startDate = FMDatabase.getShowStartDate(activity);
			Date endDate = FMDatabase.getShowEndDate(activity);
			SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
			// Dates are formatted in the show's time zone rather than the device's.
			sdf.setTimeZone(FMDatabase.getTimeZone(activity));
			sb.append(sdf.format(startDate));
			sb.append(" - ");
			sb.append(sdf.format(endDate));
			sb.append("<br>");
			sb.append("<br>");
			// Each text is localised with an English fallback. The body is HTML, so line breaks
			// are written as <br>.
			sb.append(SyncEngine.localizeString(activity, "EmailSessionSummaryBody", "Use this summary as a reference for claiming your CME/CE credit hours.<br>"));
			sb.append("<br>");
			sb.append(SyncEngine.localizeString(activity, "EmailSessionSummaryBookmarksSectionTitle", "<b>%%Session%% Bookmarks</b><br>"));
			List<Event> bookmarkedEvent = EventDataSource.getBookmarkedEvent(activity);
			// With no bookmarks, the body ends after the bookmarks section title and no totals
			// line is added.
			if (bookmarkedEvent.size() > 0) {
				String language = SyncEngine.getLanguage(activity);

				List<String> eventData = EventDataSource.getBookmarkedEventIds(activity);
				String eventIds = Units.joinWithQuotes(eventData, ",");
				// Translated titles take priority; events missing from this map fall back to
				// event.title in the loop below.
				Map<String, String> eventIdToTitle = Translation.getAllTranslations(activity, "title", "events", language, eventData);

				SimpleDateFormat s = new SimpleDateFormat("EEEE, MMMM d h:mm a");
				s.setTimeZone(FMDatabase.getTimeZone(activity));

				Map<String, Float> eventIdToCredit = new HashMap<String, Float>();
				try {
					// The credit attribute name comes from feature configuration. When it is null
					// no credits are queried, so no event shows credits and the total stays 0.
					String attributeName = SyncEngine.getFeatureStringNamed(activity, "SessionCreditAttributeName", null);
					if (attributeName != null) {
						QueryResults q = FMDatabase.getDatabase(activity).rawQuery("SELECT objectId, value, serverId FROM objectAttributes WHERE objectId IN (" + eventIds + ") AND objectType = 'event' AND name = ?", new String[] {attributeName});
						while (q.moveToNext()) {
							String event = q.getString(0);
							try {
								// Non-numeric values are reported and skipped, so that event shows
								// no credit. If an event has several matching rows, the last one
								// parsed wins.
								final float parsedCreditValue = Float.parseFloat(q.getString(1));
								eventIdToCredit.put(event, parsedCreditValue);
							} catch (Exception e) {
				                FMApplication.reportMessage("Found Session Credit Attribute That Was Not Numeric: event -" + event + ", attribute - " + q.getString(2));
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				Map<String, List<EventTrackMapping>> etms = new HashMap<String, List<EventTrackMapping>>();
				if (SyncEngine.isFeatureEnabled(activity, "emailSessionSummaryShowTracks", true)) {
					try {
						// Sorting by track type and then title, ignoring case, keeps each event's
						// tracks of one type next to each other. The grouping loop below depends
						// on that. Deleted mappings are excluded.
						QueryResults q = FMDatabase.getDatabase(activity).rawQuery("SELECT eventTracks.eventId, tracks.serverId, tracks.title, tracks.trackType FROM tracks INNER JOIN eventTracks on eventTracks.trackId = tracks.serverId WHERE eventTracks.eventId IN (" + eventIds + ") AND eventTracks.deleted <> 1 ORDER BY upper(tracks.trackType), upper(tracks.title)", null);

						EventTrackMapping etm = null;

						while (q.moveToNext()) {
							// A track with no type is grouped under the localised label "Track".
							String trackType = q.isNull(3) ? SyncEngine.localizeString(activity, "Track") : q.getString(3);
							etm = new EventTrackMapping(q.getString(0), q.getString(1), q.getString(2), trackType);
							List<EventTrackMapping> tracks = etms.containsKey(etm.eventId) ? etms.get(etm.eventId) : new ArrayList<EventTrackMapping>();
							tracks.add(etm);

							etms.put(etm.eventId, tracks);
						}
					} catch(Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					}
				}
				float totalCredits = 0;
				String onDemand = SyncEngine.localizeString(activity, "On Demand");
				for (Event event : bookmarkedEvent) {
					sb.append(eventIdToTitle.containsKey(event.serverId) ? eventIdToTitle.get(event.serverId) : event.title);
					sb.append(" - ");
					// On-demand events show the localised label instead of a date.
					if (event.onDemand == 1) {
				        sb.append(onDemand);
	    			} else {
	    				sb.append(s.format(event.date));
	    			}
					sb.append(" ");
					final Float creditForEvent = eventIdToCredit.get(event.serverId);
					if (creditForEvent != null) {
						sb.append(SyncEngine.localizeString(activity, "EmailSessionSummaryCredits", "<b>Credits: </b>"));
						totalCredits += creditForEvent;
						// "%.02f" prints two decimals, so 1.5 becomes "1.50". It uses the default
						// locale, so the decimal separator can vary.
						sb.append(String.format("%.02f", creditForEvent));
						sb.append(" ");
					}
					if (SyncEngine.isFeatureEnabled(activity, "emailSessionSummaryShowTracks", true) && etms.containsKey(event.serverId)) {
						List<EventTrackMapping> tracksForEvent = etms.get(event.serverId);
						if (tracksForEvent.size() > 0) {
							String trackTypeBeingListed = null;
							for (EventTrackMapping etm : tracksForEvent) {
								// A new bold type label starts whenever the type changes, and
								// titles of the same type are joined with commas. Example:
								// Level/Advanced, Topic/Cardiology, Topic/Imaging gives "<b>Level:
								// </b>Advanced; <b>Topic: </b>Cardiology, Imaging".
								if (trackTypeBeingListed == null || !trackTypeBeingListed.equals(etm.trackType)) {
									if (trackTypeBeingListed != null) {
										sb.append("; ");
									}
									trackTypeBeingListed = etm.trackType;
									sb.append("<b>");
									sb.append(trackTypeBeingListed);
									sb.append(": </b>");
								} else {
									sb.append(", ");
								}

								sb.append(etm.trackTitle);
							}
						}
					}
					sb.append("<br><br>");
				}

				// When enabled (the default), the total is printed even if it is 0.00.
				if (SyncEngine.isFeatureEnabled(activity, "emailSessionSummaryShowTotalCredits", true)) {
					sb.append(SyncEngine.localizeString(activity, "EmailSessionSummaryTotalCredits", "<b>Total Credits: </b>"));
					sb.append(String.format("%.02f", totalCredits));
					sb.append("<br><br>");
				}

			}

			return sb.toString();
		}

		@Override
		public void onPostExecute(String body) {
			Ui.dismissProgressDialog();

			// isCancelled covers a cancel that arrives after the background work has finished.
			if (body != null && !isCancelled()) {
				String subject = SyncEngine.localizeString(activity, "EmailSessionSummarySubject", "Your Session Transcript Summary");
				Email.startEmailIntent(activity, subject, body);
			}
		}
	}
}
