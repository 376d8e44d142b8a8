/*
 * Shows one treasure hunt as an HTML page in a WebView and records the goals a user completes by
 * entering codes. A code is matched by hashing hunt id, salt and lowercased code with computeSHA1
 * and looking the hash up in treasureHuntGoals.codeHash in the show database. Matches become rows
 * in completedGoals in the user database, or first lead to surveys through SurveyFragment.
 * handleHuntCode is the shared entry point: the code dialog's URI, the page's JavaScript bridge
 * and other callers reach it. After a code is handled, updateAll rebuilds the page so goal status
 * and points reflect the new rows.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataClasses.TreasureHuntGoal;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Region;

/**
 * Keeps the hunt id, the optional goal to open and the points threshold that init reads from the
 * arguments and the hunt row; parseGoals and updateAll depend on these fields being set first.
 */
public class TreasureHuntFragment extends HTMLViewFragment {
	
	public static final String TAG = "TreasureHuntFragment";
	
	/**
	 * Server id of the shown hunt, taken from the "id" argument; it is both the query key and the
	 * first part of every code hash.
	 */
	String huntId;
	TreasureHuntTemplateInterface templateInterface;
	/**
	 * Set from the optional "openToGoal" argument, null when the argument is absent.
	 */
	String openToGoal;
	
	/**
	 * Copied from treasureHunts.pointsRequired in init; 0 makes parseGoals judge completion by the
	 * number of goals instead of by points.
	 */
	int pointsRequired = 0;
	
	// Salt mixed into the goal code hashes
	private static final String HUNT_CODE_SALT = "YOUR_HUNT_CODE_SALT";
	
	/**
	 * Fields that parseGoals passes to profileFilledOut to decide whether the page shows its
	 * "main.noprofile" block; init fills it before the first parse.
	 */
	private HashMap<String, Boolean> myProfileRequiredFields;
	
	/**
	 * Opens the hunt page for the "hunt" parameter, passed on as the "id" argument that init
	 * reads. Nothing happens when the activity is null or is not a FragmentLauncher.
	 */
	public static void handleHuntAction(Activity activity, Fragment previousFragment, HashMap<String, String> parameters) {
		Fragment huntFragment = new TreasureHuntFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", parameters.get("hunt"));
		huntFragment.setArguments(bundle);
		if (activity != null) {
			if (activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(previousFragment, huntFragment);
			}
		}
	}
	
	/**
	 * Lets the user dismiss the warning or jump straight to MyProfileFragment through
	 * PanesURILauncher.
	 */
	public static void handleNoProfile(final Activity activity, final Fragment previousFragment) {
		new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "noProfileTreasureHuntTitle", "Error"))
				.setMessage(SyncEngine.localizeString(activity, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."))
				.setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();						
					}					
				}).setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Fragment profile = new MyProfileFragment();
						PanesURILauncher.launchFragment(activity, profile, previousFragment);
					}
					
				}).create().show();
	}
	
	/**
	 * The typed text is appended as is after "code=" in a huntCode URI of the app's own scheme, so
	 * the code goes through the same URI launching path as a scanned or linked code, with the hunt
	 * passed alongside.
	 */
	public static void handleHuntCodeEntry(final Activity activity, final Fragment previousFragment, final String hunt) {
	    final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.hunt_code_dialog, null);
		new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Enter Code"))
		.setView(textEntryView).setPositiveButton(SyncEngine.localizeString(activity, "Code"), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
		         String code = ((TextView) textEntryView.findViewById(R.id.code)).getText().toString();
		         Uri uri = Uri.parse(SyncEngine.urlscheme(activity) + "://huntCode?code=" + code);
		         PanesURILauncher.launchUri(activity, uri, hunt, previousFragment);
		    }
		}).create().show();
	}
	
	/**
	 * Stores a completion without checking for an existing row; the date is Unix seconds, so a
	 * clock of 1700000000123 ms is stored as "1700000000", and synced starts at 0.
	 */
	public static void completeGoal(Context context, String goalId, String huntId, String code) {
		UserDatabase.getDatabase(context).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", 
				new String[] {
						huntId, 
						code, 
						goalId, 
						Long.toString(new Date().getTime() / 1000)
		});
		UserDatabase.logAction(context, "ValidHuntCodeEntered", code);
	}
	
	/**
	 * Picks one of three outcomes for a goal beacon: a notification when the app is in the
	 * background, a warning dialog when the app is open but the beacon region is no longer
	 * entered, otherwise the hunt surveys open directly.
	 */
	public static void handleBeaconGoalSurvey(final Context context, final Region region, final ArrayList<String> surveys, final ArrayList<String> hunts, final String goalId, final String goalName, final String goalCode) {
		
		if (!FMApplication.inForeground()) {
			// The goal name is built into the fallback text, so it only shows when no localized
			// string exists for the key.
			String bodyText = SyncEngine.localizeString(context, "treasureHuntbackgroundWarning", "You are nearby " + goalName + ". Launch %%App Name%% to complete the goal.");
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setContentTitle(goalName)
			        .setContentText(bodyText)
			        .setAutoCancel(true)
			        .setSmallIcon(R.drawable.icon);
					
			Intent resultIntent = new Intent(context, IBeaconLauncher.class);
			resultIntent.putExtra("surveys", surveys);
			resultIntent.putStringArrayListExtra("hunts", hunts);
			resultIntent.putExtra("region", region.getUniqueId());
			resultIntent.putExtra("goal", goalId);
			resultIntent.putExtra("goalName", goalName);
			resultIntent.putExtra("goalCode", goalCode);
			
			// The millisecond clock cut to an int serves as both request code and notification id,
			// so notifications made at different moments get separate PendingIntents and do not
			// replace one another.
			int id = (int) new Date().getTime();
			// FLAG_ONE_SHOT lets this PendingIntent be sent only once, so tapping the notification
			// launches IBeaconLauncher a single time with the beacon extras.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_ONE_SHOT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.notify(id, mBuilder.build());
			
		} else if (!FMApplication.isInRegion(region.getUniqueId())) {
			// The dialog is built on the app's current activity rather than the given context,
			// since an AlertDialog needs an activity window.
			Activity activity = FMApplication.getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(goalName);
			builder.setMessage(SyncEngine.localizeString(activity, "treasureHuntBeaconNoLongerVisible", "Please go back to " + goalName + " to complete the goal."));
			builder.setCancelable(false);
			builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else {
			SurveyFragment.openHuntSurveys(context, surveys, hunts, goalId, goalCode);
		}
	}
	
	/**
	 * Two paths: with a "hunt" parameter the code is hashed once for that hunt; with only "code"
	 * every hunt is tried in turn. Both require a filled-out profile first. Dialogs are shown
	 * through runOnUiThread because the JavaScript bridge calls this off the UI thread.
	 */
	public static void handleHuntCode(final Activity activity, final Fragment previousFragment, final HashMap<String, String> parameters) {
		// Collects survey ids the user still owes; final so the click listeners further down can
		// hand the list to SurveyFragment.
		final ArrayList<String> surveys = new ArrayList<String>();
		if (parameters.get("hunt") != null && parameters.get("code") != null) {
			// Without a profile the method only shows the prompt and returns, so nothing is
			// written to completedGoals.
			if (!MyProfileRepository.profileFilledOut(activity)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "noProfileTreasureHuntTitle", "Error"));
				builder.setMessage(SyncEngine.localizeString(activity, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
				builder.setNeutralButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Fragment fragment = new MyProfileFragment();
						Bundle bundle = new Bundle();
						bundle.putBoolean("treasureHunt", true);
						bundle.putString("hunt", parameters.get("hunt"));
						bundle.putString("code", parameters.get("code"));
						fragment.setArguments(bundle);
						
						if (previousFragment != null) {
							if (activity != null) {
								if (activity instanceof FragmentLauncher) {
									((PanesActivity)activity).addFragment(previousFragment, fragment);
								}
							}
						}
						
					}
				});
				
				builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						builder.create().show();
							
					}
				});
				return;
			}
			ShowDatabase db = FMDatabase.getDatabase(activity);
			// The hash input is hunt id, then the salt, then the lowercased code, so "AbC" and
			// "abc" match the same goal; for hunt "12" the input is "12" + salt + "abc".
			String codeHash = computeSHA1(parameters.get("hunt") + HUNT_CODE_SALT + parameters.get("code").toLowerCase());
			QueryResults goal = db.rawQuery("SELECT serverId, treasureHuntId, surveyId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", new String[] {
				codeHash
			});
			// Duplicates are found by hunt and lowercased code in the user database, separately
			// from the goal lookup, so a code entered twice is caught even before its goal is
			// read.
			Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[] {
				parameters.get("hunt"),
				parameters.get("code").toLowerCase()
			});
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			// An earlier entry takes priority over a goal match: the repeat is logged as invalid
			// and no row is added.
			if (c.moveToNext()) {
				UserDatabase.logAction(activity, "InvalidHuntCodeEntered", parameters.get("code"));
				builder.setTitle(SyncEngine.localizeString(activity, "codeAlreadyEnteredTitle", "Already Checked In"));
				builder.setMessage(SyncEngine.localizeString(activity, "codeAlreadyEnteredMessage", "You have already checked in here"));
				builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
			} else if (goal.moveToNext()) {
				final String exhibitorId = goal.getString(3);
				// The linked exhibitor is marked visited only when the goal has one and the
				// "treasureHuntGoalMarkVisited" feature is on.
				if (exhibitorId != null && SyncEngine.isFeatureEnabled(activity, "treasureHuntGoalMarkVisited", false)) {
					UserDatabase.visitExhibitor(activity, goal.getString(3));
				}
				
				UserDatabase.logAction(activity, "ValidHuntCodeEntered", parameters.get("code"));
				builder.setTitle(SyncEngine.localizeString(activity, "codeSuccess", "Success"));
				builder.setMessage(SyncEngine.localizeString(activity, "codeEntrySuccessMessage", "Goal Completed!"));
				
				UserDatabase.getDatabase(activity).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)", new String[] {
						parameters.get("hunt"),
						parameters.get("code").toLowerCase(),
						goal.getString(0),
						Long.toString(new Date().getTime() / 1000)
				});
				
				// check other hunts
				String code = parameters.get("code");
				String hunt =  parameters.get("hunt");
				// The same code is hashed against every other hunt, and goals that match there are
				// recorded too, so one code can complete goals in several hunts at once.
				QueryResults hunts = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM treasureHunts WHERE serverId != ?", new String[] {
					hunt
				});
				while (hunts.moveToNext()) {
					String otherHash = computeSHA1(hunts.getString(0) + HUNT_CODE_SALT + code.toLowerCase());			
					QueryResults otherGoals = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM treasureHuntGoals WHERE codeHash = ?", new String[] {otherHash});
					while (otherGoals.moveToNext()) {
						// In other hunts duplicates are checked by goal id rather than by code, so
						// an existing completion of that goal blocks a second row.
						if (!UserDatabase.queryHasResults(activity, "SELECT rowId FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] {
							hunts.getString(0),
							otherGoals.getString(0)
						})) {
							UserDatabase.getDatabase(activity).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)", new String[] {
									hunts.getString(0),
									parameters.get("code").toLowerCase(),
									otherGoals.getString(0),
									Long.toString(new Date().getTime() / 1000)
							});
						}
					}
				}
				
				// From here on the hunt id comes from the goal row's treasureHuntId, which drives
				// the points total and the survey lookups.
				String huntId = goal.getString(1);
				String goalId = goal.getString(0);
				QueryResults reqPoints = FMDatabase.getDatabase(activity).rawQuery("SELECT pointsRequired FROM treasureHunts WHERE serverId = ?", new String[] { huntId });
				reqPoints.moveToFirst();
				int points = 0;
				
				// Points are summed only for hunts with a non-zero threshold, and the sum includes
				// the row just inserted; with completed goals worth 5 and 10, points becomes 15.
				// Goals without a points row add nothing.
				if (reqPoints.getInt(0) != 0) {
					Cursor cr2 = UserDatabase.getDatabase(activity).rawQuery("SELECT goalId FROM completedGoals WHERE huntId = ?", new String[] { huntId });
					while (cr2.moveToNext()) {
						QueryResults qr2 = db.rawQuery("SELECT points FROM treasureHuntGoals WHERE serverId = ?", new String[] { cr2.getString(0)} );
						if (qr2.moveToFirst()) {
							points += qr2.getInt(0);
						}
					}
				}
				
				// The goal's own survey is offered unless a response with that survey and this
				// goal id as otherId already exists.
				if (goal.getString(2) != null && goal.getString(2).length() > 0) {
					if (!UserDatabase.queryHasResults(activity, "SELECT rowId FROM survey_responses WHERE surveyServerId = ? AND otherId = ?", new String[] {
						goal.getString(2),
						goalId
					})) {
						parameters.put("survey", goal.getString(2));
						surveys.add(goal.getString(2));
					}
				}
				
				// The hunt survey is returned only when the hunt has no threshold or the points
				// reach it; with pointsRequired 20 and 15 points no row comes back, and a
				// threshold of 0 always passes.
				QueryResults huntSurvey = FMDatabase.getDatabase(activity).rawQuery("SELECT surveyId FROM treasureHunts WHERE serverId = ? AND (pointsRequired IS NULL OR pointsRequired <= ?)", new String[] {
						parameters.get("hunt"),
						Integer.toString(points)
				});
				
				if (huntSurvey.moveToNext() && huntSurvey.getString(0) != null && huntSurvey.getString(0).length() > 0) {
					
					String query;
					String[] qs;
					
					// An earlier response counts if otherId names the exhibitor, or the key
					// "<hunt>-goal-<goal>", for example "7-goal-42"; goals without an exhibitor
					// also accept a response with no otherId.
					if (exhibitorId != null && exhibitorId.length() > 0) {
						query = "SELECT rowId FROM survey_responses WHERE surveyServerId = ? AND (otherId = ? OR otherId = ?)"; 
						qs = new String[] {
								huntSurvey.getString(0),
								exhibitorId,
								huntId + "-goal-" + goalId
						};
					} else {
						query = "SELECT rowId FROM survey_responses WHERE surveyServerId = ? AND (otherId IS NULL OR otherId = ?)"; 
						qs = new String[] {
								huntSurvey.getString(0),
								huntId + "-goal-" + goalId
						};
					}
					
					if (!UserDatabase.queryHasResults(activity, query , qs)) {
						parameters.put("survey", huntSurvey.getString(0));
						surveys.add(huntSurvey.getString(0));
					}
				}
				
				// With pending surveys, OK opens SurveyFragment with the surveys, goal id and a
				// code hash rebuilt from the goal's hunt id; otherwise OK just closes the dialog.
				if (!surveys.isEmpty()) {
					builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Fragment fragment = new SurveyFragment();
							Bundle bundle = new Bundle();
							bundle.putString("type", "hunt");							
							bundle.putStringArrayList("surveys", surveys);
							bundle.putString("surveyHuntId", huntId);
							bundle.putString("goalCodeHash", computeSHA1(huntId + HUNT_CODE_SALT + parameters.get("code").toLowerCase()));
							bundle.putString("surveyGoalId", goalId);
							fragment.setArguments(bundle);
							
							if (previousFragment != null) {
								if (activity != null) {
									if (activity instanceof FragmentLauncher) {
										((PanesActivity)activity).addFragment(previousFragment, fragment);
									}
								}
							}
							
						}
					});
				} else {
					builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
				}

			} else {
				// No results
				builder.setTitle(SyncEngine.localizeString(activity, "invalidCodeTitle", "Failure"));
				builder.setMessage(SyncEngine.localizeString(activity, "codeEntryFailedMessage", "This is not a valid code, please try again"));
				builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
			}
			
			// The dialog prepared in any of the three branches is shown on the UI thread.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					builder.create().show();
					
				}
			});
			
		} else {
			// With neither a hunt nor a code in the parameters, the method does nothing.
			if (parameters.get("code") != null) {
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (!MyProfileRepository.profileFilledOut(activity)) {
					builder.setTitle(SyncEngine.localizeString(activity, "noProfileTreasureHuntTitle", "Error"));
					builder.setMessage(SyncEngine.localizeString(activity, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
					builder.setNeutralButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Fragment fragment = new MyProfileFragment();
							Bundle bundle = new Bundle();
							bundle.putBoolean("treasureHunt", true);
							bundle.putString("code", parameters.get("code"));
							fragment.setArguments(bundle);
							
							if (previousFragment != null) {
								if (activity != null) {
									if (activity instanceof FragmentLauncher) {
										((PanesActivity)activity).addFragment(previousFragment, fragment);
									}
								}
							}
							
						}
					});
					
					// The profile prompt here offers OK as the positive button and My Profile as
					// the neutral one; again nothing is recorded before returning.
					builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null);
					activity.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							builder.show();
						}
					});
					return;
				}
				
				ShowDatabase db = FMDatabase.getDatabase(activity);
				// Without a hunt parameter each hunt is tried with its own hash, since the hash
				// depends on the hunt id.
				QueryResults hunts = db.rawQuery("SELECT serverId, surveyId FROM treasureHunts", null);
				boolean found = false;
				boolean alreadyComplete = false;
				String huntId = null;
				String goalId = null;
				String code = null;
				while (hunts.moveToNext()) {
					String codeHash = computeSHA1(hunts.getString(0) + HUNT_CODE_SALT + parameters.get("code").toLowerCase());
					QueryResults goal = db.rawQuery("SELECT serverId, treasureHuntId, surveyId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", new String[] {
						codeHash
					});
					Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[] {
						hunts.getString(0),
						parameters.get("code").toLowerCase()
					});
					
					// An earlier entry in this hunt is flagged and the loop moves to the next
					// hunt; the cursor is closed here because continue skips the close at the end
					// of the loop.
					if (c.moveToNext()) {
						c.close();
						alreadyComplete = true;
						continue;
					} else if (goal.moveToNext()) {
							
						if (goal.getString(3) != null && SyncEngine.isFeatureEnabled(activity, "treasureHuntGoalMarkVisited", false)) {
							UserDatabase.visitExhibitor(activity, goal.getString(3));
						}

						huntId = hunts.getString(0);
						code = parameters.get("code").toLowerCase();
						goalId = goal.getString(0);
						String exhibitorId = goal.getString(3);
						
						// The survey rule compares how many goals the hunt has with how many
						// completions are stored for it.
						QueryResults csrMax = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] {
								huntId	
						});
						
						Cursor csrCount = UserDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM completedGoals WHERE huntId = ?", new String[] {
							hunts.getString(0)
						});
						
						csrMax.moveToFirst();
						csrCount.moveToFirst();
						// A survey is asked for while stored completions do not exceed the goal
						// count, for example 2 done of 3; the hunt's survey is preferred over the
						// goal's own survey.
						if (csrCount.getCount() <= csrMax.getCount()) {
							if (hunts.getString(1) != null && hunts.getString(1).length() > 0) {
								parameters.put("survey", hunts.getString(1));
								surveys.add(hunts.getString(1));
							} else if (goal.getString(2) != null && goal.getString(2).length() > 0) {
								parameters.put("survey", goal.getString(2));
								surveys.add(goal.getString(2));
							}
						}
						
						// A row is written only when no survey is pending; otherwise code, hunt
						// and goal go to SurveyFragment instead. The survey list spans all hunts,
						// so once an earlier hunt added a survey, later matching hunts also skip
						// the insert.
						if (surveys.isEmpty()) {
							UserDatabase.getDatabase(activity).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", new String[] {
									huntId,
									code,
									goalId,
									Long.toString(new Date().getTime() / 1000)
							});
						}
						found = true;
					}
					
					c.close();
				}
				
				// Order of outcomes: a match without surveys reports success even if another hunt
				// was already complete, then "already checked in", then an invalid code. When
				// surveys are pending none of these messages is set.
				if (found && surveys.isEmpty()) {
					UserDatabase.logAction(activity, "ValidHuntCodeEntered", parameters.get("code"));
					builder.setTitle(SyncEngine.localizeString(activity, "codeSuccess", "Success"));
					builder.setMessage(SyncEngine.localizeString(activity, "codeEntrySuccessMessage", "Goal Completed!"));
				} else if (alreadyComplete) {
					builder.setTitle(SyncEngine.localizeString(activity, "codeAlreadyEnteredTitle", "Already checked in"));
					builder.setMessage(SyncEngine.localizeString(activity, "codeAlreadyEnteredMessage", "You have already checked in here"));	
				} else if (surveys.isEmpty()) {
					UserDatabase.logAction(activity, "InvalidHuntCodeEntered", parameters.get("code"));
					builder.setTitle(SyncEngine.localizeString(activity, "invalidCodeTitle", "Failure"));
					builder.setMessage(SyncEngine.localizeString(activity, "codeEntryFailedMessage", "This is not a valid code, please try again"));
				}
				
				// The survey dialog cannot be cancelled and carries the hunt, goal and code of the
				// last hunt that matched in the loop.
				if (!surveys.isEmpty()) {
					final String finalHuntId = huntId;
					final String finalCode = code;
					final String finalGoalId = goalId;
					
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Success"))
							.setMessage(SyncEngine.localizeString(activity, "codeEntrySurveyMessage", "Please fill out the following survey to complete this goal.")).setCancelable(false)
							.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Fragment fragment = new SurveyFragment();
									Bundle bundle = new Bundle();
									bundle.putStringArrayList("surveys", surveys);
									bundle.putString("type", "hunt");
									bundle.putString("surveyHuntId", finalHuntId);
									bundle.putString("surveyCode", finalCode);
									bundle.putString("surveyGoalId", finalGoalId);
									// finalCode is already lowercase, so this hash equals the one
									// used to find the goal in that hunt.
									bundle.putString("goalCodeHash", computeSHA1(finalHuntId + HUNT_CODE_SALT + finalCode.toLowerCase()));
									fragment.setArguments(bundle);
									
									if (previousFragment != null) {
										if (activity != null) {
											if (activity instanceof FragmentLauncher) {
												((PanesActivity)activity).addFragment(previousFragment, fragment);
											}
										}
									}
								}
							}).show();					
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							

							// OK is added here so every dialog without a survey gets a button,
							// including the "already checked in" one.
							builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
							builder.create().show();
						}
					});
				}
			}
		}
	}
	/**
	 * Sets the tag that identifies this fragment, the same value as TAG.
	 */
	public TreasureHuntFragment() {
		this.fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init reads arguments and loads the WebView, so it runs after the base class has done its
		// own setup for the activity.
		init();
	}
	
	/**
	 * Reads the hunt row, starts action timing, replays a stored survey link, fills the template,
	 * registers the JavaScript bridge and loads the page. pointsRequired must be set before
	 * parseGoals runs.
	 */
	private void init() {
		
		Bundle args = getArguments();
		ShowDatabase db = FMDatabase.getDatabase(activity);
		
		templateInterface = new TreasureHuntTemplateInterface();

		templateInterface.setWebview(webView);
		myProfileRequiredFields = new HashMap<String, Boolean>();
		myProfileRequiredFields.put("first_name", true);
		myProfileRequiredFields.put("last_name", true);
		myProfileRequiredFields.put("email", true);
		
		// The hunt id comes from the "id" argument that handleHuntAction sets.
		huntId = args.getString("id");

		openToGoal = (args.containsKey("openToGoal")) ? args.getString("openToGoal") : null;
		
		QueryResults hunt = db.rawQuery("SELECT serverId, name, template, pointsRequired FROM treasureHunts WHERE serverId =?", new String[] {
			huntId	
		});
		// The row is read at once, so the hunt must exist in the show database.
		hunt.moveToFirst();
		
		setTimedAction("Treasure Hunt");
		setTimedId(huntId);
		setActionBarTitle(hunt.getString(1));
		
		UserDatabase.timeAction(activity, "TreasureHunt", huntId);
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		// A stored survey link is used once: it is removed and committed before launching, so the
		// next init does not open it again.
		if (prefs.contains("pendingSurveyQuestion")) {
			SharedPreferences.Editor editor = prefs.edit();
			Uri uri = Uri.parse(prefs.getString("pendingSurveyQuestion", null));
			if (uri != null) {
				editor.remove("pendingSurveyQuestion");
				editor.commit();
				PanesURILauncher.launchUri(activity, uri, this);
			}
		}
		
		// The page is built from the template text kept in the hunt row's template column.
		com.talnora.android.followme.Template.Template template = new com.talnora.android.followme.Template.Template(hunt.getString(2));

		template.assign("URLSCHEME", SyncEngine.urlscheme(this.activity));
		template.assign("HUNTID", huntId);
		template.assign("JQUERYURL", "file:///android_asset/jquery.js");

		
		pointsRequired = hunt.getInt(3);

		parseGoals(template, hunt);
		
		template.parse("main");
		String page = template.out();
		// The bridge is registered as "Android", the name the JavaScript in submitCode calls.
		webView.addJavascriptInterface(new TreasureHuntWebInterface(activity), "Android");
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundResource(android.R.color.white);
		// The asset base URL lets relative references in the generated page resolve against the
		// app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", page, "text/html", "UTF-8", null);
		templateInterface.setTemplateLoaded(this.activity);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A huntCode URL without "code=" comes from the page's own form, so the typed code is read
		// by JavaScript, and returning true stops the WebView from loading the URL.
		if (url.contains("huntCode") && !url.contains("code=")) {
			// Submit the code entered in the page
			templateInterface.submitCode();
			return true;
		}
		
		boolean result = super.shouldOverrideUrlLoading(view, url);
		// Once the base class has handled a huntCode URL that carries parameters, the page is
		// rebuilt to show the new state.
		if (url.contains("huntCode?")) {
			updateAll();
		}
		
		return result;
	}
	
	protected void updateAll() {
		ShowDatabase db = FMDatabase.getDatabase(activity);
		QueryResults hunt = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE serverId = ?", new String[]{huntId});
		hunt.moveToFirst();
		Template template = new Template(hunt.getString(2).replace("http://", "https://"));
		template.assign("URLSCHEME", SyncEngine.urlscheme(this.activity));
		template.assign("HUNTID", huntId);
		template.assign("JQUERYURL", "file:///android_asset/jquery.js");
		
		parseGoals(template, hunt);
		
		template.parse("main");
		webView.loadDataWithBaseURL("file:///android_asset/index.html", template.out(), "text/html", "UTF-8", null);
	}
	
	/**
	 * For each goal in orderNumber order it fills the goal variables and parses one goal block,
	 * then adds the completed block and the no-profile block when they apply.
	 */
	private void parseGoals(Template template, QueryResults hunt) {
		List<TreasureHuntGoal> goals = null;
		
		try {
			// On a query error the list is empty, so no goal blocks, no completed block and only
			// the profile check remain.
			goals = CoreAppsDatabase.getInstance(activity).query(TreasureHuntGoal.class, "treasureHuntId = ?", new String[] { huntId }, null, "orderNumber ASC");
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			goals = new ArrayList<TreasureHuntGoal>();
		}		
		
		boolean hasGoals = false;
		int completedGoals = 0;
		int completedPoints = 0;
		// The goal name becomes a link chosen in this order: the goal's own link, an exhibitor
		// page, a map place, otherwise plain text; the anchor name is the goal id.
		for (TreasureHuntGoal g : goals) {
			hasGoals = true;
			
			// goalname
			if (g.link != null) {
				String linkStr = "<a name=\"" + g.serverId + "\" href=\"";
				linkStr += g.link;
				linkStr += "\">" + g.name + "</a>";
				template.assign("GOALNAME", linkStr);
			} else if (g.exhibitorId != null) {
				String linkStr = "<a name=\"" + g.serverId + "\" href=\"" + SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=";
				linkStr += g.exhibitorId;
				linkStr += "\">" + g.name + "</a>";
				template.assign("GOALNAME", linkStr);
			} else if (g.placeId != null) {
				// A map link gets a route end point only when both x and y are set.
				String linkStr = "<a name=\"" + g.serverId + "\" href=\"" + SyncEngine.urlscheme(activity) + "://map?map=";
				linkStr += g.placeId;
				if (g.x != null && g.y != null) {
					linkStr += "&endRoutePointX=" + g.x + "&endRoutePointY=" + g.y;
				}
				linkStr += "\">" + g.name + "</a>";
				template.assign("GOALNAME", linkStr);
			} else {
				template.assign("GOALNAME", g.name);
			}
			
			if (g.description != null) {
				template.assign("DESCRIPTION", g.description);
			} else {
				template.assign("DESCRIPTION", "");
			}
			
			// goal points
			if (g.points != null && g.points > 0) {
				// The points sub-block is parsed only for goals worth more than 0, so goals
				// without points show none.
				template.assign("POINTS", g.points.toString());
				template.parse("main.goals.goal.points");
			}
			
			// goal status
			String currentId = null;
			// Completion is found by hashing each stored code for this hunt and comparing it with
			// the goal's codeHash; the first match ends the scan. The query runs again for every
			// goal.
			Cursor cr = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid, goalCode FROM completedGoals WHERE huntId = ?", new String[] { huntId });
			boolean completed = false;
			while (cr.moveToNext() && !completed) {
				String code= cr.getString(1);
				currentId = computeTreasureHuntSha1(hunt.getString(0), code);
				
				if (currentId.equals(g.codeHash)) {
					completedGoals++;
					completed = true;
					// Points count toward the total only in hunts that set a threshold.
					if (g.points != null && g.points > 0 && pointsRequired > 0) {
						completedPoints += g.points;
					}
				}
			}
			cr.close();
			
			if (completed) {
				template.assign("GOALCOMPLETED", "completed");
			} else {
				template.assign("GOALCOMPLETED", "notcompleted");
			}
			
			// TOTALPOINTS is a running total in goal order: with two completed goals worth 5 and
			// 10, the first goal shows 5 and the second shows 15.
			template.assign("TOTALPOINTS", Integer.toString(completedPoints));
			template.assign("GOALID", g.serverId);
			
			template.parse("main.goals.goal");
			
		}
		
		// completed goals
		if (hasGoals) {
			template.parse("main.goals");
			// A hunt with a threshold is complete when the points reach it; otherwise every goal
			// must be completed, for example 4 of 4.
			if (pointsRequired > 0) {
				if (completedPoints >= pointsRequired) {
					template.parse("main.completed");
				}
			} else {
				if (completedGoals == goals.size()) {
					template.parse("main.completed");
				}
			} 
		}
		
		// The no-profile block is parsed whenever first name, last name or email counts as not
		// filled out.
		if (!MyProfileRepository.profileFilledOut(activity, myProfileRequiredFields)) {
			template.parse("main.noprofile");
		}
	}

	/**
	 * Template hook for the page: submitCode runs JavaScript that reads the page's "code" field
	 * and the optional "hunt" field and sends them to the bridge's onCodeSubmit.
	 */
	class TreasureHuntTemplateInterface extends TemplateInterface {
		
		public void submitCode() {
			// read the entered code and hunt from the page and pass them to onCodeSubmit
			this.executeUiJavascript(TreasureHuntFragment.this.activity, "Android.onCodeSubmit(document.getElementsByName(\"code\")[0].value, document.getElementsByName(\"hunt\").length > 0 ? document.getElementsByName(\"hunt\")[0].value : \"\");");
		}
		
	}
	
	/**
	 * Receives calls from the page's JavaScript under the name "Android".
	 */
	private class TreasureHuntWebInterface {
	    Context ctx;
	    
	    public TreasureHuntWebInterface(Context ctx) {
	    	this.ctx = ctx;
	    }
	    
	    @JavascriptInterface
	    public void onCodeSubmit(String code, String hunt) {
	    	if (code == null) {
	    		code = "";
	    	}
	    	
	    	HashMap<String, String> dict = new HashMap<String,String>();
	    	dict.put("code", code);
	    	if (hunt.length() > 0) {
	    		dict.put("hunt", hunt);
	    	}
	    	// handleHuntCode writes any completion before it returns, so the refresh posted next
	    	// already sees the new row.
	    	TreasureHuntFragment.handleHuntCode(activity, TreasureHuntFragment.this, dict);
	    	
	    	activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateAll();					
				}
			});
	    	
	    }
	}
	
	/**
	 * "SHA" selects SHA-1 in Java, giving a 40-character lowercase hex string; the bytes use the
	 * platform default charset, and the result is null if the digest cannot be computed.
	 */
	public static String computeSHA1(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.reset();
            byte[] buffer = input.getBytes();
            md.update(buffer);
            byte[] digest = md.digest();

            StringBuffer sb = new StringBuffer(md.getDigestLength() * 2);
            for (int i = 0; i < md.getDigestLength(); i++) {
            	
            	// Bytes are signed in Java, so negative values are moved into 0 to 255; -1 becomes
            	// 255, giving "ff".
            	int byteint = digest[i];
                if (digest[i] < 0) {
                	byteint = digest[i] + 256;
                }
            	
            	String hex = Integer.toHexString(byteint);
                // Single-digit hex is padded, so 10 turns into "0a" and each byte always adds two
                // characters.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e){
        }
        return null;
    }
	
	/**
	 * Builds the same hunt id, salt and lowercased code input as handleHuntCode; parseGoals
	 * compares its result with the goal's codeHash.
	 */
	public static String computeTreasureHuntSha1(String huntId, String code) {
		String input = huntId + HUNT_CODE_SALT + code.toLowerCase();
		return Crypt.computeSHA1(input);						
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume shows completions made while the page was hidden, such as through a
		// survey.
		updateAll();
	}
}
