/*
 * Lets an exhibitor link this device to a staff account by email and password. init fills hints
 * and, only when a staff id is stored and the exhibitorMeetings feature is on, pre-fills the
 * linked email and shows the schedule-blocking checkbox. The Done action compares the typed email
 * with the linked one to decide between leaving, linking, or warning first. LinkAccountTask posts
 * the credentials with device identifiers to the server; on success it prunes local schedule and
 * meeting data, stores the email and restarts the launch screen with a forced sync. On failure it
 * shows a connectivity dialog, an invalid-credentials dialog or a toast, depending on what went
 * wrong.
 */
package com.talnora.android.followme.exhibitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.Installation;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.test_show.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

public class ExhibitorLoginFragment extends TimedFragment implements View.OnClickListener {
	public static final String TAG = "ExhibitorLoginFragment";
	EditText etUsername;
	EditText etPassword;
	CheckBox chkScheduleBlock;
	/**
	 * Email of the linked account; stays null unless init found a linked staff id with the feature
	 * on, so Done then links without a warning.
	 */
	String linkedEmail;

	public ExhibitorLoginFragment() {
		fragmentTag = TAG;
		disableCustomBackground();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_login);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		TextView title = new TextView(activity);
		title.setText(SyncEngine.localizeString(activity, "Done"));
		title.setTextColor(Color.WHITE);
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String userName = etUsername.getText().toString();
				final String password = etPassword.getText().toString();

				// An empty email closes the screen without sending any request.
				if (userName == null || userName.length() <= 0) {
					popLastFragment();
				} else if (linkedEmail == null) {
					linkAccount(userName, password);

				} else if (!userName.equals(linkedEmail)) {
					new AlertDialog.Builder(activity)
					.setMessage(SyncEngine.localizeString(activity, "Warning! This device is already linked to an exhibitor account! Linking to a new account will remove meeting requests and delete any unrelayed data."))
					.setTitle(SyncEngine.localizeString(activity, "Warning"))
					.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							linkAccount(userName, password);
						}
					})
					.show();
				} else {
					popLastFragment();
				}
			}
		});
		menuItems.add(title);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Login");
		setHasOptionsMenu(true);
		init();
	}

	private void init() {
		setActionBarTitle(SyncEngine.localizeString(activity, "Link Exhibitor"));
		((TextView) findViewById(R.id.infotext)).setText(SyncEngine.localizeString(activity, "Enter your email address and password to link your Exhibitor account with your device"));

		etUsername = (EditText) findViewById(R.id.username);
		etUsername.setHint(SyncEngine.localizeString(activity, "Email"));

		etPassword = (EditText) findViewById(R.id.password);
		etPassword.setHint(SyncEngine.localizeString(activity, "Password"));

		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		chkScheduleBlock = (CheckBox) findViewById(R.id.scheduleBlock);
		//If the Exhibitor is not linked to an account then don't show the checkbox
		if (prefs.getString("linkedStaffId", null) == null || prefs.getString("linkedStaffId", null).length() <= 0 || !SyncEngine.isFeatureEnabled(activity, "exhibitorMeetings", false)) {
			chkScheduleBlock.setVisibility(View.GONE);
		} else {
			linkedEmail = prefs.getString("linkedStaffEmail", null);
			etUsername.setText(linkedEmail);
			chkScheduleBlock.setText(SyncEngine.localizeString(activity, "%%My Schedule%% blocks availability"));
			chkScheduleBlock.setChecked(prefs.getBoolean("schedule_blocks_availability", false));
			chkScheduleBlock.setOnClickListener(this);
		}
	}

	/**
	 * The checkbox is the only view given this listener; each tap saves its state at once, with a
	 * synchronous commit.
	 */
	@Override
	public void onClick(View v) {
		//Save the settings for the checkbox
		SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("schedule_blocks_availability", chkScheduleBlock.isChecked());
		editor.commit();
	}

	public void addMenuItems(Menu menu) {
		super.addMenuItems(menu);
		MenuItem item = menu.add(SyncEngine.localizeString(activity, "Done"));
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}


	private void linkAccount(String email, String password) {
		// onPreExecute and onPostExecute run on the UI thread; doInBackground runs off it.
		new LinkAccountTask(email, password).execute();
	}

	private class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
		private String email;
		private String password;
		/**
		 * Stays 0 if no response arrives; onPostExecute uses 200 to tell rejected credentials
		 * apart from other failures.
		 */
		private int responseCode;
		ProgressDialog progressDialog;

		/**
		 * Set only on UnknownHostException, which onPostExecute treats as no connectivity.
		 */
		private UnknownHostException connectionError;

		public LinkAccountTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		public LinkAccountTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot act mid-request; it is dismissed in onPostExecute
			// or postSync.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected Boolean doInBackground(Void... args) {
			// Device identifiers go in the query string; the credentials go in the POST body.
			String endUrl = SyncEngine.getServerUrl(activity)
					+ "/"
					+ SyncEngine.abbreviation(activity)
					+ "/staff/linkAccount?fmid="
					+ SyncEngine.getFmid(activity)
					+ "&device_id="
					+ Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
					+ "&install_id="
					+ Installation.id(activity);
			// Each value is form-encoded so that "&" or "=" in a password cannot split fields,
			// e.g. "a&b" becomes "a%26b".
			String body = "email="
					+ URLEncoder.encode(email)
					+ "&password="
					+ URLEncoder.encode(password);
			try {
				URL url = new URL(endUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000); //Timeout if time exceeds 10 seconds
				conn.setReadTimeout(240000); //4 minute read timeout
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				byte[] bodyBytes = body.getBytes("UTF-8");
				// Sends the UTF-8 byte count, not the character count; "é" is one character but
				// two bytes.
				conn.setFixedLengthStreamingMode(bodyBytes.length);
				conn.connect();
				OutputStream out = conn.getOutputStream();
				try {
					out.write(bodyBytes);
					out.flush();
				} finally {
					out.close();
				}
				responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line;
					// readLine strips line ends, so each line gets a newline back before JSON
					// parsing.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
						builder.append('\n');
					}

					JSONObject response = new JSONObject(builder.toString());
					System.out.println(response.toString(3));
					// Success only when "error" is absent or false; optBoolean returns false for a
					// missing key.
					return response.optBoolean("error") ? false : true;
				} else {
					return false;
				}
			} catch (UnknownHostException e) {
				// The exception is kept rather than rethrown so onPostExecute can show the
				// connectivity dialog.
				connectionError = e;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any other exception also yields false, leaving responseCode at whatever was last
			// set.
			return false;
		}

		public void onPostExecute(Boolean success) {
			if (success) {
				Toast.makeText(activity, "Your account has been linked successfully", Toast.LENGTH_LONG).show();

				Cursor scheduleCursor = null;
				Cursor cursor = null;
				try {
					// Removes schedule items whose serverId has no matching meetings row.
					scheduleCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
					while (scheduleCursor.moveToNext()) {
						cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT * FROM meetings WHERE serverId = ?", new String[] {scheduleCursor.getString(0)});
						if (cursor.getCount() == 0) {
							UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] {scheduleCursor.getString(0)});
						}
						// Closes each inner cursor every iteration; the finally block covers one
						// left open by an exception.
						cursor.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if (scheduleCursor != null) {
						scheduleCursor.close();
					}
				}
				// Runs even if the pruning failed, since its exceptions are caught above.
				postSync();
			} else {
				//If we're not connected to the internet show a dialog about it
				if (connectionError != null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					ConnectivityCheck.showConnectivityRequiredDialog(activity);
				} else {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// A 200 that still failed means the server's JSON reported an error, taken as
					// bad credentials; any other code gets a generic toast.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// bad email/password combo
						new AlertDialog.Builder(activity)
						.setMessage(SyncEngine.localizeString(activity, "Invalid email address or password"))
						.setTitle(SyncEngine.localizeString(activity, "Error"))
						.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
					} else {
						Toast.makeText(activity, SyncEngine.localizeString(activity, "An unknown error occured, try again later"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		private void postSync() {
			SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();
			// Later read back as linkedEmail by init, when a staff id is also stored.
			editor.putString("linkedStaffEmail", email);
			editor.commit();

			Cursor cursor = null;
			try {
				// Schedule items of accepted meetings are removed before the meetings table is
				// cleared, since their ids are gone afterwards.
				cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM meetings WHERE status = 'accepted'", null);
				while(cursor.moveToNext()) {
					UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] {cursor.getString(0)});
				}
				//Clean up any left over meeting data
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetings WHERE 1");
				// "WHERE 1" matches every row, so these tables are emptied entirely.
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingResponses WHERE 1");
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingComments WHERE 1");
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingAttendees WHERE 1");
				// Only messages tied to a meeting are removed.
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Intent intent = new Intent(activity, LaunchScreen.class);
			// force_sync and no_delay are passed to LaunchScreen, and this activity finishes so
			// Back cannot return to the login screen.
			intent.putExtra("force_sync", true);
			intent.putExtra("no_delay", true);
			activity.startActivity(intent);
			activity.finish();
		}
	}



}
