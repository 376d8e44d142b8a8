/*
 * Holds an ordered list of action bar modules and attaches each one to a layout inside the action
 * bar container, or to a second layout inside the control bar container for modules that report
 * inControlBar. invalidate rebuilds both layouts from the list, and every list change except
 * addModule(module) goes through it; that method only appends. visible and controlBarVisible
 * record what show, hide and the toggles last did. A single Listener is told when the bar is
 * attached or detached.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class FlexibleActionBar {
	/**
	 * There is at most one listener; attach replaces it.
	 */
	Listener listener;
	protected Activity activity;
	protected ViewGroup actionbarLayout;
	protected ViewGroup controlbarLayout;
	protected RelativeLayout actionBarContainer;
	protected RelativeLayout controlBarContainer;
	protected List<ActionBarModule> modules;
	protected boolean visible;
	/**
	 * Only gates showing the control bar container; hiding ignores it.
	 */
	protected boolean controlBarEnabled = false;
	protected boolean controlBarVisible;
	
	public interface Listener {
		public void onActionBarAttach();
		public void onActionBarDetach();
	}
	
	/**
	 * The control bar layout is created only when a control bar container is given.
	 * actionbarLayout is always created, even when its container is null.
	 */
	public FlexibleActionBar(Activity activity, RelativeLayout actionBarContainer, RelativeLayout controlBarContainer)
	{
		this.activity = activity;
		this.actionBarContainer = actionBarContainer;
		this.controlBarContainer = controlBarContainer;

		this.actionbarLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		actionbarLayout.setLayoutParams(params);
		if(actionBarContainer != null) {
			actionBarContainer.addView(this.actionbarLayout);
		}
		
		if ( this.controlBarContainer != null ) {
		    controlbarLayout = new RelativeLayout(activity);
		    LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    controlbarLayout.setLayoutParams(cparams);
		    if ( controlBarContainer != null ) {
		        controlBarContainer.addView(this.controlbarLayout);
		    }
		}
		
		modules = new ArrayList<ActionBarModule>();
		visible = true;
		controlBarVisible = false;
	}
	
	/**
	 * Each module is destroyed, but the list still holds them.
	 */
	public void destroy() {
		for (ActionBarModule module : modules) {
			module.destroy();
		}
	}
	
	/**
	 * A view can have only one parent, so the layout is removed from its old parent before being
	 * added. A null container leaves it detached.
	 */
	public void setActionBarContainer(RelativeLayout container) {
		this.actionBarContainer = container;
		if(actionbarLayout != null) {
			if(actionbarLayout.getParent() != null) {
				ViewGroup parent = (ViewGroup) actionbarLayout.getParent();
				parent.removeView(actionbarLayout);
			}
			if(container != null) {
				container.addView(actionbarLayout);
			}
		}
	}
	
	/**
	 * A null container only clears the field. A newly created layout is added to the container and
	 * then, since it has a parent, removed and added again, so it ends up there once; an existing
	 * layout moves from its old parent.
	 */
	public void setControlBarContainer(RelativeLayout container) {
	    this.controlBarContainer = container;
	    if ( container != null ) {
    	    if ( controlbarLayout == null ) {
    		    controlbarLayout = new RelativeLayout(activity);
    		    LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		    controlbarLayout.setLayoutParams(cparams);
    		    if ( container != null ) {
    		        container.addView(this.controlbarLayout);
    		    }
    		}
	        if ( controlbarLayout.getParent() != null ) {
  	           ViewGroup parent = (ViewGroup) controlbarLayout.getParent();
  	           parent.removeView(controlbarLayout); 
  		    }  	  
  		    controlBarContainer.addView(controlbarLayout);
	    }
    }

	public ViewGroup getActionBarContainer() {
		return actionBarContainer;
	}

	public ViewGroup getControlBarContainer() {
	    return controlBarContainer;
	}

	/**
	 * The container follows the action bar's visible flag. showControlBar changes nothing when
	 * controlBarVisible is already true.
	 */
	public void setControlBarEnabled(boolean enabled) {
	    controlBarEnabled = enabled;
        if ( visible ) {
            showControlBar();
	    } else {
	        hideControlBar();
	    }
	}
	
	public boolean controlBarIsEnabled() {
	    return controlBarEnabled;
	}
	
	public void setClickable(boolean clickable) {
		for (ActionBarModule module : modules) {
			module.setClickable(clickable);
		}
	}
	
	/**
	 * The inflated layout is not attached to the container because attachToRoot is false.
	 * invalidate then puts it in place and reattaches every module to it.
	 */
	public void setLayout(int layoutRes)
	{
		actionbarLayout = (ViewGroup) activity.getLayoutInflater().inflate(layoutRes, actionBarContainer, false);
		invalidate();
	}

	public void setBackgroundColor(int color)
	{
		actionbarLayout.setBackgroundColor(color);
	}
	
	/**
	 * Without an action bar container nothing is rebuilt and the listener is not notified.
	 * Otherwise both containers are emptied and refilled with their layouts, which are cleared of
	 * old module views before every module is attached again in list order.
	 */
	public void invalidate()
	{
		if(actionBarContainer == null) {
			return;
		}
		actionBarContainer.removeAllViews();
		actionBarContainer.addView(actionbarLayout);
		actionbarLayout.removeAllViews();
		if ( controlBarContainer != null ) {
		    controlBarContainer.removeAllViews();
            if(controlbarLayout != null) {
                controlBarContainer.addView(controlbarLayout);
                controlbarLayout.removeAllViews();
            }
		}
		
		for(ActionBarModule module: modules)
		{
		    // Modules go to the control bar only when it has a container; without one, even
		    // control bar modules go into the action bar.
		    if ( controlBarContainer == null || !module.inControlBar() ) {
                module.onAttach(activity, actionbarLayout);
		    } else if ( controlbarLayout != null ) {
		        module.onAttach(activity, controlbarLayout);
		    }
		}
		
		if(listener != null)
			listener.onActionBarAttach();
	}
	
	/**
	 * Attaches without invalidating, so the new module is appended after those already shown. A
	 * control bar module goes into the action bar when there is no control bar layout.
	 */
	public void addModule(ActionBarModule module)
	{
		modules.add(module);
		if ( module.inControlBar() && controlbarLayout != null ) {
		    module.onAttach(activity, controlbarLayout);
		} else {
		    module.onAttach(activity, actionbarLayout);
		}
	}
	
	public void addModule(int index, ActionBarModule module)
	{
		modules.add(index, module);
		invalidate();
	}

	/**
	 * Notifies right away. listener must not be null, since it is called directly.
	 */
	public void attach(Listener listener)
	{
		this.listener = listener;
		listener.onActionBarAttach();
	}

	public void attach(int position, Listener listener)
	{
		this.listener = listener;
		listener.onActionBarAttach();
	}

	public void attachLast(Listener listener)
	{
		this.attach(listener);
	}

	public void reattachAll()
	{
		if(listener != null)
			listener.onActionBarAttach();
	}

	/**
	 * Only the current listener is notified and cleared; any other listener is ignored, but the
	 * bar is rebuilt either way.
	 */
	public void detach(Listener listener)
	{
		if(this.listener == listener) {
			listener.onActionBarDetach();
			this.listener = null;
		}

		invalidate();
	}

	public void detach(int position, Listener listener)
	{
		if(this.listener == listener)
		{
			this.listener = null;
			listener.onActionBarDetach();
		}

		invalidate();
	}

	public void detachLast(Listener listener)
	{
		detach(listener);
	}

	/**
	 * Clears the listener without calling onActionBarDetach.
	 */
	public void detachAll()
	{
		listener = null;
	}
	
	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	public ActionBarModule getModule(int position) {
		if(position < 0 || position > modules.size()-1)
			return null;

		return modules.get(position);
	}

	/**
	 * Returns the first module with that name; moduleName must not be null.
	 */
	public ActionBarModule getModule(String moduleName) {
		if(modules.size() > 0)
		{
			for(ActionBarModule m: modules)
			{
				if(moduleName.equals(m.getName()))
					return m;
			}
		}
		return null;
	}

	public int getModuleCount() {
		return modules.size();
	}

	/**
	 * Unlike getModule, an invalid position throws IndexOutOfBoundsException.
	 */
	public void removeModule(int position)
	{
		modules.remove(position);

		invalidate();
	}

	public void removeModule(ActionBarModule module)
	{
		modules.remove(module);

		invalidate();
	}

	public void clearModules()
	{
		modules.clear();

		invalidate();
	}
	
	/**
	 * Flips visible after hiding or showing, and the control bar follows the action bar.
	 */
	public void toggleVisibility()
	{
		if(visible) {
			if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.GONE);
			}
			hideControlBar();
		} else {
			if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.VISIBLE);
			}
			showControlBar();
		}

		visible = !visible;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Does nothing when the bar is already visible.
	 */
	public void show() {
		if(!visible) {
			if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.VISIBLE);
			}
			showControlBar();
			visible = true;
		}
	}
	
	public void hide() {
		if(visible) {
		    if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.GONE);
			}
			hideControlBar();
			visible = false;
		}
	}
	
	/**
	 * Showing only touches the container when the bar is enabled, but hiding ignores
	 * controlBarEnabled. The flag flips either way.
	 */
	public void toggleControlBarVisibility() {
	    if(controlBarVisible) {
	        if(controlBarContainer != null) {
	            controlBarContainer.setVisibility(View.GONE);
	        }
	    } else {
	        if(controlBarContainer != null && controlBarEnabled) {
	            controlBarContainer.setVisibility(View.VISIBLE);
	        }
	    }
	    
	    controlBarVisible = !controlBarVisible;
	}
	
	/**
	 * controlBarVisible becomes true even when the container stays hidden because the bar is
	 * disabled or has no container.
	 */
	public void showControlBar() {
	    if(!controlBarVisible) {
	        if( controlBarContainer != null && controlBarEnabled) {
	            controlBarContainer.setVisibility(View.VISIBLE);
	        }
	        
	        controlBarVisible = true;
	    }
	}
	
	public void hideControlBar() {
	    if(controlBarVisible) {
	        if(controlBarContainer != null) {
	            controlBarContainer.setVisibility(View.GONE);
	        }
	        
	        controlBarVisible = false;
	    }
	}
}
