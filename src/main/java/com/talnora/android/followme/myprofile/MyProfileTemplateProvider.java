/*
 * Builds the HTML for the profile edit screen from the "my_profile" template, filling it with
 * values saved in profile SharedPreferences and with form controls from TemplateForm.
 * renderTemplate is the entry point: it lazily creates the Template and TemplateForm, then
 * populate assigns show-level values and picks a field layout. The layout is the show record's
 * custom field list when it has one and a fixed default set otherwise; after that, "main" is
 * parsed and output. The template, form, picture URI and privacyTypes are kept between calls until
 * reset clears them, so reset must run before rendering again with changed data.
 */
package com.talnora.android.followme.myprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Utils.Links;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileTemplateProvider {

    /**
     * Caption context passed to FMTemplateTheme when the template is loaded.
     */
    public static final String CAPTION_CONTEXT = "MyProfile";
    public static final String CUSTOM_FIELDS_KEY = "profile_fields";
    /**
     * Visibility markers written into field markup and the legend as attribute text, one per
     * privacy level.
     */
    public static final String FIELD_PUBLIC = "key-public";
    public static final String FIELD_FRIENDS = "key-friends";
    public static final String FIELD_PRIVATE = "key-private";
    public static final String PUBLISH_PROFILE = "publish_profile";
    public static final String PROFILE_EXITED = "profileExited";
    public static final String PROFILE_SAVE_PROMPT_DISPLAYED = "profile_save_prompt_displayed";

    public static final String PROFILE_PICTURE = "FM_Profile_Picture";

    public static final int PROFILE_PIC_MAX_SIZE = 300;

    /**
     * Keys used both as preference keys in the profile data and as form field names.
     */
    public static final String FNAME = "first_name";
    public static final String LNAME = "last_name";
    public static final String COMPANY = "company";
    public static final String JOBTITLE = "title";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String TWITTER = "twitter_profile";
    public static final String FACEBOOK = "facebook_profile";
    public static final String LINKEDIN = "linkedin_profile";
    public static final String STATUS = "status";
    public static final String STATUS_DATE = "status_date";
    public static final String VERSION = "profile_version";
    public static final String BADGE_ID = "BadgeId";
    public static final String PROFILE_DIRTY = "profile_dirty";
    public static final String PROFILE_EDITED = "profile_edited";

    /**
     * Created lazily from tpl by getTemplateForm and dropped by reset.
     */
    private TemplateForm templateForm;
    Template tpl;
    Context context;
    /**
     * Distinct visibility markers seen while building custom fields; rebuilt on each
     * loadCustomFields call and read by createIconLegend.
     */
    private List<String> privacyTypes;

    /**
     * Cached display path for the profile picture, as returned by getPhotoPath; null means it has
     * not been read yet or no picture is stored.
     */
    String profilePictureUri = null;

    public MyProfileTemplateProvider(Context ctx) {
        this.context = ctx;
    }

    /**
     * The shared profile lives in shell-level preferences ("FM_Shared_Profile"); the normal
     * profile lives in "FM_Profile".
     */
    public static SharedPreferences getProfileData(Context ctx, boolean isSharedProfile) {
        return isSharedProfile ? ShellUtils.getShellSharedPreferences(ctx, "FM_Shared_Profile", Context.MODE_PRIVATE):ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
    }

    public static String getPhotoPath(Context context, String uriString) {
        if(uriString == null) {
            return null;
        }
        try {
            Uri uri = Uri.parse(uriString);
            if("content".equals(uri.getScheme())) {
                uriString = Links.getRealPathFromURI(context, uri);
                if(uriString==null) {
                    return null;
                }
                Uri newUri = Uri.parse(uriString);
                if(uri.getPath().equals(uriString)) {
                    return null;
                }
                uri = newUri;
            }
            String scheme = uri.getScheme();
            if(scheme == null || (!"file".equals(scheme) && !scheme.startsWith("http"))) {
                uriString = "file://" + uriString;
            }
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return uriString;
    }

    /**
     * Returns a new list on each call, holding the nine built-in field names in a fixed order.
     */
    public static List<String> getStaticFieldNames() {
        List<String> staticVals = new ArrayList<String>();
        staticVals.add(MyProfileTemplateProvider.FNAME);
        staticVals.add(MyProfileTemplateProvider.LNAME);
        staticVals.add(MyProfileTemplateProvider.EMAIL);
        staticVals.add(MyProfileTemplateProvider.JOBTITLE);
        staticVals.add(MyProfileTemplateProvider.COMPANY);
        staticVals.add(MyProfileTemplateProvider.PHONE);
        staticVals.add(MyProfileTemplateProvider.TWITTER);
        staticVals.add(MyProfileTemplateProvider.FACEBOOK);
        staticVals.add(MyProfileTemplateProvider.LINKEDIN);
        return staticVals;
    }

    /**
     * Forces the next getTemplate, getTemplateForm and getProfilePicture calls to reload from
     * theme and preferences.
     */
    public void reset() {
        tpl = null;
        templateForm = null;
        profilePictureUri = null;
    }

    public Template getTemplate() {
        if(tpl == null) {
            tpl = FMTemplateTheme.getTemplate(context, CAPTION_CONTEXT, "my_profile", null);
        }
        return tpl;
    }

    /**
     * Makes sure tpl exists before the form is built on it, so this can be called before
     * getTemplate.
     */
    public TemplateForm getTemplateForm() {
        if(templateForm == null) {
            if(tpl == null) {
                tpl = FMTemplateTheme.getTemplate(context, CAPTION_CONTEXT, "my_profile", null);
            }
            templateForm = new TemplateForm(context, tpl);
        }
        return templateForm;
    }

    /**
     * Reads the stored picture once and caches the resolved path. Later calls return the cache,
     * whatever isSharedProfile is, until reset, setProfilePicture or clearProfilePicture. An empty
     * stored value yields null without caching. The literal string "null" is deleted from
     * preferences, so the next call finds nothing.
     */
    public String getProfilePicture(boolean isSharedProfile) {
        if(profilePictureUri == null) {
            SharedPreferences profileData = getProfileData(context, isSharedProfile);
            String profilePictureUriStr = profileData.getString(PROFILE_PICTURE, null);
            if(profilePictureUriStr!=null && profilePictureUriStr.length()>0) {
                if(profilePictureUriStr.equals("null")) {
                    profileData.edit().remove(PROFILE_PICTURE).apply();
                } else {
                    Uri uri = Uri.parse(profilePictureUriStr);
                    profilePictureUri = getPhotoPath(context, uri.toString());
                }
            }
        }
        return profilePictureUri;
    }

    /**
     * Stores the raw URI string, but caches the resolved path from getPhotoPath.
     */
    public void setProfilePicture(String profilePictureUri, boolean isSharedProfile) {
        SharedPreferences profileData = MyProfileRepository.getProfileData(context, isSharedProfile);
        profileData.edit().putString(PROFILE_PICTURE, profilePictureUri).apply();
        this.profilePictureUri = getPhotoPath(context, profilePictureUri);
    }

    public void clearProfilePicture(boolean isSharedProfile) {
        this.profilePictureUri = null;
        MyProfileRepository.getProfileData(context, isSharedProfile).edit().remove(PROFILE_PICTURE).apply();
    }

    /**
     * Both lazy getters run first because populate and the parse below dereference tpl and
     * templateForm directly.
     */
    public String renderTemplate(boolean isSharedProfile, boolean useTreasureHunts, boolean useLeadCapture) {

        getTemplate();
        getTemplateForm();

        populate(isSharedProfile, useTreasureHunts, useLeadCapture);

        tpl.parse("main");

        return tpl.out();
    }

    /**
     * Creates form controls in this order: publish toggle, profile fields, badge link button,
     * submit button.
     */
    private void populate(boolean isSharedProfile, boolean useTreasureHunts, boolean useLeadCapture) {
        SharedPreferences profileData = MyProfileRepository.getProfileData(context, isSharedProfile);
        String scheme = SyncEngine.urlscheme(context);

        // The show abbreviation takes precedence over the slug, and each is paired with a
        // different locale source. If neither exists, SHOWABBREV and LANGUAGE stay unassigned.
        if (SyncEngine.abbreviation(context) != null) {
            tpl.assign("SHOWABBREV", SyncEngine.abbreviation(context));
            tpl.assign("LANGUAGE", SyncEngine.getLocale(context));
        } else if (SyncEngine.slug(context) != null) {
            tpl.assign("SHOWABBREV", SyncEngine.slug(context));
            tpl.assign("LANGUAGE", ShellUtils.getLocale(context));
        }

        tpl.assign("URLSUBMIT", scheme + "://submitForm");
        tpl.assign("PHOTOUPLOADURL", SyncEngine.urlscheme(context) + "://uploadPhoto");

        tpl.assign("FORMATTR", "novalidate");

        String profilePictureUri = getProfilePicture(isSharedProfile);
        if (profilePictureUri != null) {
            // '#' is encoded as "%23" so that a file path containing it is not cut off as a URL
            // fragment.
            tpl.assign("PHOTOTHUMB", MyProfileRepository.getPhotoPath(context, profilePictureUri).replaceAll("#", Uri.encode("#")));
        } else {
            // With no picture, EMPTY is assigned instead of PHOTOTHUMB.
            tpl.assign("EMPTY", "empty");
        }

        // The publish toggle appears only for the normal profile, and only when the feature flag
        // is on; its state comes from the saved PUBLISH_PROFILE boolean.
        if (!isSharedProfile && SyncEngine.isFeatureEnabled(context, "friendsAllowPublish", false)) {
            templateForm.createToggle(PUBLISH_PROFILE,
                    SyncEngine.localizeString(context, "myProfilePublishExplanation", "Tap here to publish your profile to the networking list to engage with other users of the app"),
                    null, null,
                    profileData.getBoolean(PUBLISH_PROFILE, false), false);
        }

        loadFields(isSharedProfile,false, useTreasureHunts, useLeadCapture);

        if (!isSharedProfile && SyncEngine.isFeatureEnabled(context, "leadsAllowBadgeLink", false)) {
            templateForm.createButton(SyncEngine.localizeString(context, "Link Badge"), scheme+"://linkBadge");
        }

        templateForm.createSubmitButton(SyncEngine.localizeString(context, "Save", "Save"));
        tpl.assign("PRIVACYPOLICYURL", SyncEngine.urlscheme(context) + "://privacyPolicy");

    }

    //Load either the show's custom fields or the default fields
    private void loadFields(boolean isSharedProfile, boolean isImportedContact, boolean useTreasureHunts, boolean useLeadCapture) {
        JSONArray optionalFields;

        // Custom fields are used only when the show record exists and carries the profile_fields
        // key; otherwise the fixed default set is built.
        JSONObject showRecord = SyncEngine.getShowRecord(context);
        if (showRecord == null || !showRecord.has(CUSTOM_FIELDS_KEY)) {
            loadDefaultFields(isImportedContact, isSharedProfile,  useTreasureHunts, useLeadCapture);
        } else {
            optionalFields = getOptionalFields();
            boolean useKeys = getUsePrivacyKeys(isImportedContact, optionalFields);
            loadCustomFields(optionalFields, isImportedContact, isSharedProfile, useKeys, useTreasureHunts, useLeadCapture);
        }
    }

    /**
     * Returns null when the show record is missing or profile_fields is not a JSON array, because
     * the JSONException is caught.
     */
    private JSONArray getOptionalFields() {
        JSONArray ret = null;
        try {
            JSONObject showRecord = SyncEngine.getShowRecord(context);
            if (showRecord != null) {
                ret = showRecord.getJSONArray(MyProfileTemplateProvider.CUSTOM_FIELDS_KEY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Privacy keys are used only if the fields' visibilities differ. Each visibility is compared
     * case-insensitively with the first field's, and the loop stops at the first mismatch. For
     * example, public, PUBLIC, friends-only gives true at index 2, while a single field gives
     * false. Imported contacts always get false.
     */
    private boolean getUsePrivacyKeys(boolean isImportedContact, JSONArray optionalFields) {
        boolean ret = false;

        if (!isImportedContact) {

            //if not all the same visibilities, use privacy keys
            String origVis = optionalFields.optJSONObject(0).optString("visibility", null);
            for (int i = 1; i < optionalFields.length(); i++) {
                try {
                    if (!origVis.equalsIgnoreCase(optionalFields.getJSONObject(i).optString("visibility", ""))) {
                        ret = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    private void loadCustomFields(JSONArray optionalFields, boolean isImportedContact, boolean isSharedProfile, boolean useKeys, boolean useTreasureHunts, boolean useLeadCapture) {
        // Reset here so the legend reflects only the fields built in this pass.
        privacyTypes = new ArrayList<String>();

        SharedPreferences pref = MyProfileRepository.getProfileData(context, isSharedProfile);

        for (int i = 0; i < optionalFields.length(); i++) {
            try {
                JSONObject o = optionalFields.getJSONObject(i);

                boolean required = o.optBoolean("required", false);
                String type = o.optString("type", "");
                String caption = SyncEngine.localizeString(context, o.optString("caption", ""));
                String name = o.optString("name", "");

				/* Custom fields are stored with 'custom' as the name.
				 * The real name is stored in a member called 'custom_name'
				 */
                if("custom".equals(name)) {
                    name = o.optString("custom_name");
                }

                // Email and social profile fields turn capitalization off; every other field turns
                // it on.
                String autocapitalize = "autocaptialize=";
                if (name.equals("email") || name.equals(MyProfileTemplateProvider.TWITTER) || name.equals(MyProfileTemplateProvider.FACEBOOK) || name.equals(MyProfileTemplateProvider.LINKEDIN)) {
                    autocapitalize += "\"off\" ";
                } else {
                    autocapitalize += "\"on\" ";
                }

                // When treasure hunts are used but lead capture is not, email is still forced to be required.
                if(useTreasureHunts && !useLeadCapture && name.equals(EMAIL)) {
                    required = true;
                }

                // For an imported contact no controls are created. Values are pushed into existing
                // fields by name. Multiselect values are stored comma-joined and split back into
                // an array.
                if(isImportedContact) {
                    if("singleline".equals(type) || "multiline".equals(type)) {
                        templateForm.setTextFieldByName(name, pref.getString(name, ""));
                    } else if("singleselect".equals(type)) {
                        templateForm.setSingleselectByName(name, pref.getString(name, ""));
                    } else if("multiselect".equals(type)) {
                        templateForm.setMultiselectByName(name, pref.getString(name, "").split(","));
                    } else if("toggle".equals(type)) {
                        templateForm.setToggleByName(name, Boolean.valueOf(pref.getString(name, "false")));
                    }
                    continue;
                }

                String keyAttr = "";

                // An explicit visibility maps "public" and "friends-only" to their markers, and
                // any other value maps to private. Without one, the default depends on the name:
                // names are public; contact and social fields are friends-only; all others are
                // private.
                if (useKeys) {
                    String visibility = o.optString("visibility", null);
                    if(visibility != null) {
                        if("public".equals(o.optString("visibility", null))) {
                            visibility = FIELD_PUBLIC;
                        } else if("friends-only".equals(o.optString("visibility", null))) {
                            visibility = FIELD_FRIENDS;
                        } else {
                            visibility = FIELD_PRIVATE;
                        }
                    } else if (name.equals(FNAME) || name.equals(LNAME)) {
                        visibility = FIELD_PUBLIC;
                    } else if (name.equals(EMAIL) || name.equals(PHONE) || name.equals(JOBTITLE) || name.equals(COMPANY) || name.equals(LINKEDIN) || name.equals(FACEBOOK) || name.equals(TWITTER)) {
                        visibility = FIELD_FRIENDS;
                    } else {
                        visibility = FIELD_PRIVATE;
                    }

                    if (!privacyTypes.contains(visibility)) {
                        privacyTypes.add(visibility);
                    }

                    keyAttr = visibility + " ";
                }

                if (name.equals(EMAIL) && useLeadCapture) {
                    required = true;
                }

                // A "locked" field is not added to the form. It fills fixed template slots through
                // createStaticField, and first name, last name and email also get their visibility
                // attribute slot.
                if (o.has("locked")) {
                    String eattr = "";

                    if (name.equals("first_name")) {
                        tpl.assign("FIRSTNAMEKEYATTR", keyAttr);
                    } else if (name.equals("last_name")) {
                        tpl.assign("LASTNAMEKEYATTR", keyAttr);
                    } else if (name.equals("email")) {
                        tpl.assign("EMAILKEYATTR", keyAttr);
                    }

                    autocapitalize += eattr;
                    createStaticField(name, caption, pref.getString(name, ""), autocapitalize, required);
                } else if ("singleline".equals(type)) {
                    autocapitalize += "";
                    // Only "default" is rewritten to "text", and any other value passes through. A
                    // missing keyboard_type yields "" because the second optString has no
                    // fallback.
                    String keyboardType = o.optString("keyboard_type", "text").equals("default") ? "text" : o.optString("keyboard_type");
                    templateForm.createSingleline(name, keyboardType, caption, pref.getString(name, ""), autocapitalize, keyAttr, required);
                } else if ("multiline".equals(type)) {
                    templateForm.createMultiline(name, caption, pref.getString(name, ""), "", keyAttr, required);
                } else if ("singleselect".equals(type)) {
                    // Select fields need an "options" array; without it getJSONArray throws and
                    // the field is skipped by the catch below.
                    templateForm.createSingleSelect(o.getJSONArray("options"), name, caption, pref.getString(name, ""), "", keyAttr, required);
                } else if ("multiselect".equals(type)) {
                    templateForm.createMultiSelect(o.getJSONArray("options"), name, caption, "", keyAttr, pref.getString(name, "").split(","), required);
                } else if ("toggle".equals(type)) {
                    templateForm.createToggle(name, caption, "", keyAttr, Boolean.valueOf(pref.getString(name, "false")), false);
                } else if ("separator".equals(type)) {
                    templateForm.createSeparator(caption, null);
                }

            } catch (JSONException e) {
            }
        }

        // The legend appears only when fields carry privacy markers.
        if (!isImportedContact && useKeys) {
            createIconLegend();
        }
    }

    /**
     * For a new profile, name and email are required. They fill fixed template slots, while the
     * other six fields become form controls. Phone becomes required when treasure hunts or lead
     * capture are on.
     */
    private void loadDefaultFields(boolean isImportedContact, boolean isSharedProfile, boolean useTreasureHunts, boolean useLeadCapture) {
        SharedPreferences pref = MyProfileRepository.getProfileData(context, isSharedProfile);
        if (!isImportedContact) {
            createStaticField(FNAME, SyncEngine.localizeString(context, "First Name"), pref.getString(FNAME, ""), "autocaptialize=\"on\" ", true);
            createStaticField(LNAME, SyncEngine.localizeString(context, "Last Name"), pref.getString(LNAME, ""), "autocaptialize=\"on\" ", true);
            createStaticField(EMAIL, SyncEngine.localizeString(context, "Email"), pref.getString(EMAIL, ""), true);
            templateForm.createSingleline(MyProfileTemplateProvider.JOBTITLE, "default", SyncEngine.localizeString(context, "Title"), pref.getString(MyProfileTemplateProvider.JOBTITLE, ""), "autocaptialize=\"on\"", null, false);
            templateForm.createSingleline(MyProfileTemplateProvider.COMPANY, "default", SyncEngine.localizeString(context, "Company"), pref.getString(MyProfileTemplateProvider.COMPANY, ""), "autocaptialize=\"on\"", null, false);
            templateForm.createSingleline(MyProfileTemplateProvider.PHONE, "tel", SyncEngine.localizeString(context, "Phone"), pref.getString(MyProfileTemplateProvider.PHONE, ""), "autocaptialize=\"on\"", null, useTreasureHunts || useLeadCapture);
            templateForm.createSingleline(MyProfileTemplateProvider.TWITTER, "default", SyncEngine.localizeString(context, "Twitter"), pref.getString(MyProfileTemplateProvider.TWITTER, ""), false);
            templateForm.createSingleline(MyProfileTemplateProvider.FACEBOOK, "default", SyncEngine.localizeString(context, "Facebook"), pref.getString(MyProfileTemplateProvider.FACEBOOK, ""), false);
            templateForm.createSingleline(MyProfileTemplateProvider.LINKEDIN, "default", SyncEngine.localizeString(context, "LinkedIn"), pref.getString(MyProfileTemplateProvider.LINKEDIN, ""), false);
        } else {
            templateForm.setTextFieldByName(FNAME, pref.getString(FNAME, ""));
            templateForm.setTextFieldByName(LNAME, pref.getString(LNAME, ""));
            templateForm.setTextFieldByName(EMAIL, pref.getString(EMAIL, ""));
            templateForm.setTextFieldByName(MyProfileTemplateProvider.JOBTITLE, pref.getString(MyProfileTemplateProvider.JOBTITLE, ""));
            templateForm.setTextFieldByName(MyProfileTemplateProvider.COMPANY, pref.getString(MyProfileTemplateProvider.COMPANY, ""));
            templateForm.setTextFieldByName(MyProfileTemplateProvider.PHONE, pref.getString(MyProfileTemplateProvider.PHONE, ""));
            templateForm.setTextFieldByName(MyProfileTemplateProvider.TWITTER, pref.getString(MyProfileTemplateProvider.TWITTER, ""));
        }
    }

    /**
     * Template blocks are parsed from the innermost out (header, keys, item, legend, main.item),
     * so each nested block is complete before its parent is parsed. Keys appear in the order
     * public, friends, private, and only those present in privacyTypes are shown.
     */
    private void createIconLegend() {
        tpl.assign("LEGENDHEADER", SyncEngine.localizeString(context, "Legend"));
        tpl.parse("main.item.legend.item.header");

        if (privacyTypes.contains(FIELD_PUBLIC)) {
            tpl.assign("KEYTEXT", SyncEngine.localizeString(context, "Public"));
            tpl.assign("KEYATTR", FIELD_PUBLIC);
            tpl.parse("main.item.legend.item.key");
        }

        if (privacyTypes.contains(FIELD_FRIENDS)) {
            tpl.assign("KEYTEXT", SyncEngine.localizeString(context, "%%Friends%% Only"));
            tpl.assign("KEYATTR", FIELD_FRIENDS);
            tpl.parse("main.item.legend.item.key");
        }

        if (privacyTypes.contains(FIELD_PRIVATE)) {
            tpl.assign("KEYTEXT", SyncEngine.localizeString(context, "Private"));
            tpl.assign("KEYATTR", FIELD_PRIVATE);
            tpl.parse("main.item.legend.item.key");
        }

        tpl.parse("main.item.legend.item");
        tpl.parse("main.item.legend");
        tpl.parse("main.item");
    }

    private void createStaticField(String key, String caption, String val, boolean required) {
        createStaticField(key, caption, val, null, required);
    }

    /**
     * Derives slot names from the key: "first_name" becomes "FIRSTNAME", giving
     * FIRSTNAMEPLACEHOLDER, FIRSTNAME and FIRSTNAMEREQUIRED. ATTR is a single shared slot, so each
     * call overwrites it and a null eattr becomes "".
     */
    private void createStaticField(String key, String caption, String val, String eattr, boolean required) {
        String templateKey = key.replaceAll("_", "").toUpperCase();
        //if required get a label of "Caption (Required)"
        String placeholder = getLabel(caption, required);
        tpl.assign(templateKey + "PLACEHOLDER", placeholder);
        tpl.assign(templateKey, val);

        tpl.assign(templateKey + "REQUIRED", Boolean.toString(required));
        tpl.assign("ATTR", eattr == null ? "" : eattr);

    }

    /**
     * A required caption such as "Email" becomes "Email (Required)", with the suffix word
     * localized.
     */
    private String getLabel(String caption, boolean isRequired) {
        return isRequired ? caption + " " + "(" + SyncEngine.localizeString(context, "Required") + ")" : caption;
    }

}
