/*
 * Schedules wake-up alarms for event, custom-event and survey reminders, and turns each fired
 * alarm into either an in-app dialog or a system notification. addNotification and
 * updateNotification shift the given time by a per-type minute offset from getTimeOffset and
 * register the broadcast built by createIntent; removeNotification cancels the same broadcast.
 * When an alarm fires, onReceive drops broadcasts for another show or bundled repeats and skips
 * answered surveys, then a background task loads the item's title before the result is shown.
 * Dialogs appear one at a time, tracked by the static notificationAlert, and later alerts wait in
 * the notificationAlerts queue.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.Conveniences.SurveyConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class ScheduledNotificationReceiver extends BroadcastReceiver {
    /**
     * Every reminder shares this request code, so alarms are told apart only by the action string
     * that createIntent builds; PendingIntent matching ignores extras.
     */
    public static final int REQUEST_CODE = 0;
    public static final String EVENT = "event";
    public static final String CUSTOM_EVENT = "custom_event";
    public static final String SURVEY = "survey";

    /**
     * Alerts waiting while a dialog is on screen; static so every receiver instance shares one
     * queue, and it is only touched from onPostExecute and dialog clicks on the main thread.
     */
    static Queue<NotificationData> notificationAlerts = new LinkedList<NotificationData>();
    /**
     * Dialog currently shown, or null; displayAlert sets it and both of its buttons clear it.
     */
    static AlertDialog notificationAlert = null;

    /**
     * timeMS is wall-clock epoch milliseconds (RTC_WAKEUP). Example: an event at 10:00 with a
     * 5-minute reminder interval gives offset -5, so the alarm fires at 9:55; a survey with the
     * default offset of 5 fires at 10:05.
     */
    public static void addNotification(Context ctx, String type, String serverId, long timeMS) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createIntent(ctx, type, serverId);

        int offset = getTimeOffset(ctx, type);

        if (offset != 0) {
            // Minutes become milliseconds: an offset of -5 subtracts 300000 ms.
            timeMS = timeMS + (60 * 1000 * offset);
        }

        // From KitKat on, set() may be batched and delayed by the system, so setExact keeps the
        // reminder on time; older releases deliver set() exactly.
        if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMS, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMS, pendingIntent);
        }
    }

    /**
     * Rebuilding the intent with the same type and serverId yields the same action, so cancel
     * matches the alarm that addNotification registered.
     */
    public static void removeNotification(Context ctx, String type, String serverId) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createIntent(ctx, type, serverId);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Same scheduling as addNotification, after first cancelling any alarm already pending for
     * this type and serverId.
     */
    public static void updateNotification(Context ctx, String type, String serverId, long timeMS) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createIntent(ctx, type, serverId);
        alarmManager.cancel(pendingIntent);

        int offset = getTimeOffset(ctx, type);

        if (offset != 0) {
            timeMS = timeMS + (60 * 1000 * offset);
        }

        if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMS, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMS, pendingIntent);
        }
    }

    public static boolean eventsEnabled(Context ctx) {
        //enabled if feature is enabled and the schedule reminder setting is turned on
        return SyncEngine.isFeatureEnabled(ctx, "schedulereminders", true) && eventSettingEnabled(ctx);
    }

    /**
     * Returns false when the user has never stored the setting.
     */
    public static boolean eventSettingEnabled(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

        return prefs.getBoolean("schedule_reminder_enabled", false);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The show extra must equal the current abbreviation; if either is null, which happens
        // whenever the abbreviation was null at schedule time, the broadcast is ignored.
        String show = intent.getStringExtra("show");
        String myShow = SyncEngine.abbreviation(ctx);
        // A count above one means several missed deliveries arrived together; these are dropped. A
        // missing extra counts as 1.
        int alarmCount = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 1);
        if (show == null || myShow == null || !show.equals(myShow)) {
            return;
        } else if (alarmCount > 1) {
            return;
        }

        String serverId = intent.getStringExtra("serverId");
        String type = intent.getStringExtra("type");
        Log.d(ScheduledNotificationReceiver.class.getName(), "Received Scheduled Intent: type: " + type + " show: " + show);

        // A survey reminder is suppressed once a response exists for that event.
        if (SURVEY.equals(type)) {
            if (SurveyConveniences.hasSurveyResponse(ctx, serverId)) return;
        }
        displayNotification(ctx, type, serverId);
    }

    /**
     * Types other than the three constants show nothing.
     */
    protected void displayNotification(Context ctx, String type, String serverId) {
        switch (type) {
            case EVENT:
            case CUSTOM_EVENT:
                displayEventNotification(ctx, type, serverId);
                break;
            case SURVEY:
                displaySurveyNotification(ctx, serverId);
                break;
        }
    }

    /**
     * The app id is the abbreviation, falling back to the slug. Example: abbreviation "my-show",
     * type "event", serverId "42" gives the action
     * "com.talnora.android.followme.my_show_schedulednotification_event_42", unique per reminder.
     */
    protected static PendingIntent createIntent(Context ctx, String type, String serverId) {
        String appId = SyncEngine.abbreviation(ctx);
        if (appId == null) {
            appId = SyncEngine.slug(ctx);
        }
        Intent intent = new Intent(ctx, ScheduledNotificationReceiver.class);
        intent.setAction("com.talnora.android.followme." + appId.replace("-", "_") + "_schedulednotification_" + type + "_" + serverId);
        intent.putExtra("type", type);
        intent.putExtra("serverId", serverId);
        intent.putExtra("show", SyncEngine.abbreviation(ctx));
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent instead
        // of keeping the old ones.
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The feature flag and the user setting are checked when the alarm fires, not when it was
     * scheduled. The title is looked up off the main thread; if nothing is found or loading fails,
     * data stays null and nothing is shown.
     */
    protected void displayEventNotification(final Context ctx, final String type, final String scheduleId) {
        if (!eventsEnabled(ctx)) return;
        new AsyncTask<Void, Void, EventData>() {

            @Override
            public EventData doInBackground(Void... voids) {
                EventData data = null;
                Cursor c = null;

                if (EVENT.equals(type)) {
                    try {
                        // Regular events are looked up in the shared content database by server
                        // id.
                        Event event = CoreAppsDatabase.getInstance(ctx).load(Event.class, "serverId = ?", new String[]{scheduleId});
                        if (event != null) {
                            data = new EventData();
                            data.name = Translation.getTranslation(ctx, "title", event.title, SyncEngine.getLanguage(ctx), scheduleId);
                            data.url = SyncEngine.urlscheme(ctx) + "://event?event=" + scheduleId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }

                } else if (CUSTOM_EVENT.equals(type)) {
                    try {
                        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                        // Custom items live in the user's own database, and scheduleId is their
                        // rowid.
                        c = db.rawQuery("SELECT name FROM userScheduleItems WHERE rowid = ?", new String[]{scheduleId});
                        if (c.moveToFirst()) {
                            data = new EventData();
                            data.name = c.getString(0);
                            data.url = SyncEngine.urlscheme(ctx) + "://scheduleItem?scheduleItem=" + scheduleId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } finally {
                        // Closing in finally releases the cursor even when the query or read
                        // throws.
                        if (c != null) {
                            c.close();
                        }
                    }
                }

                return data;
            }

            @Override
            public void onPostExecute(EventData data) {
                if (data == null) return;

                String defaultTitle = "Schedule Reminder";
                String title = SyncEngine.localizeString(ctx, "ScheduleReminderTitle", defaultTitle);

                // Placeholders: %@ becomes the item name and %i the interval, e.g. "Keynote begins
                // in 5 minutes." The interval is read again here, at display time.
                String defaultBody = "%@ begins in %i minutes.";
                String body = SyncEngine.localizeString(ctx, "ScheduleReminderBody", defaultBody);
                SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                int interval = prefs.getInt("schedule_reminder_interval", 5);

                body = body.replace("%@", data.name);
                body = body.replace("%i", Integer.toString(interval));

                // A foreground app gets a dialog with a View button; otherwise a system
                // notification is posted.
                if (FMApplication.inForeground()) {
                    String defaultConfirm = "View";
                    String confirm = SyncEngine.localizeString(ctx, "ScheduleReminderAction", defaultConfirm);

                    displayAlert(ctx, title, body, confirm, data.url);
                } else {
                    displayNotification(ctx, title, body, data.url);
                }
            }

        }.execute();
    }

    /**
     * Loads the attended event off the main thread, translating its title in place, and offers a
     * link to its rating screen; a missing event or failure shows nothing.
     */
    protected void displaySurveyNotification(final Context ctx, final String eventId) {
        if (!SyncEngine.isFeatureEnabled(ctx, "SurveyReminders", true)) return;

        new AsyncTask<Void, Void, Event>() {

            @Override
            public Event doInBackground(Void... voids) {
                Event event = null;
                try {
                    event = CoreAppsDatabase.getInstance(ctx).load(Event.class, "serverId = ?", new String[]{eventId});
                    if (event != null) {
                        event.title = Translation.getTranslation(ctx, "title", event.title, SyncEngine.getLanguage(ctx), event.serverId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                return event;
            }

            public void onPostExecute(Event event) {
                if (event == null) return;

                String defaultTitle = "Survey Reminder";
                String title = SyncEngine.localizeString(ctx, "SurveyReminderTitle", defaultTitle);

                String defaultBody = "We noticed you attended %@, please take a moment to fill out the survey";
                String body = SyncEngine.localizeString(ctx, "SurveyReminderBody", defaultBody);
                body = body.replace("%@", event.title);

                // The URL uses the event's own server id rather than the eventId argument.
                String url = SyncEngine.urlscheme(ctx) + "://eventRating?eventId=" + event.serverId;
                if (FMApplication.inForeground()) {
                    String defaultConfirm = "Rate";
                    String confirm = SyncEngine.localizeString(ctx, "SurveyReminderAction", defaultConfirm);
                    displayAlert(ctx, title, body, confirm, url);
                } else {
                    displayNotification(ctx, title, body, url);
                }
            }
        }.execute();
    }

    /**
     * The action and notification id both come from title, body, URL and the current time, so each
     * call gets its own PendingIntent and separate reminders do not replace each other. Here the
     * slug is preferred over the abbreviation, the reverse of createIntent.
     */
    protected void displayNotification(Context ctx, String title, String body, String url) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        String abbr = SyncEngine.slug(ctx);
        if (abbr == null || abbr.length() <= 0) {
            abbr = SyncEngine.abbreviation(ctx);
        }

        String data = title + body + url + Long.toString((new Date().getTime()));
        String receiverService = "com.talnora.android.followme." + abbr + "_pushnotification_" + Crypt.md5HexHash(data);

        Intent intent = new Intent(ctx, LaunchScreen.class);
        intent.setAction(receiverService);
        intent.setData(Uri.parse(url));

        // Flags 0 suffice because the action is new on every call, so no existing PendingIntent is
        // reused.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
        int smallIcon = R.drawable.icon;

        Notification n;
        // API 26 and later require a channel; creating one that already exists with the same id
        // leaves it as it is.
        if (Device.apiLevelCheck(Build.VERSION_CODES.O)) {

            String channelId = "com.talnora.android.followme." + abbr + "_pushnotification";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Scheduled Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            manager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(ctx, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(body);

            builder.setContentIntent(contentIntent);

            //noinspection deprecation
            n = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setAutoCancel(true)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(body);

            // Sound when notification is shown below API 26; the channel handles it above
            builder.setPriority(Notification.PRIORITY_DEFAULT);

            builder.setContentIntent(contentIntent);

            builder.setDefaults(Notification.DEFAULT_SOUND);

            //noinspection deprecation
            n = builder.build();
        }

        // The id comes from the same time-stamped string, so posting again does not overwrite an
        // earlier reminder.
        manager.notify(data.hashCode(), n);
    }

    /**
     * With no activity, or one that is finishing, the alert becomes a notification. While a dialog
     * is showing, the alert is queued; otherwise a dialog is built on the current activity.
     */
    protected void displayAlert(Context ctx, String title, String content, String confirm, final String url) {
        final Activity a = FMApplication.getActivity();
        if (a == null || a.isFinishing()) {
            displayNotification(ctx, title, content, url);
        } else if (notificationAlert != null && notificationAlert.isShowing()) {
            notificationAlerts.add(new NotificationData(title, content, confirm, url));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // notificationAlert is cleared before displayNextAlert so the next alert is
                    // shown rather than queued again; the URL is launched after the next dialog is
                    // opened.
                    notificationAlert = null;

                    if (notificationAlerts.size() > 0) {
                        displayNextAlert(a);
                    }
                    PanesURILauncher.launchUri(a, Uri.parse(url), null);
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    notificationAlert = null;

                    if (notificationAlerts.size() > 0) {
                        displayNextAlert(a);
                    }
                }
            });
            // The dialog cannot be dismissed by back or an outside tap, because that would skip
            // the button handlers that clear notificationAlert and drain the queue.
            builder.setCancelable(false);
            notificationAlert = builder.create();
            notificationAlert.show();
        }
    }

    /**
     * Takes the oldest queued alert and does nothing on an empty queue; if the activity has since
     * gone, displayAlert turns it into a notification.
     */
    protected void displayNextAlert(Context ctx) {
        NotificationData data = notificationAlerts.poll();
        if (data != null) {
            displayAlert(ctx, data.title, data.content, data.confirm, data.url);
        }
    }

    /**
     * Returns minutes: events use the negative reminder interval (default 5, so -5), surveys use a
     * positive feature value (default 5), and any other type returns 0, leaving the time
     * unchanged.
     */
    protected static int getTimeOffset(Context ctx, String type) {
        int offset = 0;
        if (EVENT.equals(type) || CUSTOM_EVENT.equals(type)) {
            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

            offset = prefs.getInt("schedule_reminder_interval", 5);

            // Event times are 'ahead'. Inverse to subtract time.
            offset *= -1;
        } else if (SURVEY.equals(type)) {
            offset = SyncEngine.getFeatureIntNamed(ctx, "SurveyReminderMinutesAfterSession", 5);
        }
        return offset;
    }

    /**
     * Carries the resolved name and deep link from doInBackground to onPostExecute.
     */
    protected class EventData {
        String name, url;
    }

    /**
     * Holds a queued displayAlert call; info is stored as content and buttonText as confirm.
     */
    class NotificationData {

        public String title, content, confirm, url;

        public NotificationData(String title, String info, String buttonText, String url) {
            this.title = title;
            this.content = info;
            this.confirm = buttonText;
            this.url = url;
        }
    }

}
