/*
 * Routes a URI to whatever should handle it inside or outside the app. URIs not in the app's own
 * scheme go to the video player, to the browser once a connection is confirmed, or to any
 * installed app that resolves them. App-scheme URIs are split into segments (host plus path) and
 * query parameters, and each segment is dispatched in order to a feature such as static pages,
 * sync, QR lead lookups, staff linking or treasure-hunt codes. Several branches rewrite the URI
 * and call launchUri again. The activity only forwards its incoming data URI to this dispatcher
 * and finishes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.exhibitor.ExhibitorActivation;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FMUriLauncher extends FragmentActivity {
	
	private static boolean finished = true;
	
	/**
	 * Convenience overload with no deep-link target and no failure callback.
	 */
	public static void launchUri(Context ctx, Uri uri){
		launchUri(ctx, uri, null);
	}
	
	/**
	 * Overload without a callback; the recursive calls inside the main dispatcher use this form,
	 * so a callback given to the outer call is not passed on to them.
	 */
	public static void launchUri(Context ctx, Uri uri, String deeplinkTarget) {
		launchUri(ctx, uri, deeplinkTarget, null);
	}
	
	/**
	 * A null URI is ignored. The callback's onFail is called only when no app resolves an external
	 * URI or a segment is unknown; successful paths never notify the callback.
	 */
	public static void launchUri(final Context ctx, Uri uri, String deeplinkTarget, final Callback callback) {
		if (uri == null) return;
		// Anything outside the app's own URL scheme is treated as external, including a URI with
		// no scheme at all.
		if (uri.getScheme() == null || !uri.getScheme().equals(SyncEngine.urlscheme(ctx))) {
			String ext = null;
			// The extension is the text after the last dot of the last path segment: "clip.MP4"
			// splits into ["clip","MP4"], giving "MP4", which the lowercase comparison below
			// accepts; a segment with no dot yields the whole segment.
			String lastSegment = uri.getLastPathSegment();
			if (lastSegment != null) {
				String[] splits = lastSegment.split("\\.");
				ext = splits[splits.length - 1];
			}
			if (ext != null && (ext.toLowerCase().equals("mp4") || ext.toLowerCase().equals("3gp"))) {
				// Point RTSP YouTube streams at the v1.cache1 host
				Uri videoUri = Uri.parse(uri.toString().replaceAll("(^rtsp://)(.*)(.c.youtube.com.*)", "$1v1.cache1$3"));
				Intent intent = new Intent(ctx, VideoPlayer.class);
				intent.setData(videoUri);
				ctx.startActivity(intent);
			} else if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
				// uri is reassigned further down, so it is not effectively final; the listener
				// needs this final copy to capture it.
				final Uri finalUri = uri;
				ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						Intent i = new Intent(android.content.Intent.ACTION_VIEW); 
						i.setData(finalUri);
						ctx.startActivity(i);
					}
				});
			} else {
				// Other schemes are checked against the package manager first, because
				// startActivity throws ActivityNotFoundException when nothing handles the intent.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW); 
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(uri);
				List<ResolveInfo> resolve = ctx.getPackageManager().queryIntentActivities(i, 0);
				if (resolve.size() > 0) {
					ctx.startActivity(i);
				} else if (uri.getScheme() != null || uri.toString().contains("://")) {
					appNotFoundError(ctx);
					if (callback != null)
						callback.onFail();
				} else {
					i.setData(Uri.parse(uri.toString() + "://"));
					resolve = ctx.getPackageManager().queryIntentActivities(i, 0);
					if (resolve.size() > 0) {
						ctx.startActivity(i);
					} else {
						appNotFoundError(ctx);
						if (callback != null)
							callback.onFail();
					}
				}
			}
			// External URIs stop here and never reach segment dispatch.
			return;
		}

		if (uri.getHost().equals("logUrl")){
			// UserDatabase.logUrl supplies the URI to open, which is then dispatched from the top
			// with the same target.
			uri = UserDatabase.logUrl(ctx, uri, deeplinkTarget);
			launchUri(ctx, uri, deeplinkTarget);
			return;
		}
		ArrayList<String> segments = new ArrayList<String>();
		if (SyncEngine.slug(ctx).length() > 0 && SyncEngine.slug(ctx).equals(uri.getScheme())
			&& SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).equals(uri.getHost())) {
			// The host is the app's own abbreviation, not a segment
		} else {
			segments.add(uri.getHost());
		}
		segments.addAll(uri.getPathSegments());
		HashMap<String, String> params = Links.getUriParameters(ctx, uri);
		// If it's a beacon alert, mark the alert as read and launch the URL it carries
		if (params.containsKey("ibeaconalertid")) {
			IBeaconManger.markBeaconAlertRead(ctx, params);
			try {
				String[] urlAndParams = uri.toString().split("ibeaconalerturl=");
				Uri alertUri = Uri.parse(urlAndParams[1].split("&ibeaconalertid=")[0]);
				launchUri(ctx, alertUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return;
		}
		
		// A host like "friendCode=ABC" is turned into the segment "friendCode", and the code is
		// the text between the first and any second "=", here "ABC".
		if (segments.get(0).contains("friendCode=")) {
			segments.set(0, "friendCode");
			params.put("code", uri.toString().split("=")[1]);
		}
		
		// Without a valid database and theme JSON, nothing can be resolved yet, so LaunchScreen is
		// opened with force_sync and the URI text as launch_uri.
		if (!FMDatabase.isValidDatabase(ctx) || !SyncEngine.hasValidThemeJson(ctx)) {
			Intent intent = new Intent(ctx, LaunchScreen.class);
			intent.putExtra("force_sync", true);
			intent.putExtra("launch_uri", uri.toString());
			ctx.startActivity(intent);
			return;
		}
		
		// Segments are handled in order. A break stops all remaining segments, while branches that
		// only set intent go on to the next segment once that intent is started at the bottom of
		// the loop.
		for ( String segment : segments) {

			// If the feature is locked
			if (SyncEngine.isFeatureLocked(ctx, segment, false)) break;
			
			if (segment.equals("friendCode")) {
				// Friend codes need a filled-out profile; without one, processing stops with no
				// message.
				if (!MyProfileRepository.profileFilledOut(ctx)){
					break;
				} else {
					Settings.System.getString(ctx.getContentResolver(), "android_id");
					String address = "";
					try {

						URL url = new URL(address); 
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						// 10 s to connect and 60 s to read before the request fails into the error
						// toast.
						con.setConnectTimeout(10000);
						con.setReadTimeout(60000); 
						con.setRequestMethod("GET");
						con.connect();
						StringBuilder s = new StringBuilder();
						InputStream is = con.getInputStream();
						int nRead;
						byte[] data = new byte[1024];
						// Each byte is cast to a char, so only single-byte text is reproduced
						// exactly; the body must be exactly "OK" to count as success.
						while ((nRead = is.read(data, 0, data.length)) > 0) {
							for (int i = 0; i < nRead; i++) {
								s.append((char) data[i]);
							}
						}
						if (s.toString().equals("OK")){
							friendSuccess(ctx, "Your friend has been added!");
						} else {
							friendError(ctx, "Error adding friend. Please try again");
						}
						
	                } catch (Exception e) { 
	                    e.printStackTrace();
	                    friendError(ctx, "Error adding friend. Please try again");
	                }
					
				}
			}
			// Branches that need an activity started set intent; it is launched after the chain
			// only if it has a component or an action.
			Intent intent = null;
			if ("aboutShow".equals(segment)) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.showinfo.example/" + SyncEngine.abbreviation(ctx) + "/iphone/show.html"));
			} else if ("aboutApp".equals(segment)) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				// The about page is built from the server URL and abbreviation, e.g.
				// "<server>/ABC/about/android".
				intent.setData(Uri.parse(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/about/android"));
			} else if ("sync".equals(segment)) {
				// Sync restarts LaunchScreen with force_sync and no_delay once online, and
				// finishes the calling activity when ctx is one.
				ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						Intent intent = new Intent(ctx, LaunchScreen.class);
						intent.putExtra("force_sync", true);
						intent.putExtra("no_delay", true);
						ctx.startActivity(intent);
						if (ctx instanceof Activity) {
							((Activity)ctx).finish();
						}
					}
				});
				break;
			} else if ("friends".equals(segment)) {
				// The friends segment only stops processing when the profile is empty; otherwise
				// it sets no intent and the loop continues.
				if (!MyProfileRepository.profileFilledOut(ctx)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(SyncEngine.localizeString(ctx, "mustFillOutProfileTitle", "Profile Empty"));
					builder.setMessage(SyncEngine.localizeString(ctx, "noProfileText", "You must fill out your profile before you can use the friends feature within this application."));
					builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});
					builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
					builder.create().show();
					break;
				}
				
			} else if ("messages".equals(segment)) {
				// Nothing to launch for messages
			} else if ("qrLead".equals(segment)) {
				// Handout, video and product are checked in that order. If a handout or video id
				// has no matching row, there is no break, and the next segment is processed.
				if (params.containsKey("handout")) {
					QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink, serverId from exhibitorHandouts WHERE serverId = ?", new String[]{params.get("handout")});
					if (c.moveToFirst()) {
						// Example: handout row with permalink P becomes
						// "<scheme>://handout?url=P&type=exhibitor", logged and dispatched again.
						Uri newUri = Uri.parse(SyncEngine.urlscheme(ctx) + "://handout?url=" + c.getString(0)+"&type=exhibitor");
						String serverId = c.getString(1);
						UserDatabase.logAction(ctx, "QR Exhibitor Scanned", params.get("exhibitor"), serverId);
						launchUri(ctx, newUri, deeplinkTarget);
						break;
					}
				} else if (params.containsKey("video")) {
					// Only mp4 rows of the exhibitor video qualify.
					QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink, serverId FROM exhibitorVideos WHERE serverId = ? AND format ='mp4'", new String[]{params.get("video")});
					if (c.moveToFirst()) {
						Uri newUri = Uri.parse(SyncEngine.urlscheme(ctx) + "://video?url=" + c.getString(0));
						String serverId = c.getString(1);
						UserDatabase.logAction(ctx, "QR Exhibitor Scanned", params.get("exhibitor"), serverId);
						launchUri(ctx, newUri, deeplinkTarget);
						break;
					}
				} else if (params.containsKey("product")) {
					// Products need no lookup: "product=9" becomes "<scheme>://product?product=9".
					launchUri(ctx, Uri.parse(SyncEngine.urlscheme(ctx) + "://product?product=" + params.get("product")), deeplinkTarget);
					break;
				}
			} else if ("activateLeads".equals(segment)) {
				// The activation helper builds the intent; a null result means nothing is started
				// below.
				intent = ExhibitorActivation.handleActivation(ctx, params);
			} else if (segment.equals("linkStaffAccount")) {
				intent =  new Intent(ctx, LaunchScreen.class);
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = prefs.edit();
				e.putString("linkExhibitorAccEmail", params.get("email"));
				e.putString("linkExhibitorAccToken", params.get("token"));
				// commit writes synchronously, so the email and token are stored before
				// LaunchScreen starts and reads "Prefs".
				e.commit();
			} else if  ("paper".equals(segment)) {
				final String[] splitUrl = uri.toString().split("url=");
				ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						Intent i = new Intent(Intent.ACTION_VIEW); 
						i.setData(Uri.parse(splitUrl[splitUrl.length-1]));
						ctx.startActivity(i);
					}
				});
				break;
			} else if ("huntCode".equals(segment)) {
				
				// This intent has neither component nor action, so the check at the bottom never
				// starts it; hunt codes only show dialogs.
				intent = new Intent();

				// Collects the survey ids picked below, while params also receives the last one
				// chosen under "survey".
				final ArrayList<String> surveyServerId = new ArrayList<String>();
				
				// With both hunt and code, only that hunt is checked; with a code alone, the
				// branch further down searches every hunt.
				if (params.get("hunt") != null && params.get("code") != null) {
					// Has profile been filled out?
					if (!MyProfileRepository.profileFilledOut(ctx)){
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
						builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
						builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
								}
							});
						builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
						builder.create().show();
						break;
					}
					else {
						// Goals are matched by a SHA-1 of hunt id plus code, while completedGoals
						// keys on the lowercased code.
						String hash = TreasureHuntFragment.computeTreasureHuntSha1(params.get("hunt"), params.get("code"));
						QueryResults goals = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", new String[]{hash});
						Cursor completedGoals = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", 
								new String[]{params.get("hunt"), params.get("code").toLowerCase()});
						
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						
						// If this code was already entered for this hunt
						if (completedGoals.moveToNext()) {
							UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", params.get("code"));
							builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already Checked In"));
							builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
							builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
						}
						else if (goals.moveToNext()) {
							// Visit exhibitor
							if (goals.getString(3) != null) {
								if (SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)) {
									UserDatabase.visitExhibitor(ctx, goals.getString(3));
								}
							}

							UserDatabase.logAction(ctx, "ValidHuntCodeEntered", params.get("code"));
							builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
							builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
							
							// The completion time is stored in epoch seconds with synced set to 0.
							UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)", 
									new String[]{params.get("hunt"), params.get("code").toLowerCase(), Long.toString(goals.getLong(0)), Long.toString((new Date().getTime()/1000))});
							
							// Complete the goals with the same code in the other hunts
							String aTreasureHuntId = params.get("hunt");
							// The same code is also recorded for every other hunt whose goal hash
							// matches, skipping goals already recorded there by goalId.
							QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM treasureHunts WHERE serverId != ?", new String[]{aTreasureHuntId});
							while(c.moveToNext()){
								
								String huntId = c.getString(0);
								
								hash = TreasureHuntFragment.computeTreasureHuntSha1(huntId, params.get("code"));
								QueryResults otherGoals = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM treasureHuntGoals WHERE codeHash = ?", new String[]{hash});
								while (otherGoals.moveToNext()){
									if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[]{huntId, otherGoals.getString(0)})){
										UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)", 
												new String[]{huntId, params.get("code").toLowerCase(), otherGoals.getString(0), Long.toString((new Date().getTime()/1000))});
									}
								}
							}
							
							// Does completing this increment you enough for the survey?
							// Get your points
							QueryResults huntCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT pointsRequired, serverId FROM treasureHunts WHERE rowId = ?", 
									new String[]{Long.toString(goals.getLong(1))});
							// goals column 1 (treasureHuntId) selects the hunt row. When
							// pointsRequired is 0 or NULL, points are not summed and stay 0;
							// otherwise the points of every completed goal are added, e.g. 5 + 10
							// = 15.
							huntCursor.moveToFirst();
							int currentPoints = 0;
							if (huntCursor.getInt(0) != 0){
								Cursor completedGoalsCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT goalId FROM completedGoals WHERE huntId = ?", 
										new String[]{huntCursor.getString(1)});
								
								while (completedGoalsCursor.moveToNext()){
									QueryResults goalPoints = FMDatabase.getDatabase(ctx).rawQuery("SELECT points FROM treasureHuntGoals WHERE rowId = ?",
											new String[]{completedGoalsCursor.getString(0)});
									if (goalPoints.moveToFirst()){
										currentPoints += goalPoints.getInt(0);
									}
								}
							}
							
							// The hunt survey qualifies when pointsRequired is NULL or not above
							// the points: with 20 required and 15 earned, no row is returned. A
							// survey that already has responses is never offered again.
							QueryResults surveys = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, surveyServerId FROM treasureHunts WHERE serverId = ? AND (pointsRequired IS NULL OR pointsRequired <= ?)", new String[]{params.get("hunt"), Integer.toString(currentPoints)});
							if(surveys.moveToNext()){
								if (surveys.getString(1) != null && surveys.getString(1).length() > 0){
									if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM survey_responses WHERE surveyServerId = ?", new String[]{surveys.getString(1)})){
										params.put("survey", surveys.getString(1));
										surveyServerId.add(surveys.getString(1));
									}
								}
							}
							
							// The goal's own survey is checked after the hunt's, so when both
							// qualify, params ends up holding the goal's survey.
							String survey = goals.getString(2);
							if (survey != null && survey.length() > 0){
								if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM survey_responses WHERE surveyServerId = ?", new String[]{goals.getString(2)})){
									params.put("survey", goals.getString(2));
									surveyServerId.add(goals.getString(2));
								}
							}
							builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
						}
						else {
							builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
							builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
							builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
						}
						builder.create().show();
						
					}
				}
				else if (params.get("code") != null) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					

						// Has profile been filled out?
						if (!MyProfileRepository.profileFilledOut(ctx)){
							builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
							builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
							builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										
									}
								});
							builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null);
							builder.show();
							break;
						}
						
						else {
								
								// failure records that the code was already used in some hunt and
								// found that it completed a goal in some hunt; found wins, so a
								// code done in hunt A but new in hunt B reports success.
								boolean failure = false;
								QueryResults allHunts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, surveyServerId FROM treasureHunts", null);
								
								boolean found = false;
								while (allHunts.moveToNext()){
									String hash = TreasureHuntFragment.computeTreasureHuntSha1(allHunts.getString(0), params.get("code"));
									QueryResults goals = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", new String[]{hash});
									Cursor completedGoals = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", 
											new String[]{allHunts.getString(0), params.get("code").toLowerCase()});
									
									// If this code was already entered for this hunt
									if (completedGoals.moveToNext()) {
										failure = true;
										completedGoals.close();
										continue;
									}
									else if (goals.moveToNext()) {
										// Visit exhibitor
										if (goals.getString(3) != null) {
											if (SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)) {
												UserDatabase.visitExhibitor(ctx, goals.getString(3));
											}
										}
										
										UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", 
												new String[]{allHunts.getString(0), params.get("code").toLowerCase(), Long.toString(goals.getLong(0)), Long.toString((new Date().getTime()/1000))});
		
										QueryResults allGoals = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[]{Long.toString(goals.getLong(1))});
										// Count completed hunt goals
										Cursor completedGoalsCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ?", new String[]{allHunts.getString(0)});
										
										allGoals.moveToFirst();

										completedGoalsCursor.moveToFirst();
										// Here the hunt's survey is preferred over the goal's, the
										// reverse of the hunt-specific branch above.
										if (completedGoalsCursor.getCount() <= allGoals.getCount() ){
											if (allHunts.getString(1) != null && allHunts.getString(1).length() > 0){
												params.put("survey", allHunts.getString(1));
												surveyServerId.add(allHunts.getString(1));
											}
											else if (goals.getString(2) != null && goals.getString(2).length() > 0){
												params.put("survey", goals.getString(2));
												surveyServerId.add(goals.getString(2));
											}
										}
										found = true;
									}
									completedGoals.close();
								}
	
								if (found) {
									UserDatabase.logAction(ctx, "ValidHuntCodeEntered", params.get("code"));
									builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
									builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
								}
								else if (failure){
									builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already checked in"));
									builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
								}else {
									UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", params.get("code"));
									builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
									builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
								}
							
								builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
								builder.create().show();
								break;
						}
				}
				
			} else if ("enterHuntCode".equals(segment)) {
				// The entered text is appended unencoded as "huntCode?code=..." and dispatched
				// again, which takes the all-hunts path because there is no hunt parameter.
				LayoutInflater factory = LayoutInflater.from(ctx);
				final View textEntryView = factory.inflate(R.layout.hunt_code_dialog, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				alert.setTitle(SyncEngine.localizeString(ctx, "Enter Code"));
				alert.setView(textEntryView);
				alert.setPositiveButton(SyncEngine.localizeString(ctx, "Code"), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String s = ((TextView)textEntryView.findViewById(R.id.code)).getText().toString();
							launchUri(ctx, Uri.parse(SyncEngine.urlscheme(ctx) + "://huntCode?code=" + s), deeplinkTarget);
						}
					}
				);
				AlertDialog dialog = alert.create();
				dialog.show();
				break;
			} else if ("registration".equals(segment)){
				break;
			} else if ("privacyPolicy".equals(segment)) {
				ctx.startActivity(new Intent(ctx, PrivacyPolicy.class));
				break;
			} else if ("tel".equals(segment)) {
				intent = new Intent(Intent.ACTION_DIAL);
				// The dial number is the URI text minus the "<scheme>://" prefix; for scheme "abc"
				// the first 6 characters are dropped.
				intent.setData(Uri.parse(uri.toString().substring((uri.getScheme() + "://").length())));
			} else {
				// An unknown segment shows the toast and calls onFail, but the loop still goes on
				// to later segments.
				System.out.println("Unknown URI part "+ segment);
				appNotFoundError(ctx);
				if (callback != null)
					callback.onFail();
			}
			if (intent != null && (intent.getComponent() != null || intent.getAction() != null)) {
				ctx.startActivity(intent);
			}
		}
	}
	/**
	 * Shared message for every case where no handler or feature matches.
	 */
	private static void appNotFoundError(Context ctx){
		Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Application Not Found"), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * A successful add also triggers a friends sync with a null second argument.
	 */
	private static void friendSuccess(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		SyncEngine.updateFriendsSync(ctx, null);
	}
	
	private static void friendError(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		launchUri(this, uri);
		finish();
	}
}
