/*
 * Reads and writes the current user's profile. The profile is kept as string entries in
 * SharedPreferences and checked against the fields listed in the show record's "profile_fields"
 * array. Static helpers answer questions about the stored profile: whether it is complete or
 * filled out, whether it passes an include-group filter, and what AttendeeData stands for the
 * user. An instance holds a Context and a MyProfileTemplateProvider, renders the profile form, and
 * saves edits that come from a posted form URI, a picked contact or a badge lookup over HTTP. Form
 * saves and contact imports mark the profile dirty and bump "profile_version", while a badge link
 * takes the version from the server.
 */
package com.talnora.android.followme.myprofile;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.MimeTypeMap;

import com.talnora.android.followme.ContactAbstractor;
import com.talnora.android.followme.ContactInfo;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Units;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileRepository {

    /**
     * Both fields are set to null by release(), so no instance method should be called after it.
     */
    Context context;
    MyProfileTemplateProvider templateProvider;

    public MyProfileRepository(Context c) {
        context = c;
        templateProvider = new MyProfileTemplateProvider(c);
    }

    /**
     * Returns true when the stored value of any single- or multi-select field matches an option
     * that also appears in the "enabled" array of any include group. The match is textual: the
     * option is wrapped in double quotes and searched for in the array's JSON text, so option a
     * matches enabled ["a","b"]. It reads the "FM_Profile" preferences directly rather than
     * through getProfileData, and returns false when the show record has no "profile_fields".
     */
    public static boolean passesFilter(Context context, JSONArray include_groups) {
        SharedPreferences p = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE);
        JSONObject show_record = SyncEngine.getShowRecord(context);
        if (show_record.has("profile_fields")) {
            JSONArray profile_fields = show_record.optJSONArray("profile_fields");
            for (int i = 0; i < profile_fields.length(); i++) {
                JSONObject field = profile_fields.optJSONObject(i);
                String name = field.optString("name");
                // A field named "custom" is stored under its "custom_name". The same key rule is
                // used in profileIsComplete, profileFilledOut and saveProfile.
                if ("custom".equals(name)) {
                    name = field.optString("custom_name");
                }
                String type = field.optString("type");
                if ("singleselect".equals(type)) {
                    JSONArray options = field.optJSONArray("options");
                    for (int j = 0; j < options.length(); j++) {
                        String option = options.optString(j);
                        // A single-select field matches only when the whole stored string equals
                        // the option.
                        String value = p.getString(name, "");
                        if (option.equals(value)) {
                            for (int k = 0; k < include_groups.length(); k++) {
                                JSONObject include_group = include_groups.optJSONObject(k);
                                JSONArray enabled = include_group.optJSONArray("enabled");
                                if (enabled.toString().contains("\"" + option + "\"")) {
                                    return true;
                                }
                            }
                        }
                    }
                } else if ("multiselect".equals(type)) {
                    JSONArray options = field.optJSONArray("options");
                    // Multi-select values are stored as one comma-separated string, so "red,blue"
                    // splits into [red, blue] and each option is tested for membership. An empty
                    // stored value splits into one empty string.
                    List<String> values = Arrays.asList(p.getString(name, "").split(","));
                    for (int j = 0; j < options.length(); j++) {
                        String option = options.optString(j);
                        if (values.contains(option)) {
                            for (int k = 0; k < include_groups.length(); k++) {
                                JSONObject include_group = include_groups.optJSONObject(k);
                                JSONArray enabled = include_group.optJSONArray("enabled");
                                if (enabled.toString().contains("\"" + option + "\"")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static String getPhotoPath(Context context, String photoUri) {
        return MyProfileTemplateProvider.getPhotoPath(context, photoUri);
    }

    /**
     * Returns false as soon as a required, non-separator field has a null or empty stored value,
     * and true in every other case. That includes a show record without profile_fields and any
     * exception thrown during the loop. Unlike profileFilledOut, it applies no lead-capture or
     * treasure-hunt rules and does not trim, so a single space counts as filled.
     */
    public static boolean profileIsComplete(Context context) {
        // Check to make sure the profile has all required fields filled out
        boolean shell = false;
        // A null or empty show abbreviation means shell mode. Shell mode reads the shell profile
        // store and ShellUtils shell data instead of the show record.
        String abbreviation = SyncEngine.abbreviation(context);
        if (abbreviation == null || abbreviation.length() < 1) {
            shell = true;
        }
        SharedPreferences settings = getProfileData(context, shell);
        try {
            JSONObject show_record;
            if (shell) {
                show_record = ShellUtils.getShellData(context);
            } else {
                show_record = SyncEngine.getShowRecord(context);
            }
            if (show_record.has("profile_fields")) {
                JSONArray custom_fields = show_record.getJSONArray("profile_fields");
                for (int i = 0; i < custom_fields.length(); i++) {
                    JSONObject field = custom_fields.getJSONObject(i);
                    String type = field.optString("type", "");
                    boolean separator = "separator".equals(type);
                    // The required flag is read as a string and lower-cased, so "TRUE", "True" and
                    // a JSON boolean true all count. A missing flag means the field is optional.
                    String required_string = field.optString("required", "false").toLowerCase();
                    boolean required = "true".equals(required_string);
                    String field_name = null;
                    if(!separator && required) {
                        field_name = field.getString("name");
                        if ("custom".equals(field_name)) {
                            field_name = field.getString("custom_name");
                        }
                        String field_value = settings.getString(field_name, null);
                        if (field_value == null || field_value.length() < 1) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean profileFilledOut(Context context) {
        return profileFilledOut(context, null);
    }

    /**
     * Reads the "publish_profile" flag that saveProfile writes, defaulting to false.
     */
    public static boolean isProfilePublished(Context context) {
        SharedPreferences settings = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE);
        return settings.getBoolean("publish_profile", false);
    }

    /**
     * Decides in two stages. When the show record has profile_fields, every non-separator field
     * that ends up required must have a non-empty stored value, and the result is then true if the
     * array has at least one entry; an empty array falls through to the fixed checks. The fixed
     * checks require trimmed first and last names plus an email, or with lead capture on, an email
     * or a phone. Any exception gives false.
     */
    public static boolean profileFilledOut(Context context, HashMap<String, Boolean> force_required) {
        boolean required;
        try {
            SharedPreferences settings = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE);
            JSONObject show_record = SyncEngine.getShowRecord(context);
            boolean leadcapture_enabled = SyncEngine.isFeatureEnabled(context, "leads", false);
            boolean treasurehunts_enabled = treasureHuntsEnabled(context);
            String field_name = null;
            if (show_record.has("profile_fields")) {
                JSONArray custom_fields = show_record.getJSONArray("profile_fields");
                for (int i = 0; i < custom_fields.length(); i++) {
                    JSONObject field = custom_fields.getJSONObject(i);
                    String type = field.optString("type", "");
                    boolean separator = "separator".equals(type);
                    String required_string = field.optString("required", "false");
                    required_string = required_string.toLowerCase();
                    required = "true".equals(required_string);
                    field_name = field.getString("name");
                    if ("custom".equals(field_name)) {
                        field_name = field.getString("custom_name");
                    }
                    // An entry in force_required replaces the field's own flag in either
                    // direction; for example, {"company": false} makes a required company
                    // optional.
                    if (force_required != null) {
                        if (force_required.containsKey(field_name)) {
                            required = force_required.get(field_name);
                        }
                    }
                    // This runs after force_required, so email stays required when lead capture or
                    // treasure hunts are on, even if force_required maps it to false.
                    if (field_name.equals("email") && (leadcapture_enabled || treasurehunts_enabled)) {
                        required = true;
                    }
                    if(!separator && required) {
                        String field_value = settings.getString(field_name, null);
                        if (field_value == null || field_value.length() < 1) {
                            return false;
                        }
                    }
                }
                if (custom_fields.length() > 0) {
                    return true;
                }
            }
            if (leadcapture_enabled) {
                // Lead capture accepts either contact channel, so both names plus a phone pass
                // even with a blank email.
                if (settings.getString("first_name", null) != null && settings.getString("first_name", null).trim().length() > 0 &&
                    settings.getString("last_name", null) != null && settings.getString("last_name", null).trim().length() > 0 &&
                        ((settings.getString("email", null) != null && settings.getString("email", null).trim().length() > 0) ||
                        (settings.getString("phone", null) != null && settings.getString("phone", null).trim().length() > 0))) {
                    return true;
                }
            } else if (treasurehunts_enabled) {
                if (settings.getString("first_name", null) != null && settings.getString("first_name", null).trim().length() > 0 &&
                    settings.getString("last_name", null) != null && settings.getString("last_name", null).trim().length() > 0 &&
                    settings.getString("email", null) != null && settings.getString("email", null).trim().length() > 0) {
                    return true;
                }
            } else if (settings.getString("first_name", null) != null && settings.getString("first_name", null).trim().length() > 0 &&
                       settings.getString("last_name", null) != null && settings.getString("last_name", null).trim().length() > 0 &&
                       settings.getString("email", null) != null && settings.getString("email", null).trim().length() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null unless profileFilledOut passes, and always reads the non-shell profile store.
     * The name joins first and last with one space, so first "Ann" with an empty last name gives
     * "Ann ".
     */
    public static AttendeeData getAttendeeData(Context context) {
        // Generate a data object to represent the current user
        if (profileFilledOut(context)) {
            SharedPreferences profile = getProfileData(context, false);
            AttendeeData data = new AttendeeData();
            data.type = "currentuser";
            data.attendeeId = SyncEngine.getMdsId(context);
            data.name = profile.getString("first_name", "") + " " + profile.getString("last_name", "");
            data.firstName = profile.getString("first_name", "");
            data.lastName = profile.getString("last_name", "");
            // The company is copied whenever the key exists, even if its value is empty; otherwise
            // the AttendeeData default is left as it is.
            if (profile.contains("company")) {
                data.company = profile.getString("company", null);
            }
            if (profile.getString("FM_Profile_Picture", null) != null) {
                data.image = getPhotoPath(context, Uri.parse(profile.getString("FM_Profile_Picture", null)).toString());
            }
            return data;
        } else {
            return null;
        }
    }

    /**
     * Returns the first field whose "name" or "custom_name" equals the given key, or null when
     * none matches or there are no fields. The custom_name is read only when the name did not
     * match. A field lacking it then throws a JSONException, which the empty catch turns into a
     * null result.
     */
    public static JSONObject getProfileField(Context context, String field) {
        JSONObject show_record = SyncEngine.getShowRecord(context);
        boolean has_fields = show_record.has("profile_fields");
        if (has_fields) {
            try {
                JSONArray custom_fields = show_record.getJSONArray("profile_fields");
                for (int i = 0; i < custom_fields.length(); i++) {
                    JSONObject cur_field = custom_fields.getJSONObject(i);
                    if (cur_field.getString("name").equals(field) || cur_field.getString("custom_name").equals(field)) {
                        return cur_field;
                    }
                }
            } catch (JSONException e) {

            }
        }
        return null;
    }

    /**
     * True when the treasureHunts table holds at least one row; an empty result set leaves it
     * false.
     */
    public static boolean treasureHuntsEnabled(Context context) {
        QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT COUNT(rowId) FROM treasureHunts", null);
        boolean enabled = false;
        if (results.moveToFirst()) {
            enabled = (results.getInt(0) > 0);
        }
        return enabled;
    }

    /**
     * Every caller here passes its shell-mode flag as mode, and true selects the same store that
     * profileIsComplete uses in shell mode.
     */
    public static SharedPreferences getProfileData(Context context, boolean mode) {
        return MyProfileTemplateProvider.getProfileData(context, mode);
    }

    public void release() {
        context = null;
        templateProvider = null;
    }

    public void reset() {
        templateProvider.reset();
    }

    public String getTemplateHtml(boolean shell_mode) {
        // Treasure hunts are never offered in shell mode, and the && short-circuit skips the table
        // query there. Lead capture follows the feature flag in both modes.
        boolean use_treasurehunts = !shell_mode && treasureHuntsEnabled(context);
        boolean use_leadcapture = SyncEngine.isFeatureEnabled(context, "leads", false);
        return templateProvider.renderTemplate(shell_mode, use_treasurehunts, use_leadcapture);
    }

    public TemplateForm getTemplateForm() {
        return templateProvider.getTemplateForm();
    }

    public String getPictureUri(boolean shell_mode) {
        return templateProvider.getProfilePicture(shell_mode);
    }

    public void clearPictureUri(boolean shell_mode) {
        templateProvider.clearProfilePicture(shell_mode);
    }

    /**
     * Copies posted form values into the store for the given mode, then marks the profile edited
     * and dirty, bumps profile_version by one (4 becomes 5), commits, logs, and uploads or syncs.
     * Names and email are always written. Other keys come from a fixed built-in list when the show
     * record has no profile_fields, and otherwise from each configured field present in the query.
     */
    public void saveProfile(Uri postUri, String profile_picture_path, boolean publish, boolean shell_mode) {
        SharedPreferences profile = getProfileData(context, shell_mode);
        SharedPreferences.Editor editor = profile.edit();
        // Each save clears any earlier acceptance of profile sharing.
        editor.putBoolean("acceptedProfileSharing", false);

        boolean should_publish = false;

        try {
            String query = postUri.toString();
            JSONObject params = TemplateForm.getQueryParams(query);
            // optString returns "" for a missing key, so absent names or email overwrite stored
            // values with empty strings.
            editor.putString("first_name", params.optString("first_name"));
            editor.putString("last_name", params.optString("last_name"));
            editor.putString("email", params.optString("email"));

            JSONObject show_record = SyncEngine.getShowRecord(context);
            // Without configured fields, a fixed set of built-in keys is written, each as "" when
            // absent from the form.
            if (show_record == null || !show_record.has("profile_fields")) {
                editor.putString("title", params.optString("title"));
                editor.putString("company", params.optString("company"));
                editor.putString("phone", params.optString("phone"));
                editor.putString("twitter_profile", params.optString("twitter_profile"));
                editor.putString("facebook_profile", params.optString("facebook_profile"));
                editor.putString("linkedin_profile", params.optString("linkedin_profile"));
            } else {
                try {
                    JSONArray profile_fields = show_record.getJSONArray("profile_fields");
                    for (int i=0; i < profile_fields.length(); i++) {
                        try {
                            JSONObject field = profile_fields.getJSONObject(i);
                            String field_name = field.getString("name");
                            if ("custom".equals(field_name)) {
                                field_name = field.getString("custom_name");
                            }
                            // Only fields present in the query are written, so a configured field
                            // missing from the post keeps its previous value.
                            if (params.has(field_name)) {
                                Object field_value = params.opt(field_name);
                                String field_type = field.getString("type");
                                // A multi-select value that is not already a String is treated as
                                // a JSONArray and flattened into one string by
                                // Units.jsonArrayToListString before storage.
                                if ("multiselect".equals(field_type) && !(field_value instanceof String)) {
                                    if (field_value == null) {
                                        field_value = null;
                                    } else {
                                        JSONArray values = (JSONArray) field_value;
                                        field_value = Units.jsonArrayToListString(values);
                                    }
                                } else {
                                    field_value = (String) field_value;
                                }
                                editor.putString(field_name, (String) field_value);
                            }
                        } catch (JSONException ex) {
                            // The per-field catch means a malformed field skips only itself, and
                            // the remaining fields are still saved.
                            ex.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Publishing is on if either the form's publish_profile flag or the publish argument
            // asks for it.
            should_publish = params.optBoolean("publish_profile", false) || publish;
            editor.putBoolean("publish_profile", should_publish);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The picture path is stored even when parsing the form failed, after getPhotoPath
        // resolves it.
        editor.putString("FM_Profile_Picture", getPhotoPath(context, profile_picture_path));
        editor.putBoolean("profile_edited", true);
        editor.putBoolean("profile_dirty", true);
        editor.putInt("profile_version", profile.getInt("profile_version", 0) + 1);

        // commit() writes synchronously, so the saved values are in place before the log entries
        // and the upload or sync below start.
        editor.commit();

        if (should_publish) {
            UserDatabase.logAction(context, "Profile Published");
        }
        UserDatabase.logAction(context, "Profile Saved");

        if (!shell_mode) {
            (new UploadUserDataTask(context, profile_picture_path, false)).execute();
        } else {
            // In shell mode, stats are synced through ShellUtils instead of starting an upload
            // task.
            ShellUtils.syncStats(context, null);
        }
    }

    /**
     * Fills the profile from a contact picked through the Intent's data URI. Returns false without
     * writing when the contact has no display name; otherwise returns true, even if the photo copy
     * fails. Email, phone, company and title overwrite stored values only when they are non-empty,
     * so blank contact fields keep the existing profile data.
     */
    public boolean importContactInfo(Intent data, boolean shell_mode) {
        boolean success = true;

        ContentResolver contentResolver = context.getContentResolver();

        ContactInfo contactInfo = ContactAbstractor.getInstance().loadContact(contentResolver, data.getData());
        if (contactInfo.getDisplayName() == null) {
            return false;
        }
        SharedPreferences profile = MyProfileRepository.getProfileData(context, shell_mode);
        SharedPreferences.Editor editor = profile.edit();

        // "Ana Maria Lopez" gives first "Ana" and last "Maria", and later words are dropped. A
        // single word sets only first_name.
        String[] nameParts = contactInfo.getDisplayName().split("\\s+"); // split on runs of whitespace

        if (nameParts.length > 0 && nameParts[0] != null) {
            editor.putString("first_name", nameParts[0]);
        }
        if (nameParts.length > 1 && nameParts[1] != null) {
            editor.putString("last_name", nameParts[1]);
        }
        if (contactInfo.getEmailAddress() != null && contactInfo.getEmailAddress().length() > 0) {
            editor.putString("email", contactInfo.getEmailAddress());
        }
        if (contactInfo.getPhoneNumber() != null && contactInfo.getPhoneNumber().length() > 0) {
            editor.putString("phone", contactInfo.getPhoneNumber());
        }
        if (contactInfo.getCompany() != null && contactInfo.getCompany().length() > 0) {
            editor.putString("company", contactInfo.getCompany());
        }
        if (contactInfo.getTitle() != null && contactInfo.getTitle().length() > 0) {
            editor.putString("title", contactInfo.getTitle());
        }

        try {
            // The contact id is the trailing number of the data URI, so a URI ending in /42 gives
            // 42; -1 skips the photo import.
            long contactId = getContactId(data);
            if (contactId > -1) {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                if (uri != null) {
                    // The MIME type picks the cache file extension, so image/jpeg gives
                    // import_image.jpg. Any earlier import file with that name is deleted and
                    // recreated empty.
                    String type = contentResolver.getType(uri);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String extension = mime.getExtensionFromMimeType(type);
                    File imageFile = new File(context.getCacheDir(), "import_image." + extension);
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    imageFile.createNewFile();
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        input = contentResolver.openInputStream(uri);
                        output = new FileOutputStream(imageFile);
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        // Copies in 1 KB chunks until read returns 0 or -1.
                        while ((bytesRead = input.read(buffer)) > 0) {
                            output.write(buffer, 0, bytesRead);
                        }
                        // The provider gets the new picture path only after the whole stream has
                        // been copied; a missing photo stream skips this line silently.
                        templateProvider.setProfilePicture(imageFile.getAbsolutePath(), shell_mode);
                    } catch (FileNotFoundException e) {
                    } finally {
                        // Both streams are closed whether or not the copy succeeded.
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the photo step is only logged, and the contact's text fields are
            // still saved below.
            e.printStackTrace();
        }

        editor.putBoolean("profile_edited", true);
        editor.putBoolean("profile_dirty", true);
        editor.putInt("profile_version", profile.getInt("profile_version", 0) + 1);

        // apply() writes asynchronously, unlike the commit() in saveProfile.
        editor.apply();

        // Unlike saveProfile, the upload starts in shell mode too, receiving the provider's
        // current picture and shell_mode as its third argument.
        new UploadUserDataTask(context, templateProvider.getProfilePicture(shell_mode), shell_mode).execute();

        return success;
    }

    /**
     * Asks the server for the profile tied to a badge number and last name. It copies that profile
     * into the store only when the response's "error" is false and the user has not yet edited the
     * profile. Any network or parse failure leaves error true, so the method writes nothing and
     * returns false.
     */
    public boolean linkBadge(String badgeNumber, String lastName, boolean shell_mode) {
        String baseURL = "https://m.app-vendor.example/" + SyncEngine.abbreviation(context) + "linkBadge";
        String deviceID = SyncEngine.getDeviceId(context);
        // The badge number and last name are URI-encoded; the device id is appended as it is.
        String urlString = baseURL + "?device_id=" + deviceID + "&badge=" + Uri.encode(badgeNumber) + "&lastName=" + Uri.encode(lastName);
        boolean error = true;
        JSONObject response_object = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Waits up to 30 seconds to connect and 60 seconds for data.
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestMethod("GET");
            c.addRequestProperty("Content-Type", "application/json");
            c.setDoInput(true);
            c.connect();

            //Read the response
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

            response_object = new JSONObject(sb.toString());
            // A response without an "error" key counts as an error.
            error = response_object.optBoolean("error", true);
        } catch (Exception e) {

        }

        SharedPreferences pref = MyProfileRepository.getProfileData(context, shell_mode);
        SharedPreferences.Editor editor = pref.edit();
        boolean profile_edited = pref.getBoolean("profile_edited", false); // user already edited their profile
        if (!error && !profile_edited) {
            try {
                // A response without a "profile" object throws here, is logged, and gives false.
                JSONObject profile = response_object.getJSONObject("profile");
                editor.putString("first_name", profile.optString("first_name", ""));
                editor.putString("last_name", profile.optString("last_name", ""));
                editor.putString("email", profile.optString("email", ""));
                if (shell_mode || !SyncEngine.getShowRecord(context).has("profile_fields")) { // Don't overwrite a custom template with built-in fields
                    editor.putString("title", profile.optString("title", ""));
                    editor.putString("company", profile.optString("company", ""));
                    editor.putString("phone", profile.optString("phone", ""));
                    editor.putString("twitter_profile", profile.optString("twitter_profile", ""));
                    editor.putString("facebook_profile", profile.optString("facebook_profile", ""));
                    editor.putString("linkedin_profile", profile.optString("linkedin_profile", ""));
                }
                // The server's version replaces the local counter instead of incrementing it, and
                // a missing version gives 1.
                editor.putInt("profile_version", profile.optInt("version", 1));
                editor.apply();

                return true;

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    private long getContactId(Intent data) {
        String dataString = data.getDataString();

        int i = dataString.length() - 1;

        while (i >= 0) {
            if (dataString.charAt(i) == '/') {
                return Long.parseLong(dataString.substring(i + 1, dataString.length()));
            }
            i--;
        }

        return -1L;
    }
}
