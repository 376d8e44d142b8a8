/*
 * Shows a web page as a TimedFragment within the app's own fragment navigation. onCreateView
 * builds the UrlPage, and onActivityCreated then registers this fragment as the page's WebCallback
 * and loads the "url" argument. While it is shown it hides the quick access bar when that bar is
 * visible, and it records this in hidQuickAccessBar so that exit or onDestroy restores the bar
 * once. The back and forward icons are greyed out or enabled from the page history on each resume
 * and each finished page load. Unlike InternalBrowserActivity, it passes the page's launch
 * requests on to the fragment stack, to the system and to PanesURILauncher.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class InternalBrowserFragment extends TimedFragment implements Page.ParentController, UrlPage.WebCallback
{
    public final static String TAG = "InternalBrowserFragment";
    
    UrlPage urlPage;
    TextView doneButton;
    /**
     * These stay null until populateActionBarMenuItems runs, which is why toggleButtons checks
     * them.
     */
    ImageView backButton = null;
    ImageView forwardButton = null;
    
    /**
     * True only while this fragment is the one that hid the quick access bar, so it restores only
     * a bar it hid itself.
     */
    boolean hidQuickAccessBar = false;
    
    String title = null;

    public InternalBrowserFragment()
    {
        // The tag is set in the constructor so that it is in place before the fragment is added.
        this.fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        urlPage = new UrlPage(this, "", null, false, false);
        // The activity field from the base class is used, because the page view is built before
        // this method returns.
        parentView = urlPage.initView(activity);
        return parentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The callback is registered before the load so that onPageFinished, and with it
        // toggleButtons, fires for the first page.
        urlPage.setCallback(this);
        Bundle extras = getArguments();
        if (extras != null)
        {
            if (extras.containsKey("url"))
            {
                // there is a url
                urlPage.setUsePageTitle(true);
                urlPage.loadUrl(extras.getString("url"));
            }
        }
        
        // The bar is hidden here and again in onResume, so it is also hidden after returning from
        // another screen that showed it.
        if(quickAccessBarVisible){
        	hideQuickAccessBar();
        	hidQuickAccessBar = true;
        }
    }

    @Override
    public void onPause()
    {
    	// The web view is paused before super, which is the reverse of the order used in onResume.
    	try {
			if (urlPage != null){
				urlPage.webview.onPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(quickAccessBarVisible){
        	hideQuickAccessBar();
        	hidQuickAccessBar = true;
        }
        // Re-adds the Done button on every resume, because the shared action bar may have been
        // rebuilt by another fragment meanwhile.
        setDoneButton();
        try {
			if (urlPage != null){
				urlPage.webview.onResume();
				// Called after the web view resumes so that the icons match any history changes
				// made while the fragment was away.
				toggleButtons();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onDestroy(){
    	// This covers leaving by other routes than exit(); the flag stops the bar from being shown
    	// twice.
    	if(hidQuickAccessBar){
        	showQuickAccessBar();
        	hidQuickAccessBar = false;
        }
    	
    	super.onDestroy();
    }

    @Override
    public void onBackPressed(boolean backPressed)
    {
        // With history A then B, the first back returns to A and the second, finding no history,
        // leaves the fragment.
        if (urlPage.canGoBack())
        {
            urlPage.goBack();
        }
        else
        {
            exit();
        }
    }

    @Override
    public void launchFragment(Fragment fragment)
    {
        // Fragments requested by the page go onto this app's fragment stack instead of being
        // dropped.
        addFragment(fragment);
    }

    @Override
    public void launchActivityForResult(Intent intent, int requestCode)
    {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void launchActivity(Intent intent)
    {
        startActivity(intent);
    }

    @Override
    public void handleUrl(String url)
    {
        // Links the page hands over are routed through PanesURILauncher, with this fragment as the
        // controller.
        PanesURILauncher.launchUri(activity, Uri.parse(url), this);
    }

    @Override
    public boolean handleScreen(String screenKey)
    {
        // in fragments, screens handled by parent
        return false;
    }

    @Override
    public void updateActionBar(String title)
    {
        //nop - update happens w/ activity
    }

    @Override
    public void finishActivity()
    {
        getActivity().finish();
    }

    @Override
    public Context getContext()
    {
        // Falls back to the stored activity while the fragment is detached and getActivity()
        // returns null.
        return getActivity() != null ? getActivity() : activity;
    }
    
    @Override
    public void runOnUiThread(Runnable runnable)
    {
    	getActivity().runOnUiThread(runnable);
    }
    
    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        // Plain integers are pixels, so each icon is 24x24 px; back and forward are kept in fields
        // so that toggleButtons can update them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
        
        backButton = new ImageView(activity);
        backButton.setClickable(true);
        backButton.setImageResource(R.drawable.back_small_white_2x);
        backButton.setLayoutParams(params);
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                urlPage.goBack();
            }
        });
        items.add(backButton);

        ImageView refreshButton = new ImageView(activity);
        refreshButton.setClickable(true);
        refreshButton.setImageResource(R.drawable.sync_ab);
        refreshButton.setLayoutParams(params);
        refreshButton.setScaleType(ImageView.ScaleType.FIT_XY);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	urlPage.reload();
            }
        });
        items.add(refreshButton);
        
        forwardButton = new ImageView(activity);
        forwardButton.setClickable(true);
        forwardButton.setImageResource(R.drawable.forward_small_white_2x);
        forwardButton.setLayoutParams(params);
        forwardButton.setScaleType(ImageView.ScaleType.FIT_XY);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                urlPage.goForward();
            }
        });
        items.add(forwardButton);
	}
    
    @Override
	public void onPageFinished(String url) {
		toggleButtons();
	}

    private void setDoneButton(){
		// The TextView is built once and reused across resumes.
		if(doneButton == null){	
    		doneButton = new TextView(activity); 
    		doneButton.setText(SyncEngine.localizeString(activity, "Done"));
    		doneButton.setTextColor(Color.WHITE);
    		doneButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				exit();
    			}
    		});
    	}
		
		// A view can have only one parent, and adding a view that already has one throws, so it is
		// detached from the old bar first.
		if(doneButton.getParent() != null){
    		((ViewGroup)doneButton.getParent()).removeView(doneButton);
    	}
		
    	// The bar icon is turned off so that only the Done label sits at the right.
    	defaultBar.setIconEnabled(false);
    	defaultBar.addViewToRight(doneButton);
    }
    
    /**
     * An icon is greyed out exactly when the page cannot move in that direction, for example back
     * on the first page loaded.
     */
    private void toggleButtons(){
    	if(backButton != null){
    		if(urlPage.canGoBack()){
    			Theming.toggleDisabled(backButton, false);
    		}else{
    			Theming.toggleDisabled(backButton, true);
    		}
    	}
    	
    	if(forwardButton != null){
    		if(urlPage.canGoForward()){
    			Theming.toggleDisabled(forwardButton, false);
    		}else{
    			Theming.toggleDisabled(forwardButton, true);
    		}
    	}
    }
    
    /**
     * Restores the bar first and then calls the base back handling with super, skipping this
     * class's override, which would step back in the web history instead.
     */
    private void exit(){
    	if(hidQuickAccessBar){
    		showQuickAccessBar();
    		hidQuickAccessBar = false;
    	}
    	
        super.onBackPressed(false);
    }
}
