/*
 * Routes a URI to the screen, dialog, intent or sync that it names, inside a two-stack panes UI.
 * The static launchUri first normalises the URI through SyncEngine. When the activity is a
 * PanesActivity, it either returns to the dashboard or initial screen, walks the URI's host and
 * path components to the first one it recognises, or sends mail and web links out of the app.
 * Anything it does not finish goes on to FMUriLauncher. The static fields mActivity and
 * mCurrentFragment hold the activity and anchor fragment set by the latest launchUri or
 * launchFragment call; addFragment and openInMenu read them, including from callbacks that run
 * later. Run as an activity, onCreate filters an incoming link, may rewrite it, forwards it to the
 * matching main activity and finishes.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Suggest.SuggestFragment;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.abstracts.AbstractAction;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.events.EventAction;
import com.talnora.android.followme.events.EventCalendarFragment;
import com.talnora.android.followme.events.EventRatingFragment;
import com.talnora.android.followme.exhibitor.ExhibitorAction;
import com.talnora.android.followme.exhibitor.ExhibitorSearchFragment;
import com.talnora.android.followme.friend.FriendCodeEntryTask;
import com.talnora.android.followme.friend.FriendDetailFragment;
import com.talnora.android.followme.localplaces.LocalPlaceAction;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.product.ProductDetailFragment;
import com.talnora.android.followme.product.ProductsListFragment;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.speakers.SpeakerAction;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.velvaro.VelvaroEmbed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mostly a static helper; the activity part (onCreate) only forwards an incoming link intent and
 * never shows a UI of its own.
 */
public class PanesURILauncher extends FragmentActivity {
	/**
	 * Activity recorded by the latest launchUri call on a PanesActivity, or by launchFragment;
	 * addFragment, openInMenu and the friend-code dialogs use it, not their own activity argument.
	 */
	private static Activity mActivity;
	/**
	 * Fragment that new fragments are pushed on top of. launchUri swaps it for the delegate's
	 * active fragment when the caller passes null or a message-center or alert-detail fragment,
	 * and addFragment swaps it again when it is null or the menu fragment.
	 */
	private static Fragment mCurrentFragment;

	/**
	 * Same as the full launchUri with no calling request id; the completion handler is kept and
	 * passed on to FMUriLauncher if the URI reaches it.
	 */
	public static void launchUri(Activity activity, Uri uri, Fragment fragment, Callback completionHandler) {
		launchUri(activity, uri, null, fragment, completionHandler);
	}

	/**
	 * Shortest form: no request id and no completion handler.
	 */
	public static void launchUri(Activity activity, Uri uri, Fragment fragment) {
		launchUri(activity, uri, null, fragment);
	}

	/**
	 * Pushes an already-built fragment without any URI parsing. With a null currentFragment the
	 * activity is cast to PanesActivity to ask its delegate for the active fragment, so that case
	 * needs a PanesActivity.
	 */
	public static void launchFragment(Activity activity, Fragment fragment, Fragment currentFragment) {
		PanesURILauncher.mActivity = activity;
		if(currentFragment==null)
			PanesURILauncher.mCurrentFragment = ((PanesActivity)activity).mDelegate.getActiveFragment();
		else
			PanesURILauncher.mCurrentFragment = currentFragment;
		addFragment(fragment);
	}

	/**
	 * Forwards with a null completion handler.
	 */
	public static void launchUri(Activity activity, Uri uri, final String callingActivityRequestId, Fragment fragment)
	{
		launchUri(activity,uri,callingActivityRequestId,fragment,null);
	}

	/**
	 * Central dispatcher. Every branch it handles itself ends in a return, so the completion
	 * handler is used only when control reaches the FMUriLauncher hand-off at the bottom. Any
	 * exception thrown here is caught by the outer catch, printed and reported through
	 * FMApplication.handleSilentException, and then nothing further happens for that URI.
	 */
	public static void launchUri(Activity activity, Uri uri, final String callingActivityRequestId, Fragment currentFragment,Callback completionHandler)
	{
		try
		{
			// A null URI is ignored without notice.
			if(uri != null)
			{
				// Two rewrites in a fixed order: parseFmid runs on the raw string, and
				// parseSecureId runs on the string form of its result.
				Uri finaluri = SyncEngine.parseSecureId(activity, SyncEngine.parseFmid(activity, uri.toString()).toString());

				// A result of "about:blank" means there is nothing to open, so the method stops
				// before logging or navigating.
				if("about:blank".equals(finaluri.toString()))
				{
					return;
				}

				FMLog.out("launchUri: "+finaluri.toString());

				// Declared final because the anonymous connectivity, unlock and permission
				// callbacks read it; it is filled only when the scheme is the app's own.
				final HashMap<String, String> parameters;

				// Activities that are not PanesActivity skip all routing here and go straight to
				// FMUriLauncher at the end.
				if(activity instanceof PanesActivity)
				{
					PanesURILauncher.mActivity = activity;
					PanesURILauncher.mCurrentFragment = currentFragment;
					final PanesActivity panesActivity = (PanesActivity)activity;
					// When the caller passes a message-center or alert-detail fragment, or null,
					// the delegate's active fragment becomes the anchor for any fragment pushed
					// next.
					if(currentFragment instanceof MessageCenterFragment || currentFragment instanceof AlertDetailFragment || currentFragment ==null)
					{
						PanesURILauncher.mCurrentFragment = panesActivity.mDelegate.getActiveFragment();
					}


					// The app's own scheme is accepted in two spellings: the configured URL scheme
					// or the show abbreviation.
					if(finaluri.getScheme() != null && (finaluri.getScheme().equals(SyncEngine.urlscheme(activity)) || finaluri.getScheme().equals(SyncEngine.abbreviation(activity))))
					{
						parameters = Links.getUriParameters(activity, finaluri);

						boolean popped = false;

						// initialAppTarget defaults to "dashboard". Otherwise it is the show's
						// features.initialAppTarget with any query removed, so "agenda?day=2"
						// becomes "agenda".
						JSONObject showRecord = SyncEngine.getShowRecord(activity);
						String initialAppTarget = "dashboard";
						if(showRecord != null)
						{
							initialAppTarget = showRecord.optJSONObject("features").optString("initialAppTarget", "dashboard").split("\\?")[0];
						}

						// The "position" parameter picks the nav stack. popped records whether the
						// active stack actually changed: with primary active, position=secondary
						// gives popped = true, and position=primary gives false. With no position
						// and the secondary stack active, the primary stack is made active and
						// popped is set to true.
						if(parameters.containsKey("position"))
						{
							if(parameters.get("position").equals("secondary"))
							{
								popped = panesActivity.isPrimaryNavStackActive();
								panesActivity.setSecondaryNavStackActive();
							}
							else if(parameters.get("position").equals("primary"))
							{
								popped = !panesActivity.isPrimaryNavStackActive();
								panesActivity.setPrimaryNavStackActive();
							}
						} else if(!panesActivity.isPrimaryNavStackActive())
						{
							panesActivity.setPrimaryNavStackActive();
							popped = true;
						}

                        // Read after any stack switch, so the tag belongs to the top of the stack
                        // that is now active.
                        String topFragmentTag = panesActivity.getActiveNavTopFragment().getTag();

						if(!popped && (finaluri.getHost() == null || finaluri.getHost().length() < 1 || initialAppTarget.equals(finaluri.getHost()) || "dashboard".equals(finaluri.getHost())))
						{
							// In-place navigation needs a ScreenRendererActivity that is not
							// finishing; any other activity relaunches ScreenRendererActivity in
							// the else branch below.
							if(!activity.isFinishing() && activity instanceof ScreenRendererActivity)
							{
								try
								{
                                    // Returns early when the top of the active stack is a screen
                                    // renderer, both stacks are at their roots, and the active
                                    // stack's root is tagged for the dashboard or for the initial
                                    // target, because the requested screen is already showing.
                                    // Exceptions in this check are only printed, and navigation
                                    // carries on.
                                    if(topFragmentTag != null && topFragmentTag.contains("ScreenRendererFragment")) {
                                        if(panesActivity.isPrimaryNavStackActive()) {
                                            if(panesActivity.isPrimaryStackRoot() && panesActivity.primaryNavRoot != null &&
                                                    (panesActivity.isSecondaryStackRoot()
                                                            && panesActivity.primaryNavRoot.getTag() != null &&
                                                            (panesActivity.primaryNavRoot.getTag().equals("ScreenRendererFragment_dashboard") ||
                                                                    panesActivity.primaryNavRoot.getTag().equals("ScreenRendererFragment_" + initialAppTarget)))) {
                                                return;
                                            }
                                        } else {
                                            if(panesActivity.isSecondaryStackRoot() && panesActivity.secondaryNavRoot != null &&
                                                    (panesActivity.isPrimaryStackRoot() && panesActivity.secondaryNavRoot.getTag() != null &&
                                                            (panesActivity.secondaryNavRoot.getTag().equals("ScreenRendererFragment_dashboard") ||
                                                                    panesActivity.secondaryNavRoot.getTag().equals("ScreenRendererFragment_" + initialAppTarget)))) {
                                                return;
                                            }
                                        }
                                    }
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}

								// Pop back to the requested screen, or replace the top of the nav stack with it
								try
								{
									// Fragment timing is switched off while the stack is rebuilt;
									// the finally block turns it back on even if navigation
									// throws.
									TimedFragment.isTimingEnabled = false;

									// The host names the target screen, and a missing or empty
									// host means the dashboard.
									String screenName = "dashboard";
									String host = finaluri.getHost();
									if(host != null && !host.isEmpty())
										screenName = host;

									FragmentManager fm = panesActivity.getSupportFragmentManager();
									String screenTag = screenName;
									try
									{
										// Looks the screen up by its bare name first, then by the
										// "ScreenRendererFragment_" tag that this class gives
										// screen renderers. screenTag keeps the last tag tried, so
										// for host "agenda" with no match it ends as
										// "ScreenRendererFragment_agenda". If neither tag exists,
										// the stack is popped to its root; otherwise it is popped
										// to that tag.
										Fragment existing = fm.findFragmentByTag(screenTag);
										if(existing == null)
										{
											screenTag = "ScreenRendererFragment_" + screenName;
											existing = fm.findFragmentByTag(screenTag);
										}

										if(existing == null)
											panesActivity.popToNavRoot();
										else
											panesActivity.popToTag(screenTag);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}

									// Applies the pop at once so the top fragment read next
									// reflects it rather than the state before the pop.
									fm.executePendingTransactions();

									Fragment topFragment = panesActivity.getActiveNavTopFragment();
									String currentTag = topFragment != null ? topFragment.getTag() : null;

									// If the top is some other screen, a new renderer with the
									// expected tag replaces it and is registered as the root of
									// whichever stack is active. Otherwise the existing top
									// fragment is run through onStart and onResume again so it
									// refreshes.
									if(currentTag != null && !currentTag.equals(screenTag))
									{
										Bundle b = new Bundle();
										b.putString("name", screenName);

										ScreenRendererFragment screenFrag = new ScreenRendererFragment();
										screenFrag.fragmentTag = screenTag;
										screenFrag.setArguments(b);
										panesActivity.replaceFragment(topFragment, screenFrag);

										if(panesActivity.isPrimaryNavStackActive())
											panesActivity.addPrimaryNavRoot(screenFrag);
										else
											panesActivity.addSecondaryNavRoot(screenFrag);
									}
									else
									{
										topFragment.onStart();
										topFragment.onResume();
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
									FMApplication.handleSilentException(e);
								}
								finally
								{
									TimedFragment.isTimingEnabled = true;
								}
							}
							else
							{
								// Starts ScreenRendererActivity on the dashboard, but only when a
								// show abbreviation exists. CLEAR_TOP with SINGLE_TOP brings back
								// an existing instance instead of stacking a new one.
								String abbreviation = SyncEngine.abbreviation(activity);

								if(abbreviation != null)
								{
									Intent i = new Intent(activity, ScreenRendererActivity.class);
									i.putExtra("name", "dashboard");
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									activity.startActivity(i);
								}
							}
							// Both the in-place and the relaunch paths end here, so a dashboard
							// URI is never passed on to FMUriLauncher.
							return;
						}
						else
						{
							// "selectShow" as the host, with a non-empty slug, leaves the current
							// show. It deactivates the show, starts LaunchScreen in a cleared new
							// task and finishes this activity.
							if(SyncEngine.slug(activity).length() > 0 && "selectShow".equals(finaluri.getHost()))
							{
								ShowManagement.deactivateShow(activity);

								Intent intent = new Intent(activity, LaunchScreen.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);
								activity.finish();
								return;
							}

							ArrayList<String> subStrings = new ArrayList<String>();


							if(SyncEngine.slug(activity).length() <= 0 || !SyncEngine.slug(activity).equals(finaluri.getScheme()) || SyncEngine.abbreviation(activity) == null || !SyncEngine.abbreviation(activity).equals(finaluri.getHost()))
								subStrings.add(finaluri.getHost());
							subStrings.addAll(finaluri.getPathSegments());

							// A beacon-alert link marks the alert read and then launches the URL
							// in its ibeaconalerturl parameter instead of this URI; failures of
							// that nested launch are only printed.
							if(parameters.containsKey("ibeaconalertid"))
							{
								IBeaconManger.markBeaconAlertRead(activity, parameters);

								try
								{
									launchUri(activity, Uri.parse(finaluri.getQueryParameter("ibeaconalerturl")), currentFragment);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								return;
							}

							// Components are tried in order, and nearly every branch returns, so
							// the first recognised component decides the action. An unrecognised
							// one is checked against the show's screens and the shell, and then
							// the loop moves on. If no component is handled, control leaves the
							// loop and reaches FMUriLauncher.
							for(String component : subStrings)
							{
								if(SyncEngine.slug(activity).length() > 0 && "selectShow".equals(component))
								{
									ShowManagement.deactivateShow(activity);

									Intent intent = new Intent(activity, LaunchScreen.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
									activity.startActivity(intent);
									activity.finish();
									return;
								}
								else if(component.equals(SyncEngine.abbreviation(activity)) && subStrings.size() > 1)
									continue;

								// A locked feature starts the unlock flow and stops. On a
								// successful unlock the same URI is launched again with the same
								// request id and fragment; on failure nothing happens.
								if(SyncEngine.isFeatureLocked(activity, component, false))
								{
									SyncEngine.UnlockDelegate delegate = new SyncEngine.UnlockDelegate() {
										@Override
										public void unlockFinished(Context c, Boolean successful,
												String[] coupons) {
											if(successful)
											{
												launchUri(activity, finaluri, callingActivityRequestId, currentFragment);
											}
										}
									};
									SyncEngine.handleUnlock(activity, component, delegate);
									return;
								}
								else if(component.equals("logUrl"))
								{
									// UserDatabase.logUrl returns the URI to open next, which is
									// then launched through the shorter overload.
									Uri updatedUrl = UserDatabase.logUrl(activity, finaluri, callingActivityRequestId);
									launchUri(activity, updatedUrl, currentFragment);
									return;
								}
								else if(finaluri.getHost().contains("presentation") && SyncEngine.isFeatureLocked(activity, "conferenceNotesEnabled", false))
								{
									SyncEngine.UnlockDelegate delegate = new SyncEngine.UnlockDelegate() {
										@Override
										public void unlockFinished(Context c, Boolean successful,
												String[] coupons) {
											if(successful)
											{
												launchUri(activity, finaluri, currentFragment);
											}
										}
									};
									SyncEngine.handleUnlock(activity, "conferenceNotesEnabled", delegate);
									return;
								}
								else if("friends".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectFriends();
									return;
								}
								else if("friend".equals(component))
								{
									// Friend detail opens in the menu pane, with the "id"
									// parameter passed as "serverid".
									Fragment friendFrag = new FriendDetailFragment();

									Bundle args = new Bundle();
									args.putString("serverid", parameters.get("id"));

									friendFrag.setArguments(args);
									openInMenu(friendFrag);
									return;
								}
								else if("friendCode".equals(component))
								{
									// Friend codes need a filled-out profile. With one, the "code"
									// parameter is submitted once a connection is confirmed, and
									// CodeEntryCallback reports the result. Without one, a dialog
									// offers a link to the profile screen.
									if(MyProfileRepository.profileFilledOut(mActivity))
									{
										ConnectivityCheck.isConnected(activity,new ConnectivityCheck.ConnectivityDeterminedListener() {
											private String friendCode;

											@Override
											public void onConnectionEstablished() {
												friendCode = parameters.get("code");
												FriendCodeEntryTask codeTask = new FriendCodeEntryTask(mActivity, friendCode, new CodeEntryCallback(mActivity), "Friends");
												codeTask.execute();
											}
										});
									}
									else
									{
										activity.runOnUiThread(new Runnable() {
											public void run()
											{
												AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);

												alertBuilder.setTitle(SyncEngine.localizeString(mActivity, "mustFillOutProfileTitle", "Profile Empty", "Friends"));
												alertBuilder.setMessage(SyncEngine.localizeString(mActivity, "noProfileText", "You must fill out your profile before you can use the friends feature within this application.", "Friends"));

												alertBuilder.setNeutralButton(SyncEngine.localizeString(mActivity, "My Profile", "My Profile", "Friends"), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which)
													{
														// Reads mCurrentFragment when the button is tapped,
														// so a launch made after the dialog opened changes
														// the anchor used here.
														PanesURILauncher.launchUri(mActivity, Uri.parse(SyncEngine.urlscheme(activity)+"://profile"), PanesURILauncher.mCurrentFragment);
													}
												});

												alertBuilder.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);

												alertBuilder.create().show();
											}
										});
									}
									return;
								}
								else if("exhibitors".equals(component))
								{
									// Exhibitor list; the helper builds the fragment from the
									// parameters, and addFragment ignores a null result.
									addFragment(ExhibitorAction.handleExhibitorsFragmentAction(activity, parameters));
									return;
								}
								else if("exhibitor".equals(component))
								{
									addFragment(ExhibitorAction.handleExhibitorAction(activity, parameters));
									return;
								}
								else if("mySchedule".equals(component))
								{
									// Most branches from here on build a fragment and push it with
									// addFragment onto mCurrentFragment in the active stack.
									addFragment(new MyScheduleFragment());
									return;
								}
								else if("myProfile".equals(component) || "profile".equals(component))
								{
									addFragment(new MyProfileFragment());
									return;
								}
								else if("places".equals(component))
								{
									addFragment(PlacesListFragment.handlePlacesFragmentAction(activity, parameters));
									return;
								}
								else if("localPlace".equals(component))
								{
									addFragment(LocalPlaceAction.handleLocalPlace(parameters));
									return;
								}
								else if("map".equals(component))
								{
									addFragment(PlacesListFragment.handleMapFragmentAction(activity, parameters));
									return;
								}
								else if("alerts".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectAlerts();
									return;
								}
								else if("friendrequests".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectFriends();
									// "friendrequests" selects the same message-center tab as
									// "friends".
									return;
								}
								else if("alert".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectAlerts();
									// Selects the alerts tab first, then opens the alert detail in
									// the menu pane.
									openInMenu(AlertDetailFragment.handleAlertFragmentAction(parameters));
									return;
								}
								else if("twitter".equals(component))
								{
									// The Twitter list is pushed only after the connectivity check
									// reports a connection.
									ConnectivityCheck.isConnected(activity,new ConnectivityCheck.ConnectivityDeterminedListener() {
										@Override
										public void onConnectionEstablished() {
											TwitterListFragment frag = new TwitterListFragment();
											addFragment(frag);
										}
									});
									return;
								}
								else if("entertainment".equals(component))
								{
									// Writes type=Entertainment into the shared parameter map, so
									// the events handler sees it alongside the URI's own
									// parameters.
									parameters.put("type", "Entertainment");
									addFragment(EventAction.handleEventsFragmentAction(activity, parameters));
									return;
								}
								else if("speakers".equals(component))
								{
									addFragment(SpeakerAction.handleSpeakersFragmentAction(activity, parameters));
									return;
								}
								else if("speaker".equals(component))
								{
									addFragment(SpeakerAction.handleSpeakerAction(activity, parameters, mCurrentFragment));
									return;
								}
								else if("videos".equals(component))
								{
									addFragment(new VideoPlaylistFragment());
									return;
								}
								else if("event".equals(component))
								{
									addFragment(EventAction.handleEventFragmentAction(activity, parameters));
									return;
								}
								else if("events".equals(component))
								{
									addFragment(EventAction.handleEventsFragmentAction(activity, parameters));
									return;
								}
								else if("customEvents".equals(component))
								{
									// Same events handler as "events", with customEvents=true
									// added to the parameters.
									parameters.put("customEvents", "true");
									addFragment(EventAction.handleEventsFragmentAction(activity, parameters));
									return;
								}
								else if("news".equals(component))
								{
									addFragment(NewsListFragment.handleNewsAction(activity, parameters));
									return;
								}
								else if("aboutShow".equals(component))
								{
									// The about screen comes from the local screens table when a
									// row with that name exists; otherwise a hosted web page for
									// the show opens in an external viewer.
									if(FMDatabase.queryHasResults(activity, "SELECT rowId FROM screens WHERE name = ?", new String[] {component}))
									{
										Bundle b = new Bundle();
										b.putString("name", component);
										addFragment(new ScreenRendererFragment(), b);
									}
									else
									{
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appvendor.example/"+SyncEngine.abbreviation(activity)+"/iphone/show.html"));
										activity.startActivity(i);
									}
									return;
								}
								else if("aboutApp".equals(component))
								{
									// Unlike aboutShow, this renderer is given the
									// "ScreenRendererFragment_" tag, so the dashboard pop-to-tag
									// lookup can find it later.
									if(FMDatabase.queryHasResults(activity, "SELECT rowId FROM screens WHERE name = ?", new String[] {component}))
									{
										Bundle b = new Bundle();
										b.putString("name", component);
										ScreenRendererFragment screenFrag = new ScreenRendererFragment();
										screenFrag.fragmentTag = "ScreenRendererFragment_" + component;
										addFragment(screenFrag, b);
									}
									else
									{
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(activity)+"/"+SyncEngine.abbreviation(activity)+"/about/android"));
										activity.startActivity(i);
									}
									return;
								}
								else if("settings".equals(component))
								{
									addFragment(new SettingsListFragment());
									return;
								}
								else if("privacyPolicy".equals(component))
								{
									Bundle arguments = new Bundle();
									// The "html" argument holds the localised string looked up
									// under the "Privacy Policy" key.
									arguments.putString("title", SyncEngine.localizeString(activity, "PrivacyPolicy", "Privacy Policy"));
									arguments.putString("html", SyncEngine.localizeString(activity, "Privacy Policy"));
									addFragment(new HTMLViewFragment(), arguments);
									return;
								}
								else if("multiDeviceSync".equals(component))
								{
									addFragment(new MultiDeviceSyncFragment());
									return;
								}
								else if("search".equals(component))
								{
									// Universal search; the helper turns the URI parameters into
									// the fragment.
									addFragment(UniversalSearchFragment.handleSearchFragmentAction(activity, parameters));
									return;
								}
								else if("meetingNote".equals(component))
								{
									Bundle args = new Bundle();
									// The meeting id comes from the "meetingid" parameter, and the
									// detail opens in the menu pane.
									args.putString("meetingid", parameters.get("meetingid"));

									Fragment frag = new MeetingResponseDetailFragment();
									frag.setArguments(args);

									openInMenu(frag);
									return;
								}
								else if("messages".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectMessages();
									return;
								}
								else if("message".equals(component))
								{
									// A message tied to a meeting opens as a meeting response. It
									// gets declined=true when the subject contains "decline", is
									// marked read, and triggers a notification refresh. A message
									// with no meeting id opens as a plain message detail keyed by
									// "serverId". Both cursors are closed on the meeting path;
									// only the first exists on the other.
									Cursor meeting = UserDatabase.getDatabase(activity).rawQuery("SELECT meetingId FROM userMessages WHERE serverId = ? AND meetingId != 'null'", new String[] {parameters.get("message")});
									if(meeting.moveToFirst())
									{
										Bundle args = new Bundle();
										args.putString("meetingid", meeting.getString(0));

										Cursor subjectCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT subject FROM userMessages WHERE serverId = ?", new String[] {parameters.get("message")});
										if(subjectCursor.moveToFirst())
										{
											String subject = subjectCursor.getString(0);
											if(subject.contains("decline"))
											{
												args.putBoolean("declined", true);
											}
										}
										subjectCursor.close();
										UserDatabase.getDatabase(activity).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] {parameters.get("message")});
										ScreenRendererActivity.updateNotifications(activity);
										meeting.close();

										Fragment frag = new MeetingResponseDetailFragment();
										frag.setArguments(args);
										openInMenu(frag);
										return;
									}
									else
									{
										// On phones the menu is shown before the detail opens;
										// openInMenu would also show it.
										if(!Theming.isPanesTablet(activity))
										{
											if(!((PanesActivity)activity).isMenuOpen())
												((PanesActivity)activity).showMenu();
										}
										Bundle args = new Bundle();
										args.putString("serverId", parameters.get("message"));

										meeting.close();

										Fragment frag = new MessageDetailFragment();
										frag.setArguments(args);
										openInMenu(frag);
										return;
									}
								}
								else if("documents".equals(component))
								{
									Bundle params = new Bundle();
									params.putString("type", "document");
									// "documents" and "dailies" share ShowDocumentsFragment; only
									// the "type" argument differs.
									addFragment(new ShowDocumentsFragment(), params);
									return;
								}
								else if("dailies".equals(component))
								{
									Bundle params = new Bundle();
									params.putString("type", "daily");
									addFragment(new ShowDocumentsFragment(), params);
									return;
								}
								else if("localPlaces".equals(component))
								{
									addFragment(LocalPlaceAction.handleLocalPlacesFragmentAction(activity, parameters));
									return;
								}
								else if("survey".equals(component))
								{
									// A survey opens only while SurveyFragment reports it as live;
									// otherwise the branch returns without showing anything.
									if(SurveyFragment.isLiveSurvey(activity, parameters.get("survey")))
									{
										Bundle params = new Bundle();
										ArrayList<String> surveys = new ArrayList<String>();
										surveys.add(parameters.get("survey"));
										if(parameters.containsKey("otherId"))
										{
											params.putString("otherId", parameters.get("otherId"));
										}
										params.putSerializable("surveys", surveys);
										addFragment(new SurveyFragment(), params);
									}
									return;
								}
								else if("eventRating".equals(component))
								{
									// Event rating is handled entirely by EventRatingFragment;
									// nothing is pushed here.
									EventRatingFragment.handleEventRatingAction(activity, parameters);
									return;
								}
								else if("onlineProfileLogin".equals(component))
								{
									OPLFragment.onlineProfileLogin(activity, currentFragment);
									return;
								}
								else if("social".equals(component))
								{
									// The show record's social_screen_features array chooses the
									// fragment: a non-empty array gives SocialFragment, and a
									// missing or empty one gives the older fragment.
									ConnectivityCheck.isConnected(activity,new ConnectivityCheck.ConnectivityDeterminedListener() {
										@Override
										public void onConnectionEstablished() {
											JSONArray array = SyncEngine.getShowRecord(activity).optJSONArray("social_screen_features");
											if(array!=null && array.length()>0) {
												addFragment(new SocialFragment());
											} else {
												addFragment(new SocialLeagacyFragment());
											}

										}
									});
									return;
								}
								else if("ars".equals(component))
								{
									Ars.handleArsFragmentAction(activity, mCurrentFragment, parameters.get("session"));
									return;
								}
								else if("sync".equals(component))
								{
									// Sync options come from the parameters. Boolean.valueOf is
									// true only for "true" in any letter case, so
									// forceFullDownload=TRUE enables a full download, while "1" or
									// a missing key leaves it false.
									boolean fullDownload;
									boolean foreground;

									if(parameters.containsKey("forceForegroundSync"))
									{
										foreground = Boolean.valueOf(parameters.get("forceForegroundSync"));
									}
									else
									{
										foreground = false;
									}

									if(parameters.containsKey("forceFullDownload"))
									{
										fullDownload = Boolean.valueOf(parameters.get("forceFullDownload"));
									}
									else
										fullDownload = false;

									final boolean finalFullDownload = fullDownload;
									final boolean finalForegroundSync = foreground;

									// With a real connection and no captive portal, a background
									// sync runs when enabled and not forced to the foreground.
									// Otherwise LaunchScreen is restarted in a cleared task with
									// the force_sync, no_delay and user_sync extras. A captive
									// portal and a missing connection each get their own error
									// dialog.
									ConnectivityCheck.isConnected(activity,new ConnectivityCheck.ConnectivityDeterminedListener2() {
										@Override
										public void onConnectionDetermined(boolean connected, boolean captivePortal) {
											if(connected && !captivePortal)
											{
												if(SyncConveniences.useBackgroundSync(activity) && !finalForegroundSync)
												{
													SyncConveniences.performBackgroundSync(activity, new SyncEngine.Delegate() {
														@Override
														public void syncDone() {
															SyncConveniences.handleSyncComplete(activity);
														}
													}, finalFullDownload, true);
												}
												else
												{
													Intent intent = new Intent(activity, LaunchScreen.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
													intent.putExtra("force_sync", true);
													intent.putExtra("no_delay", true);
													intent.putExtra("user_sync", true);
													activity.startActivity(intent);
												}
											}
											else
											{
												if(captivePortal)
												{
													Activity a = activity;
													ConnectivityCheck.showConnectionError(a, SyncEngine.localizeString(a, "onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
												}
												else
												{
													Activity a = activity;
													ConnectivityCheck.showConnectionError(a, SyncEngine.localizeString(a, "noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
												}
											}
										}
									});
									return;
								}
								else if("exhibitorSearch".equals(component))
								{
									// Every URI parameter is copied into the fragment's arguments.
									// The showLocateScreen feature, enabled when unset, chooses
									// LocateFragment over the exhibitor search.
									Bundle params = new Bundle();
									for(String s : parameters.keySet())
									{
										params.putString(s, parameters.get(s));
									}

									Fragment f;

									if(SyncEngine.isFeatureEnabled(activity, "showLocateScreen", true))
										f = new LocateFragment();
									else
										f = new ExhibitorSearchFragment();
									f.setArguments(params);
									addFragment(f);
									return;
								}
								else if("locate".equals(component))
								{
									// Always LocateFragment, with the same copied arguments.
									Bundle params = new Bundle();
									for(String s : parameters.keySet())
									{
										params.putString(s, parameters.get(s));
									}

									Fragment f;

									f = new LocateFragment();
									f.setArguments(params);
									addFragment(f);
									return;
								}
								else if("offer".equals(component))
								{
									addFragment(FullScreenAdViewFragment.handleOfferAction(activity, parameters));
									return;
								}
								else if("offers".equals(component))
								{
									// The helper may return null, in which case nothing is pushed.
									Fragment f = SpecialOffersFragment.handleSpecialOffersAction(activity, parameters);
									if(f != null)
										addFragment(f);
									return;
								}
								else if("people".equals(component))
								{
									addFragment(com.talnora.android.followme.attendee.PeopleListFragment.handlePeopleFragmentAction(activity));
									return;
								}
								else if("person".equals(component))
								{
									addFragment(PersonDetailFragment.handlePersonAction(activity, parameters));
									return;
								}
								else if("handout".equals(component))
								{
									// The "type" parameter picks the handout handler: "exhibitor"
									// and "product" get their own handlers, and any other value,
									// or none, uses the event handler.
									if("exhibitor".equals(parameters.get("type")))
									{
										ExhibitorAction.handleHandoutAction(mActivity, parameters.get("url"), mCurrentFragment);
									}
									else if("product".equals(parameters.get("type")))
									{
										HandoutAction.productHandout(mActivity, parameters.get("url"));
									}
									else
									{

										EventAction.handleHandoutAction(activity, parameters, mCurrentFragment);
									}
									return;
								}
								else if("downloads".equals(component))
								{
									addFragment(new DownloadsFragment());
									return;
								}
								else if("hunt".equals(component))
								{
									// Treasure-hunt components hand off to TreasureHuntFragment
									// with the activity and the current anchor fragment.
									TreasureHuntFragment.handleHuntAction(activity, mCurrentFragment, parameters);
									return;
								}
								else if("huntWithNoProfile".equals(component))
								{
									TreasureHuntFragment.handleNoProfile(activity, mCurrentFragment);
									return;
								}
								else if("huntCode".equals(component))
								{
									TreasureHuntFragment.handleHuntCode(activity, mCurrentFragment, parameters);
									return;
								}
								else if("enterHuntCode".equals(component))
								{
									TreasureHuntFragment.handleHuntCodeEntry(activity, mCurrentFragment, callingActivityRequestId);
									return;
								}
								else if("product".equals(component))
								{
									addFragment(ProductDetailFragment.handleProductAction(parameters));
									return;
								}
								else if("products".equals(component))
								{
									addFragment(ProductsListFragment.handleProductAction(activity, parameters));
									return;
								}
								else if("productCategories".equals(component))
								{
									// The helper may return null, in which case nothing is pushed.
									Fragment f = ProductsListFragment.handleProductCategories(activity, parameters);
									if(f!=null)
										addFragment(f);
									return;
								}
								else if("guidedTours".equals(component))
								{
									addFragment(new GuidedToursListFragment());
									return;
								}
								else if("video".equals(component))
								{
									// Video playback gets its url, name, exhibitor name, video id
									// and exhibitor id directly from the parameters.
									VideoPlaylistFragment.handleVideoFragmentAction(activity, parameters.get("url"), parameters.get("name"), parameters.get("exhibitorName"), parameters.get("videoId"), parameters.get("exhibitorId"));
									return;
								}
								else if("hitList".equals(component))
								{
									HitListPlacesFragment.handleHitListAction(activity, parameters, currentFragment);
									return;
								}
								else if("scheduleItem".equals(component))
								{
									EditEventFragment editFragment = new EditEventFragment();
									Bundle b = new Bundle();
									// Long.parseLong throws on a missing or non-numeric
									// scheduleItem; the outer catch then swallows it and no screen
									// opens.
									b.putLong("id", Long.parseLong(parameters.get("scheduleItem")));
									b.putBoolean("inSidebar", false);
									addFragment(editFragment, b);
									return;
								}
								else if("barcodeScanner".equals(component))
								{
									((PanesActivity)activity).disableSplashScreen();

									((PanesActivity)activity).getPermissionHandler().requestPermission(SyncEngine.localizeString(activity, "scannerPermissionRequested", "The camera permission is required for scanning barcodes."), new String[]{Manifest.permission.CAMERA}, new PermissionHandler.PermissionCallback() {
										@Override
										public void onPermissionGranted() {
											addFragment(new ScannerFragment());
											((PanesActivity)activity).enableSplashScreen();
										}

										@Override
										public void onPermissionDenied() {
											((PanesActivity)activity).enableSplashScreen();
										}
									});
									return;
								}
								else if("productBarcodeScanner".equals(component))
								{
									((PanesActivity)activity).getPermissionHandler().requestPermission(SyncEngine.localizeString(activity, "scannerPermissionRequested", "The camera permission is required for scanning barcodes."), new String[]{Manifest.permission.CAMERA}, new PermissionHandler.PermissionCallback() {
										@Override
										public void onPermissionGranted() {
											Bundle b = new Bundle();
											b.putBoolean("productScan", true);

											Fragment f = new ScannerFragment();
											f.setArguments(b);
											addFragment(f);
										}

										@Override
										public void onPermissionDenied() {

										}
									});
									return;
								}
								else if("socialImage".equals(component))
								{
									Bundle b = new Bundle();
									b.putString("image", parameters.get("image"));
									b.putBoolean("flag", true);
									if(parameters.containsKey("caption"))
										b.putString("caption", parameters.get("caption"));

									Fragment f = new HTMLViewFragment();
									addFragment(f, b);
									return;
								}
								else if("premiumDocuments".equals(component))
								{
									Fragment f = new PremiumDocumentsListFragment();
									addFragment(f);
									return;
								}
								else if("leads".equals(component))
								{
									Fragment f = new LeadsListFragment();
									addFragment(f);
									return;
								}
								else if("leadCapture".equals(component))
								{
									Fragment f = new CaptureLeadsFragment();
									addFragment(f);
									return;
								}
								else if("captureLead".equals(component) && mActivity instanceof PanesActivity)
								{
									// Runs only when mActivity is a PanesActivity. An explicit
									// fromLeadScanner=false ignores the link, while an absent flag
									// or any other value captures the "lead" parameter.
									if(parameters.containsKey("fromLeadScanner") && Boolean.parseBoolean(parameters.get("fromLeadScanner"))==false)
										return;
									else
										LeadCaptureManager.captureLead(mActivity, currentFragment, parameters.get("lead"));
									return;
								}
								else if("library".equals(component))
								{
									addFragment(new LibraryFragment());
									return;
								}
								else if("abstracts".equals(component))
								{
									// Abstract screens open only when abstracts are unlocked;
									// otherwise the unlock dialog is shown instead.
									if(AbstractAction.areAbstractsUnlocked(activity))
									{
										addFragment(AbstractAction.handleAbstractsAction(activity, parameters));
									}
									else
									{
										AbstractAction.showUnlockDialog(activity);
									}
									return;
								}
								else if("abstract".equals(component))
								{
									if(AbstractAction.areAbstractsUnlocked(activity))
									{
										Bundle b = new Bundle();
										b.putString("id", parameters.get("abstract"));
										Fragment f = new AbstractDetailFragment();
										f.setArguments(b);
										addFragment(f);
									}
									else
									{
										AbstractAction.showUnlockDialog(activity);
									}
									return;
								}
								else if("paper".equals(component))
								{
									// URLs ending in ".pdf" (case-sensitive here) go to the
									// abstract download handler; anything else opens externally
									// once a connection is confirmed.
									final String url = parameters.get("url");
									if(url.endsWith(".pdf"))
									{
										AbstractAction.handleAbstractDownload(activity, currentFragment, url);
									}
									else

									{
										ConnectivityCheck.isConnected(activity,new ConnectivityCheck.ConnectivityDeterminedListener() {
											@Override
											public void onConnectionEstablished() {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse(url));
												activity.startActivity(intent);
											}
										});
									}
									return;
								}
								else if("photos".equals(component))
								{
									ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
										@Override
										public void onConnectionEstablished() {
											addFragment(PhotosGridViewFragment.handlePhotosAction(parameters));
										}
									});
									return;
								}
								else if("share".equals(component))
								{
									ShareFriendsListFragment.handleShareAction(activity, parameters, currentFragment);
									return;
								}
								else if("customLink".equals(component))
								{
									Links.customLink(activity, parameters);
									return;
								}
								else if("emailMsaNotes".equals(component))
								{
									ShowSummary.emailMSANotes(activity);
									return;
								}
								else if("registration".equals(component))
								{
									// A stored QuickCheckinImage skips the registration flow and
									// shows the assets screen at once; an empty or missing value
									// starts registration.
									SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);

									String quickCheckinImage = prefs.getString("QuickCheckinImage", "");
									if(quickCheckinImage.length() > 0)
									{
										addFragment(new AssetsFragment());
									}
									else
									{
										AssetsFragment.handleRegistration(activity, currentFragment);
									}
									return;
								}
								else if(SyncEngine.slug(activity).length() > 0 && (SyncEngine.abbreviation(activity) == null || !SyncEngine.abbreviation(activity).equals(finaluri.getHost())) && ShellUtils.canShellHandleUri(activity, finaluri))
								{
									ShellUtils.launchUri(activity, finaluri);
									return;
								}
								else if("whatsNow".equals(component) || "whatsnow".equals(component))
								{
									// With no current events, an explanatory dialog is shown
									// instead of the empty list.
									if(CurrentEventsFragment.getEventsCount(activity) > 0)
									{
										CurrentEventsFragment f = new CurrentEventsFragment();
										addFragment(f);
									}
									else
									{
										new AlertDialog.Builder(activity)
												.setTitle(SyncEngine.localizeString(activity, "What's On Now", "What's On Now", "Events"))
												.setMessage(SyncEngine.localizeString(activity, "UpNextExplanation", "When viewed during the show, this screen will show you what events are currently happening and what %%events%% are coming up soon. Be sure to check back once the show is on so you can quickly decide what %%events%% to go!", "Events"))
												.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												})
												.create().show();
									}
									return;
								}
								else if("detectBeacon".equals(component))
								{
									IBeaconDiagnosticFragment.handleDetectBeacon(activity, parameters);
									return;
								}
								else if("notesList".equals(component) || "globalNotes".equals(component))
								{
									Fragment f = new GlobalNotesFragment();
									addFragment(f);
									return;
								}
								else if("notes".equals(component))
								{
									Fragment f = NotesFragment.handleNotesAction(parameters);
									addFragment(f);
									return;
								}
								else if("messageCenterActivityFeed".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectActivityFeed();
									return;
								}
								else if("messageCenterAlerts".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectAlerts();
									return;
								}
								else if("messageCenterMessages".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectMessages();
									return;
								}
								else if("messageCenterFriends".equals(component))
								{
									MessageCenterFragment.getInstance((PanesActivity)activity).selectFriends();
									return;
								}
								else  if(("eventCalendar").equals(component))
								{
									EventCalendarFragment frag = null;
									Bundle args = new Bundle();
									String calendarId = parameters.get("calendarId");
									String eventType = parameters.get("eventType");
									String day = parameters.get("day");

									args.putString("calendarId",calendarId);
									args.putString("eventType",eventType);
									args.putString("day",day);

									boolean leftNav = false;
									// "position" is reused here: "left" in any letter case asks
									// for the left-nav calendar, and any other value the default
									// one.
									if(parameters.containsKey("position"))  {
										leftNav = parameters.get("position").equalsIgnoreCase("left");
									}
									frag = EventCalendarFragment.getNewInstance(leftNav);
									addFragment(frag,args);
									return;
								}
								else if("globalActivityFeed".equals(component))
								{
									GlobalActivityFeedFragment frag = new GlobalActivityFeedFragment();

									// The feed id is read straight from the URI's query; an empty
									// or missing id leaves the fragment without arguments.
									String gaId  = finaluri.getQueryParameter("globalActivityFeed");
									if(null != gaId && !gaId.isEmpty())
										{
											Bundle args = new Bundle();
											args.putString("ga_id", gaId);
											frag.setArguments(args);
										}

									addFragment(frag);
									return;
								}
								else if("meeting".equals(component))
								{
									Bundle args = new Bundle();
									// The "id" parameter must be numeric, or parseLong throws into
									// the outer catch.
									args.putLong("id",Long.parseLong(parameters.get("id")));

									ArbitraryMeetingDetailFragment frag = new ArbitraryMeetingDetailFragment();
									frag.setArguments(args);
									openInMenu(frag);
									return;
								}
								else if("arMeeting".equals(component)){
									Fragment frag = ArbitraryMeetingDetailFragment.handleMeetingAction(parameters);
									openInMenu(frag);
									return;
								}
                                else if("arMeetingEdit".equals(component)) {
                                    Fragment frag = ArbitraryMeetingEditFragment.handleMeetingEditAction(parameters);
                                    openInMenu(frag);
                                    return;
                                }
                                else if("pressCenter".equals(component)) {
                                    Fragment f = new PressCenterFragment();
                                    addFragment(f);
                                    return;
                                }
                                else if("presentation".equals(component)) {
                                    PresentationViewer.handlePresentationAction(activity, parameters);
                                    return;
                                }
                                else if("favoritesList".equals(component)) {
									Fragment f = new FavoritesListFragment();
									addFragment(f);
									return;
								}
								else if("agendaView".equals(component))
								{
									Bundle arguments = new Bundle();
									arguments.putBoolean("agenda",true);
									Fragment f = new MyScheduleFragment();
									f.setArguments(arguments);
									addFragment(f);
									return;
								}
								else if("emergencyBackup".equals(component))
								{
									EmergencyBackup.createEmergencyBackup(activity);
									return;
								}
								else if("deleteUser".equals(component)) {
									// A missing deleteRequestId passes null to the deletion
									// routine.
									String id = parameters.containsKey("deleteRequestId") ? parameters.get("deleteRequestId") : null;
									ShowManagement.deleteUserData(activity,id);
									return;
								}
								else if("emailSessionSummary".equals(component)) {
								    SessionSummary.emailSessionSummary(activity);
								    return;
								}
								else if("augmentedReality".equals(component)) {

									// AR opens only on devices the AR library reports as
									// compatible; others get an "Unsupported Device" dialog.
									if (VelvaroEmbed.isCompatible(activity)) {
										Intent launchIntent = new Intent(activity, VelvaroEmbed.getZapcodeClassForIntent());
										activity.startActivity(launchIntent);
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setTitle(SyncEngine.localizeString(activity,"Unsupported Device", "Unsupported Device"));
										builder.setMessage(SyncEngine.localizeString(activity,"This device is not supported by the AR component."));
										builder.setNegativeButton(SyncEngine.localizeString(activity,"OK", "OK"), null);
										builder.create().show();
									}
									return;
								}
                                else if("externalApp".equals(component)) {
                                    // Tries the checkURL parameter first. If starting that intent
                                    // throws, for example because no app handles it, androidurl is
                                    // opened instead.
                                    try {
                                        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parameters.get("checkURL")));
                                        activity.startActivity(appStoreIntent);
                                    } catch (Exception e) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(parameters.get("androidurl")));
                                        activity.startActivity(intent);
                                    }
                                    return;
                                }
								else if("chatbot".equals(component)) {


									// The chatbot needs both a completed profile and a connection
									// without a captive portal. Without a profile, a dialog offers
									// to push MyProfileFragment.
									if(MyProfileRepository.profileFilledOut(activity))
									{
										ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
											@Override
											public void onConnectionDetermined(boolean connected, boolean captivePortal) {
												if(connected && !captivePortal)
												{
													addFragment(new ChatBotFragment());
												}
												else
												{
													if(captivePortal)
													{
														Activity a = activity;
														ConnectivityCheck.showConnectionError(a, SyncEngine.localizeString(a, "onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
													}
													else
													{
														Activity a = activity;
														ConnectivityCheck.showConnectionError(a, SyncEngine.localizeString(a, "noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
													}
												}
											}
										});
									}
									else
									{
										AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
										alertBuilder.setTitle(SyncEngine.localizeString(activity, "%%Follow Me%% Profile"));
										alertBuilder.setMessage(SyncEngine.localizeString(activity, "needsProfileMessage", "This feature requires a completed profile."));

										alertBuilder.setNeutralButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												addFragment(new MyProfileFragment());
											}
										});

										alertBuilder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);

										alertBuilder.create().show();
									}
									return;
								}
								else if ("suggestions".equals(component)) {
									Fragment f = new SuggestFragment();
									addFragment(f);
									return;
								}
								else
								{
									// Unknown components may still be screens. The show record's
									// screens array is checked first, then the local screens
									// table, and a match is pushed with the
									// "ScreenRendererFragment_" tag that the dashboard pop-to-tag
									// lookup expects.
									JSONObject show = SyncEngine.getShowRecord(activity);

									if(show != null)
									{
										JSONArray screens = show.optJSONArray("screens");

										if(screens != null)
										{
											for(int i = 0; i < screens.length(); i++)
											{
												if(component.equals(screens.optJSONObject(i).optString("name")))
												{
													Bundle b = new Bundle();
													b.putString("name", component);

													ScreenRendererFragment screenFrag = new ScreenRendererFragment();
													screenFrag.fragmentTag = "ScreenRendererFragment_" + component;
													addFragment(screenFrag, b);
													return;
												}
											}
										}

										QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM screens WHERE name = ?", new String[] {component});

										if(c.moveToFirst())
										{
											Bundle b = new Bundle();
											b.putString("name", component);

											ScreenRendererFragment screenFrag = new ScreenRendererFragment();
											screenFrag.fragmentTag = "ScreenRendererFragment_" + c.getString(0);
											addFragment(screenFrag, b);
											return;
										}
									}
								}

								// Before the loop moves to the next component, the shell gets a
								// chance at the whole URI when a slug exists.
								if(SyncEngine.slug(activity).length() > 0 && ShellUtils.canShellHandleUri(activity, finaluri))
								{
									ShellUtils.launchUri(activity, finaluri);
									return;
								}
							}

						}
					}
					else
					{
						// Non-app schemes go, in order, to the shell if it accepts them, to a
						// SENDTO intent for mailto, and to the web-link handling for any scheme
						// containing "http". Other schemes fall through to FMUriLauncher.
						if(SyncEngine.slug(activity).length() > 0 && ShellUtils.canShellHandleUri(activity, finaluri))
						{
							ShellUtils.launchUri(activity, finaluri);
							return;
						}
						else if(finaluri != null && finaluri.getScheme().startsWith("mailto"))
						{
							Intent i = new Intent(Intent.ACTION_SENDTO);
							i.setData(finaluri);
							activity.startActivity(i);
							return;
						}
						else if(finaluri != null && finaluri.getScheme().contains("http"))
						{
							// Links on this short-link host may wrap an in-app URI or name a show
							// in their first path segment.
							if("l.appvendor.example".equals(finaluri.getHost()))
							{
								List<String> segments = finaluri.getPathSegments();

					    		if(segments.size() > 0)
					    		{
									if(segments.contains("inApp"))
									{
										String[] parts = finaluri.toString().split("=");
										if(parts.length > 1)
										{
											String appUrl = Uri.decode(parts[1]);
											PanesURILauncher.launchUri(activity, Uri.parse(appUrl), mCurrentFragment);
											return;
										}
									}

									String showFragment = segments.get(0).replace("_", "-");

									String query = finaluri.toString();
									int index = query.indexOf(segments.get(0));
									query = query.substring(index + segments.get(0).length());
									if(query.startsWith("/"))
										query = query.substring(1);

					    			// When the shell knows that show, an app-scheme URI is built.
					    			// It is launched here when it is the active show, and through
					    			// the shell for any other show.
					    			if(SyncEngine.slug(activity).length() > 0 && ShellUtils.hasShow(activity, showFragment))
					    			{
										Uri u = Uri.parse(SyncEngine.urlscheme(activity)+"://"+showFragment+"/"+query);

					    				if(showFragment.equals(SyncEngine.abbreviation(activity)))
					    					PanesURILauncher.launchUri(activity, u, mCurrentFragment);
					    				else
					    					ShellUtils.launchUri(activity, u);
					    				return;
					    			}
									else if(SyncEngine.urlscheme(activity).equals(showFragment))
					    			{
										PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://"+query), mCurrentFragment);
										return;
					    			}
					    		}

								// Short links that match none of the above open in an external
								// viewer once a connection is confirmed.
								ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
									@Override
									public void onConnectionEstablished() {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(finaluri);
										activity.startActivity(intent);
									}
								});
								return;
							}
							else
							{
								// Other web links: a last path segment ending in ".pdf" in any
								// case opens externally; everything else opens in
								// InternalBrowserActivity with the splash screen disabled first.
								String path = finaluri.getLastPathSegment();

								if(path != null && path.toLowerCase().trim().endsWith(".pdf"))
								{
									ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
										@Override
										public void onConnectionEstablished() {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(finaluri);
											activity.startActivity(intent);
										}
									});
									return;
								}

								ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
									@Override
									public void onConnectionEstablished() {
										((PanesActivity)activity).disableSplashScreen();
										Intent intent = new Intent(activity, InternalBrowserActivity.class);
										intent.putExtra("url", finaluri.toString());
										activity.startActivity(intent);
									}
								});

								return;

							}
						}

					}

					// Reached by non-Panes activities, by app-scheme URIs whose components were
					// all unhandled, and by schemes that none of the branches above claim.
					Log.d("debug", "Passing to FMURILauncher: "+finaluri.toString());
					FMUriLauncher.launchUri(activity, finaluri, callingActivityRequestId, completionHandler);
				}
			}
		} catch (Exception e) {
			// Any failure in routing is printed and reported silently; the caller is not told.
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Shorthand for adding a fragment with its arguments left as they are.
	 */
	private static void addFragment(Fragment f)
	{
		addFragment(f, null);
	}

	private static void addFragment(Fragment f, Bundle arguments)
	{
		// Does nothing for a null fragment, which is how handlers that return null are ignored, or
		// when mActivity is unset or not a FragmentLauncher; it then casts mActivity to
		// PanesActivity.
		if(f != null && mActivity != null && mActivity instanceof FragmentLauncher)
		{
			// Keeps content from being pushed onto the menu: a null or menu anchor is swapped for
			// the activity's active fragment.
			if(mCurrentFragment == null || mCurrentFragment == ((PanesActivity)mActivity).getMenuFragment())
				mCurrentFragment = ((PanesActivity)mActivity).getActiveFragment();

			// A non-null bundle replaces any arguments the fragment already carries, so callers
			// pass either a bundle here or set arguments themselves, not both.
			if(arguments != null)
				f.setArguments(arguments);

			((PanesActivity)mActivity).addFragment(mCurrentFragment, f);
		}
	}

	/**
	 * Opens the specified fragment in the menu.
	 * @param f The Fragment to be opened in the menu.
	 */
	private static void openInMenu(Fragment f)
	{
		// Uses the static mActivity, so it depends on a prior launchUri or launchFragment call.
		openInMenu(mActivity, f);
	}

	/**
	 * Variant of openInMenu for a given activity. Opens the fragment through the
	 * PanesActivity and shows the menu if the device is not a panes tablet.
	 * @param activity the activity whose menu is used
	 * @param f the fragment to be shown
	 */
	static public void openInMenu(Activity activity, Fragment f) {
		// Activities that are not PanesActivity are ignored without notice.
		if(activity instanceof PanesActivity)
		{
			((PanesActivity)activity).openInMenu(f);
			
			if(!Theming.isPanesTablet(activity))
			{
				if(!((PanesActivity)activity).isMenuOpen())
					((PanesActivity)activity).showMenu();
			}
		}
	}

	/**
	 * Handles an incoming link intent: it accepts only http(s) URLs on the matching host and the
	 * app's own scheme, rewrites landing links, forwards the result and always finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		Uri intentUri = i.getData();

		// Parameters are read from the original intent URI, so a landing link's "original" value
		// is found before the URI is rewritten.
		HashMap<String, String> parameters = Links.getUriParameters(this, intentUri);

		String scheme = intentUri.getScheme();

		// Finishes without forwarding when the scheme is missing, is neither http(s) nor the app
		// scheme, or is http(s) with a host that fails the pattern.
		if(scheme == null)
		{
			finish();
			return;
		}
		else if(!(scheme.startsWith("http") || SyncEngine.urlscheme(this).equals(scheme)))
		{
			finish();
			return;
		}
		else if(scheme.startsWith("http") && (intentUri.getHost() == null || !intentUri.getHost().matches(".*\\.appvendor.example")))
		{
			finish();
			return;
		}
		else if(intentUri.getHost() != null && intentUri.getHost().matches(".*\\.appvendor.example"))
		{
			if(intentUri.getPath() != null && intentUri.getPath().contains("android/landing"))
			{
				if(parameters.containsKey("original"))
				{
					intentUri = Uri.parse(parameters.get("original"));
				}
				else
				{
					List<String> pathSegments = intentUri.getPathSegments();

					intentUri = Uri.parse(SyncEngine.urlscheme(this)+"://"+
							pathSegments.get(0));
				}
			}
		}

		// An external-profile-linked callback resets the stored SSI and EI values to 0 and deletes
		// server-sourced schedule items, exhibitor tags and exhibitor visits. It then restarts
		// LaunchScreen with force_sync so that data is downloaded again.
		if(intentUri.getHost() != null && ("externalProfileLinked".equals(intentUri.getHost()) || intentUri.getPath().contains("externalProfileLinked")))
		{
			SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("SSI", 0);
			editor.putInt("EI", 0);
			editor.apply();

			UserDatabase.getDatabase(this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");

			UserDatabase.getDatabase(this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");

			UserDatabase.getDatabase(this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");

			Intent intent = new Intent(this, LaunchScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("force_sync", true);
			startActivity(intent);
		}
		else
		{
			// With an active show (abbreviation set), the URI goes to ScreenRendererActivity;
			// otherwise it goes to ShellFragmentActivity. Both start in a cleared new task.
			if(SyncEngine.abbreviation(this) != null)
			{
				Intent intent = new Intent(this, ScreenRendererActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.setData(intentUri);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, ShellFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.setData(intentUri);
				startActivity(intent);
			}
		}

		// Always finishes, whichever path was taken.
		finish();
	}

	/**
	 * Receives the friend-code submit result, shows it, and on success starts a friends sync whose
	 * completion refreshes the message center's friend list.
	 */
	static class CodeEntryCallback implements FriendCodeEntryTask.FriendCodeEntryCallback, SyncEngine.UpdateFriendsCompleted {
		Activity activity;
		
		public CodeEntryCallback(Activity activity)
		{
			this.activity = activity;
		}
		
		@Override
		public void onCodeSubmitComplete(boolean successful, String message,
				boolean isConnectionError) {
			
			// Success logs the action, shows the server's message and then starts the friends sync
			// with this object as its completion listener.
			if(successful)
			{
				UserDatabase.logAction(activity, "Friend Code Success");
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				
				alertBuilder.setTitle(SyncEngine.localizeString(activity, "Success", "Success", "Friends"));
				alertBuilder.setMessage(message);
				
				alertBuilder.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
				
				alertBuilder.create().show();

				SyncEngine.updateFriendsSync(activity, this);
			}
			else
			{
				UserDatabase.logAction(activity, "Friend Code Fail");
				
				// A rejected code shows the server's message; a connection failure shows a generic
				// server-unreachable error instead.
				if(isConnectionError == false)
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
					
					alertBuilder.setTitle(SyncEngine.localizeString(activity, "Error", "Error", "Friends"));
					alertBuilder.setMessage(message);
					
					alertBuilder.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
					
					alertBuilder.create().show();
				}
				else
				{
					Activity a = activity;
					ConnectivityCheck.showConnectionError(a, SyncEngine.localizeString(a, "serverConnectionErrorTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), false, false);
				}
			}
		}

		@Override
		public void onUpdateFriendsCompleted() {
			// Called when the friends sync started above completes.
			MessageCenterFragment.refreshFriends(activity);
		}
	};

	public static void launchDashboard(Activity activity, Fragment currentFragment) {
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).hideKeyboard();
		}
		PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://dashboard"), currentFragment);
	}
}
