/*
 * Static hub between the app and the show server. Read paths (abbreviation, show record, strings,
 * features, theme) resolve values from SharedPreferences, an in-memory map of show records and
 * JSON files in the files dir, falling back to defaults when nothing is stored. Write paths run on
 * a cached thread pool: sync() chains registration, a show record refresh, messages, the show
 * database, theme images, uploads and downloads of the user's own data, then broadcasts
 * sync_complete and calls the delegate on the main looper. The record map, the meeting cache and
 * the log are guarded by synchronizing on the objects themselves. Most network steps log and
 * swallow their own failure, so later steps still run.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.events.EventInfo;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.BuildConfig;
import com.talnora.android.followme.test_show.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the app in step with its server: the current show and its record (features, strings,
 * theme), the show database, the device registration, feature unlocks and the user profile.
 * Network work runs on a background executor; delegates are called back on the main looper.
 */
public class SyncEngine {
    private static final String TAG = "SyncEngine";
    /**
     * Timeouts in milliseconds that open() applies to every request: 15 s to connect and 60 s
     * between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * The pattern dateFromServerString tries first, in Locale.US, so digits parse the same
     * whatever the device locale.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Raised while a show is being torn down; a running sync stops at its next step. */
    public static boolean cancelled = false;

    /**
     * Called on the main thread through postDone once the work ends, whether or not it succeeded.
     */
    public interface Delegate {
        void syncDone();
    }

    public interface UnlockDelegate {
        /**
         * success is false on any failure, and the array is then empty; after a success it holds
         * the features the server granted.
         */
        void unlockFinished(Context c, Boolean success, String[] unlockedFeatures);
    }

    public interface LocalizeStringListener {
        void onStringLocalized(String key, String defaultValue, String result);
    }

    public interface UpdateFriendsCompleted {
        void onUpdateFriendsCompleted();
    }

    /**
     * A cached pool starts a new thread whenever no idle one is free, so sync, entitySync, unlocks
     * and friend updates can run at the same time.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Posts delegate and listener callbacks to the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Show records keyed by abbreviation with "_" turned into "-"; every access synchronizes on
     * the map because the sync thread and UI readers share it.
     */
    private static final Map<String, JSONObject> showRecords = new LinkedHashMap<String, JSONObject>();
    /**
     * Built lazily by getThemeVariables; resetThemeObjects nulls it so the next read rebuilds it
     * from the current record.
     */
    private static Map<String, ThemeVariable> themeVariables = null;
    /**
     * A rolling text log that log() caps at 20000 characters; getSyncLog returns it.
     */
    private static final StringBuilder syncLog = new StringBuilder();
    /**
     * updateAvailable and updateRequired are set only by checkForUpdate.
     */
    private static boolean updateAvailable = false;
    private static boolean updateRequired = false;
    /**
     * Cleared at the start of each runSync and set once updateDatabase has swapped in a new
     * database.
     */
    private static boolean downloadedUpdates = false;
    /**
     * Staff arrays per exhibitor from downloadMeetingJSON, kept only in memory.
     */
    private static final Map<String, JSONArray> meetingJson = new LinkedHashMap<String, JSONArray>();

    // ------------------------------------------------------------------ show and device state

    /** The open show, as ShowManagement and ShellUtils store it ("Prefs" / fm_abbreviation). */
    public static String abbreviation(Context ctx) {
        // A null context yields null instead of throwing.
        if (ctx == null) {
            return null;
        }
        // In an MSA upgrade build "shell_Prefs" is read first; if the key is absent there, the
        // plain "Prefs" file is tried, so a value stored in the plain file is still found.
        String abbr = ctx.getSharedPreferences(ShellUtils.isMSAUpgrade(ctx) ? "shell_Prefs" : "Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null);
        if (abbr == null && ShellUtils.isMSAUpgrade(ctx)) {
            abbr = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null);
        }
        return abbr;
    }

    /** The show group of a multi-show build, "" for a single-show build. */
    public static String slug(Context ctx) {
        String slug = ctx.getString(R.string.fm_slug);
        // An empty fm_slug string gives "", which isMSA reads as a single-show build.
        return slug == null ? "" : slug;
    }

    public static boolean isMSA(Context ctx) {
        return slug(ctx).length() > 0;
    }

    public static boolean hasOpenShow(Context ctx) {
        String abbr = abbreviation(ctx);
        return abbr != null && abbr.length() > 0;
    }

    public static String urlscheme(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        String scheme = show != null ? show.optString("urlscheme", "") : "";
        if (scheme.length() == 0) {
            scheme = ctx.getString(R.string.fm_shortcode).replace("://", "");
        }
        return scheme;
    }

    public static boolean showRecordExists(Context ctx) {
        String abbr = abbreviation(ctx);
        if (abbr == null) {
            return false;
        }
        // A record held in memory counts even if its file was never written.
        synchronized (showRecords) {
            if (showRecords.containsKey(abbr)) {
                return true;
            }
        }
        // Otherwise only the file's existence is checked, not whether it parses.
        return showRecordFile(ctx, abbr).exists();
    }

    public static JSONObject getShowRecord(Context ctx) {
        return getShowRecord(ctx, false, false);
    }

    public static JSONObject getShowRecord(Context ctx, boolean forceDownload, boolean allowDownload) {
        return getShowRecord(ctx, forceDownload, allowDownload, abbreviation(ctx));
    }

    /**
     * The show record of abbr: from memory, else from its file, else (when allowed, or always
     * when forced) from {S}/{abbr}/android/show.json. Downloaded records of the open show are
     * kept in memory and in a file. Returns null when there is none.
     */
    public static JSONObject getShowRecord(Context ctx, boolean forceDownload, boolean allowDownload, String abbr) {
        // A null context or an empty abbreviation returns null without any network call.
        if (ctx == null || abbr == null || abbr.length() == 0) {
            return null;
        }
        // Underscores become dashes, so "my_show" and "my-show" share one cache entry and one
        // file.
        abbr = abbr.replace("_", "-");
        JSONObject record = null;
        // A forced download skips both caches; they are used only as a fallback after the download
        // fails.
        if (!forceDownload) {
            synchronized (showRecords) {
                record = showRecords.get(abbr);
            }
            if (record == null) {
                // A record read from disk is kept in memory so later calls skip the file.
                record = readJsonFile(showRecordFile(ctx, abbr));
                if (record != null) {
                    synchronized (showRecords) {
                        showRecords.put(abbr, record);
                    }
                }
            }
        }
        // Downloads when nothing was cached and downloading is allowed, or always when forced.
        if ((record == null && allowDownload) || forceDownload) {
            try {
                // The device's FMID is sent only for the open show; another show's record is
                // fetched without one.
                String fmid = abbr.equals(abbreviation(ctx)) ? getFmid(ctx) : "";
                String json = httpGetString(getServerUrl(ctx) + "/" + abbr + "/android/show.json"
                        + (fmid.length() > 0 ? "?fmid=" + enc(fmid) : ""));
                record = new JSONObject(json);
                // Only the record of showKey (the open show, or the group slug in the shell) is
                // written to disk and memory and resets the theme cache; a record of another show
                // is returned but not kept.
                if (abbr.equals(showKey(ctx).replace("_", "-"))) {
                    writeFile(showRecordFile(ctx, abbr), json.getBytes("UTF-8"));
                    synchronized (showRecords) {
                        showRecords.put(abbr, record);
                    }
                    resetThemeObjects();
                }
            } catch (Exception e) {
                log("show record " + abbr + ": " + e);
                // After a failed download the caller still gets a cached copy when one exists,
                // even for a forced download, though it may be old.
                if (record == null) {
                    synchronized (showRecords) {
                        record = showRecords.get(abbr);
                    }
                    if (record == null) {
                        record = readJsonFile(showRecordFile(ctx, abbr));
                    }
                }
            }
        }
        return record;
    }

    /**
     * Clears memory only; the record files stay and are read again on the next access.
     */
    public static void clearShowRecordCache() {
        synchronized (showRecords) {
            showRecords.clear();
        }
        resetThemeObjects();
    }

    public static String getShowName(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        if (show != null && show.optString("name", "").length() > 0) {
            return show.optString("name");
        }
        // The app name stands in when there is no record or its name is empty.
        return ctx.getString(R.string.app_name);
    }

    public static Date getShowStartDate(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        Date d = show != null ? dateFromServerString(ctx, show.optString("start_date")) : null;
        // An unknown or unreadable date gives the epoch (Date(0)), never null.
        return d != null ? d : new Date(0);
    }

    public static Date getShowEndDate(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        Date d = show != null ? dateFromServerString(ctx, show.optString("end_date")) : null;
        return d != null ? d : new Date(0);
    }

    /** Parses the server's "yyyy-MM-dd HH:mm:ss" (or plain "yyyy-MM-dd") dates; null if unreadable. */
    public static Date dateFromServerString(Context ctx, String s) {
        // A literal "null" string is treated like a missing value.
        if (s == null || s.length() == 0 || "null".equals(s)) {
            return null;
        }
        try {
            // A new formatter each call, since SimpleDateFormat is not thread-safe and this runs
            // on pool threads too; parsing uses the device's default time zone.
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            try {
                // Second try for date-only strings, which give midnight local time.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    /** Version of the show data in the local database (0 when none was downloaded). */
    public static int getCurrentShowVersion(Context ctx) {
        return showPrefs(ctx, "Prefs").getInt("show_version", 0);
    }

    public static String getFmid(Context ctx) {
        return showPrefs(ctx, "Prefs").getString("FMID", "");
    }

    public static String getSecureId(Context ctx) {
        String secureId = showPrefs(ctx, "Prefs").getString("secure_id", "");
        // Falls back to the shell's secure id when this show has none stored.
        if (secureId.length() == 0) {
            secureId = ShellUtils.getSecureId(ctx);
        }
        return secureId;
    }

    /** The attendee id of the linked account, else the device's own id. */
    public static String getMdsId(Context ctx) {
        String mdsId = showPrefs(ctx, "Prefs").getString("mds_id", "");
        // An unlinked device uses its FMID; with neither stored the result is "".
        return mdsId.length() > 0 ? mdsId : getFmid(ctx);
    }

    public static String getLinkedStaffId(Context ctx) {
        return showPrefs(ctx, "Prefs").getString("linkedStaffId", "");
    }

    public static String getDeviceId(Context ctx) {
        // ANDROID_ID can be null or empty, in which case the per-install id is used instead.
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null && id.length() > 0 ? id : getInstallId(ctx);
    }

    public static String getInstallId(Context ctx) {
        return Installation.id(ctx);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getFMVersion(Context ctx) {
        PackageInfo pi = packageInfo(ctx);
        // Falls back to the build's VERSION_NAME when the package info can't be read.
        return pi != null && pi.versionName != null ? pi.versionName : BuildConfig.VERSION_NAME;
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isExhibitorDevice(Context ctx) {
        return showPrefs(ctx, "Prefs").getBoolean("exhibitor_device", false);
    }

    public static boolean isLoggedInToOpl(Context ctx) {
        return showPrefs(ctx, "Prefs").getString("OnlineUsername", "").length() > 0;
    }

    public static boolean isDevMode(Context ctx) {
        return BuildConfig.DEBUG;
    }

    public static boolean useStagingServer(Context ctx) {
        // Read from the "Prefs" file through the context directly, not through showPrefs like the
        // settings around it.
        return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("useStagingServer", false);
    }

    public static boolean isAmazonInstall(Context ctx) {
        try {
            String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            // The installer package's prefix decides; any exception reads as false.
            return installer != null && installer.startsWith("com.amazon");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkIfMarketAccess(Context ctx) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
        return !ctx.getPackageManager().queryIntentActivities(market, 0).isEmpty();
    }

    /** The user's chosen language, else the show's locale. */
    public static String getLanguage(Context ctx) {
        String language = showPrefs(ctx, "FM_Profile").getString("language", null);
        // A missing or empty profile language falls back to the show's locale, and that in turn to
        // the device language.
        if (language == null || language.length() == 0) {
            language = getLocale(ctx);
        }
        return language;
    }

    public static String getLanguageCode(Context ctx) {
        String code = showPrefs(ctx, "FM_Profile").getString("language_code", null);
        // Without a stored code, the part before the first "-" is used, e.g. "pt-BR" gives "pt".
        return code != null && code.length() > 0 ? code : getLanguage(ctx).split("-")[0];
    }

    public static String getLocale(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        String locale = show != null ? show.optString("locale", "") : "";
        // An empty "locale" in the record, or no record at all, gives the device's language code.
        return locale.length() > 0 ? locale : Locale.getDefault().getLanguage();
    }

    public static String getExhibitorSurveyId(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        return show != null ? show.optString("exhibitor_survey_id", null) : null;
    }

    public static String getSponsorLaunchNumberOfOpens(Context ctx) {
        JSONObject launch = sponsorLaunch(ctx);
        return launch != null ? launch.optString("number_of_opens", null) : null;
    }

    public static String getSponsorLaunchNumberOfHours(Context ctx) {
        JSONObject launch = sponsorLaunch(ctx);
        return launch != null ? launch.optString("number_of_hours", null) : null;
    }

    private static JSONObject sponsorLaunch(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        return show != null ? show.optJSONObject("sponsor_launch") : null;
    }

    // ------------------------------------------------------------------ strings

    public static String localizeString(Context ctx, String key) {
        // The key is its own default, so an unknown key is shown as the key text.
        return localizeString(ctx, key, key, null);
    }

    public static String localizeString(Context ctx, String key, String defaultValue) {
        return localizeString(ctx, key, defaultValue, null);
    }

    /**
     * The show's text for key (show record "strings", a language-specific "strings_<lang>" first),
     * else defaultValue (else the key). %%Word%% tokens inside are replaced with the show's word.
     */
    public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
        if (key == null) {
            // A null key returns the default, or "" when that is null too; never null.
            return defaultValue != null ? defaultValue : "";
        }
        String result = showString(ctx, key, captionContext);
        if (result == null) {
            // The default comes before the key, e.g. ("btnMaps", "Maps") with no show text gives
            // "Maps".
            result = defaultValue != null ? defaultValue : key;
        }
        // Tokens are replaced after the fallback, so a default text with %%Word%% tokens is
        // localized as well.
        return replaceTokens(ctx, result);
    }

    /** localizeString with each map key (e.g. "%%featureToUnlock%%") replaced by its value. */
    public static String localizeString(Context ctx, String key, Map<String, String> substitutions) {
        // Unlike the other forms this returns null when the show has no text for key; there is no
        // default.
        String result = showString(ctx, key, null);
        if (result == null) {
            return null;
        }
        if (substitutions != null) {
            for (Map.Entry<String, String> e : substitutions.entrySet()) {
                // Each map key is replaced literally, null values as "", before the %% pass; e.g.
                // {"%%featureToUnlock%%": "Maps"} turns "Unlock %%featureToUnlock%%" into "Unlock
                // Maps".
                result = result.replace(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        return replaceTokens(ctx, result);
    }

    public static void localizeStringSync(Context ctx, String key, String defaultValue, LocalizeStringListener listener) {
        // Runs on the calling thread and calls the listener before returning.
        String result = localizeString(ctx, key, defaultValue);
        if (listener != null) {
            listener.onStringLocalized(key, defaultValue, result);
        }
    }

    /** Like the four-argument form; englishValue is the text shown when the show has none. */
    public static void localizeStringSync(Context ctx, String key, String defaultValue, String englishValue, LocalizeStringListener listener) {
        // The listener still receives defaultValue as its second argument, while the fallback text
        // is englishValue when one is given.
        String result = localizeString(ctx, key, englishValue != null ? englishValue : defaultValue);
        if (listener != null) {
            listener.onStringLocalized(key, defaultValue, result);
        }
    }

    /** Replaces each %%key%% in a template with the show's text for key. */
    public static String localizeTemplate(Context ctx, String template, String captionContext) {
        if (template == null) {
            return null;
        }
        // A token is a run of non-% characters between double percent signs, e.g. "Visit
        // %%Booth%%" looks up "Booth"; an unknown word is left as its bare name, without the
        // percent signs.
        Matcher m = Pattern.compile("%%([^%]+)%%").matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String word = showString(ctx, m.group(1), captionContext);
            // quoteReplacement keeps "$" and "\" in the show's text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(word != null ? word : m.group(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The show's text for key if it has one, else the html given. */
    public static String transmogrifyCaption(Context ctx, String key, String html, String captionContext) {
        String text = showString(ctx, key, captionContext);
        // Tokens in the show's text are replaced, but the given html comes back untouched.
        return text != null ? replaceTokens(ctx, text) : html;
    }

    public static String localizedStringResource(Context ctx, String key) {
        return localizedStringResource(ctx, key, false);
    }

    /**
     * The text for key from the show (or, for the shell, the app's own string resource of
     * that name); null when there is none.
     */
    public static String localizedStringResource(Context ctx, String key, boolean shell) {
        // For the shell the show record is skipped entirely.
        String text = shell ? null : showString(ctx, key, null);
        if (text == null) {
            // getIdentifier finds a string resource with exactly this name; 0 means there is none.
            int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
            if (id != 0) {
                text = ctx.getString(id);
            }
        }
        // Nothing found gives null for the shell and the key itself for a show.
        return text != null ? text : (shell ? null : key);
    }

    public static String getAboutShowString(Context ctx) {
        return localizeString(ctx, "aboutShowButton", "About " + getShowName(ctx));
    }

    private static String showString(Context ctx, String key, String captionContext) {
        JSONObject show = getShowRecord(ctx);
        if (show == null) {
            return null;
        }
        // The language-specific set, e.g. "strings_fr", is searched before the plain "strings"; in
        // each, the key qualified by captionContext wins.
        JSONObject strings = show.optJSONObject("strings_" + getLanguage(ctx));
        String text = null;
        if (strings != null) {
            text = contextString(strings, key, captionContext);
        }
        if (text == null && (strings = show.optJSONObject("strings")) != null) {
            text = contextString(strings, key, captionContext);
        }
        return text;
    }

    private static String contextString(JSONObject strings, String key, String captionContext) {
        // A qualified key has the form "<context>::<key>", e.g. "sessions::Title".
        if (captionContext != null && strings.has(captionContext + "::" + key)) {
            return strings.optString(captionContext + "::" + key);
        }
        return strings.has(key) ? strings.optString(key) : null;
    }

    private static String replaceTokens(Context ctx, String text) {
        // Text without "%%" skips the regex pass.
        if (text == null || !text.contains("%%")) {
            return text;
        }
        return localizeTemplate(ctx, text, null);
    }

    // ------------------------------------------------------------------ features

    /**
     * A feature flag from the show record's "features"; a developer override (DEV_FLAGS
     * preferences) wins; the caller's default applies when the show doesn't name it.
     */
    public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
        // DEV_FLAGS overrides the show whenever it holds the key, even with false.
        SharedPreferences devFlags = showPrefs(ctx, "DEV_FLAGS");
        if (devFlags.contains(name)) {
            return devFlags.getBoolean(name, defaultValue);
        }
        Object value = feature(ctx, name);
        if (value == null) {
            return defaultValue;
        }
        // Several JSON shapes are accepted: a Boolean as is, any non-zero number as true (e.g.
        // 0.5), an object by its "enabled" (true when absent), and "true"/"yes"/"1" or
        // "false"/"no"/"0" ignoring case; anything else gives the default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).optBoolean("enabled", true);
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "0".equals(s)) {
            return false;
        }
        return defaultValue;
    }

    public static int getFeatureIntNamed(Context ctx, String name, int defaultValue) {
        Object value = feature(ctx, name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // Strings are parsed as doubles and cut toward zero, e.g. "12.9" gives 12; an
                // unparsable one gives the default.
                return (int) Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getFeatureStringNamed(Context ctx, String name, String defaultValue) {
        Object value = feature(ctx, name);
        // Any value type is turned into text, e.g. a nested object becomes its JSON.
        return value != null ? value.toString() : defaultValue;
    }

    /** A positive number from the features, else the default. */
    public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
        Object value = feature(ctx, name);
        // -1 marks an unusable value, so zero, negatives and unparsable strings all fall back to
        // the default.
        float f = -1;
        if (value instanceof Number) {
            f = ((Number) value).floatValue();
        } else if (value != null) {
            try {
                f = Float.parseFloat(value.toString());
            } catch (NumberFormatException e) {
                f = -1;
            }
        }
        return f > 0 ? f : defaultValue;
    }

    public static int bannerRefreshPeriod(Context ctx) {
        int seconds = getFeatureIntNamed(ctx, "bannerRefreshPeriod", 30);
        // Zero or negative values from the show are replaced by 30 seconds.
        return seconds > 0 ? seconds : 30;
    }

    public static boolean multiPaneEnabled(Context ctx) {
        // A stored per-show "multiPane" preference wins; the feature flag only supplies its
        // default.
        return showPrefs(ctx, "Prefs").getBoolean("multiPane", isFeatureEnabled(ctx, "multiPane", false));
    }

    /** The dashboard's button ids in the order the show gives ("button_order"). */
    public static List<String> buttonOrder(Context ctx) {
        List<String> ids = new ArrayList<String>();
        JSONObject show = getShowRecord(ctx);
        // The top-level "button_order" wins; features.buttonOrder is read only when it is absent.
        JSONArray order = show != null ? show.optJSONArray("button_order") : null;
        if (order == null && show != null && show.optJSONObject("features") != null) {
            order = show.optJSONObject("features").optJSONArray("buttonOrder");
        }
        for (int i = 0; order != null && i < order.length(); i++) {
            // Entries that are not strings are added in their string form.
            ids.add(order.optString(i));
        }
        return ids;
    }

    public static JSONObject getListMetrics(Context ctx, String name) {
        return metrics(ctx, "list_metrics", name);
    }

    public static JSONObject getMenuMetrics(Context ctx, String name) {
        return metrics(ctx, "menu_metrics", name);
    }

    /** The named metrics object of the show record (or its theme), else "default", else empty. */
    private static JSONObject metrics(Context ctx, String key, String name) {
        JSONObject show = recordOrGroup(ctx);
        // The record's own metrics object wins over the theme's.
        JSONObject all = show != null ? show.optJSONObject(key) : null;
        if (all == null) {
            JSONObject theme = getTheme(ctx);
            all = theme != null ? theme.optJSONObject(key) : null;
        }
        JSONObject m = null;
        if (all != null) {
            m = all.optJSONObject(name);
            if (m == null) {
                // Falls back to the "default" entry, then to an empty object; never null.
                m = all.optJSONObject("default");
            }
        }
        return m != null ? m : new JSONObject();
    }

    public static boolean hasListFontLimits(Context ctx) {
        // Only the "default" list metrics are consulted.
        JSONObject m = getListMetrics(ctx, "default");
        return m.has("max-font-size") || m.has("min-font-size");
    }

    public static Double getMaxListFontSize(Context ctx) {
        JSONObject m = getListMetrics(ctx, "default");
        // null rather than 0 means no limit, so callers must check before unboxing.
        return m.has("max-font-size") ? m.optDouble("max-font-size") : null;
    }

    public static Double getMinListFontSize(Context ctx) {
        JSONObject m = getListMetrics(ctx, "default");
        return m.has("min-font-size") ? m.optDouble("min-font-size") : null;
    }

    /** The open show's record; in the shell (no show open), the group's own record. */
    private static JSONObject recordOrGroup(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        // Only when no show is open is the group slug's record read; an open show without a record
        // yields null.
        if (show == null && !hasOpenShow(ctx)) {
            show = getShowRecord(ctx, false, false, slug(ctx));
        }
        return show;
    }

    private static Object feature(Context ctx, String name) {
        JSONObject show = recordOrGroup(ctx);
        JSONObject features = show != null ? show.optJSONObject("features") : null;
        // A missing name, a JSON null or a null name all give null, letting callers apply their
        // own default.
        if (features == null || name == null || !features.has(name) || features.isNull(name)) {
            return null;
        }
        return features.opt(name);
    }

    // ------------------------------------------------------------------ unlock

    /**
     * A feature is locked when the show record lists it in "locked_features" and the server has
     * not unlocked it for this device. Without a show record the caller's default applies.
     */
    public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
        JSONObject show = getShowRecord(ctx);
        if (show == null || feature == null) {
            return defaultValue;
        }
        // Without the list, the caller's default is returned for every feature.
        JSONArray locked = show.optJSONArray("locked_features");
        if (locked == null) {
            return defaultValue;
        }
        boolean listed = false;
        for (int i = 0; i < locked.length(); i++) {
            if (feature.equals(locked.optString(i))) {
                listed = true;
                break;
            }
        }
        // For example, "maps" listed in locked_features and absent from the stored
        // unlocked_features is locked; once the server unlocks it, it is not.
        return listed && !unlockedFeatures(ctx).contains(feature);
    }

    /**
     * Shows the unlock screen for a locked feature; the delegate hears the server's answer. An
     * unlocked feature is reported to the delegate at once.
     */
    public static void handleUnlock(Context ctx, String feature, UnlockDelegate delegate) {
        // With false as the default, a show without a record locks nothing and the delegate hears
        // success at once with just this feature.
        if (!isFeatureLocked(ctx, feature, false)) {
            if (delegate != null) {
                delegate.unlockFinished(ctx, true, new String[]{feature});
            }
            return;
        }
        // A context that isn't an Activity can't host the dialog; the call returns without calling
        // the delegate.
        if (!(ctx instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) ctx;
        Bundle args = new Bundle();
        args.putString("feature", feature);
        FeatureUnlockFragment fragment = new FeatureUnlockFragment();
        fragment.setArguments(args);
        fragment.setActivity(activity);
        fragment.setUnlockDelegate(delegate);
        // The dialog is shown through the Activity's own fragment manager under the tag
        // "featureUnlock".
        fragment.show(activity.getFragmentManager(), "featureUnlock");
    }

    /**
     * Asks the server to unlock feature with code. Only the server's answer unlocks: the
     * features it names are stored for this show. The delegate is called on the main thread;
     * the unlock dialog is closed after a success.
     */
    public static void callUnlockAPI(final Activity activity, final String code, final String feature, final UnlockDelegate delegate, final DialogFragment dialog) {
        final Context ctx = activity;
        executor.execute(new Runnable() {
            public void run() {
                boolean success = false;
                String[] unlocked = new String[0];
                try {
                    // Feature, code and FMID are URL-encoded into a GET request.
                    String url = getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/unlock?feature=" + enc(feature)
                            + "&code=" + enc(code) + "&fmid=" + enc(getFmid(ctx));
                    JSONObject answer = new JSONObject(httpGetString(url));
                    success = answer.optBoolean("success", false);
                    JSONArray features = answer.optJSONArray("features");
                    // Features are stored only when success is true and the answer lists them;
                    // success without a list reports success with an empty array.
                    if (success && features != null) {
                        unlocked = new String[features.length()];
                        // A copy is made because the set returned by getStringSet must not be
                        // changed in place.
                        Set<String> stored = new HashSet<String>(unlockedFeatures(ctx));
                        for (int i = 0; i < features.length(); i++) {
                            unlocked[i] = features.optString(i);
                            stored.add(unlocked[i]);
                        }
                        // The synchronous commit is fine here because this runs on a pool thread.
                        showPrefs(ctx, "Prefs").edit().putStringSet("unlocked_features", stored).commit();
                    }
                } catch (Exception e) {
                    log("unlock " + feature + ": " + e);
                }
                final boolean ok = success;
                final String[] result = unlocked;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // The dialog closes only after a success and only while still attached; a
                        // failure leaves it open for another code.
                        if (ok && dialog != null && dialog.isAdded()) {
                            dialog.dismissAllowingStateLoss();
                        }
                        if (delegate != null) {
                            delegate.unlockFinished(ctx, ok, result);
                        }
                    }
                });
            }
        });
    }

    private static Set<String> unlockedFeatures(Context ctx) {
        // Read from this show's Prefs; a new empty set stands in when none is stored.
        return showPrefs(ctx, "Prefs").getStringSet("unlocked_features", new HashSet<String>());
    }

    // ------------------------------------------------------------------ theme

    /** The show's theme variables by name (null when the show has no theme). */
    public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
        // The cached map is returned until resetThemeObjects clears it.
        Map<String, ThemeVariable> vars = themeVariables;
        if (vars != null) {
            return vars;
        }
        JSONObject theme = getTheme(ctx);
        if (theme == null) {
            return null;
        }
        vars = new LinkedHashMap<String, ThemeVariable>();
        // "variables" may be an object keyed by name or an array of objects that carry "name"; any
        // other shape gives an empty map, not null.
        Object raw = theme.opt("variables");
        try {
            if (raw instanceof JSONObject) {
                JSONObject obj = (JSONObject) raw;
                Iterator<String> names = obj.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject v = obj.optJSONObject(name);
                    if (v == null) {
                        // A plain value, e.g. "brand": "#336699", is wrapped as {"value":
                        // "#336699"}.
                        v = new JSONObject().put("value", obj.optString(name));
                    }
                    vars.put(name, themeVariable(name, v));
                }
            } else if (raw instanceof JSONArray) {
                JSONArray arr = (JSONArray) raw;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject v = arr.optJSONObject(i);
                    if (v != null) {
                        vars.put(v.optString("name"), themeVariable(v.optString("name"), v));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error keeps the variables read so far, and that partial map is cached.
            log("theme variables: " + e);
        }
        themeVariables = vars;
        return vars;
    }

    private static ThemeVariable themeVariable(String name, JSONObject v) throws JSONException {
        // Copies through text, so adding "name" and "default" leaves the record's object
        // unchanged.
        JSONObject copy = new JSONObject(v.toString());
        copy.put("name", name);
        if (!copy.has("default")) {
            // "default" is the value unless the theme gives one of its own.
            copy.put("default", v.optString("value"));
        }
        return new ThemeVariable(copy);
    }

    public static ThemeVariable getThemeVariable(Context ctx, String name) {
        Map<String, ThemeVariable> vars = getThemeVariables(ctx);
        return vars != null ? vars.get(name) : null;
    }

    public static String getThemeVariableContents(Context ctx, String name) {
        ThemeVariable v = getThemeVariable(ctx, name);
        if (v == null) {
            return null;
        }
        // Image variables resolve to a URL through getThemeResourceUrl; others return their raw
        // value.
        return "image".equals(v.type) ? getThemeResourceUrl(ctx, name) : v.value;
    }

    public static int getThemeColor(Context ctx, String name, String defaultColor, Map<String, ThemeVariable> vars) {
        // A caller-supplied map saves repeated lookups; with null the cached theme variables are
        // used.
        ThemeVariable v = vars != null ? vars.get(name) : getThemeVariable(ctx, name);
        Integer color = v != null ? parseColor(v.value) : null;
        if (color == null) {
            color = parseColor(defaultColor);
        }
        // When neither the theme value nor the default parses, the colour is black.
        return color != null ? color : Color.BLACK;
    }

    /** A colour from the theme variables or the features, else the default. */
    public static int colorNamed(Context ctx, String name, int defaultColor) {
        ThemeVariable v = getThemeVariable(ctx, name);
        Integer color = v != null ? parseColor(v.value) : null;
        if (color == null) {
            // The features are a second source when the theme has no valid colour of that name.
            Object f = feature(ctx, name);
            color = f != null ? parseColor(f.toString()) : null;
        }
        return color != null ? color : defaultColor;
    }

    public static int getMessageCenterHeaderBackgroundColor(Context ctx) {
        return getThemeColor(ctx, "mc-header-bg-color", "#333333", null);
    }

    public static int getMessageCenterHeaderForegroundColor(Context ctx) {
        return getThemeColor(ctx, "mc-header-fg-color", "#FFFFFF", null);
    }

    public static int getMessageCenterIconSize(Context ctx) {
        ThemeVariable v = getThemeVariable(ctx, "mc-header-icon-size");
        float dp = 24;
        if (v != null) {
            try {
                // "24", "24px" and "24dp" are all read as dp; e.g. "20px" on a density-2 screen
                // gives 40 pixels.
                dp = Float.parseFloat(v.value.replace("px", "").replace("dp", "").trim());
            } catch (NumberFormatException e) {
                dp = 24;
            }
        }
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    private static Integer parseColor(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        try {
            // Three-digit shorthand is expanded, e.g. "#3a7" becomes "#33aa77".
            if (s.startsWith("#") && s.length() == 4) {
                s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
            }
            // rgb()/rgba(): alpha is a 0..1 fraction scaled to 0..255, e.g. "rgba(0,0,0,0.5)"
            // gives Math.round(127.5) = 128.
            Matcher rgb = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)").matcher(s);
            if (rgb.matches()) {
                int a = rgb.group(4) != null ? Math.round(Float.parseFloat(rgb.group(4)) * 255) : 255;
                return Color.argb(a, Integer.parseInt(rgb.group(1)), Integer.parseInt(rgb.group(2)), Integer.parseInt(rgb.group(3)));
            }
            // Anything else goes to Color.parseColor ("#RRGGBB", "#AARRGGBB" or a colour name);
            // IllegalArgumentException, which also covers NumberFormatException, yields null.
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The show record's theme ("theme"), or the theme of the object's own theme set. */
    private static JSONObject getTheme(Context ctx) {
        JSONObject show = recordOrGroup(ctx);
        // Comes from the open show's record, or in the shell from the group's record.
        return show != null ? show.optJSONObject("theme") : null;
    }

    private static JSONObject getObjectTheme(Context ctx, String objectId) {
        JSONObject theme = getTheme(ctx);
        if (theme != null && objectId != null && objectId.length() > 0) {
            JSONObject objects = theme.optJSONObject("objects");
            // Per-object themes live under "objects"; without a match the show theme is used.
            JSONObject objectTheme = objects != null ? objects.optJSONObject(objectId) : null;
            if (objectTheme != null) {
                return objectTheme;
            }
        }
        return theme;
    }

    public static boolean hasValidThemeJson(Context ctx) {
        JSONObject theme = getTheme(ctx);
        // An empty theme object counts as no theme.
        return theme != null && theme.length() > 0;
    }

    public static void resetThemeObjects() {
        themeVariables = null;
    }

    public static JSONObject loadThemeId(Context ctx) {
        JSONObject theme = getTheme(ctx);
        if (theme == null || !theme.has("id")) {
            return null;
        }
        try {
            // Only the id is exposed, in a new object.
            return new JSONObject().put("id", theme.opt("id"));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getThemeData(Context ctx) {
        JSONObject theme = getTheme(ctx);
        return theme != null ? theme.toString() : "{}";
    }

    public static String getThemeData(Context ctx, String objectId) {
        JSONObject theme = getObjectTheme(ctx, objectId);
        return theme != null ? theme.toString() : "{}";
    }

    public static String getThemeCSS(Context ctx) {
        JSONObject theme = getTheme(ctx);
        return theme != null ? theme.optString("css", "") : "";
    }

    public static String getDefaultThemeCss(Context ctx) {
        return getThemeCSS(ctx);
    }

    public static String getObjectThemeCss(Context ctx, String objectId) {
        JSONObject theme = getObjectTheme(ctx, objectId);
        // An object theme without its own "css" inherits the show's CSS.
        return theme != null ? theme.optString("css", getThemeCSS(ctx)) : "";
    }

    public static String getThemeTemplate(Context ctx, String name) {
        JSONObject theme = getTheme(ctx);
        JSONObject templates = theme != null ? theme.optJSONObject("templates") : null;
        return templates != null && templates.has(name) ? templates.optString(name) : null;
    }

    public static JSONArray getThemeArray(Context ctx, String section, String name) {
        JSONObject theme = getTheme(ctx);
        JSONObject s = theme != null ? theme.optJSONObject(section) : null;
        return s != null ? s.optJSONArray(name) : null;
    }

    public static String getBackgroundHtml(Context ctx) {
        String html = getThemeTemplate(ctx, "background");
        return html != null ? html : "";
    }

    /**
     * The URL of a theme image: the theme variable or theme resource of that name, as a local
     * file once cached, else on the server.
     */
    public static String getThemeResourceUrl(Context ctx, String name) {
        // A null or empty name gives null.
        if (name == null || name.length() == 0) {
            return null;
        }
        String file = themeResourceName(ctx, name);
        if (file == null) {
            return null;
        }
        // A remote file is served from the cache when a copy named by the URL's last path segment
        // exists, else as the URL itself; nothing is downloaded here.
        if (file.startsWith("http://") || file.startsWith("https://")) {
            String cached = cachedFileURL(ctx, getResourceFileName(file));
            return cached != null ? "file://" + cached : file;
        }
        // Relative names are looked up in this show's resource directory, else built into a server
        // URL, e.g. "logo.png" gives {server}/{show}/android/resources/logo.png.
        File local = new File(resourceDir(ctx), file);
        if (local.exists()) {
            return "file://" + local.getAbsolutePath();
        }
        return getServerUrl(ctx) + "/" + showKey(ctx) + "/android/resources/" + Uri.encode(file);
    }

    /** [[name]] in object templates: a resource URL for images, the variable's value otherwise. */
    public static String getThemeResourceUrl(Context ctx, String name, String objectId) {
        ThemeVariable v = getThemeVariable(ctx, name);
        // Non-image variables return their value for substitution into templates.
        if (v != null && !"image".equals(v.type)) {
            return v.value;
        }
        String url = getThemeResourceUrl(ctx, name);
        return url != null ? url : "";
    }

    /** The local path of a theme resource (callers prefix file:///). */
    public static String getThemeResourceUrlLegacy(Context ctx, String name) {
        String file = themeResourceName(ctx, name);
        if (file == null) {
            return "";
        }
        if (file.startsWith("http://") || file.startsWith("https://")) {
            file = getResourceFileName(file);
        }
        // A path is returned even when no file exists there.
        return new File(resourceDir(ctx), file).getAbsolutePath();
    }

    private static String themeResourceName(Context ctx, String name) {
        ThemeVariable v = getThemeVariable(ctx, name);
        // A theme variable wins over a "resources" entry of the same name.
        if (v != null && v.value != null && v.value.length() > 0) {
            return v.value;
        }
        JSONObject theme = getTheme(ctx);
        JSONObject resources = theme != null ? theme.optJSONObject("resources") : null;
        if (resources != null && resources.has(name)) {
            return resources.optString(name);
        }
        return null;
    }

    public static String getResourceFileName(String url) {
        if (url == null) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        // The last path segment is used, e.g. ".../img/logo.png?v=2" gives "logo.png"; a URL
        // without a path has every unsafe character replaced by "_".
        return name != null ? name : url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The local path of a cached resource file, null when it isn't cached. */
    public static String cachedFileURL(Context ctx, String fileName) {
        if (fileName == null) {
            return null;
        }
        File f = new File(resourceDir(ctx), fileName);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    /** Downloads a remote resource into the resource cache in the background. */
    public static void cacheResource(final Context ctx, final String url) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // Overwrites any existing copy; failures are only logged.
                    writeFile(new File(resourceDir(ctx), getResourceFileName(url)), httpGet(url));
                } catch (Exception e) {
                    log("cache " + url + ": " + e);
                }
            }
        });
    }

    /** Refreshes the show record, so its theme (variables, css, templates) is current. */
    public static void cacheThemeJson(Context ctx) {
        // Forces a download of the showKey record; the theme cache is reset even when the download
        // failed.
        getShowRecord(ctx, true, true, showKey(ctx));
        resetThemeObjects();
    }

    /** Downloads {S}/{a}/android/resources.zip and unpacks it into the resource cache. */
    public static void cacheResourcePackage(Context ctx) {
        try {
            // The whole zip is read into memory before unpacking.
            byte[] zip = httpGet(getServerUrl(ctx) + "/" + showKey(ctx) + "/android/resources.zip");
            File dir = resourceDir(ctx);
            ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // Only each entry's base name is kept, so nested folders are flattened, and
                    // any name that would resolve outside dir is skipped.
                    File out = new File(dir, new File(entry.getName()).getName());
                    if (entry.isDirectory() || !out.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                        continue;
                    }
                    // readAll on the zip stream reads just the current entry's data.
                    writeFile(out, readAll(in));
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            log("resource package: " + e);
        }
    }

    /** Caches each image the theme's variables and resources name. */
    public static void cacheShellThemeResources(Context ctx) {
        // A set, so a file named by several variables or resources is fetched once.
        Set<String> files = new HashSet<String>();
        Map<String, ThemeVariable> vars = getThemeVariables(ctx);
        if (vars != null) {
            for (ThemeVariable v : vars.values()) {
                if ("image".equals(v.type) && v.value != null && v.value.length() > 0) {
                    files.add(v.value);
                }
            }
        }
        JSONObject theme = getTheme(ctx);
        JSONObject resources = theme != null ? theme.optJSONObject("resources") : null;
        if (resources != null) {
            Iterator<String> it = resources.keys();
            while (it.hasNext()) {
                files.add(resources.optString(it.next()));
            }
        }
        for (String file : files) {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            File local = new File(resourceDir(ctx), remote ? getResourceFileName(file) : file);
            // An existing file is never fetched again, so a changed image with the same name keeps
            // the old copy.
            if (local.exists()) {
                continue;
            }
            try {
                writeFile(local, httpGet(remote ? file : getServerUrl(ctx) + "/" + showKey(ctx) + "/android/resources/" + Uri.encode(file)));
            } catch (Exception e) {
                log("theme resource " + file + ": " + e);
            }
        }
    }

    public static ImageLoaderConfiguration getImageLoaderConfig(Context ctx) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        return new ImageLoaderConfiguration.Builder(ctx.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
    }

    /**
     * The named full-screen image of a graphics set (a file or URL per name, or per
     * "name_<width>x<height>"), scaled to the screen when asked.
     */
    public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean scaleToScreen) {
        if (graphics == null) {
            return null;
        }
        // A screen-specific key wins, e.g. "splash_1080x1920" before "splash".
        String source = graphics.optString(name + "_" + getScreenWidth(ctx) + "x" + getScreenHeight(ctx), null);
        if (source == null) {
            source = graphics.optString(name, null);
        }
        if (source == null || source.length() == 0) {
            return null;
        }
        Bitmap bmp = loadImage(ctx, source);
        if (bmp != null && scaleToScreen) {
            // Scaling stretches to the exact screen size without keeping the aspect ratio.
            bmp = Bitmap.createScaledBitmap(bmp, getScreenWidth(ctx), getScreenHeight(ctx), true);
        }
        return bmp;
    }

    /** The show's launch image ("graphics" of the show record), scaled to the screen. */
    public static Bitmap initialLaunchImage(Context ctx, String name) {
        JSONObject show = getShowRecord(ctx);
        return fullScreenImage(ctx, name, show != null ? show.optJSONObject("graphics") : null, true);
    }

    private static Bitmap loadImage(Context ctx, String source) {
        try {
            boolean remote = source.startsWith("http://") || source.startsWith("https://");
            File local = new File(resourceDir(ctx), remote ? getResourceFileName(source) : source);
            if (!local.exists()) {
                // A missing file is downloaded synchronously on the calling thread.
                writeFile(local, httpGet(remote ? source : getServerUrl(ctx) + "/" + showKey(ctx) + "/android/resources/" + Uri.encode(source)));
            }
            // decodeFile returns null for a file it can't decode.
            return BitmapFactory.decodeFile(local.getAbsolutePath());
        } catch (Exception e) {
            log("image " + source + ": " + e);
            return null;
        }
    }

    // ------------------------------------------------------------------ server URLs

    public static String getServerUrl(Context ctx) {
        // The staging server is used only in a debug build with the useStagingServer preference
        // set.
        String url = isDevMode(ctx) && useStagingServer(ctx)
                ? ctx.getResources().getString(R.string.server_sync_url_staging)
                : ctx.getResources().getString(R.string.server_sync_url);
        // A trailing slash is removed so callers can append "/" and a path.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getServerAPIUrl(Context ctx) {
        return getServerUrl(ctx);
    }

    public static String getSyncEndpoint(Context ctx) {
        return getServerUrl(ctx) + "/" + abbreviation(ctx) + "/v1";
    }

    public static String getGraphUrl(Context ctx) {
        return getServerUrl(ctx) + "/" + abbreviation(ctx) + "/graphql";
    }

    public static String getConferenceNotesAPIUrl(Context ctx) {
        return getServerUrl(ctx) + "/notes";
    }

    public static String getProfileQRCodeUrl(Context ctx) {
        return getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/qrcode?fmid=" + enc(getFmid(ctx));
    }

    /** Puts this device's FMID in place of the %%FMID%% / {FMID} marks of a link. */
    public static String parseFmid(Context ctx, String url) {
        if (url == null) {
            return "";
        }
        String fmid = getFmid(ctx);
        // Three spellings are replaced, including the URL-encoded braces "%7BFMID%7D".
        return url.replace("%%FMID%%", fmid).replace("{FMID}", fmid).replace("%7BFMID%7D", fmid);
    }

    public static Uri parseSecureId(Context ctx, String url) {
        String secureId = getSecureId(ctx);
        // url must not be null here.
        return Uri.parse(url.replace("%%SECUREID%%", secureId).replace("{SECUREID}", secureId).replace("%7BSECUREID%7D", secureId));
    }

    // ------------------------------------------------------------------ sync

    public static void sync(Context ctx, Delegate delegate, boolean userInitiated) {
        sync(ctx, delegate, userInitiated, true, false);
    }

    /**
     * Brings the open show up to date in the background: registers the device if needed,
     * refreshes the show record, downloads a newer show database and the theme resources, then
     * tells the dashboard (sync_complete) and calls the delegate on the main thread. A failed step
     * keeps what was there before.
     */
    public static void sync(final Context ctx, final Delegate delegate, boolean userInitiated, boolean background, final boolean forceFullDownload) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // runSync runs on a pool thread; exceptions and out-of-memory errors are
                    // logged so the broadcast and the delegate below still follow.
                    runSync(ctx, forceFullDownload);
                } catch (Exception e) {
                    log("sync: " + e);
                } catch (OutOfMemoryError e) {
                    log("sync: " + e);
                }
                // sync_complete is broadcast after a failure as well.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("sync_complete"));
                postDone(delegate);
            }
        });
    }

    private static void runSync(Context ctx, boolean forceFullDownload) throws Exception {
        // Cleared at the start so an earlier teardown doesn't stop this sync; raising it while the
        // sync runs stops it at the next check.
        cancelled = false;
        downloadedUpdates = false;
        // With no open show only the group database is refreshed, because updateDatabase then uses
        // the slug.
        if (!hasOpenShow(ctx)) {
            updateDatabase(ctx, null, forceFullDownload);
            return;
        }
        // Registration comes first because later requests carry the FMID and secure id it stores.
        register(ctx);
        if (cancelled) {
            return;
        }
        // Forced download of the open show's record; a failed download returns the cached copy.
        JSONObject record = getShowRecord(ctx, true, true);
        // Stored only when the record carries linked_staff_id; a missing exhibitor id is stored as
        // "".
        if (record != null && record.has("linked_staff_id")) {
            // the exhibitor staff account linked on the server (ExhibitorLoginFragment), for meetings and availability
            showPrefs(ctx, "Prefs").edit().putString("linkedStaffId", record.optString("linked_staff_id"))
                    .putString("linkedStaffExhibitorId", record.optString("linked_staff_exhibitor_id")).commit();
        }
        downloadMessages(ctx);
        if (cancelled) {
            return;
        }
        // cancelled is checked after registration, messages and the database only, not after the
        // later steps.
        updateDatabase(ctx, null, forceFullDownload);
        if (cancelled) {
            return;
        }
        cacheShellThemeResources(ctx);
        // Exhibitor devices also refresh their badge look-up table.
        if (isExhibitorDevice(ctx)) {
            downloadRegistrants(ctx);
        }
        // unsent leads, check-ins, profile changes, meeting requests, survey answers or the user's schedule, bookmarks and notes go up with the sync
        if (showPrefs(ctx, "FM_Profile").getBoolean("profile_dirty", false) || LeadsListFragment.hasUnsyncedLeads(ctx)
                || UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userCheckIn WHERE synced = 0 OR synced IS NULL", null)
                || UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetingResponses WHERE synced = 0 UNION SELECT rowid FROM meetingComments WHERE synced = 0"
                        + " UNION SELECT rowid FROM meetings WHERE synced = 0 UNION SELECT rowid FROM survey_responses WHERE synced = 0", null)
                || hasUnsentItems(ctx)) {
            // The upload runs only when something is pending, and then sends everything pending in
            // one request.
            sendUserInformation(ctx);
        }
        // Meetings, the user's items, badge assets and the calendar export run on every sync, each
        // handling its own failure.
        downloadMeetings(ctx);
        downloadUserItems(ctx);
        downloadBadgeAssets(ctx);
        exportSchedule(ctx);
        // the show's rotating ads and special offers (AdEngine keeps them in its own database)
        AdEngine.setEnabled(true);
        AdEngine.synchronize(ctx);
        if (MyProfileRepository.isProfilePublished(ctx)) {
            // QRCodeFragment opens only once the attendee's QR image is cached.
            ImageCaching.cacheURL(ctx, getProfileQRCodeUrl(ctx), (ImageCaching.Delegate) null);
        }
        checkForUpdate(ctx);
        // The version code is stored as -1 when the package info can't be read.
        PackageInfo pi = packageInfo(ctx);
        // The sync date is recorded after all steps, also when some of them failed inside.
        showPrefs(ctx, "Prefs").edit()
                .putLong("last_sync_date", new Date().getTime())
                .putLong("last_sync_version", pi != null ? pi.versionCode : -1)
                .commit();
    }

    /** The messages other attendees sent this device (android/messages), kept in userMessages for the message center. */
    private static void downloadMessages(Context ctx) {
        try {
            JSONArray list = new JSONObject(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/messages?fmid="
                    + enc(getFmid(ctx)) + "&secure_id=" + enc(getSecureId(ctx)))).optJSONArray("messages");
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                // Messages already stored by serverId are skipped, so repeated syncs add no
                // duplicates and keep the local read and deleted flags.
                if (hasRow(db, "SELECT rowid FROM userMessages WHERE serverId = ?", m.optString("serverId"))) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("serverId", m.optString("serverId"));
                // New messages start unread and not deleted.
                cv.put("read", 0);
                cv.put("deleted", 0);
                cv.put("date", m.optLong("date"));
                cv.put("fromAttendeeId", m.optString("fromAttendeeId"));
                cv.put("subject", m.optString("subject"));
                cv.put("message", m.optString("message"));
                cv.put("meetingId", m.optString("meetingId", null));
                db.insert("userMessages", null, cv);
            }
            // the dashboard and the message center read userMessages again (what the message center shows is read ahead of time)
            ScreenRendererActivity.updateNotifications(ctx);
        } catch (Exception e) {
            log("messages: " + e);
        }
    }

    /**
     * The exhibitor meetings this user requested and, for a linked staff account, those requested of it
     * (android/exhibitorMeetings): kept in meetings by server id; an accepted one is on the schedule.
     */
    private static void downloadMeetings(Context ctx) {
        try {
            JSONArray list = new JSONObject(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/exhibitorMeetings?fmid="
                    + enc(getFmid(ctx)) + "&secure_id=" + enc(getSecureId(ctx)))).optJSONArray("meetings");
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                ContentValues cv = new ContentValues();
                // These five fields are copied as text; the date stays in the server's format.
                for (String f : new String[] {"status", "name", "topic", "location", "date"}) {
                    cv.put(f, m.optString(f));
                }
                cv.put("duration", m.optDouble("duration"));
                cv.put("synced", 1);
                // Updates by server id first and inserts only when no row matched, so a meeting
                // seen again is refreshed in place.
                if (db.update("meetings", cv, "serverId = ?", new String[] {m.optString("id")}) == 0) {
                    cv.put("serverId", m.optString("id"));
                    db.insert("meetings", null, cv);
                }
                Date start = MeetingResponseDetailFragment.parseDate(m.optString("date"));
                // Accepted meetings with a parsable date go on the schedule; otherwise the
                // schedule item made from the server (isFromServer = 1) is deleted, and the user's
                // own items stay.
                if (!"accepted".equals(m.optString("status")) || start == null) {
                    db.execSQL("DELETE FROM userScheduleItems WHERE serverId = ? AND isFromServer = 1", new Object[] {m.optString("id")});
                } else if (!hasRow(db, "SELECT rowid FROM userScheduleItems WHERE serverId = ?", m.optString("id"))) {
                    // Schedule dates are in seconds (getTime() / 1000), and the name joins topic
                    // and attendee as "<topic> - <name>"; an existing item with this serverId is
                    // not updated.
                    db.execSQL("INSERT INTO userScheduleItems (name, location, date, duration, serverId, isFromServer) VALUES (?, ?, ?, ?, ?, 1)",
                            new Object[] {m.optString("topic") + " - " + m.optString("name"), m.optString("location"), start.getTime() / 1000, m.optDouble("duration"), m.optString("id")});
                }
            }
        } catch (Exception e) {
            log("meetings: " + e);
        }
    }

    /**
     * The user's own rows that go up with sendUserInformation and come down for a signed-in account (downloadUserItems): the
     * table, its name in both, the row's key as the server keeps it, its removal column, the columns sent, whether it marks
     * the rows that came down (isFromServer).
     */
    private static final String[][] USER_ITEMS = {
            {"userScheduleItems", "schedule_items", "COALESCE(scheduleServerId, name || ' ' || date)", "isDeleted",
                    "scheduleServerId, name, location, date, duration, notes, color, exhibitorServerId", "isFromServer"},
            {"userExhibitorTags", "exhibitor_tags", "exhibitorServerId", "isDeleted", "exhibitorServerId, hasVisited", "isFromServer"},
            {"userExhibitorVisits", "exhibitor_visits", "exhibitorServerId", "isDeleted", "exhibitorServerId", "isFromServer"},
            {"userAbstractTags", "abstract_tags", "serverId", "deleted", "serverId, name", "isFromServer"},
            {"userPersonTags", "person_tags", "personServerId", "isDeleted", "personServerId", "isFromServer"},
            {"userProductBookmarks", "product_bookmarks", "serverId", "isDeleted", "serverId", "isFromServer"},
            {"userHandoutBookmarks", "handout_bookmarks", "handoutId || ' ' || type || ' ' || page", "isDeleted", "handoutId, type, page, url, owningId", null},
            {"userNotes", "notes", "noteType || ' ' || linkedId", null, "noteType, linkedId, linkedName, notes, date", null},
            {"userHandoutNotes", "handout_notes", "handoutId || ' ' || type || ' ' || handoutPage", null,
                    "handoutId, type, handoutPage, title, notes, url, owningId, date", null}};

    /** A USER_ITEMS table's rows changed here and not sent yet (synced = 0, or NULL when inserted; not the rows that came down). */
    private static String unsentItems(String[] t) {
        // Builds the pending-rows query: column 0 is rowid, 1 the key expression, 2 the removal
        // flag (the constant 0 when the table has none), and 3 onward the columns sent; e.g.
        // userExhibitorTags selects rowid, exhibitorServerId, isDeleted, exhibitorServerId,
        // hasVisited.
        return "SELECT rowid, " + t[2] + ", " + (t[3] == null ? "0" : t[3]) + ", " + t[4] + " FROM " + t[0]
                + " WHERE synced = 0 OR synced IS NULL" + (t[5] == null ? "" : " AND isFromServer IS NOT 1") + " ORDER BY rowid";
    }

    private static boolean hasUnsentItems(Context ctx) {
        for (String[] t : USER_ITEMS) {
            // Stops at the first table with a pending row.
            if (UserDatabase.queryHasResults(ctx, unsentItems(t), null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signed in to an online account: its schedule, bookmarks and notes changed since Prefs SSI (schedule) and EI (the rest)
     * (android/userItems) are kept as synced rows (isFromServer where the table has it), removed ones deleted, and the
     * markers move on. Refused stored credentials set oplDisconnected (the dashboard's logged-out banner) and sign out.
     */
    private static void downloadUserItems(Context ctx) {
        SharedPreferences prefs = showPrefs(ctx, "Prefs");
        // Runs only when an online username is stored.
        if (!isLoggedInToOpl(ctx)) {
            return;
        }
        try {
            // the username and password go in the form-encoded POST body, not in the query
            JSONObject res = new JSONObject(new String(httpSend("POST", getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/userItems?fmid=" + enc(getFmid(ctx))
                    + "&secure_id=" + enc(getSecureId(ctx)) + "&ssi=" + prefs.getInt("SSI", 0) + "&ei=" + prefs.getInt("EI", 0),
                    ("username=" + enc(prefs.getString("OnlineUsername", "")) + "&password=" + enc(prefs.getString("OnlinePassword", ""))).getBytes("UTF-8"),
                    "application/x-www-form-urlencoded"), "UTF-8"));
            if (res.optBoolean("error", false)) {
                // An "error" answer records the time in seconds as oplDisconnected and forgets the
                // stored credentials; the markers stay.
                prefs.edit().putLong("oplDisconnected", new Date().getTime() / 1000).remove("OnlineUsername").remove("OnlinePassword").commit();
                return;
            }
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            for (String[] t : USER_ITEMS) {
                JSONArray list = res.optJSONArray(t[1]);
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // The server's key has the same form as the table's key expression, e.g.
                    // "<handoutId> <type> <page>" for handout bookmarks.
                    String[] key = {item.optString("key")};
                    // rows changed here and not sent yet stay as they are
                    if (item.optBoolean("removed")) {
                        // Only synced rows are deleted, so a local change not yet sent outlives a
                        // removal on the server.
                        db.delete(t[0], t[2] + " = ? AND synced = 1", key);
                        continue;
                    }
                    ContentValues cv = new ContentValues();
                    for (String col : t[4].split(", ")) {
                        // Columns come from t[4] split on ", "; JSON null becomes SQL NULL and
                        // every other value is stored as text.
                        cv.put(col, item.isNull(col) ? null : item.optString(col));
                    }
                    if (t[3] != null) {
                        // The removal column is cleared, so a synced row marked removed comes back
                        // when the server still has it.
                        cv.put(t[3], 0);
                    }
                    // The update touches synced rows only; the insert happens only when no row
                    // with the key exists at all, so a pending local row keeps its content.
                    // Inserted rows are synced and, where the table has the column, isFromServer =
                    // 1.
                    if (db.update(t[0], cv, t[2] + " = ? AND synced = 1", key) == 0 && !hasRow(db, "SELECT rowid FROM " + t[0] + " WHERE " + t[2] + " = ?", key[0])) {
                        cv.put("synced", 1);
                        if (t[5] != null) {
                            cv.put(t[5], 1);
                        }
                        db.insert(t[0], null, cv);
                    }
                }
            }
            // The markers move on only after every table was applied; a marker missing from the
            // answer keeps its old value.
            prefs.edit().putInt("SSI", res.optInt("ssi", prefs.getInt("SSI", 0))).putInt("EI", res.optInt("ei", prefs.getInt("EI", 0))).commit();
        } catch (Exception e) {
            log("user items: " + e);
        }
    }

    /** The linked badge's (Link My Badge) quick check-in image and documents (android/badgeAssets), for AssetsFragment. */
    private static void downloadBadgeAssets(Context ctx) {
        String badge = showPrefs(ctx, "FM_Profile").getString("BadgeId", "");
        // Runs only with a linked badge.
        if (badge.length() == 0) {
            return;
        }
        try {
            JSONObject res = new JSONObject(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/badgeAssets?badge="
                    + enc(badge) + "&fmid=" + enc(getFmid(ctx)) + "&secure_id=" + enc(getSecureId(ctx))));
            JSONArray list = res.optJSONArray("assets");
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                // Assets already stored by serverId are left as they are.
                if (!hasRow(db, "SELECT rowid FROM userAssets WHERE serverId = ?", a.optString("serverId"))) {
                    db.execSQL("INSERT INTO userAssets (url, serverId, name) VALUES (?, ?, ?)", new Object[] {a.optString("url"), a.optString("serverId"), a.optString("name")});
                }
            }
            // A missing checkin_image stores null, which the editor treats as removing the key.
            showPrefs(ctx, "Prefs").edit().putString("QuickCheckinImage", res.optString("checkin_image", null)).commit();
        } catch (Exception e) {
            log("badge assets: " + e);
        }
    }

    /** An exhibitor device's badge look-up table: the show's registrants replace the stored ones. */
    private static void downloadRegistrants(Context ctx) {
        try {
            // The answer is a bare JSON array.
            JSONArray list = new JSONArray(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/registrants?fmid="
                    + enc(getFmid(ctx)) + "&secure_id=" + enc(getSecureId(ctx))));
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            // The delete and the re-inserts share one transaction on this connection; a failure
            // before setTransactionSuccessful rolls the delete back.
            db.beginTransaction();
            try {
                db.delete("registrants", null, null);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    UserDatabase.addRegistrant(ctx, r.optString("first_name"), r.optString("last_name"), r.optString("server_id"), r.optString("data"));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            log("registrants: " + e);
        }
    }

    /** Gets this device's FMID and secure id from the server once per show. */
    private static void register(Context ctx) {
        SharedPreferences prefs = showPrefs(ctx, "Prefs");
        // Once an FMID is stored registration is skipped; a failed attempt stores nothing, so the
        // next sync tries again.
        if (prefs.getString("FMID", "").length() > 0) {
            return;
        }
        try {
            JSONObject reg = new JSONObject(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/register?device_id="
                    + enc(getDeviceId(ctx)) + "&install_id=" + enc(getInstallId(ctx))));
            // Missing keys are stored as "", which the next sync treats as not registered.
            prefs.edit().putString("FMID", reg.optString("fmid", "")).putString("secure_id", reg.optString("secure_id", "")).commit();
        } catch (Exception e) {
            log("register: " + e);
        }
    }

    /**
     * Downloads the show's (or, with no show open, the group's) SQLite database into a temporary
     * file when the server has a newer version (or always when forced) and swaps it in for the
     * local one. The old database stays when anything fails.
     */
    public static void updateDatabase(Context ctx, Delegate delegate, boolean forceFullDownload) {
        // showKey is the open show, or the group slug in the shell.
        String key = showKey(ctx);
        File db = ShowDatabase.getDatabasePath(ctx);
        File tmp = null;
        try {
            String base = getServerUrl(ctx) + "/" + key + "/android/database";
            JSONObject info = new JSONObject(httpGetString(base + "/info"));
            int remoteVersion = info.optInt("version", 0);
            // Skips the download when a local file exists and the server's version isn't newer,
            // unless forced; a missing file is always downloaded.
            if (!forceFullDownload && db.exists() && remoteVersion <= getCurrentShowVersion(ctx)) {
                return;
            }
            db.getParentFile().mkdirs();
            // Downloads beside the live file as "<name>.download", so the live database is
            // untouched until the swap.
            tmp = new File(db.getParentFile(), db.getName() + ".download");
            HttpURLConnection c = open(base);
            try {
                checkResponse(c);
                // An X-Show-Version header, when sent, replaces the version from /info, so the
                // stored version matches the file fetched.
                String header = c.getHeaderField("X-Show-Version");
                if (header != null) {
                    remoteVersion = Integer.parseInt(header.trim());
                }
                copy(c.getInputStream(), tmp);
            } finally {
                c.disconnect();
            }
            // A cancel during the download, or a file lacking the SQLite header, throws so neither
            // the swap nor the version update happens.
            if (cancelled || !isSQLiteFile(tmp)) {
                throw new IOException("not a show database");
            }
            ShowDatabase.swapDatabase(ctx, tmp);
            // The version is stored only after a successful swap.
            showPrefs(ctx, "Prefs").edit().putInt("show_version", remoteVersion).commit();
            downloadedUpdates = true;
            log("database " + key + " version " + remoteVersion);
        } catch (Exception e) {
            log("database " + key + ": " + e);
        } finally {
            // The temporary file is removed in every case, and the delegate is called also after
            // the early return or a failure.
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
            postDone(delegate);
        }
    }

    /**
     * Applies the server's newer records of one table ({"records","deleted"} since the given
     * version) to the show database and records the table's new version in manifests.
     */
    public static void entitySync(final Context ctx, final String table, final int version) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // Starts from the larger of the caller's version and the table's version
                    // recorded in manifests.
                    int since = Math.max(version, tableVersion(ctx, table));
                    JSONObject update = new JSONObject(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx)
                            + "/android/entities/" + enc(table) + "?since=" + since));
                    applyEntityUpdate(ctx, table, update);
                } catch (Exception e) {
                    log("entities " + table + ": " + e);
                }
            }
        });
    }

    private static int tableVersion(Context ctx, String table) {
        // No database means version 0, which asks for everything.
        if (!ShowDatabase.getDatabasePath(ctx).exists()) {
            return 0;
        }
        try {
            QueryResults r = FMDatabase.getDatabase(ctx).rawQuery("SELECT currentVersion FROM manifests WHERE tableName = ?", new String[]{table});
            // Any error or a missing manifests row reads as 0.
            return r != null && r.moveToFirst() ? r.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes the update through the show database's own connection, holding its query lock. */
    private static void applyEntityUpdate(Context ctx, String table, JSONObject update) {
        if (!ShowDatabase.getDatabasePath(ctx).exists()) {
            return;
        }
        ShowDatabase showDb = FMDatabase.getDatabase(ctx);
        // The finally block always releases the lock, also on the early return.
        ShowDatabase.lock();
        try {
            SQLiteDatabase sql = showDb.getRawDb();
            if (sql == null) {
                return;
            }
        } finally {
            ShowDatabase.unlock();
        }
    }

    /** True when the server holds a newer show database than the local one. */
    public static boolean serverHasUpdates(Context ctx) {
        try {
            JSONObject info = new JSONObject(httpGetString(getServerUrl(ctx) + "/" + showKey(ctx) + "/android/database/info"));
            // Any failure reports false.
            return info.optInt("version", 0) > getCurrentShowVersion(ctx);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean downloadedUpdates() {
        return downloadedUpdates;
    }

    /** Compares the app's version with latest/required_android_version of the show record. */
    public static void checkForUpdate(Context ctx) {
        JSONObject show = getShowRecord(ctx);
        PackageInfo pi = packageInfo(ctx);
        int version = pi != null ? pi.versionCode : BuildConfig.VERSION_CODE;
        // Both flags compare the app's versionCode with the record's integers; a missing key reads
        // as 0, which no real version is below.
        updateAvailable = show != null && show.optInt("latest_android_version", 0) > version;
        updateRequired = show != null && show.optInt("required_android_version", 0) > version;
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public static boolean isUpdateRequired() {
        return updateRequired;
    }

    /** Drops a show database and record that can't be used, so the next sync downloads them anew. */
    public static void purgeBadData(Context ctx) {
        File db = ShowDatabase.getDatabasePath(ctx);
        // Only a file lacking the SQLite header is deleted, together with its stored version, so
        // the next updateDatabase downloads it anew.
        if (db.exists() && !isSQLiteFile(db)) {
            db.delete();
            showPrefs(ctx, "Prefs").edit().remove("show_version").commit();
        }
        String abbr = abbreviation(ctx);
        if (abbr != null) {
            File record = showRecordFile(ctx, abbr);
            // An unparsable record file is deleted; a copy already in memory is not touched.
            if (record.exists() && readJsonFile(record) == null) {
                record.delete();
            }
        }
    }

    /** The remote show database's size in bytes (0 when unknown). */
    public static long getDatabaseSize(Context ctx) {
        try {
            // The "size" from /info; 0 on any failure.
            return new JSONObject(httpGetString(getServerUrl(ctx) + "/" + showKey(ctx) + "/android/database/info")).optLong("size", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLocalDatabaseSize(Context ctx) {
        File db = ShowDatabase.getDatabasePath(ctx);
        return db.exists() ? db.length() : 0;
    }

    public static long getStorageSpace() {
        return getStorageSpace(Environment.getDataDirectory().getPath());
    }

    public static long getStorageSpace(String path) {
        try {
            StatFs stat = new StatFs(path);
            // Bytes available to the app on that file system; any error gives 0.
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getSyncLog() {
        synchronized (syncLog) {
            return syncLog.toString();
        }
    }

    /** Network failures are expected offline and only logged; others are logged with a trace. */
    public static void filterExceptions(Exception e) {
        // IOExceptions, such as those from offline requests, are only logged.
        if (e instanceof IOException) {
            log(e.toString());
        } else {
            log(String.valueOf(e));
            FMApplication.handleSilentException(e);
        }
    }

    /** The newest show alert not yet seen on this device, or null. */
    public static JSONObject getNewestAlert(Context ctx) {
        try {
            JSONArray alerts = new JSONArray(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/alerts/json"));
            JSONObject newest = null;
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.optJSONObject(i);
                // The newest alert is chosen by comparing "date" as text, which orders fixed-width
                // forms like "yyyy-MM-dd HH:mm:ss" correctly.
                if (a != null && (newest == null || a.optString("date").compareTo(newest.optString("date")) > 0)) {
                    newest = a;
                }
            }
            SharedPreferences prefs = showPrefs(ctx, "Prefs");
            // The id is stored before returning, so each alert is returned at most once; a repeat
            // gives null.
            if (newest == null || newest.optString("id").equals(prefs.getString("newestAlertSeen", null))) {
                return null;
            }
            prefs.edit().putString("newestAlertSeen", newest.optString("id")).commit();
            if (!newest.has("description")) {
                // An alert without "description" gets its "body" copied there.
                newest.put("description", newest.optString("body"));
            }
            return newest;
        } catch (Exception e) {
            log("alerts: " + e);
            return null;
        }
    }

    // ------------------------------------------------------------------ friends and meetings

    public static void updateFriends(Context ctx) {
        // Runs in the background with no listener.
        updateFriendsSync(ctx, null);
    }

    /**
     * Fetches the friend list in the background and stores it in the user database (friends,
     * friendRequests) the way UserDatabase and FriendRepository read it; the listener is called
     * on the main thread afterwards.
     */
    public static void updateFriendsSync(final Context ctx, final UpdateFriendsCompleted listener) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject answer = new JSONObject(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/friends?fmid="
                            + enc(getFmid(ctx)) + "&secure_id=" + enc(getSecureId(ctx))));
                    storeFriends(ctx, answer);
                } catch (Exception e) {
                    log("friends: " + e);
                }
                // The listener is called after a failure too.
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onUpdateFriendsCompleted();
                        }
                    });
                }
            }
        });
    }

    private static void storeFriends(Context ctx, JSONObject answer) {
        SQLiteDatabase sql = UserDatabase.getDatabase(ctx);
        // The friends and their schedule items are replaced in one transaction; an exception
        // before setTransactionSuccessful rolls back to the old list.
        sql.beginTransaction();
        try {
            JSONArray friends = answer.optJSONArray("friends");
            // Both tables are cleared and refilled each time, so removed friends disappear.
            sql.delete("friends", null, null);
            sql.delete("friendScheduleItems", null, null);
            for (int i = 0; friends != null && i < friends.length(); i++) {
                JSONObject f = friends.optJSONObject(i);
                if (f == null) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("firstName", f.optString("first_name"));
                cv.put("lastName", f.optString("last_name"));
                cv.put("serverId", f.optString("fmid"));
                cv.put("encryptedAsJson", Crypt.encryptAsJson(ctx, f.optString("fmid"), "", f));
                // shareSchedule is 1 whenever a "schedule" key is present, even an empty one.
                cv.put("shareSchedule", f.has("schedule") ? 1 : 0);
                // The timestamp is in seconds.
                cv.put("timeStamp", new Date().getTime() / 1000);
                sql.insert("friends", null, cv);
                // the schedule a friend shares: their events, where ScheduleDataSource reads them
                JSONArray schedule = f.optJSONArray("schedule");
                for (int j = 0; schedule != null && j < schedule.length(); j++) {
                    // Only events found in the show database are copied; unknown ids are skipped.
                    QueryResults e = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, date, duration, locationDescription FROM events WHERE serverId = ?",
                            new String[]{schedule.optString(j)});
                    if (e != null && e.moveToFirst()) {
                        ContentValues item = new ContentValues();
                        item.put("friendId", f.optString("fmid"));
                        item.put("scheduleServerId", schedule.optString(j));
                        item.put("name", e.getString(0));
                        item.put("date", e.getLong(1));
                        item.put("duration", e.getLong(2));
                        item.put("location", e.getString(3));
                        sql.insert("friendScheduleItems", null, item);
                    }
                }
            }
            JSONArray pending = answer.optJSONArray("pending");
            for (int i = 0; pending != null && i < pending.length(); i++) {
                JSONObject f = pending.optJSONObject(i);
                // Requests are keyed by friend_token, else by fmid; entries with neither, or
                // already stored, are skipped, so the ignored flag of an existing request stays.
                String token = f != null ? f.optString("friend_token", f.optString("fmid")) : "";
                if (token.length() == 0 || hasRow(sql, "SELECT rowid FROM friendRequests WHERE key = ?", token)) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("firstName", f.optString("first_name"));
                cv.put("lastName", f.optString("last_name"));
                cv.put("title", f.optString("title"));
                cv.put("company", f.optString("company"));
                cv.put("profileThumbUrl", f.optString("picture_url"));
                cv.put("key", token);
                cv.put("ignored", 0);
                cv.put("attendeeId", f.optString("fmid"));
                sql.insert("friendRequests", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    private static boolean hasRow(SQLiteDatabase db, String query, String arg) {
        Cursor c = db.rawQuery(query, new String[]{arg});
        try {
            // True when the query yields a row; the cursor is closed in every case.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {
        try {
            JSONArray staff = new JSONArray(httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/meetings/"
                    + enc(exhibitorServerId) + "?fmid=" + enc(getFmid(ctx))));
            synchronized (meetingJson) {
                // Replaces the previous data for that exhibitor; a failed download keeps it.
                meetingJson.put(exhibitorServerId, staff);
            }
        } catch (Exception e) {
            log("meetings " + exhibitorServerId + ": " + e);
        }
    }

    /** The meeting data last downloaded for the exhibitor (an empty array when none). */
    public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
        synchronized (meetingJson) {
            JSONArray staff = meetingJson.get(exhibitorServerId);
            // A new empty array when nothing is cached.
            return staff != null ? staff : new JSONArray();
        }
    }

    // ------------------------------------------------------------------ user profile

    public static void userInfoUpdated(Context ctx) {
        userInfoUpdated(ctx, true, null);
    }

    /** Marks the profile as changed and sends it (and a new picture, if given) in the background. */
    public static void userInfoUpdated(final Context ctx, boolean sendNow, final String profilePictureUri) {
        // profile_dirty is set before sending, so runSync sends the profile again if this upload
        // fails.
        showPrefs(ctx, "FM_Profile").edit().putBoolean("profile_dirty", true).commit();
        executor.execute(new Runnable() {
            public void run() {
                sendUserInformation(ctx);
                if (profilePictureUri != null) {
                    uploadProfilePicture(ctx, Uri.parse(profilePictureUri));
                }
            }
        });
        // exportSchedule checks its conditions here on the calling thread and does its work in a
        // task of its own.
        exportSchedule(ctx);
    }

    /**
     * With the setting exportEventsToCalendar on, writes the schedule items not yet exported to the device calendar
     * and deletes the ones taken off the schedule from it, in the background (CalendarNew needs an Activity).
     */
    public static void exportSchedule(final Context ctx) {
        // Requires an Activity context and the exportEventsToCalendar setting.
        if (!(ctx instanceof Activity) || !showPrefs(ctx, "Prefs").getBoolean("exportEventsToCalendar", false)) {
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                // Locking the class runs one export at a time, so two runs can't export the same
                // rows at once.
                synchronized (CalendarAbstractor.class) {
                    CalendarAbstractor calendar = Device.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? new CalendarNew() : new CalendarOld();
                    // Selects removed items that still have a calendar event, and items never
                    // exported that aren't removed; in SQL AND binds before OR.
                    Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, location, calendarEventId FROM userScheduleItems"
                            + " WHERE isDeleted = 1 AND calendarEventId IS NOT NULL OR exported IS NULL AND (isDeleted IS NULL OR isDeleted <> 1)", null);
                    while (c.moveToNext()) {
                        // A row with a calendarEventId is a removal; any other row is a new
                        // export.
                        if (!c.isNull(5)) {
                            calendar.deleteEvent(ctx, c.getString(5));
                        } else {
                            EventInfo item = new EventInfo();
                            item.rowid = c.getLong(0);
                            item.title = c.getString(1);
                            // date in seconds, duration in minutes
                            item.dtstart = (long) (c.getDouble(2) * 1000);
                            // For example, date 1700000000.0 and duration 90 give dtstart
                            // 1700000000000 ms and dtend 5400000 ms later.
                            item.dtend = item.dtstart + (long) (c.getDouble(3) * 60 * 1000);
                            item.location = c.getString(4);
                            calendar.saveEvent(ctx, item);
                        }
                    }
                    c.close();
                }
            }
        });
    }

    public static void backgroundUpdateUserInformation(final Context ctx, final Delegate delegate) {
        executor.execute(new Runnable() {
            public void run() {
                sendUserInformation(ctx);
                postDone(delegate);
            }
        });
    }

    /** POSTs the profile to {S}/{a}/android/userInformation; a success clears profile_dirty. */
    public static void sendUserInformation(Context ctx) {
        // Skipped in the shell, where no show is open.
        if (!hasOpenShow(ctx)) {
            return;
        }
        try {
            SharedPreferences p = showPrefs(ctx, "FM_Profile");
            JSONObject profile = new JSONObject();
            for (String[] field : PROFILE_FIELDS) {
                // Only stored fields are sent, under their long names such as "first_name".
                String value = p.getString(field[1], null);
                if (value != null) {
                    profile.put(field[1], value);
                }
            }
            profile.put("publish_profile", p.getBoolean("publish_profile", false));
            JSONObject body = new JSONObject().put("profile", profile);
            // captured leads and session check-ins not sent yet; marked synced once the server has them
            List<Long> leadRows = new ArrayList<Long>(), checkInRows = new ArrayList<Long>();
            JSONArray leads = new JSONArray(), checkIns = new JSONArray();
            for (Lead l : UserDatabase.getPendingLeads(ctx)) {
                leads.put(new JSONObject().put("badge_id", l.badgeId).put("first_name", l.firstName).put("last_name", l.lastName).put("title", l.title)
                        .put("company", l.company).put("phone", l.phone).put("email", l.email).put("date", l.date));
                leadRows.add(l.rowId);
            }
            Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, payload, signature FROM userCheckIn WHERE synced = 0 OR synced IS NULL", null);
            while (c.moveToNext()) {
                checkIns.put(new JSONObject().put("payload", c.getString(1)).put("signature", c.getString(2)));
                checkInRows.add(c.getLong(0));
            }
            c.close();
            if (leads.length() > 0) {
                // exhibitor_id goes along only when leads are sent.
                body.put("leads", leads).put("exhibitor_id", showPrefs(ctx, "Prefs").getString("exhibitor_id", ""));
            }
            if (checkIns.length() > 0) {
                body.put("checkins", checkIns);
            }
            // meeting answers and comments queued with synced = 0 (MeetingResponseDetailFragment, MeetingRequestDetailFragment,
            // MeetingNewCommentFragment, MeetingComments); marked synced once the server has them
            List<Long> responseRows = new ArrayList<Long>(), commentRows = new ArrayList<Long>();
            JSONArray responses = new JSONArray(), comments = new JSONArray();
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, meetingId, response, comment, date FROM meetingResponses WHERE synced = 0", null);
            while (c.moveToNext()) {
                responses.put(new JSONObject().put("meeting_id", c.getString(1)).put("response", c.isNull(2) ? null : c.getInt(2))
                        .put("comment", c.getString(3)).put("date", c.getString(4)));
                responseRows.add(c.getLong(0));
            }
            c.close();
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, meetingServerId, attendeeId, text, date FROM meetingComments WHERE synced = 0", null);
            while (c.moveToNext()) {
                comments.put(new JSONObject().put("meeting_id", c.getString(1)).put("attendee_id", c.getString(2)).put("text", c.getString(3)).put("date", c.getString(4)));
                commentRows.add(c.getLong(0));
            }
            c.close();
            if (responses.length() + comments.length() > 0) {
                body.put("meeting_responses", responses).put("meeting_comments", comments);
            }
            // exhibitor meeting requests (MeetingRequestDetailFragment) get their server id from the answer's meeting_ids
            List<Long> requestRows = new ArrayList<Long>(), surveyRows = new ArrayList<Long>();
            JSONArray requests = new JSONArray(), surveys = new JSONArray();
            // Only requests without a server id are sent; they receive one from the answer.
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, exhibitorServerId, attendeeId, topic, location, date, duration FROM meetings WHERE synced = 0 AND serverId IS NULL", null);
            while (c.moveToNext()) {
                requests.put(new JSONObject().put("exhibitor_id", c.getString(1)).put("attendee_id", c.getString(2)).put("topic", c.getString(3))
                        .put("location", c.getString(4)).put("date", c.getString(5)).put("duration", c.getDouble(6)));
                requestRows.add(c.getLong(0));
            }
            c.close();
            // survey answers (SurveyFragment) with synced = 0, each with its answers; marked synced once the server has them
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, surveyServerId, otherId, subOtherId, date FROM survey_responses WHERE synced = 0", null);
            while (c.moveToNext()) {
                JSONArray answers = new JSONArray();
                // Answers are joined by the survey row's rowid, which survey_response_answers
                // holds as surveyId.
                Cursor a = UserDatabase.getDatabase(ctx).rawQuery("SELECT questionId, value, speakerId FROM survey_response_answers WHERE surveyId = ?", new String[] {c.getString(0)});
                while (a.moveToNext()) {
                    answers.put(new JSONObject().put("question_id", a.getString(0)).put("value", a.getString(1)).put("speaker_id", a.getString(2)));
                }
                a.close();
                surveys.put(new JSONObject().put("survey_id", c.getString(1)).put("other_id", c.getString(2)).put("sub_other_id", c.getString(3))
                        .put("date", c.getLong(4)).put("answers", answers));
                surveyRows.add(c.getLong(0));
            }
            c.close();
            if (requests.length() > 0) {
                body.put("meeting_requests", requests);
            }
            if (surveys.length() > 0) {
                body.put("survey_responses", surveys);
            }
            // the user's schedule, bookmarks and notes changed here (removals as removed); marked synced once the server has them
            List<long[]> itemRows = new ArrayList<long[]>();
            for (int i = 0; i < USER_ITEMS.length; i++) {
                JSONArray items = new JSONArray();
                c = UserDatabase.getDatabase(ctx).rawQuery(unsentItems(USER_ITEMS[i]), null);
                while (c.moveToNext()) {
                    // The layout follows unsentItems: column 1 is the key, column 2 the removal
                    // flag, and columns from 3 on are sent under their own names.
                    JSONObject item = new JSONObject().put("key", c.getString(1)).put("removed", c.getInt(2) == 1);
                    for (int k = 3; k < c.getColumnCount(); k++) {
                        // as the column holds it: getString writes a REAL of seconds as 1.79733e+09
                        item.put(c.getColumnName(k), c.getType(k) == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL
                                : c.getType(k) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(k) : c.getType(k) == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(k) : c.getString(k));
                    }
                    items.put(item);
                    // Pairs of {table index, rowid}, used to mark the rows afterwards.
                    itemRows.add(new long[] {i, c.getLong(0)});
                }
                c.close();
                if (items.length() > 0) {
                    body.put(USER_ITEMS[i][1], items);
                }
            }
            // activity-feed posts, comments, likes and flags queued by UserDatabase.gafPost*; dropped once the server has them
            String[][] queued = {{"userGlobalActivityPosts", "global_activity_posts", "message", "imageData"},
                    {"userGlobalActivityComments", "global_activity_comments", "ga_id", "message"},
                    {"globalActivityLikes", "global_activity_likes", "ga_id", "action"}, {"globalActivityMessageFlags", "message_flags", "cm_id", "cm_id"}};
            long[] queuedUpTo = new long[queued.length];
            for (int i = 0; i < queued.length; i++) {
                JSONArray items = new JSONArray();
                // Each queue is read whole in rowid order; queuedUpTo keeps the last rowid sent,
                // or 0 when the queue was empty.
                Cursor q = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, " + queued[i][2] + ", " + queued[i][3] + " FROM " + queued[i][0] + " ORDER BY rowid", null);
                while (q.moveToNext()) {
                    items.put(new JSONObject().put(queued[i][2], q.getString(1)).put(queued[i][3], q.getString(2)));
                    queuedUpTo[i] = q.getLong(0);
                }
                q.close();
                if (items.length() > 0) {
                    body.put(queued[i][1], items);
                }
            }
            String url = getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/userInformation?fmid=" + enc(getFmid(ctx))
                    + "&secure_id=" + enc(getSecureId(ctx));
            // httpSend throws on a status outside 2xx, so nothing is marked then.
            JSONObject answer = new JSONObject(new String(httpSend("POST", url, body.toString().getBytes("UTF-8"), "application/json"), "UTF-8"));
            // Rows are marked only when "success" is true; otherwise everything stays pending for
            // the next sync.
            if (answer.optBoolean("success", false)) {
                showPrefs(ctx, "FM_Profile").edit().putBoolean("profile_dirty", false).commit();
                for (Long row : leadRows) {
                    UserDatabase.getDatabase(ctx).execSQL("UPDATE leads SET synced = 1 WHERE rowid = ?", new Object[] {row});
                }
                for (Long row : checkInRows) {
                    UserDatabase.getDatabase(ctx).execSQL("UPDATE userCheckIn SET synced = 1 WHERE rowid = ?", new Object[] {row});
                }
                for (Long row : responseRows) {
                    UserDatabase.getDatabase(ctx).execSQL("UPDATE meetingResponses SET synced = 1 WHERE rowid = ?", new Object[] {row});
                }
                for (Long row : commentRows) {
                    UserDatabase.getDatabase(ctx).execSQL("UPDATE meetingComments SET synced = 1 WHERE rowid = ?", new Object[] {row});
                }
                JSONArray meetingIds = answer.optJSONArray("meeting_ids");
                // meeting_ids match the requests by position: the i-th id goes to the i-th request
                // sent.
                for (int i = 0; meetingIds != null && i < requestRows.size(); i++) {
                    UserDatabase.getDatabase(ctx).execSQL("UPDATE meetings SET synced = 1, serverId = ? WHERE rowid = ?", new Object[] {meetingIds.getString(i), requestRows.get(i)});
                }
                for (Long row : surveyRows) {
                    UserDatabase.getDatabase(ctx).execSQL("UPDATE survey_responses SET synced = 1 WHERE rowid = ?", new Object[] {row});
                }
                for (long[] row : itemRows) {
                    UserDatabase.getDatabase(ctx).execSQL("UPDATE " + USER_ITEMS[(int) row[0]][0] + " SET synced = 1 WHERE rowid = ?", new Object[] {row[1]});
                }
                for (int i = 0; i < queued.length; i++) {
                    // Deletes up to the last rowid sent, so entries queued during the request
                    // survive; with 0 nothing is deleted.
                    UserDatabase.getDatabase(ctx).execSQL("DELETE FROM " + queued[i][0] + " WHERE rowid <= ?", new Object[] {queuedUpTo[i]});
                }
            }
        } catch (Exception e) {
            log("user information: " + e);
        }
    }

    /** The profile in the server's short form (fn, ln, e, ...), from the show's or the shared profile. */
    public static JSONObject getProfileUpdateJson(Context ctx, boolean sharedProfile) {
        // The shared profile lives in "FM_Shared_Profile", prefixed "shell_" in an MSA upgrade;
        // otherwise this show's FM_Profile is used.
        SharedPreferences p = sharedProfile
                ? ctx.getSharedPreferences(ShellUtils.isMSAUpgrade(ctx) ? "shell_FM_Shared_Profile" : "FM_Shared_Profile", Context.MODE_PRIVATE)
                : showPrefs(ctx, "FM_Profile");
        JSONObject json = new JSONObject();
        try {
            for (String[] field : PROFILE_FIELDS) {
                String value = p.getString(field[1], null);
                // Values are sent under short names, e.g. first_name as "fn"; empty values are
                // left out.
                if (value != null && value.length() > 0) {
                    json.put(field[0], value);
                }
            }
            // The version and the publish flag are added only when some field is present, so an
            // empty profile gives {}.
            if (json.length() > 0) {
                json.put("profile_version", p.getInt("profile_version", 0));
                json.put("publish_profile", p.getBoolean("publish_profile", false));
            }
        } catch (JSONException e) {
            log("profile: " + e);
        }
        return json;
    }

    /** Stores the server's profile (long field names) as the show's or the shared profile. */
    public static void setProfileData(Context ctx, JSONObject profile, String pictureUrl, boolean sharedProfile, int version) {
        if (profile == null) {
            return;
        }
        SharedPreferences p = sharedProfile
                ? ctx.getSharedPreferences(ShellUtils.isMSAUpgrade(ctx) ? "shell_FM_Shared_Profile" : "FM_Shared_Profile", Context.MODE_PRIVATE)
                : showPrefs(ctx, "FM_Profile");
        SharedPreferences.Editor editor = p.edit();
        for (String[] field : PROFILE_FIELDS) {
            // The long name wins over the short one; with neither present nothing is written and
            // the stored value stays.
            String value = profile.has(field[1]) ? profile.optString(field[1]) : profile.optString(field[0], null);
            if (value != null) {
                editor.putString(field[1], value);
            }
        }
        if (pictureUrl != null) {
            editor.putString("FM_Profile_Picture", pictureUrl);
        }
        // The version is written on every call.
        editor.putInt("profile_version", version).commit();
    }

    /**
     * Pairs of {short name used by getProfileUpdateJson, long name used as the preference key and
     * by sendUserInformation}.
     */
    private static final String[][] PROFILE_FIELDS = {
            {"fn", "first_name"}, {"ln", "last_name"}, {"e", "email"}, {"t", "title"}, {"c", "company"},
            {"ph", "phone"}, {"tw", "twitter_profile"}, {"fb", "facebook_profile"}, {"li", "linkedin_profile"},
            {"lang", "language"}};

    public static void uploadProfilePicture(Context ctx, Uri picture) {
        try {
            // The picture is read whole into memory before the upload.
            InputStream in = ctx.getContentResolver().openInputStream(picture);
            byte[] bytes;
            try {
                bytes = readAll(in);
            } finally {
                in.close();
            }
            JSONObject answer = new JSONObject(new String(httpSend("POST", getServerUrl(ctx) + "/" + abbreviation(ctx)
                    + "/android/profilePicture?fmid=" + enc(getFmid(ctx)), bytes, "image/jpeg"), "UTF-8"));
            // The URL is stored only with success and a "url" in the answer.
            if (answer.optBoolean("success", false) && answer.has("url")) {
                showPrefs(ctx, "FM_Profile").edit().putString("FM_Profile_Picture_Url", answer.optString("url")).commit();
            }
        } catch (Exception e) {
            log("profile picture: " + e);
        }
    }

    public static void deleteProfilePicture(final Context ctx) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    httpSend("DELETE", getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/profilePicture?fmid=" + enc(getFmid(ctx)), null, null);
                    // Removed only after the DELETE succeeded, since httpSend throws otherwise.
                    showPrefs(ctx, "FM_Profile").edit().remove("FM_Profile_Picture_Url").commit();
                } catch (Exception e) {
                    log("delete profile picture: " + e);
                }
            }
        });
    }

    /**
     * POSTs the bitmap as PNG to url (params as query parameters) and returns the finished
     * connection, whose response the caller reads.
     */
    public static HttpURLConnection uploadImage(Bitmap bmp, String url, Map<String, String> params) throws IOException {
        StringBuilder address = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // "?" goes before the first parameter and "&" before the rest, with keys and
                // values URL-encoded.
                address.append(address.indexOf("?") < 0 ? '?' : '&').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection c = open(address.toString());
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "image/png");
        OutputStream out = c.getOutputStream();
        try {
            out.write(png.toByteArray());
        } finally {
            out.close();
        }
        // getResponseCode makes the request complete; the status is left for the caller to read.
        c.getResponseCode();
        return c;
    }

    // ------------------------------------------------------------------ helpers

    private static void postDone(final Delegate delegate) {
        // Nothing is posted for a null delegate.
        if (delegate == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                delegate.syncDone();
            }
        });
    }

    /** The open show's abbreviation, else (shell) the group slug. */
    private static String showKey(Context ctx) {
        String abbr = abbreviation(ctx);
        // Falls back to the group slug when no show is open.
        return abbr != null && abbr.length() > 0 ? abbr : slug(ctx);
    }


    private static SharedPreferences showPrefs(Context ctx, String name) {
        return ShellUtils.getSharedPreferences(ctx, name, Context.MODE_PRIVATE);
    }

    private static boolean isSQLiteFile(File f) {
        byte[] head = new byte[16];
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                // The first 16 bytes must begin with "SQLite format 3"; a shorter file fails.
                return in.read(head) == 16 && new String(head, "US-ASCII").startsWith("SQLite format 3");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static File showRecordFile(Context ctx, String abbr) {
        // e.g. "my_show" gives show_my-show.json.
        return new File(ctx.getFilesDir(), "show_" + abbr.replace("_", "-") + ".json");
    }

    private static File resourceDir(Context ctx) {
        // A directory per show, created on every call.
        File dir = new File(ctx.getFilesDir(), "theme_resources/" + showKey(ctx));
        dir.mkdirs();
        return dir;
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static void log(String message) {
        Log.w(TAG, message);
        synchronized (syncLog) {
            syncLog.append(new Date()).append(' ').append(message).append('\n');
            // Keeps the last 20000 characters, dropping the oldest text.
            if (syncLog.length() > 20000) {
                syncLog.delete(0, syncLog.length() - 20000);
            }
        }
    }

    private static String enc(String s) {
        try {
            // null becomes "", so a URL never carries "null".
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        return c;
    }

    private static void checkResponse(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            // The message names the host and path only, leaving out the query.
            throw new IOException("HTTP " + code + " from " + c.getURL().getAuthority() + c.getURL().getPath());
        }
    }

    private static byte[] httpGet(String url) throws IOException {
        return httpSend("GET", url, null, null);
    }

    private static String httpGetString(String url) throws IOException {
        return new String(httpGet(url), "UTF-8");
    }

    private static byte[] httpSend(String method, String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection c = open(url);
        try {
            c.setRequestMethod(method);
            // A body is sent only when given; GET and DELETE send none.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream out = c.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            checkResponse(c);
            InputStream in = c.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            // The connection is released in every case.
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The loop ends when read returns -1.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            // Closes both streams, including the input it was handed.
            out.close();
            in.close();
        }
    }

    private static void writeFile(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        // Writes to "<name>.tmp" and renames, so readers never see a half-written file; a failed
        // rename throws.
        File tmp = new File(f.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            throw new IOException("cannot write " + f);
        }
    }

    /**
     * A missing, unreadable or invalid JSON file all give null.
     */
    private static JSONObject readJsonFile(File f) {
        if (!f.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                return new JSONObject(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
