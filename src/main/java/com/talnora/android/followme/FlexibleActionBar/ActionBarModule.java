/*
 * Inflates one layout resource into a root view, or into the view inside it whose id is parentId,
 * and keeps the resulting view in moduleView. onAttach stores the activity and then calls
 * addToParentView, so moduleView is null until then. An anchor id set before attaching is applied
 * during inflation. One set afterwards changes the live view's layout params at once. The visible
 * flag is applied when the view is inflated and is flipped together with the view by
 * toggleVisibility.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class ActionBarModule {
	protected Activity activity;
	
	protected Context context;
	protected View moduleView;
	
	protected String name;
	protected int layout;
	
	/**
	 * A null parentId means the module goes straight into the root view; the root is also used
	 * when the id is not found there.
	 */
	protected Integer parentId;
	/**
	 * When set, the module view gets a RelativeLayout BELOW rule against this id, so its layout
	 * params are cast to RelativeLayout.LayoutParams.
	 */
	protected Integer anchorId;
	
	protected boolean clickable = true;
	
	/**
	 * Starting visibility applied in addToParentView; afterwards it tracks the state set by
	 * toggleVisibility.
	 */
	protected boolean visible;
	protected boolean inControlBar = false;
	
	public ActionBarModule(Context context, String name, int layout) {
		this.context = context;
		this.name = name;
		this.layout = layout;
		
		this.parentId = null;
		
		this.visible = true;
	}
	
	public ActionBarModule(Context context, String name, int layout, int parentId) {
		this.context = context;
		this.name = name;
		this.layout = layout;
		
		this.parentId = parentId;
		
		this.visible = true;
	}
	
	public ActionBarModule(Context context, String name, int layout, int parentId, boolean visible) {
		this.context = context;
		this.name = name;
		this.layout = layout;
		
		this.parentId = parentId;
		
		this.visible = visible;
	}
	
	public ActionBarModule(Context context, String name, int layout, boolean visible) {
		this.context = context;
		this.name = name;
		this.layout = layout;
		
		this.parentId = null;
		
		this.visible = visible;
	}
	
	public void onAttach(Activity a, ViewGroup rootView) {
		this.activity = a;
		addToParentView(a, rootView);
	}
	
	/**
	 * Resolves the parent, inflates the layout, applies any anchor rule, adds the view and then
	 * sets its visibility from the flag.
	 */
	public void addToParentView(Activity a, ViewGroup rootView) {
		ViewGroup parent = null;
		if (parentId != null) {
			parent = (ViewGroup) rootView.findViewById(parentId);
		}
		
		if (parent == null) {
			parent = rootView;
		}
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing the parent with attachToRoot false gives the inflated view layout params from
		// that parent without adding it, so the anchor rule can be added before addView.
		this.moduleView = inflater.inflate(layout, parent, false);
		
		if (this.anchorId != null) {
			RelativeLayout.LayoutParams params;
			// Reusing the inflated params keeps sizes and rules declared in the layout XML and
			// adds the BELOW rule on top of them.
			if (moduleView.getLayoutParams() != null) {
				params = (RelativeLayout.LayoutParams) moduleView.getLayoutParams();
			} else {
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			params.addRule(RelativeLayout.BELOW, this.anchorId);
			
			this.moduleView.setLayoutParams(params);
		}
		
		if (parent != null) {
			parent.addView(this.moduleView);
		}
		
		// GONE rather than INVISIBLE, so a hidden module takes up no space in its parent.
		if (this.visible) {
			this.moduleView.setVisibility(View.VISIBLE);
		} else {
			this.moduleView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the anchor and applies the rule at once only if the view is already attached;
	 * otherwise addToParentView applies it later.
	 */
	public void setAnchorId(int anchor) {
		this.anchorId  = anchor;
		
		if (this.anchorId != null && moduleView != null && moduleView.getParent() != null) {
			RelativeLayout.LayoutParams params;
			if (moduleView.getLayoutParams() != null) {
				params = (RelativeLayout.LayoutParams) moduleView.getLayoutParams();
			} else {
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			params.addRule(RelativeLayout.BELOW, anchor);
			
			this.moduleView.setLayoutParams(params);
		}
	}
	
	
	 public void setHeight(int height) {	}
	 public void destroy() {}
	 public String getName() {
		 return this.name;
	 }
	 
	 /**
	  * Dereferences moduleView, so onAttach must have run first.
	  */
	 public void toggleVisibility() {
		 if (visible) {
			 moduleView.setVisibility(View.GONE);
		 } else {
			 moduleView.setVisibility(View.VISIBLE);
		 }
		 
		 visible = !visible;
	 }
	 
	 public View getModuleView() {
		 return this.moduleView;
	 }
	 
	 public void setClickable(boolean clickable) {
		 this.clickable = clickable;
	 }

	 public boolean inControlBar() {
		 return inControlBar;
	 }
	 
	 public void setInControlBar(boolean inControlBar) {
		 this.inControlBar = inControlBar;
	 }
	 

}
