/*
 * Describes one show with its metadata and answers whether it is unlocked or past its preview.
 * Those answers come from a private preferences file named Prefs, scoped per show by the
 * abbreviation with underscores changed to hyphens; for example, "ab_cd" is looked up as "ab-cd".
 * The static variants give the same answers from the show's JSON.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONObject;

public class FMShow {

    public static final String FEATURED = "featured";
    public static final String INSTALLED = "installed";
    public static final String UPCOMING = "upcoming";
    public static final String CURRENT = "current";
    public static final String PAST = "past";

    public String name;
    public String abbreviation;
    public String shortName;
    public String location;
    public String description;
    public String icon;
    public Calendar startDate;
    public Calendar endDate;
    public String group;
    public boolean featured;
    public boolean locked;
    public long size;
    public String requiredVersion;
    public String previewCode;

    public FMShow(String abbreviation, String name) {
    	this.abbreviation = abbreviation;
    	// The literal string "null", as JSON may carry it, is stored as a real null.
    	this.name = (name == null || "null".equals(name)) ? null : name;
    }
    
    /**
     * Field-by-field copy in which both shows point at the same two Calendar objects, so changing
     * one show's date object changes the other's.
     */
    public FMShow(FMShow show) {
    	this.abbreviation = show.abbreviation;
    	this.name = show.name;
    	this.shortName = show.shortName;
    	this.location = show.location;
    	this.description = show.description;
    	this.icon = show.icon;
    	this.group = show.group;
    	this.previewCode = show.previewCode;
    	this.featured = show.featured;
    	this.locked = show.locked;
    	this.startDate = show.startDate;
    	this.endDate = show.endDate;
    	this.size = show.size;
    	this.requiredVersion = show.requiredVersion;
    }

    public boolean isUnlocked(Context c) {
    	// A show that is not locked needs no stored unlock flag.
    	if (!locked) {
    		return true;
    	}
    	
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(c, "Prefs", Context.MODE_PRIVATE, abbreviation.replace("_", "-"));
        return prefs.getBoolean("unlocked", false);
    }
    
    public boolean isOutOfPreview(Context c) {
    	// Without a preview code the show has no preview, so it counts as out of preview.
    	if (previewCode == null || previewCode.length() == 0) {
    		return true;
    	}
    	
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(c, "Prefs", Context.MODE_PRIVATE, abbreviation.replace("_", "-"));
        return prefs.getBoolean("outOfPreview", false);
    }
    
    /**
     * Same rules as the instance method, with locked, in_preview and abbreviation read from the
     * JSON keys.
     */
    public static boolean isUnlocked(Context c, JSONObject show) {
    	if (!show.optBoolean("locked", false)) {
    		return true;
    	}
    	
        SharedPreferences prefs = ShellUtils.getSharedPreferences(c, "Prefs", Context.MODE_PRIVATE, show.optString("abbreviation", null).replace("_", "-"));
        return prefs.getBoolean("unlocked", false);
    }
    
    public static boolean isOutOfPreview(Context c, JSONObject show) {
    	String previewCode = show.optString("in_preview", null);
    	if (previewCode == null || previewCode.length() < 1) {
    		return true;
    	}
    	
        SharedPreferences prefs = ShellUtils.getSharedPreferences(c, "Prefs", Context.MODE_PRIVATE, show.optString("abbreviation", null).replace("_", "-"));
        return prefs.getBoolean("outOfPreview", false);
    }
}
