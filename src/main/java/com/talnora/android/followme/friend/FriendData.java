/*
 * Builds a friend record from a server JSON object, copying each optional text field only when it
 * has content, so absent values stay null. The name joins first_name and last_name, status can
 * gain a relative-time suffix, and the two schedule flags come from the JSON and from the caller.
 */
package com.talnora.android.followme.friend;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Represents a friend.
 *
 */
public class FriendData {

    public String serverId;
    public String name;
    public String phone;
    public String email;
    public String title;
    public String company;
    public JSONObject data;
    public String twitterProfile;
    public String facebookProfile;
    public String linkedInProfile;
    public String status;
    public boolean shareSchedule;
    public boolean canViewSchedule;
    public String pictureUrl;
    
    
    /**
     * data must be non-null, and the object is kept so that uncopied keys stay reachable.
     */
    public FriendData(String serverId, JSONObject data, boolean shareSchedule) {
        this.serverId = serverId;
        this.data = data;
    
        // Missing parts become empty, so first_name Ann with no last_name gives "Ann " with a
        // trailing space.
        this.name = data.optString("first_name") + " " + data.optString("last_name");
        
        // isNull is true for a missing key or a JSON null, and the length check skips empty
        // strings.
        if (!data.isNull("email") && data.optString("email").length() > 0) {
            this.email = data.optString("email");
        }
        if (!data.isNull("phone") && data.optString("phone").length() > 0) {
            this.phone = data.optString("phone");
        }
        // Without an isNull check, title and company instead reject the text "null", which
        // optString returns for a JSON null.
        if (data.optString("title").length() > 0 && !"null".equals(data.optString("title"))) {
            this.title = data.optString("title");
        }
        if (data.optString("company").length() > 0) {
            if (!"null".equals(data.optString("company"))) {
                this.company = data.optString("company");
            }
        }
        if (!data.isNull("twitter_profile") && data.optString("twitter_profile").length() > 0) {
            this.twitterProfile = data.optString("twitter_profile");
        }
        if (!data.isNull("facebook_profile") && data.optString("facebook_profile").length() > 0) {
            this.facebookProfile = data.optString("facebook_profile");
        }
        if (!data.isNull("linkedin_profile") && data.optString("linkedin_profile").length() > 0) {
            this.linkedInProfile = data.optString("linkedin_profile");
        }
        if (!data.isNull("status") && data.optString("status").length() > 0) {
            this.status = data.optString("status");
            
            if (data.optString("status_date").length() > 0) {
                try {
                    // For example, a status of Busy with a date one hour old becomes "Busy (1 hour
                    // ago)"; if parsing fails, the bare status is kept.
                    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
                    Date statusDate = dateParser.parse(data.optString("status_date"));
                    this.status += " (" + DateUtils.getRelativeTimeSpanString(statusDate.getTime()) + ")";
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
        // canViewSchedule comes from the JSON and defaults to false, while shareSchedule comes
        // from the caller.
        this.canViewSchedule = data.optBoolean("sharing_schedule", false);
        this.shareSchedule = shareSchedule;
        // Any non-null value is kept here, including an empty string.
        if (!data.isNull("profile_image_url")) {
            this.pictureUrl = data.optString("profile_image_url");
        }
    }
}
