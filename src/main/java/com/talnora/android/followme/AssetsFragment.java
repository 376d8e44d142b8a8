/*
 * Builds the registration screen by filling a localized template with the quick-checkin image
 * stored in the "Prefs" preferences and each row of the userAssets table, then loading the result
 * into the web view. Every image uses its locally cached URL when one exists; otherwise the remote
 * URL is shown and a download into the cache is started. handleRegistration shows a badge-number
 * and last-name dialog, sends a linkBadge GET request off the main thread, and on success stores
 * the badge in "FM_Profile", empties userAssets, syncs, and opens a new AssetsFragment. The
 * refresh button re-downloads the checkin image, and imageCached rebuilds the page when that
 * download reports back.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

public class AssetsFragment extends HTMLViewFragment implements
		ImageCaching.Delegate {

	/**
	 * Remote URL of the quick-checkin image; cachedImage holds its local URL string and stays null
	 * when no cached copy was found.
	 */
	String image;
	String cachedImage;

	public static void handleRegistration(final Activity activity,
			final Fragment currentFragment) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View linkAccountView = inflater.inflate(R.layout.link_account_dialog,
				null);

		TextView onlineProfileHelp = (TextView) linkAccountView
				.findViewById(R.id.online_profile_help);
		onlineProfileHelp
				.setText(SyncEngine
						.localizeString(
								activity,
								"linkBadgeExplaination",
								"This allows you to link your show badge to this device."));

		// The email_address field is reused for the badge number and the password field for the
		// last name; account and password below look up the same two views again.
		EditText accountName = (EditText) linkAccountView
				.findViewById(R.id.email_address);
		accountName.setHint(SyncEngine.localizeString(activity, "Badge Number"));
		EditText accountPassword = (EditText) linkAccountView
				.findViewById(R.id.password);
		accountPassword.setHint(SyncEngine.localizeString(activity,
				"Last Name"));
		final EditText account = (EditText) linkAccountView
				.findViewById(R.id.email_address);
		final EditText password = (EditText) linkAccountView
				.findViewById(R.id.password);

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(SyncEngine.localizeString(activity, "Link Account"));
		alert.setView(linkAccountView);

		alert.setPositiveButton(
				SyncEngine.localizeString(activity, "Link"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String badge = account.getText().toString();
						String lastName = password.getText().toString();

						// doInBackground runs on a worker thread and onPostExecute on the main
						// thread, which is why all dialogs and preference writes happen in the
						// latter.
						new AsyncTask<Void, Void, Void>() {
							String requestString;
							HttpURLConnection connection;
							// Starts as true so any path that never reaches the parsed response
							// counts as a failure.
							boolean isError = true;
							boolean connectivityError = false;

							@Override
							protected Void doInBackground(Void... voids) {
								// The request runs in the background, off the main thread; strict mode is
								// turned off on its thread first.
								FMApplication.disableStrictMode();

								// Badge and last name are URI-encoded because they are user input;
								// the device and install ids are appended as they are.
								requestString = SyncEngine.getServerUrl(activity) + "/"
										+ SyncEngine.abbreviation(activity)
										+ "/" + "android" + "/"
										+ "linkBadge" + "?device_id="
										+ SyncEngine.getDeviceId(activity) + "&install_id="
										+ Installation.id(activity) + "&badge="
										+ Uri.encode(badge) + "&lastname="
										+ Uri.encode(lastName);

								try {

									URL url = new URL(requestString);
									connection = (HttpURLConnection) url
											.openConnection();

									// Waits up to 30 s to connect and 60 s for data before
									// throwing, which lands in the generic catch below.
									connection.setConnectTimeout(30000);
									connection.setReadTimeout(60000);
									connection.setRequestMethod("GET");

									connection.addRequestProperty("Content-Type",
											"application/json");
									connection.setDoInput(true);

									connection.connect();

									BufferedReader reader = null;
									StringBuilder strings = new StringBuilder();

									reader = new BufferedReader(new InputStreamReader(
											connection.getInputStream(), "UTF-8"));

									String tempResponse = "";
									while ((tempResponse = reader.readLine()) != null) {
										strings.append(tempResponse);
										strings.append('\n');
									}

									JSONObject result = new JSONObject(
											strings.toString());

									// A missing or non-boolean "error" key counts as failure; only
									// an explicit false links the badge.
									isError = result.optBoolean("error", true);

								} catch (UnknownHostException e) {
									connectivityError = true;
								} catch (Exception e) {
									isError = true;
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								// A host lookup failure shows the connectivity dialog; any other
								// failure, including a server-reported error, shows the badge
								// mismatch message.
								if (isError && connectivityError) {
									ConnectivityCheck
											.showConnectivityRequiredDialog(activity);
								} else if (isError) {
									AlertDialog.Builder alert = new AlertDialog.Builder(
											activity);
									alert.setTitle(SyncEngine.localizeString(activity,
											"Error"));
									alert.setMessage(SyncEngine
											.localizeString(
													activity,
													"invalidBadgeMessage",
													"The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."));

									alert.setNegativeButton(
											SyncEngine.localizeString(activity, "OK"),
											null);

									alert.create().show();
								} else {
									// Store badge ID in "FM_Profile"
									// SharedPreferences
									SharedPreferences preferences = ShellUtils
											.getSharedPreferences(activity,
													"FM_Profile", Context.MODE_PRIVATE);
									SharedPreferences.Editor prefsEdit = preferences
											.edit();
									prefsEdit.putString("BadgeId", badge);
									// commit writes synchronously, so the badge is stored before
									// the sync below starts.
									prefsEdit.commit();

									// Delete any cached entries from userDatabase
									UserDatabase.getDatabase(activity)
											.execSQL("DELETE FROM userAssets WHERE 1");

									// Reload fragment (sync server data)
									SyncEngine.sync(activity,
											new SyncEngine.Delegate() {
												// Runs after the sync finishes and replaces the
												// current fragment with a fresh one that reads the
												// newly synced assets; the activity must be a
												// PanesActivity or the cast throws.
												@Override
												public void syncDone() {
													((PanesActivity) activity)
															.addFragment(
																	currentFragment,
																	new AssetsFragment());
												}			
											}, true);

								}
							}
						}.execute();
					}
				});
		alert.setNegativeButton(
				SyncEngine.localizeString(activity, "Cancel"), null);
		alert.create().show();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setActionBarTitle(SyncEngine.localizeString(activity, "Registration"));

		// Builds the page right away from whatever is cached or stored.
		updateUi();
	}

	/**
	 * 
	 * Combines the quick checkin image with the user's assets from the
	 * userDatabase and loads the rendered template into the web view.
	 * 
	 */
	private void updateUi() {

		String templateString = SyncEngine.localizeString(activity,
				"Registration Template");
		// The localized string itself is the template markup, so each language can supply its own
		// layout.
		Template template = new Template(templateString);

		// Strict mode is turned off before the preference, cache and database reads below run on
		// this thread.
		FMApplication.disableStrictMode();

		/*
		 * Quick Checkin image
		 */

		if (ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).contains(
				"QuickCheckinImage")) {
			image = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
					.getString("QuickCheckinImage", null);
			if (image != null) {

				// Check to see if we have a cached image for this badge
				try {
					// If the lookup throws, for example when no local URL is returned, the
					// exception is caught and cachedImage keeps its earlier value.
					cachedImage = ImageCaching.localURLForURL(activity, image,
							false).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Show cached image or download and cache new image
				if (cachedImage != null) {
					template.assign("CHECKINIMAGE", cachedImage);
				} else {
					// Shows the remote image now and caches it with no delegate, so this download
					// never calls imageCached.
					template.assign("CHECKINIMAGE", image);
					try {
						ImageCaching.cacheURL(activity, image, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				template.assign(
						"HELPTEXT",
						SyncEngine
								.localizeString(
										activity,
										"quickCheckinHelp",
										"To print your physical badge, scan this "
												+ "barcode at one of the quick checkin kiosks "
												+ "near registration"));
				// Emits the checkin block only when an image URL exists; otherwise that section is
				// left out.
				template.parse("main.checkin");
			}
		}
		/*
		 * User Assets
		 */

		Cursor parentCursor = null;
		// Leaves the checkin image out of the asset list so it is not shown twice.
		if (image != null) {
			parentCursor = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT url, name FROM userAssets WHERE url <> ?"
							+ " ORDER BY name ASC", new String[] { image });
		} else {
			parentCursor = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT url, name FROM userAssets ORDER BY name ASC", null);
		}

		// Each row adds one asset block, with its cached URL when present and otherwise its remote
		// URL plus a cache download with no delegate.
		while (parentCursor.moveToNext()) {
			// Check to see if we have a cached image for this asset
			if (ImageCaching.localURLForURL(activity,
					parentCursor.getString(0), false) != null) {
				template.assign(
						"ASSETURL",
						ImageCaching
								.localURLForURL(activity,
										parentCursor.getString(0), false)
								.toString());
			} else {
				template.assign("ASSETURL", parentCursor.getString(0));
				ImageCaching.cacheURL(activity, parentCursor.getString(0), null);
			}

			template.parse("main.assets.asset");
		}

		// The enclosing assets section is emitted only when at least one asset block was parsed.
		if (parentCursor.getCount() > 0)
			template.parse("main.assets");

		template.parse("main");
		String output = template.out();

		// The base URL makes relative paths in the generated HTML resolve against the app's
		// bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", output,
				"text/html", "UTF-8", null);

	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
		ImageView sync = new ImageView(activity);
		sync.setClickable(true);
		sync.setContentDescription(SyncEngine.localizeString(activity,
				"Refresh"));
		sync.setImageResource(R.drawable.sync_ab);
		sync.setLayoutParams(params);
		sync.setScaleType(ImageView.ScaleType.FIT_XY);

		sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only when a cached copy was found: it deletes the copy and downloads again
				// with this fragment as delegate, so imageCached then rebuilds the page.
				if (cachedImage != null) {
					ImageCaching.deleteImage(activity, image);
					ImageCaching.cacheURL(activity, image, AssetsFragment.this);
				}
			}
		});
		items.add(sync);
	}

	@Override
	public void imageCached(String downloadedImageURL) {
		// Rebuilds only while attached and only for the checkin image URL; asset downloads pass no
		// delegate and never reach here.
		if (isAdded() && (image != null) && (downloadedImageURL != null)
				&& downloadedImageURL.equals(image)) {
			updateUi();
		}
	}

}
