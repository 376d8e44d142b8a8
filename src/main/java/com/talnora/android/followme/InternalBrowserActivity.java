/*
 * Shows a single web page in a modal activity, with back, refresh and forward icons and a
 * localized Done label in its action bar. init builds a UrlPage, adds its view to the activity
 * content, attaches a KeyboardHelper with auto-scroll off, and loads the "url" intent extra when
 * one is present. As the page's parent controller it drops every launch, URL and screen request.
 * Only title updates and finish requests reach the activity. Pause and resume are passed on to the
 * page's web view.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class InternalBrowserActivity extends ModalActivity implements Page.ParentController
{
    /**
     * Set in init; the lifecycle methods null-check it in case they run before the page exists.
     */
    UrlPage urlPage;
    protected KeyboardHelper keyboardHelper = null;

    @Override
    public void init()
    {
        urlPage = new UrlPage(this, "", null, false, false);
        View view = urlPage.initView(this);
        activityContentView.addView(view);
        // Passing false keeps only the padding adjustment for the soft keyboard, without scrolling
        // the focused element into view.
        keyboardHelper = new KeyboardHelper(this, activityContentView, false);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Without a "url" extra the page stays empty and nothing is loaded.
            if (extras.containsKey("url"))
            {
                // there is a url
                urlPage.setUsePageTitle(true);
                // The page title is switched on before the load so that it already applies to the
                // first page.
                urlPage.loadUrl(extras.getString("url"));
            }
        }
    }
    
	@Override
	protected View createDoneButton() {
		TextView text = new TextView(this);
		text.setText(SyncEngine.localizeString(this, "Done"));
		
		return text;
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// Plain integers here are pixels, so each icon is 24x24 px whatever the screen density;
		// the three buttons share one params object.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);

        ImageView backButton = new ImageView(this);
        backButton.setClickable(true);
        backButton.setImageResource(R.drawable.back_small_white_2x);
        backButton.setLayoutParams(params);
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // Each icon only forwards to the page's own history, so back and forward do nothing when
        // there is no history in that direction.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                urlPage.goBack();
            }
        });
        items.add(backButton);

        ImageView refreshButton = new ImageView(this);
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
        
        ImageView forwardButton = new ImageView(this);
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
    public void onPause()
    {
    	// super runs before the web view is paused; exceptions from the page are only logged so
    	// the activity lifecycle still completes.
    	super.onPause();    
    	
    	try {
			if (urlPage != null){
				urlPage.webview.onPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onResume()
    {
    	// Exceptions are logged rather than thrown so that a web view failure does not stop the
    	// activity from resuming.
    	super.onResume();    
    	
    	try {
			if (urlPage != null){
				urlPage.webview.onResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Requests from the page to open fragments, activities or URLs are deliberately dropped in
     * this modal browser.
     */
    public void launchFragment(Fragment fragment)
    {
        // Ignore
    }

    public void launchActivityForResult(Intent intent, int requestCode)
    {
        // Ignore
    }

    public void launchActivity(Intent intent)
    {
        // Ignore
    }

    public void handleUrl(String url)
    {
        // Ignore
    }

    /**
     * Returning false reports the screen as not handled.
     */
    public boolean handleScreen(String screenKey)
    {
        // Ignore
        return false;
    }

    public void updateActionBar(String title)
    {
        // Titles coming from the page, enabled by setUsePageTitle in init, end up in this
        // activity's action bar.
        setActionBarTitle(title);
    }

    public void finishActivity()
    {
        InternalBrowserActivity.this.finish();
    }

    public Context getContext()
    {
        return this;
    }

    public Activity getActivity()
    {
        return this;
    }
}
