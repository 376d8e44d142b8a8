/*
 * Launches the scene graph fragment inside a splash-covered layout, configured from the launching
 * intent. onCreate picks which module to load and packs the bar color, the button visibility flags
 * and the host data into an argument bundle. onPostResume then attaches one SceneGraph fragment
 * carrying those arguments and that module. Once the fragment reports through onUILoaded that its
 * interface is ready, the splash is hidden shortly after.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talnelix.module.Module;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

public class SceneGraphActivity extends FragmentActivity implements SceneGraph.OnUILoaded
{
	public static final String EXTRA_PACKAGE_NAME = "packagename";
	public static final String EXTRA_PACKAGES_DIRECTORY = "packagesdirectory";
	public static final String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";
	
	public static final String EXTRA_BAR_COLOR = "barcolor";
	public static final String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";
	public static final String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton";
	public static final String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";
	public static final String EXTRA_SHOW_FULL_SCREEN = "showfullscreen";
    public static final String EXTRA_HOST_APP_DATA = "hostappdata";
	
	private int mFragmentContainerId = 0;
	private int mSplashContainerId = 0;
	private boolean mInited = false;
	
	private Bundle mArgs = null;
	
	private Module mModule = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// A saved state means the fragment manager restores the previously attached fragment, so
		// this flag stops onPostResume from adding a second one.
		mInited = savedInstanceState != null;
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final String packageName = getPackageName();
		final Resources res = getResources();
		
		setContentView(res.getIdentifier("eractivity", "layout", packageName));
		
		mFragmentContainerId = res.getIdentifier("erFragmentContainer", "id", packageName);
		mSplashContainerId = res.getIdentifier("erSplashContainer", "id", packageName);
		
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		int barColor = Color.rgb(181, 25, 2);
		
		boolean showHistoryButton = true;
		boolean showFavoriteButton = true;
		boolean showRescanButton = true;
		
        String hostAppData = "";
		
		// No extras, or neither key present, gives an empty ExternalLink Zapcode. A package name
		// wins over a deep link and builds a Standard module from the name and directory.
		// Otherwise the deep link URL goes into the Zapcode.
		if(extras == null)
        {
            mModule = new Zapcode("", Module.LaunchMethod.ExternalLink);
        }
		else
		{
			if(extras.containsKey(EXTRA_PACKAGE_NAME))
			{
				final String name = extras.getString(EXTRA_PACKAGE_NAME);
				final String directory = extras.getString(EXTRA_PACKAGES_DIRECTORY);
				mModule = new Standard(name, directory);
			} else if(extras.containsKey(EXTRA_LAUNCH_DEEP_LINK)) {
                final String url = extras.getString(EXTRA_LAUNCH_DEEP_LINK);
                mModule = new Zapcode(url, Module.LaunchMethod.ExternalLink);
            }
			else
			    mModule = new Zapcode("", Module.LaunchMethod.ExternalLink);

			// When an extra is missing, each flag defaults to true and the color keeps the default
			// set above.
			barColor = intent.getIntExtra(EXTRA_BAR_COLOR, barColor);
			showHistoryButton = intent.getBooleanExtra(EXTRA_SHOW_HISTORY_BUTTON, true);
			showFavoriteButton = intent.getBooleanExtra(EXTRA_SHOW_FAVORITE_BUTTON, true);
			showRescanButton = intent.getBooleanExtra(EXTRA_SHOW_RESCAN_BUTTON, true);
			intent.getBooleanExtra(EXTRA_SHOW_FULL_SCREEN, false);

            if(extras.containsKey(EXTRA_HOST_APP_DATA)) {
                hostAppData = intent.getStringExtra(EXTRA_HOST_APP_DATA);
            }
		}
		
		// This bundle becomes the fragment's arguments in onPostResume, so these key names must
		// match the ones the fragment reads.
		mArgs = new Bundle();
		mArgs.putBoolean("historyButton", showHistoryButton);
		mArgs.putBoolean("favoriteButton", showFavoriteButton);
		mArgs.putBoolean("rescanButton", showRescanButton);
		mArgs.putInt("barColor", barColor);
        mArgs.putString("hostAppData", hostAppData);
	}
	
	protected void onPostResume()
	{
		super.onPostResume();
		
		// This runs once per fresh launch, because the flag is set before the commit and later
		// resumes skip the block.
		if(mInited == false)
		{
			mInited = true;

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			SceneGraph sceneGraph = new SceneGraph();
			sceneGraph.setOnUILoadedTarget(this);
			sceneGraph.setArguments(mArgs);
			sceneGraph.setModule(mModule);
            transaction.replace(mFragmentContainerId, sceneGraph);

			transaction.commit();
		}
	}

	private void hideSplash() {
        View splashContainer = findViewById(mSplashContainerId);
        if(splashContainer != null) {
            splashContainer.setVisibility(View.GONE);
        }
    }

    public void onUILoaded() {
        // Posting to the main looper runs hideSplash on the UI thread 200 ms later, whatever
        // thread calls onUILoaded.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                hideSplash();
            }
        }, 200);
    }
}
