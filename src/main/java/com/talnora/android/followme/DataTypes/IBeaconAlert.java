/*
 * Represents a beacon- or location-triggered alert and decides whether it may fire. isActiveAlert
 * checks the start/end window, canRepeat throttles against the newest row in triggeredBeaconAlerts
 * and an optional profile filter, and canBeTriggered requires both. The Region-taking triggerAlert
 * sends treasure-hunt goals to triggerTreasureHuntGoal and every other type to
 * IBeaconManger.triggerBeaconAlert, storing the returned trigger time in date before
 * pushNotification builds and posts the system notification. serverId plus that trigger date
 * identify a triggered instance, so markAsRead and the notification ids need date set by a trigger
 * first.
 */
package com.talnora.android.followme.DataTypes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.IBeaconLauncher;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.Date;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;

public class IBeaconAlert extends Alert {
    private static final String GROUP_KEY_BEACONS = "group_key_beacons";

    /**
     * Bounds of the window checked by isActiveAlert; either may be null to leave that side open.
     */
    public Date startTime;
    public Date endTime;
    public String triggerDistance;
    public int minutesLong;
    /**
     * Minimum minutes between triggers in canRepeat; 0 turns off both the throttle and the profile
     * filter check.
     */
    public int repeatDuration;
    public boolean deleted = false;
    public BeaconAlert data;


    /**
     * Profile filter passed to MyProfileRepository.passesFilter in canRepeat; null or empty means
     * no filter.
     */
    public JSONArray filterList;

    public String rev;
    /**
     * Goal code: hashed with each hunt id to find treasure-hunt goals, and stored lower-cased in
     * completedGoals.
     */
    public String code;
    public String type;
    public String exhibitorId;
	public String extendedAttributes;

    public String externalId;
    /**
     * Link opened from the notification; the literal string "null" counts as absent in
     * pushNotification.
     */
    public String actionUrl;
    public String subject;
    public String groupName;

    public long version;

    /**
     * Reverses the date order so that newer alerts sort first.
     */
    @Override
    public int compareTo(FMUserData anotherPost) {
        return anotherPost.date.compareTo(this.date);
    }

    /**
     * Marks the instance matching serverId and the trigger time in milliseconds as read, only if
     * such a row exists, then notifies SyncEngine whether or not a row was updated.
     */
    public void markAsRead(Context context) {
        Cursor cursor = UserDatabase.getDatabase(context)
                .rawQuery("SELECT rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?", new String[] {this.serverId,Long.toString(this.date.getTime())});
        if (cursor.moveToFirst()) {
            UserDatabase.getDatabase(context).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ? AND triggerDate = ?", new String[] {this.serverId, Long.toString(this.date.getTime())});
        }
        cursor.close();
        SyncEngine.userInfoUpdated(context);
    }

    public IBeacon getBeacon(Context context) {
        return IBeaconManger.getBeacon(context, this.serverId);
    }

    public void triggerAlert(Context context, Region region) {
        this.triggerAlert(context, region, false);
    }

    /**
     * Treasure-hunt goals check canBeTriggered with ignoreTreasureHunt true, so the profile filter
     * is skipped; overrideAlreadyComplete bypasses the check entirely.
     */
    public void triggerAlert(Context context, Region region, boolean overrideAlreadyComplete) {
        if ("treasureHuntGoal".equals(this.type)) {
            if(canBeTriggered(context, true) || overrideAlreadyComplete){
                triggerTreasureHuntGoal(context, region);
            }
        } else {
            triggerAlert(context, overrideAlreadyComplete);
        }
    }

    /**
     * With overrideAlreadyComplete the active window and repeat throttle are skipped; either way
     * the date returned by IBeaconManger becomes this alert's trigger time, which pushNotification
     * uses in its ids.
     */
    public void triggerAlert(Context context, boolean overrideAlreadyComplete) {
        if (overrideAlreadyComplete) {
            this.date = IBeaconManger.triggerBeaconAlert(context, this.serverId);
            pushNotification(context, this.type);
        } else {
            if (canBeTriggered(context, false)) {
                // Regular trigger, beacon alert.  Trigger it.
                this.date = IBeaconManger.triggerBeaconAlert(context, this.serverId);
                pushNotification(context, this.type);
            }

        }
    }

    /**
     * Same flow as the previous overload, but passes this alert and notificationType to
     * IBeaconManger and uses notificationType instead of type for the notification.
     */
    public void triggerAlert(Context context, boolean overrideAlreadyComplete, String notificationType) {
        if (overrideAlreadyComplete) {
            this.date = IBeaconManger.triggerBeaconAlert(context, this.serverId, this, notificationType);
            pushNotification(context, notificationType);
        } else {
            if (canBeTriggered(context, false)) {
                this.date = IBeaconManger.triggerBeaconAlert(context, this.serverId, this, notificationType);
                pushNotification(context, notificationType);
            }

        }
    }

    public boolean canBeTriggered(Context context, boolean ignoreTreasureHunt) {
        return isActiveAlert()
                && canRepeat(context, ignoreTreasureHunt);
    }

    /**
     * Both bounds are exclusive. Example: start 10:00, end 11:00 gives active at 10:30 but
     * inactive at exactly 10:00 or 11:00; with both null it is always active.
     */
    public boolean isActiveAlert() {
        Date now = new Date();
        if (this.startTime != null && this.endTime != null && now.getTime() > this.startTime.getTime() && now.getTime() < this.endTime.getTime()) {
            return true;
        }
        if (this.startTime != null && this.endTime == null && now.getTime() > this.startTime.getTime()) {
            return true;
        }
        if (this.endTime != null && this.startTime == null && now.getTime() < this.endTime.getTime()) {
            return true;
        }
        if (this.startTime == null && this.endTime == null) {
            return true;
        }
        return false;
    }

    private boolean canRepeat(Context context, boolean ignoreTreasureHunt) {
        if (this.repeatDuration == 0) {
            return true;
        }
        if (!ignoreTreasureHunt && this.filterList != null && this.filterList.length() > 0) {
            if(MyProfileRepository.passesFilter(context, this.filterList) == false){
                return false;
            }
        }


        Date now = new Date();
        boolean canTrigger = false;
        Cursor cursor = null;
        try {
            // Only the newest trigger matters, so rows are ordered by triggerDate descending and
            // just the first is read; the lookup uses data.serverId.
            cursor = UserDatabase.getDatabase(context).rawQuery("SELECT triggerDate FROM triggeredBeaconAlerts WHERE serverId = ? ORDER BY triggerDate DESC", new String[] {data.serverId});
            if (cursor.moveToFirst()) {
                Date lastTriggered = new Date(cursor.getLong(0));
                // Example: repeatDuration 15 gives 900000 ms; a trigger 14 minutes ago blocks, 16
                // minutes ago allows. The final multiply by 1000L is done in long arithmetic.
                canTrigger = (now.getTime() - lastTriggered.getTime() > this.repeatDuration * 60 * 1000L);
            } else {
                // No earlier trigger is recorded, so the alert may fire.
                canTrigger = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            // A failed lookup lets the alert fire rather than blocking it.
            canTrigger = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return canTrigger;
    }

    /**
     * For each hunt, finds the goal whose codeHash matches this code and, unless completedGoals
     * already holds it, either completes it at once and notifies, or queues its survey for
     * TreasureHuntFragment.handleBeaconGoalSurvey.
     */
    private void triggerTreasureHuntGoal(Context context, Region region) {
        Cursor otherGoalsFinished = null;
        try {
            QueryResults hunts = FMDatabase.getDatabase(context).rawQuery("SELECT serverId, name FROM treasureHunts", null);

            ArrayList<String> completedHuntIds = new ArrayList<>();
            ArrayList<String> completedSurveyIds = new ArrayList<>();

            while (hunts.moveToNext()) {
                // The hash includes the hunt id, so the same code maps to a different goal row in
                // each hunt.
                String codeHash = TreasureHuntFragment.computeTreasureHuntSha1(hunts.getString(0), this.code);

                QueryResults cursor = FMDatabase.getDatabase(context).rawQuery("SELECT serverId, treasureHuntId, surveyId, exhibitorId, name FROM treasureHuntGoals WHERE codeHash = ?", new String[] {codeHash});
                // completedGoals is keyed by hunt id and lower-cased code; a match means this goal
                // is already finished in this hunt, so it is skipped.
                otherGoalsFinished = UserDatabase.getDatabase(context).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[] {hunts.getString(0), this.code.toLowerCase()});
                if (otherGoalsFinished.moveToFirst()) {
                    otherGoalsFinished.close();
                } else if (cursor.moveToNext()) {

                    if(this.type.equalsIgnoreCase("beaconAlert")) {
                        UserDatabase.logAction(context, "iBeacon Alert Triggered", this.serverId);
                    } else if (this.type.equalsIgnoreCase("geofencedAlert")) {
                        UserDatabase.logAction(context, "GeoFenced Alert Triggered", this.serverId);
                    }

                    // A goal with a null or empty survey id is completed immediately; one with a
                    // survey is deferred to the survey handler.
                    if (cursor.isNull(2) || "".equals(cursor.getString(2)) ) {
                        TreasureHuntFragment.completeGoal(context, cursor.getString(0), cursor.getString(1), this.code.toLowerCase());

                        this.date = IBeaconManger.triggerBeaconAlert(context, this.data.serverId);
                        // The first %@ gets the hunt name and the second the goal name, e.g. "Hunt
                        // A - Completed Goal 1" with the default text.
                        String body = SyncEngine.localizeString(context, "treasureHuntBeaconSuccessMessage", "%@ - Completed %@");
                        body = body.replaceFirst("%@", hunts.getString(1));
                        body = body.replaceFirst("%@", cursor.getString(4));
                        // description and actionUrl are overwritten so the following
                        // pushNotification shows the completion message and opens the hunt at this
                        // goal.
                        this.description = body;
                        // Users without a filled-out profile get the huntWithNoProfile route
                        // instead of hunt.
                        if (MyProfileRepository.profileFilledOut(context) == true) {
                            actionUrl = SyncEngine.urlscheme(context) + "://hunt?hunt=" + hunts.getString(0) + "&openToGoal=" + cursor.getString(0);
                        } else {
                            actionUrl = SyncEngine.urlscheme(context) + "://huntWithNoProfile?hunt=" + hunts.getString(0) + "&openToGoal=" + cursor.getString(0);
                        }
                        pushNotification(context, this.type);
                    } else {
                        QueryResults huntGoals = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] {cursor.getString(1)});

                        Cursor completedHuntGoals = UserDatabase.getDatabase(context).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ?", new String[] {hunts.getString(0)});
                        huntGoals.moveToFirst();
                        completedHuntGoals.moveToFirst();
                        // The survey is queued only while the hunt's completed-goal count does not
                        // exceed its goal count.
                        if (completedHuntGoals.getCount() <= huntGoals.getCount()) {
                            completedHuntIds.add(cursor.getString(1));
                            completedSurveyIds.add(cursor.getString(2));
                        }
                    }
                }

                // The lists are started afresh after each hand-over, so a survey is passed only for
                // the hunt that found it.
                if (completedSurveyIds.size() > 0) {
                    TreasureHuntFragment.handleBeaconGoalSurvey(context, region, completedSurveyIds, completedHuntIds, cursor.getString(0), cursor.getString(4), codeHash);
                    completedSurveyIds = new ArrayList<>();
                    completedHuntIds = new ArrayList<>();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            // Closes the latest completedGoals cursor if the loop or an exception left it open.
            if (otherGoalsFinished != null && !otherGoalsFinished.isClosed()) {
                otherGoalsFinished.close();
            }
        }
    }

    /**
     * Requires date to be set, as it is part of the ids; data must be non-null when actionUrl is
     * absent.
     */
    private void pushNotification(Context context, String type){
        Intent intent;
        // A usable actionUrl goes to IBeaconLauncher; otherwise ScreenRendererActivity gets an
        // alert URL built from data.serverId, the trigger millis and the type.
        if (this.actionUrl != null && !this.actionUrl.equals("null")) {
            intent = new Intent(context, IBeaconLauncher.class);
            intent.putExtra("url", this.actionUrl);
            intent.putExtra("id", this.serverId + "_" + this.date.getTime());
            intent.putExtra("type", type);
        } else {
            intent = new Intent(context, ScreenRendererActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("alerturl", SyncEngine.urlscheme(context) + "://alert?alert=" + this.data.serverId + "_" + this.date.getTime() + "&type=" + type + "&fromNotification=true");
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String abbreviation = SyncEngine.slug(context);
        // A null or empty slug falls back to the app abbreviation for the action and channel
        // names.
        if (null == abbreviation || 0 >= abbreviation.length()) {
            abbreviation = SyncEngine.abbreviation(context);
        }

        Date date = new Date();
        long uniqueName = date.getTime();
        // The current milliseconds make the action unique, so PendingIntent.getActivity with
        // request code 0 and no flags returns a new PendingIntent instead of a matching earlier
        // one holding its old extras.
        intent.setAction("com.talnora.android.followme." + abbreviation + "_pushnotification_" + Long.toString(uniqueName));
        intent.setFlags(intent.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String channelId = "com.talnora.android.followme." + abbreviation + "_pushnotification";
        Notification n;
        // From Android O a channel is required; calling createNotificationChannel again with the
        // same id does not add a second channel.
        if (Device.apiLevelCheck(Build.VERSION_CODES.O)) {
            NotificationChannel mChannel = null;
            mChannel = new NotificationChannel(channelId, "Scheduled Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);

            Notification.Builder mBuilder = new Notification.Builder(context,channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(this.title)
                    .setContentText(this.description);

            mBuilder.setContentIntent(pIntent);
            n = mBuilder.build();

        } else {
            // Before O, the notification icon is used from Lollipop on and the app icon earlier,
            // with vibration set through defaults.
            int iconId = Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP) ?  R.drawable.notification : R.drawable.icon;

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(iconId)
                    .setContentTitle(this.title)
                    .setContentText(this.description);
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mBuilder.setContentIntent(pIntent);
            long[] vibrationPattern = { 500, 1000 };
            mBuilder.setVibrate(vibrationPattern);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

            n = mBuilder.build();

        }
        // The id is the hash of the millisecond string, so two notifications in the same
        // millisecond share an id and the later replaces the earlier.
        notificationManager.notify(Long.toString(uniqueName).hashCode(), n);
    }
}
