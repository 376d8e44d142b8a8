/*
 * Supplies three full-page image buttons to a ViewPager, one for each instruction drawable.
 * Drawable ids are looked up by name once, in the constructor. Each created button carries its
 * position as a tag and the shared click listener. The button itself serves as the page key, so
 * the identity comparison and the removal work directly on it.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class HowToUseAdapter extends PagerAdapter
{
	private View.OnClickListener mClickListener = null;
	
	private int mInstructionTab1 = 0;
    private int mInstructionTab2 = 0;
    private int mInstructionTab3 = 0;
	
	public HowToUseAdapter(View.OnClickListener listener, Activity activity)
	{
		mClickListener = listener;
		
		final String packageName = activity.getPackageName();
		final Resources res = activity.getResources();
		
		// getIdentifier returns 0 when the package has no drawable of that name.
		mInstructionTab1 = res.getIdentifier("erinfopage1", "drawable", packageName);
        mInstructionTab2 = res.getIdentifier("erinfopage2", "drawable", packageName);
        mInstructionTab3 = res.getIdentifier("erinfopage3", "drawable", packageName);
	}
	
	@Override
	public int getCount() 
	{
		return 3;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		ImageButton button = new ImageButton(container.getContext());
		button.setOnClickListener(mClickListener);
		// Clearing the background leaves only the instruction image visible, with no button frame.
		button.setBackgroundDrawable(null);
		// The listener casts this tag to Integer and uses it to decide between advancing and
		// finishing, so it must stay the boxed page position.
		button.setTag(position);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		boolean setImage = true;
		int imageId = 0;
		
        switch(position)
        {
            case 0:
                imageId = mInstructionTab1;
                break;
                
            case 1:
                imageId = mInstructionTab2;
                break;
                
            case 2:
                imageId = mInstructionTab3;
                break;
                
            default:
            	setImage = false;
            	break;
        }
		
		if(setImage)
			button.setImageResource(imageId);
		
		container.addView(button);
		
		return button;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		container.removeView((View)object);
	}
}
