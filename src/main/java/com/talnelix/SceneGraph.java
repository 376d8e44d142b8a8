/*
 * Holds the application context and runs the one-time startup of the native engine. initialize
 * stores the context, loads the native libraries and installs bundled packages. prepare then
 * passes paths, locale and the camera choice to native code once, and forwards host data on every
 * call. initialize must come first, because getUIPackagesDirectory, prepare and the version
 * getters all read the stored context. The class also offers version lookups and a unique id
 * generator.
 */
package com.talnelix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class SceneGraph {
    // Files directory of the stored context; this throws a NullPointerException until initialize
    // has stored mContext.
    public static String getUIPackagesDirectory() {
        return mContext.getFilesDir().getAbsolutePath();
    }
    public static Context getAppContext() {
        return mContext;
    }

    private static Context mContext;

    private static boolean mHasInitialized = false;
    private static boolean mHasPrepared = false;

    private static String mUserAgent;

    private static native void initWithoutContext(String uiPackagesDirectory, String cachePath, String bundlePath, String locale, String lang, String application, Context context, boolean useCamera2);
    private static native void setHostAppData(String json);
    private static native boolean nativeSupportsNEON();
    private static native int nativeGetSceneGraphApiVersion();
    private static native String nativeGetSceneGraphApiCommit();

    public static boolean hasInitialized() {
        return mHasInitialized;
    }

    public static void initialize(Context appContext, String libDirectory) {
        // The flag is set before the libraries load, so later calls return at once even if the
        // first one threw.
        if (!mHasInitialized) {
            mHasInitialized = true;
            mContext = appContext;

            loadLibraries();
            installBasePackages();
        }
    }

    // True from API 23 up; prepare passes this value to native code.
    public static boolean useCamera2() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void prepare(Context appContext, String uiExtractDirectory, String hostAppData) {
        if (!mHasPrepared) {
            mHasPrepared = true;
            String uiPath = getUIPackagesDirectory();
            // One files path serves as the UI, cache and bundle directory. Locale and language are
            // lowercased with Locale.US so the case mapping does not vary by device; for example,
            // en_US gives "en_us" and "en".
            initWithoutContext(uiPath, uiPath, uiPath, appContext.getResources().getConfiguration().locale.toString().toLowerCase(Locale.US), appContext.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US), appContext.getPackageName(), appContext, useCamera2());
        }
        // This call is outside the guard, so host data is sent again on every call, not only the
        // first.
        setHostAppData(hostAppData);
    }

    public static String getPackageVersion() {
        String version = "";

        try {
            // versionCode as a decimal string, or the empty string if the package lookup fails.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            version = Integer.toString(pInfo.versionCode);
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e) {}

        return version;
    }

    public static String getPackageVersionName() {
        String version = "";

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e) {}

        return version;
    }

    // PackageManager here is this package's own class; Android's is always named in full in this
    // file. Each install has its own try, so one failure does not stop the rest. The first three
    // print the error and the last two ignore it.
    private static void installBasePackages() {
        try {
            PackageManager.installPackage(mContext, "primitives.mp3", "primitives");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            PackageManager.installPackage(mContext, "ui.mp3", "ui");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            PackageManager.installPackage(mContext, "js.mp3", "js");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            PackageManager.installPackage(mContext, "preload.mp3", "preload");
        } catch (IOException ignore) {
        }
        try {
            PackageManager.installPackage(mContext, "contentstorepreload.mp3", "contentstorepreload");
        } catch (IOException ignore) {
        }
    }

    private static void loadLibraries() {
        // c++_shared is the NDK's shared C++ runtime and is loaded before the other two; each call
        // throws UnsatisfiedLinkError if its library cannot be found.
        System.loadLibrary("c++_shared");
        System.loadLibrary("arcore_sdk_c");
        System.loadLibrary("scenegraph");
    }

    public static int getSceneGraphApiVersion() {
        return nativeGetSceneGraphApiVersion();
    }

    public static String getSceneGraphApiCommit() {
        return nativeGetSceneGraphApiCommit();
    }

    // Last id returned by generateUid; it starts at 0 and is only touched under that method's
    // class lock.
    private static long mLastUid;

    // Uptime fills the high 32 bits and wall time the low bits. The addition carries into the high
    // half, since current epoch milliseconds exceed 32 bits. A value not above the last one given
    // becomes the last one plus 1, so two calls never return the same id.
    public static synchronized long generateUid() {
        long msTime = System.currentTimeMillis();
        long nsTime = SystemClock.elapsedRealtime(); // simulate ns time with ms precision... always increasing
        long uid = (nsTime << 32) + msTime;
        if (uid <= mLastUid) {
            uid = mLastUid + 1;
        }
        mLastUid = uid;
        return uid;
    }
}
