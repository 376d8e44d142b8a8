package com.velvaro;

import android.content.Context;
import android.os.Build;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.talnelix.PackageManager;
import com.talnelix.SceneGraph;
import com.talnelix.StatsManager;

import java.io.IOException;

/**
 * Class which helps you integrate Velvaro into your Android app.
 */
public class VelvaroEmbed {

    /***
     * Broadcast carrying a custom analytics event of an experience.
     */
    public final static String ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT";
    /***
     * Broadcast sent when an experience has ended.
     */
    public final static String ACTION_ANALYTICS_EXPERIENCE_END = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END";
    /***
     * Broadcast sent when an experience has started.
     */
    public final static String ACTION_ANALYTICS_EXPERIENCE_START = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START";
    /***
     * Broadcast sent when a package has been loaded.
     */
    public final static String ACTION_PACKAGE_LOADED = "com.talnelix.AndroidSceneGraph.PACKAGE_LOAD";
    /***
     * Broadcast sent when no package was found.
     */
    public final static String ACTION_NO_PACKAGE = "com.talnelix.AndroidSceneGraph.NO_PACKAGE";
    /**
     * Host message action, carrying the extra EXTRA_HOST_MESSAGE.
     */
    public final static String ACTION_HOST_MESSAGE = "com.talnelix.AndroidSceneGraph.HOST_MESSAGE";

    /**
     * Intent extra keys read by the activity from getZapcodeClassForIntent(); the strings must
     * stay as they are, since host apps put them by value.
     */
    public final static String EXTRA_BAR_COLOR = "barcolor";
    public final static String EXTRA_SHOW_FULL_SCREEN = "showfullscreen";
    public final static String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";
    public final static String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton";
    public final static String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";
    public final static String EXTRA_HOST_APP_DATA = "hostappdata";
    /**
     * Key carried by ACTION_HOST_MESSAGE broadcasts.
     */
    public final static String EXTRA_HOST_MESSAGE = "message";
    /**
     * Keys carried by the analytics broadcasts declared above.
     */
    public final static String EXTRA_ANALYTICS_DEEP_LINK_ID = "deepLinkId";
    public final static String EXTRA_ANALYTICS_EVENT_NAME = "eventName";
    /**
     * Keys carried by the ACTION_PACKAGE_LOADED broadcast, matching the deepLink and metadataUrl
     * passed to preloadContent.
     */
    public final static String EXTRA_PACKAGE_LOADED_DEEP_LINK = "deepLink";
    public final static String EXTRA_PACKAGE_LOADED_METADATA_URL = "metadataUrl";
    /**
     * Extra holding a deep link to launch directly.
     */
    public final static String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";

    /**
     * Keys whose values are matched as strings elsewhere; renaming them breaks that lookup.
     */
    public final static String PRELOAD_KEY = "preloadkey";
    public final static String CONTENT_KEY = "contentkey";

    /**
     * Checks to see if the device is compatible with Velvaro.
     * <p/>
     * Returns true if the device runs API level 8 or later, is not one of the known incompatible
     * models and has a camera.
     *
     * @param  context Your Activity's Context
     * @return true if the requirements are met, false if not.
     */
    public static boolean isCompatible(Context context) {
        return isCompatibleImpl(context, false);
    }

    /**
     * Equivalent to {@link #isCompatible(Context)}, intended for more demanding Zcodes.
     *
     * @param  context Your Activity's Context
     * @return true if the requirements are met, false if not.
     */
    public static boolean isCompatibleHighEnd(Context context) {
        return isCompatibleImpl(context, true);
    }

    /**
     * The high-end flag is accepted but no check here reads it, so both public entry points
     * currently give the same answer.
     */
    private static boolean isCompatibleImpl(Context context, boolean isHighEndMode) {


        // SDK 8 is the lowest level accepted; every earlier platform is turned away before any
        // model or camera check runs.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return false;
        }

        // HTC Hero variants
        if (Build.MODEL.equalsIgnoreCase("Hero")|| Build.MODEL.equalsIgnoreCase("HERO200")
                || Build.MODEL.equalsIgnoreCase("Hero CDMA")  || Build.MODEL.equalsIgnoreCase("HTC Hero")){
            return false;
        }
        // Unlike the other model checks this one is case-sensitive, so only the exact string "HTC
        // Wildfire" is rejected here.
        if (Build.MODEL.equals("HTC Wildfire")) {
            return false;
        }
        // earlier devices we know won't cope
        if (
            Build.MODEL.equalsIgnoreCase("HTC Magic") || Build.MODEL.equalsIgnoreCase("Tmobile Mytouch 3g") ||
            Build.MODEL.equalsIgnoreCase("CLIQ") || Build.MODEL.equalsIgnoreCase("MB200") || Build.MODEL.equalsIgnoreCase("MB300") ||
            Build.MODEL.equalsIgnoreCase("Galaxy") || Build.MODEL.equalsIgnoreCase("I7500")
           ) {
               return false;
        }

        // Only a device reporting the camera feature passes; a device without one is never
        // compatible, whatever its model or SDK level.
        if (!context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            return false;
        }
        // Always true at this point, since the first check already returned for SDK levels below
        // 8; the final false is never reached.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return true;
        }
        return false;
    }

    /**
     * Call this to get the class which should take input from an Intent to open up the Velvaro Zcode
     * browser
     * <p/>
     * e.g.
     * <pre>
     * class MainActivity extends Activity {
     *      onCreate(Varieties) {
     *          if (VelvaroEmbed.isCompatibleHighEnd(this)) {
     *              Intent i = new Intent(this, VelvaroEmbed.getZapcodeClassForIntent());
     *
     *              startActivity(i);
     *          } else {
     *              //etc
     *          }
     *      }
     * }
     * </pre>
     *
     * @return A Class which you should set in your Intent constructor, instead of using the Java
     * class manually.
     */
    public static Class<?> getZapcodeClassForIntent() {
        // Hosts get the activity class through this method so the concrete class can change
        // without touching their code.
        return SceneGraphActivity.class;
    }

    /**
     * Initialises the SceneGraph and installs the package for the given Zcode ahead of time.
     * Installation errors are printed and otherwise ignored.
     *
     * @param context A Context
     * @param deepLink The deeplink of the zcode you are loading
     * @param metadataUrl The metadata url of the zcode you are loading
     * @param cacheOffset passed on to the {@link PackageManager}
    **/
    public static void preloadContent(Context context, String deepLink, String metadataUrl, int cacheOffset) {
        // The SceneGraph must be initialised before the package install, which runs against it;
        // "VelvaroEmbed" is passed through as given.
        SceneGraph.initialize(context, "VelvaroEmbed");
        try {
            // Runs on the calling thread and may fetch from the metadata URL, so a caller on the
            // main thread may block until it returns.
            PackageManager.installPackage(context, deepLink, metadataUrl, cacheOffset);
        } catch (IOException e) {
            // A failed install is only printed; the caller gets no signal and the content will
            // simply not be preloaded.
            e.printStackTrace();
        }
    }

    /**
     * Clears the application-wide analytics identifier held by the {@link StatsManager}.
     * @param context ApplicationContext
     */
    public static void clearAnalyticsID(Context context) {
        // Delegates to the StatsManager, which holds the identifier for the whole application.
        StatsManager.clearAnalyticsID(context);
    }

}
