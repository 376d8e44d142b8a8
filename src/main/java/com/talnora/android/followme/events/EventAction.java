/*
 * Turns action parameters into screens and handout menus. handleEventsFragmentAction chooses the
 * fragment for an events request. A duringEvent request, a customEvents request or the
 * newEventFiltering flag leads straight to EventsListFragment. Otherwise it counts the tracks and
 * track types behind the requested event type, and from those counts picks a single-track events
 * list, a TracksListFragment, a TracksFilterFragment or a plain events list. handleHandoutAction
 * looks up a handout, passes through SyncEngine unlocking when it is locked and calls itself again
 * once unlocked, then builds a menu of actions for the handout.
 */
package com.talnora.android.followme.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.PDFViewer;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.tracks.TracksFilterFragment;
import com.talnora.android.followme.tracks.TracksListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventAction {

	/**
	 * Builds the event detail screen. Only the "event" parameter is passed on, as the "id"
	 * argument, and the context is unused; a missing "event" key gives a null id.
	 */
	public static TimedFragment handleEventFragmentAction(Context mActivityContext, HashMap<String, String> parameters)
	{
		TimedFragment eventFragment = new EventDetailFragment();

		Bundle args = new Bundle();
		args.putString("id", parameters.get("event"));
		eventFragment.setArguments(args);
		return eventFragment;
	}

	/**
	 * Order matters here: duringEvent wins over everything, then the flag or customEvents path,
	 * then the choice driven by the database. trackMap stays null unless a track parameter is
	 * present, and a non-null trackMap keeps the method away from the track screens.
	 */
	public static TimedFragment handleEventsFragmentAction(Context mActivityContext, HashMap<String, String> parameters)
	{
		Bundle args = new Bundle();
		TimedFragment returnFragment;
		HashMap<String,String> trackMap = null;

		// Only the presence of the customEvents key counts; its value is ignored.
		boolean customEvents = parameters.containsKey("customEvents");
		boolean eventHasType = parameters.containsKey("type");
		String type = null;
		if (eventHasType) {
			type = parameters.get("type");
		}
		// This branch returns before any track handling, so "track" and "tracks" are ignored here,
		// and a missing type is stored as a null string.
		if (parameters.containsKey("duringEvent")) {

			trackMap = new HashMap<String,String>();
			returnFragment = new EventsListFragment();
			args.putString("type", type);
			args.putString("duringEvent", parameters.get("duringEvent"));
			returnFragment.setArguments(args);

			return returnFragment;
		}			
		// An empty "track" value still creates an empty map. The later trackMap == null checks
		// then fail, so such a request falls through to the plain events list instead of the track
		// screens.
		if (parameters.containsKey("track")) {
		        trackMap = new HashMap<String,String>();
		        if (parameters.get("track") != null && !parameters.get("track").isEmpty()) {
		    	    trackMap.put(parameters.get("track"), parameters.get("track"));		    	    
		        }
		} 
		
		// The flag defaults to false, so without the newEventFiltering feature only a customEvents
		// request reaches this branch.
		if (SyncEngine.isFeatureEnabled(mActivityContext, "newEventFiltering", false) || customEvents) {			
			returnFragment = new EventsListFragment();
			
			if (parameters.containsKey("track")) {
				String parentTrack = parameters.get("parentTrack");
				
				logAppliedConfiguration(mActivityContext, trackMap);				
			} else if (parameters.containsKey("tracks")) {
				trackMap = new HashMap<String, String>();
				for (String trackId : parameters.get("tracks").split(",")) {
                     trackMap.put(trackId, trackId);
				}
				logAppliedConfiguration(mActivityContext, trackMap);
			}
            
            // An empty map is not passed, so the list fragment gets no selectedTracks key at all
            // rather than an empty selection.
            if (trackMap != null && trackMap.size() > 0) {
            	args.putSerializable("selectedTracks", trackMap);
            }
            args.putString("type", type);
            if (parameters.containsKey("autoOpenFilters")) {
            	args.putBoolean("autoOpenFilters", true);
            }
            if (parameters.containsKey("autoOpenTrackTypeFilter")) {
            	args.putString("autoOpenTrackTypeFilter", parameters.get("autoOpenTrackTypeFilter"));
            }
            if (customEvents) {
            	args.putBoolean("customEvents", true);
            }
            returnFragment.setArguments(args);
            
            return returnFragment;
		}		
		
		int numTracks;
		int numTrackTypes;
		// With no type, events whose type is null or empty are counted. numTracks counts distinct
		// tracks, and the first query counts only events with no parent. numTrackTypes counts one
		// row per trackType group, so a value of 1 means every matching track shares one type.
		if (type == null) {
			QueryResults c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = eventTracks.eventId WHERE events.parentId IS NULL AND (events.type IS NULL OR events.type = '')", null);
			numTracks = c.getCount();
			c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = eventTracks.eventId WHERE events.type IS NULL OR events.type = '' GROUP BY tracks.trackType", null);
			numTrackTypes = c.getCount();
		} else {
			QueryResults c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = eventTracks.eventId WHERE events.type = ?", new String[]{type});
			numTracks = c.getCount();
			c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = eventTracks.eventId WHERE events.type = ? GROUP BY tracks.trackType", new String[]{type});
			numTrackTypes = c.getCount();
		}
		
		// A requested track skips the track screens and goes straight to the events list
		if (trackMap == null && numTrackTypes == 1 && numTracks > 0)
		{
			// With exactly one track, the events list is used only if that track's schedules cover
			// every event of the type; otherwise control goes on to the track list screen.
			if (numTracks == 1) {
				Set<String> allEvents = new HashSet<String>();				
				ArrayList<String> trackIds = new ArrayList<String>();
				
				QueryResults c;
				if (type == null) {
					c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT serverId FROM events WHERE type IS NULL", null);
					while(c.moveToNext()) {
						allEvents.add(c.getString(0));
					}
					c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = eventTracks.eventId WHERE events.type IS NULL OR events.type = ''", null);
					// moveToFirst succeeds here because numTracks > 0 means at least one matching
					// row exists.
					c.moveToFirst();
					trackIds.add(c.getString(0));
				} else {
					c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT serverId FROM events WHERE type = ?", new String[]{type});
					while(c.moveToNext()) {
						allEvents.add(c.getString(0));
					}
					c = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = eventTracks.eventId WHERE events.type = ?", new String[]{type});
					c.moveToFirst();
					trackIds.add(c.getString(0));
				}
					
				if (FMDatabaseConveniences.schedulesMatchingTracks(mActivityContext, trackIds, type).containsAll(allEvents)) {
					HashMap<String,String> trackIdMap = new HashMap<String,String>();
					// c still sits on the single track row, so its id becomes the only selected
					// track.
					trackIdMap.put(c.getString(0), c.getString(0));
					args.putString("type", type);
					args.putSerializable("selectedTracks", trackIdMap);
					Fragment fragment = new EventsListFragment();
					fragment.setArguments(args);
				
					return (TimedFragment)fragment;
				}
			}
			
			// Reached when several tracks share one track type, or when the single track does not
			// cover all events of the type.
			Fragment frag = new TracksListFragment();
			String trackTypeWhereClause;
			String[] trackTypeWhereArgs = null;
			if (type != null) {
				args.putString("type", type);
				trackTypeWhereClause = "WHERE events.type = ?";
				trackTypeWhereArgs = new String[]{type};
			} else {
				trackTypeWhereClause = "WHERE events.type IS NULL OR events.type = ''";
			}
			QueryResults query = FMDatabase.getDatabase(mActivityContext).rawQuery("SELECT trackType FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = eventTracks.eventId " + trackTypeWhereClause + " LIMIT 1", trackTypeWhereArgs);
			// The type of the first matching track labels the list; a null trackType falls back to
			// "track". singleTrack is set only on this path, where all tracks share one type.
			if (query.moveToFirst()) {
				if (!query.isNull(0)) {
					args.putString("trackType", query.getString(0));
				} else {
					args.putString("trackType", "track");
				}
				args.putBoolean("singleTrack", true);
			}
			
			frag.setArguments(args);
			return (TimedFragment)frag;
		} else if (trackMap == null && numTracks > 0) {
			Fragment fragment = new TracksFilterFragment();
			if (type != null) {
				args.putString("type", type);
				fragment.setArguments(args);
			}

			return (TimedFragment)fragment;
		}
		// Reached when a track was requested or when no tracks match. The raw "track" value is
		// passed on alongside the selectedTracks map.
		returnFragment = new EventsListFragment();
		    
		if (trackMap != null && trackMap.size() > 0) {
		        args.putSerializable("selectedTracks", trackMap);
		}
		if (type != null) {
		        args.putString("type", type);
		}
		    
		    if (parameters.containsKey("track")) {
		    	    args.putString("track", parameters.get("track"));		    	    
		    }
		returnFragment.setArguments(args);
		
		return (TimedFragment)returnFragment;
	}

	/**
	 * Writes the applied track filter to the user action log as JSON from an EventFilterCache,
	 * with each track added under its track type. Any exception is printed and swallowed, so a
	 * logging failure never stops the caller from returning its fragment.
	 */
	private static void logAppliedConfiguration(Context mActivityContext, Map<String, String> trackMap) {
		try {
			List<String> trackIds = new ArrayList<String>(trackMap.values());	

			EventFilterCache cache = new EventFilterCache("dummy");
			if (trackIds.size() > 0) {
				Map<String,String> trackTypes = FMDatabaseConveniences.getTypesForTracks(mActivityContext, trackIds);
				for (String trackId: trackIds) {
					cache.addFilter(trackTypes.get(trackId), trackId);
				}			
			}
			UserDatabase.logAction(mActivityContext, "Events - Applied Filter Configuration", "Events", cache.getJson().toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An unknown "id" returns without showing anything. So does a handout whose assignedId matches
	 * no event, because the inner join then yields no row.
	 */
	public static void handleHandoutAction(final Activity mActivity, final HashMap<String,String> parameters, final Fragment mCurrentFragment) {
		//Handout action takes "id" parameter for handout id
		//If handout is not in user database, creates popup menu for downloading
		//Otherwise creates popup menu for viewing; emailing is offered when enabled
			
		QueryResults handoutCursor = FMDatabase.getDatabase(mActivity).rawQuery("SELECT handouts.serverId, events.serverId, handouts.title, events.title, handouts.url, handouts.type, handouts.removeAfter FROM handouts INNER JOIN events ON handouts.assignedId = events.serverId WHERE handouts.serverId = ? ", new String[]{parameters.get("id")});		
		
		if (!handoutCursor.moveToFirst()) {
			return;
		}
	
		String sessionId = handoutCursor.getString(1);

		// Locks are checked from most specific to least: first the session, then any of the
		// session's tracks, then handouts as a whole.
		boolean sessionHandoutsLocked = SyncEngine.isFeatureLocked(mActivity, "session::" + sessionId + "::eventHandouts", false);
		boolean handoutMode = SyncEngine.isFeatureLocked(mActivity, "eventHandouts", false);

		final String permalink = handoutCursor.getString(4);
		
		String trackId = "";
		boolean trackLocked = false;
		QueryResults c = FMDatabase.getDatabase(mActivity).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId WHERE eventTracks.eventId = ?", new String[]{sessionId});
		// The loop stops at the first locked track, so trackId names that track; if none is
		// locked, trackId holds the last track read.
		while (c.moveToNext()) {
			trackId = c.getString(0);
			trackLocked = SyncEngine.isFeatureLocked(mActivity, "track::" + trackId + "::eventHandouts", false);
			if (trackLocked) {
				break;
			}
		}
		
		if (sessionHandoutsLocked) {
			final String feature = "session::" + sessionId+ "::eventHandouts";
			// On success, the method runs again with the same arguments only if this exact feature
			// name is among the unlocked ones. The second run then passes the lock checks and
			// shows the menu.
			SyncEngine.UnlockDelegate unlocked = new SyncEngine.UnlockDelegate() {
				
				@Override
				public void unlockFinished(Context mActivityContext, Boolean success, String[] unlockedFeatures)
				{
					if (!success || unlockedFeatures == null)
					{
						return;
					}
					for (String unlocked : unlockedFeatures)
					{
						if (feature.equals(unlocked))
						{
							handleHandoutAction(mActivity, parameters, mCurrentFragment);
							return;
						}
					}
				}
			};
			SyncEngine.handleUnlock(mActivity, feature, unlocked);
			return;
		} else if (trackLocked) {
			final String feature = "track::" + trackId+ "::eventHandouts";
			SyncEngine.UnlockDelegate unlocked = new SyncEngine.UnlockDelegate() {
				
				@Override
				public void unlockFinished(Context mActivityContext, Boolean success, String[] unlockedFeatures)
				{
					if (!success || unlockedFeatures == null)
					{
						return;
					}
					for (String unlocked : unlockedFeatures)
					{
						if (feature.equals(unlocked))
						{
							handleHandoutAction(mActivity, parameters, mCurrentFragment);
							return;
						}
					}
				}
			};
			SyncEngine.handleUnlock(mActivity, feature, unlocked);
			return;
		} else if (handoutMode) {
			SyncEngine.UnlockDelegate unlocked = new SyncEngine.UnlockDelegate() {
				
				@Override
				public void unlockFinished(Context mActivityContext, Boolean success, String[] unlockedFeatures)
				{
					if (unlockedFeatures == null)
					{
						return;
					}
					for (String unlocked : unlockedFeatures)
					{
						if ("eventHandouts".equals(unlocked))
						{
							handleHandoutAction(mActivity, parameters, mCurrentFragment);
						}
					}
				}
			};
			SyncEngine.handleUnlock(mActivity, "eventHandouts", unlocked);
			return;
		}

		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(SyncEngine.localizeString(mActivity, "What would you like to do with this handout?", "What would you like to do with this handout?", "Events"));
		// items and actions are parallel lists. The label at each index is handled by the listener
		// at the same index, so each add to one must be paired with an add to the other.
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> actions = new ArrayList<DialogInterface.OnClickListener>();
		
		final String handoutId = handoutCursor.getString(0);
		final String sessionServerId = handoutCursor.getString(1);
		final String handoutName = handoutCursor.getString(2);
		final String exhibitorName = handoutCursor.getString(3);
		final String url = permalink;
		String temp = handoutCursor.getString(5);
		final String handoutType = temp; //need a final version for the anon classes below
		boolean removeAfterIsNull = handoutCursor.isNull(6);
		// temp is reused for the file name after the last "/": ".../docs/guide.pdf" gives
		// "guide.pdf". A download row can then be matched by URL or by name.
		temp = url.substring(url.lastIndexOf("/") + 1);
		
		final Cursor c2 = UserDatabase.getDatabase(mActivity).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{permalink, temp});
		// A row whose completed column is null counts as present but unfinished. Neither Open nor
		// Download is offered then, only the email and notes items when they apply.
		boolean fileInDatabase = c2.moveToFirst();
		
		if (fileInDatabase) {
			if (!c2.isNull(0)) {
				final String rowId = c2.getString(1);
				final String path = c2.getString(2);
				
				items.add(SyncEngine.localizeString(mActivity, "Open", "Open", "Events"));
				actions.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(mActivity, "Opening Session Handout", sessionServerId, handoutId);
						// The preference is committed synchronously before an outside viewer takes
						// over.
						ShellUtils.getSharedPreferences(mActivity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
						// Untyped handouts, a pdf type, or a path ending in .pdf open as PDF. An
						// mp3 type or a .mp3 path opens as audio, and any other file gets no
						// action from this item.
						if (handoutType == null || handoutType.equalsIgnoreCase("pdf") || path.toLowerCase().endsWith(".pdf")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
									intent.setDataAndType(Uri.fromFile(file), "application/pdf");
								} else {
									intent.setDataAndType(Links.createFileUri(mActivity, file), "application/pdf");
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								// Any exception while building or starting the chooser shows an
								// alert asking the user to install a PDF viewer.
								mActivity.startActivity(Intent.createChooser(intent, "Open PDF:"));
							} catch (Exception e) {
								new AlertDialog.Builder(mActivity).setTitle(SyncEngine.localizeString(mActivity, "pdfApplicationNotFound", "Required Application Not Found", "Events")).setMessage(SyncEngine.localizeString(mActivity, "installPdfViewer", "Please make sure you have installed an application to view files of this type.", "Events")).setNegativeButton(SyncEngine.localizeString(mActivity, "OK", "Events"), null).create().show();
							}
						} else if (handoutType.equalsIgnoreCase("mp3") || path.toLowerCase().endsWith(".mp3")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							File file = new File(path);
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
								intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
							} else {
								intent.setDataAndType(Links.createFileUri(mActivity, file), "audio/mp3");
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
							mActivity.startActivity(intent);
						}
					}
				});
			}
		}

		c2.close();
		
		if (!fileInDatabase) {
			items.add(SyncEngine.localizeString(mActivity, "Download Handout", "Download Handout", "Events"));
			// The download is queued through DownloadsManager only after a connection is
			// confirmed. The Runnable checks connectivity once more before adding it.
			actions.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							ConnectivityCheck.isConnected(mActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
								
								@Override
								public void onConnectionEstablished() {
									UserDatabase.logAction(mActivity, "Downloading Session Handout", sessionServerId, handoutId);
									DownloadsManager.addDownload(mActivity, "sessionHandout", sessionServerId, exhibitorName, handoutId, handoutName, url);
								}
							});
						}
					};
					ConnectivityCheck.isConnected(mActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
						
						@Override
						public void onConnectionEstablished() {
							r.run();
						}
					});
				}
			});
			// Streaming is offered only for mp3 handouts that have no download row, and it hands
			// the permalink to an audio player.
			if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
				items.add(SyncEngine.localizeString(mActivity, "Stream", "Stream", "Events"));
				actions.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConnectivityCheck.isConnected(mActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
					try {
						ShellUtils.getSharedPreferences(mActivity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
						UserDatabase.logAction(mActivity, "Opening Session Handout", sessionServerId, handoutId);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(permalink), "audio/*");
						mActivity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
							}
							}
						});
							}
						});
			}
		}

		// Emailing is on by default. The mailto subject is "<handout title> from <event title>"
		// and the body is the link, each part URI-encoded.
		if (SyncEngine.isFeatureEnabled(mActivity, "emailEventHandouts", true)) {
			items.add(SyncEngine.localizeString(mActivity, "Email Handout", "Email Handout", "Events"));
			final String e = exhibitorName;
			final String link = permalink;
			actions.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(mActivity, "Emailing Session Handout", sessionServerId, handoutId);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("mailto:?subject="+Uri.encode(handoutName)+"%20from%20"+Uri.encode(e)+"&body="+Uri.encode(link)));
					mActivity.startActivity(intent);
				}
			});
		}
		// Because && binds tighter than ||, a pdf with a removeAfter value gets no notes item,
		// while an untyped handout always gets one.
		if (handoutType == null || 
		    handoutType.equalsIgnoreCase("pdf") && SyncEngine.isFeatureEnabled(mActivity, "handoutsTakeNotes", true) && removeAfterIsNull)  { //Untyped handouts, or non-expiring pdfs when note taking is enabled
			items.add(PDFViewer.getHandoutButtonText(mActivity, handoutId, "event", "Events"));
			actions.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cast throws if the activity is not a ScreenRendererActivity. The
					// exception is printed and the PDF action still runs.
					try{
						((ScreenRendererActivity)mActivity).disableSplashScreen();
						} catch (Exception e) {
						e.printStackTrace();
							}
					PDFViewer.handlePDFAction(mActivity, handoutId, "event");
				};
			});
		}
		
		Ui.showHandoutMenu(mActivity, items, actions);
	}
}
