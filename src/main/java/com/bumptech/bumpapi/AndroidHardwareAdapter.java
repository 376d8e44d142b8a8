/*
 * Gathers the platform release, the current locale and the default time-zone id, each passed
 * through StringUtil.encode.
 */
package com.bumptech.bumpapi;

import android.content.Context;
import android.os.Build;

import java.util.TimeZone;

/**
 * @hide
 * The device facts sent to the server with "hello".
 */
class AndroidHardwareAdapter {
	private final Context context;

	public AndroidHardwareAdapter(Context context) {
		this.context = context;
	}

	public String getBuildVersion() {
		// A release of "10" becomes "android-10" before it is encoded.
		return StringUtil.encode("android-" + Build.VERSION.RELEASE);
	}

	public String getLocale() {
		return StringUtil.encode(context.getResources().getConfiguration().locale.toString());
	}

	public String getTimeZone() {
		return StringUtil.encode(TimeZone.getDefault().getID());
	}
}
