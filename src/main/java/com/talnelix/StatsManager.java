/*
 * Static bridge between Java and a native statistics engine. init() records that setup ran, points
 * the native side at the UI packages directory and hands it product, version and device details;
 * the remaining native methods start, end and submit sessions and events. The notify methods only
 * send in-process broadcasts that other parts of the app can listen for. clearAnalyticsID()
 * deletes the stored ID file and resets the native manager, so init() has to run again.
 */
package com.talnelix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class StatsManager {

	public static final String ACTION_ANALYTICS_EXPERIENCE_START = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START";
	public static final String ACTION_ANALYTICS_EXPERIENCE_END = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END";
	public static final String ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT";
	public static final String EXTRA_ANALYTICS_DEEP_LINK_ID = "deepLinkId";
	public static final String EXTRA_ANALYTICS_EVENT_NAME = "eventName";

	/**
	 * Set by init() and cleared by clearAnalyticsID(); it is read only through isInited().
	 */
	private static boolean mIsInited = false;

	public static void init(String product) {
		// Uses the app's package version name as the version.
		init(product, SceneGraph.getPackageVersionName());
	}

	public static boolean isInited() {
		return mIsInited;
	}

	public static void init(String product, String version) {
		mIsInited = true;
		nativeInit(SceneGraph.getUIPackagesDirectory());
		String platform = "android";
		String osVersion = Build.VERSION.RELEASE;
		// Manufacturer and model are joined with a single space.
		String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		nativeSetGlobalData(product, version, platform, osVersion, deviceModel);
	}

	public static void clearAnalyticsID(Context applicationContext) {
		mIsInited = false;
		String path = applicationContext.getFilesDir().getAbsolutePath()
				+ "/id2";
		File idFile = new File(path);
		if(idFile.delete()) {
			Log.d("ASG", "Stats: deleted analytics ID");
		} else {
			Log.d("ASG", "Stats: unable to delete analytics ID");
		}

		// The native reset is skipped until SceneGraph reports that it has initialized.
		if (SceneGraph.hasInitialized()) {
			nativeResetStatsManager();
		}
	}
	
	public static void notifyExperienceStart(String deepLinkId) {
		// Local broadcasts stay inside this app process; receivers must register with the same
		// LocalBroadcastManager.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(SceneGraph.getAppContext());
		Intent intent = new Intent(ACTION_ANALYTICS_EXPERIENCE_START);
		intent.putExtra(EXTRA_ANALYTICS_DEEP_LINK_ID, deepLinkId);
		lbm.sendBroadcast(intent);
	}

	public static void notifyExperienceEnd(String deepLinkId) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(SceneGraph.getAppContext());
		Intent intent = new Intent(ACTION_ANALYTICS_EXPERIENCE_END);
		intent.putExtra(EXTRA_ANALYTICS_DEEP_LINK_ID, deepLinkId);
		lbm.sendBroadcast(intent);
	}

	public static void notifyExperienceEvent(String deepLinkId, String eventName) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(SceneGraph.getAppContext());
		Intent intent = new Intent(ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT);
		intent.putExtra(EXTRA_ANALYTICS_DEEP_LINK_ID, deepLinkId);
		intent.putExtra(EXTRA_ANALYTICS_EVENT_NAME, eventName);
		lbm.sendBroadcast(intent);
	}
	
	public static native void appSessionStart();

	public static native void appSessionEnd();

	public static native void persistAppSession();

	public static native void submitStats();

	private native static void nativeSetGlobalData(String product,
			String version, String platform, String osVersion,
			String deviceModel);

	private native static void nativeInit(String teapotPaths);

	public native static boolean isFirstRun();

	public native static void nativeResetStatsManager();

	/**
	 * Returns a session key that postZapSessionEnd and postCustomEvent take to refer to the same
	 * session.
	 */
	public native static long postZapSessionStart(String appId, String trackerId);

	public native static void postZapSessionEnd(long sessionKey);

	public native static void postCustomEvent(long sessionKey, String eventName);

}
