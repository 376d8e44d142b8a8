/*
 * Shows the three-page instruction pager and moves through it on taps. The adapter gives each page
 * a button tagged with its position and wires it to this activity's onClick.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

public class HowToUseActivity extends Activity implements View.OnClickListener
{
	private HowToUseAdapter mAdapter = null;
	private ViewPager mPager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final String packageName = getPackageName();
        final Resources res = getResources();

        setContentView(res.getIdentifier("erhowtoview", "layout", packageName));

        mAdapter = new HowToUseAdapter(this, this);

        mPager = (ViewPager)findViewById(res.getIdentifier("erHowToViewPager", "id", packageName));
        mPager.setAdapter(mAdapter);
	}
	
	public void onClick(View view)
	{
		// The tag is the page position set by the adapter. Tags 0 and 1 scroll smoothly to the
		// next page, and tag 2, the last of the three pages, closes the activity.
		int tag = (Integer)view.getTag();
		
		if(tag == 2)
			finish();
		else
			mPager.setCurrentItem(tag + 1, true);
	}
}
