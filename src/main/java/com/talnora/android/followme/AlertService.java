/*
 * Posts a system notification for the newest alert returned by SyncEngine; IntentService runs this
 * on a worker thread for each start intent. Tapping the notification opens LaunchScreen with
 * force_sync set.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.test_show.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {

	public AlertService() {
		super("Follow Me Alerter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		JSONObject alertJSON = SyncEngine.getNewestAlert(this);
		if (alertJSON != null) {
			try {

				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(this, LaunchScreen.class);
				notificationIntent.putExtra("force_sync", true);

				// getString throws JSONException when title or description is absent, and the
				// catch then skips the notification.
				NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(alertJSON.getString("title"))
						.setContentText(alertJSON.getString("description"));
				// Needed because the activity is started from a service, not an activity context.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notification.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));

				Notification alert = notification.build();
				alert.defaults = Notification.DEFAULT_ALL;
				// Assigning flags replaces any flags set by the builder, leaving only auto-cancel,
				// so a tap dismisses the notification.
				alert.flags = Notification.FLAG_AUTO_CANCEL;

				// The fixed id 0 makes each new alert replace the previous notification.
				mNotifyMgr.notify(0, alert);

			} catch (JSONException e1) {
			}
		}
	}
}
