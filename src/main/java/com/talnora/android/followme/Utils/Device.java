/*
 * Static helpers around the Android device: hardware and configuration checks, sending the app to
 * the background, estimating distance from a Wi-Fi signal level, stack trace text, Play Store
 * links and local notifications. pushNotification is the most involved. It builds a launch intent
 * for LaunchScreen and can deactivate the show for a shell refresh. It posts through a
 * notification channel on Android O and later, and through NotificationCompat on older versions.
 */
package com.talnora.android.followme.Utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.test_show.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class Device {

    /**
     * This id is cancelled by clearNotifications; notifications from pushNotification use
     * time-derived ids instead.
     */
    static final int NOTIFICATION_ID = 1;

    public static String getMacAddress(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        return wi.getMacAddress();
    }

    public static boolean isTablet(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean apiLevelCheck(int level) {
        return Build.VERSION.SDK_INT >= level;
    }


    /**
     * Matches only these three product names; any other emulator image reports false.
     */
    public static boolean isEmulator() {
        if (Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("vbox86p")) {
            return true;
        }
        return false;
    }

    /**
     * setWebContentsDebuggingEnabled is static and applies to every WebView in the process, not
     * only the one passed in; it is turned on only in dev mode on KitKat or later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void enableWebviewDebugging(Context ctx, android.webkit.WebView debugWebView) {
        if  (SyncEngine.isDevMode(ctx) && Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Compares the manufacturer with a string resource exactly, including case.
     */
    public static boolean isBlackBerry(Context ctx) {
        return android.os.Build.MANUFACTURER.equals(ctx.getString(R.string.satans_phone));
    }


    /**
     * Sends the home intent so the launcher comes to the front; the activity is not finished.
     */
    public static void backgroundApp(Activity a) {


        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        a.startActivity(startMain);

    }

    public static boolean isLandscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Relies on a launch intent, so an installed package with no launcher activity counts as not
     * installed.
     */
    public static boolean isAppInstalled(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        boolean installed = false;

        Intent intent = pm.getLaunchIntentForPackage(packageName);

        if (intent != null) {
            installed = true;
        }
        return installed;
    }

    /**
     * Free-space path loss solved for distance, in metres when the frequency is in MHz. For 2412
     * MHz at -60 dB the exponent is (27.55 - 67.65 + 60) / 20 ≈ 1.0, giving about 9.9 m. The
     * signal level's sign is ignored.
     */
    public static double signalDistance(double freqInMegahertz, double levelInDb) {
        final double exp = (27.55 - 20 * Math.log10(freqInMegahertz) + Math.abs(levelInDb)) / 20.0;
        final double base = 10.0;

        return Math.pow(base, exp);
    }

    /**
     * The PrintWriter flushes on each println, so the buffer holds the full trace when it is read.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public static void clearNotifications(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Posts a notification that opens LaunchScreen. The title is the app name when a slug exists
     * and the show name otherwise. Channel and action names use the slug, or the abbreviation when
     * the slug is null or empty.
     */
    public static void pushNotification(Context ctx, String message, String launchUri, boolean soundOn, boolean shellRefreshRequested)
    {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = "";
        if (SyncEngine.slug(ctx) != null) {
            title = ctx.getString(R.string.app_name);
        }
        else {
            title = SyncEngine.getShowName(ctx);
        }

        String channelPrefix = SyncEngine.slug(ctx);

        if (channelPrefix == null || channelPrefix.length() <= 0) {
            channelPrefix = SyncEngine.abbreviation(ctx);
        }

        // The current time in milliseconds makes the intent action differ on each call;
        // PendingIntent matching compares actions, so even with request code 0 each notification
        // keeps its own intent and extras.
        long uniqueCode = new Date().getTime();
        String shellCode = Long.toString(uniqueCode);

        Intent intent = new Intent(ctx, LaunchScreen.class);
        intent.setAction("com.talnora.android.followme."+channelPrefix+"_pushnotification" + "_" + shellCode);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // setFlags replaces earlier flags, so in this branch and in the shell refresh branch the
        // read-permission flag is dropped in favor of NEW_TASK | CLEAR_TASK.
        if (launchUri != null)
        {
            intent.putExtra("launch_uri",launchUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Deactivates the show right away, before the notification is tapped, and sets a static
        // flag on LaunchScreen in addition to the intent extra.
        if (shellRefreshRequested) {
            ShowManagement.deactivateShow(ctx);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("shellRefresh", true);
            LaunchScreen.shellRefreshRequested = true;
        }

        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);

        // The channel id has no time suffix, so all notifications for one prefix share this
        // channel.
        final String channelId = "com.talnora.android.followme."+channelPrefix+"_pushnotification";


        Notification notification;
        // On O and later, sound and vibration come from the channel, so soundOn only affects the
        // older branch.
        if (Device.apiLevelCheck(Build.VERSION_CODES.O)) {

            final String name = "Scheduled Notifications";
            final NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            nm.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(ctx, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(title)
                    .setContentText(message);

            builder.setContentIntent(pi);

            notification = builder.build();
        }
        else {


            int smallIcon;
            // Before Lollipop, the app icon serves as the small icon.
            if (!Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP)) {
                smallIcon = R.drawable.icon;
            }
            else {
                smallIcon = R.drawable.notification;
            }


            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                    .setAutoCancel(true)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(message);

            mBuilder.setPriority(Notification.PRIORITY_DEFAULT); // NotificationCompat.Builder does not have setImportance()
            mBuilder.setContentIntent(pi);
            mBuilder.setVibrate(new long[] {500, 1000});
            int defaultVibrate = Notification.DEFAULT_VIBRATE;
            int defaultSound = Notification.DEFAULT_SOUND;
            // Vibration is always on; the default sound is added only when soundOn is set.
            mBuilder.setDefaults(soundOn ? defaultVibrate | defaultSound : defaultVibrate);

            notification = mBuilder.build();

        }

        // Each notification is posted under the hash of the millisecond time string, so it does
        // not replace earlier ones.
        nm.notify(Long.toString(uniqueCode).hashCode(), notification);
    }
    /**
     * NEW_TASK allows starting from a non-Activity context; startActivity throws if no app handles
     * the market: scheme.
     */
    public static void openPlayStoreApp(Context ctx, String packageName){
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketIntent.setData(Uri.parse("market://details?id="+packageName));
            ctx.startActivity(marketIntent);

    }

}
