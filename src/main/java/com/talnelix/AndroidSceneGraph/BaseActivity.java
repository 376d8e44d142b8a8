/*
 * Hosts one fragment area under a custom action bar whose title and background color the activity
 * controls, with a left button that acts as back navigation. onCreate drops the platform title
 * bar, then loadLayout looks up the layout and its views by resource name at runtime, and the bar
 * color from the intent is applied afterwards. Subclasses swap fragments with replaceFragment or
 * moveToFragment. Only moveToFragment records a back-stack entry, and onClick pops that entry
 * before it will close the activity.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BaseActivity extends FragmentActivity implements View.OnClickListener
{
	public static final String EXTRA_BAR_COLOR = "barcolor";
	
	private TextView mTitle = null;
	private RelativeLayout mActionBar = null;
	
	private ImageButton mLeftButton = null;
	
	private int mFragmentLayoutId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// This must run before setContentView in loadLayout, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		loadLayout();
		
		int barColor = Color.rgb(181, 25, 2);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			if(bundle.containsKey(EXTRA_BAR_COLOR))
				barColor = bundle.getInt(EXTRA_BAR_COLOR, barColor);
		}
		
		if(mActionBar != null)
			mActionBar.setBackgroundColor(barColor);
	}
	
	protected void loadLayout()
	{
		final String packageName = getPackageName();
		final Resources res = getResources();
		
		setContentView(res.getIdentifier("erbaseactivity", "layout", packageName));
		
		mFragmentLayoutId = res.getIdentifier("erBaseActivityFragment", "id", packageName);
		
		mTitle = (TextView)findViewById(res.getIdentifier("erBaseActivityTitle", "id", packageName));
		mActionBar = (RelativeLayout)findViewById(res.getIdentifier("erActionBar", "id", packageName));
		
		mLeftButton = (ImageButton)findViewById(res.getIdentifier("erLeftButton", "id", packageName));
		// Views found by name may be missing from the layout, so each bar view is null-checked
		// before use.
		if(mLeftButton != null)
			mLeftButton.setOnClickListener(this);
	}
	
	public void setTitle(CharSequence title)
	{
		if(mTitle != null)
			mTitle.setText(title);
        super.setTitle(title);
	}
	
	protected void replaceFragment(Fragment fragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(mFragmentLayoutId, fragment);
		transaction.commit();
	}
	
	protected void moveToFragment(Fragment fragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The back-stack entry lets the left button return to the previous fragment instead of
		// finishing the activity.
		transaction.addToBackStack(null);
		transaction.replace(mFragmentLayoutId, fragment);
		transaction.commit();
	}
	
	public void onClick(View v)
	{
		FragmentManager manager = getSupportFragmentManager();
		
		if(manager.getBackStackEntryCount() == 0)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else
			manager.popBackStack();
	}
}
