/*
 * Decides which contextual help overlays to show for a named trigger, and shows them one after
 * another. A trigger names a theme variable whose value is a comma-separated list of template
 * names. TriggerHelpTask reads that list in the background, then loadNext walks it, showing each
 * template that exists and has not been shown for this trigger, and marking it as shown in
 * HelpPrefs. HelpFragment reports back through onHelpClose, which moves to the next template, or
 * through onHelpSkip, which sets a flag that blocks later unforced triggers. When the list runs
 * out, the optional ContextualHelpCallback is told once and then dropped.
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.Map;

/**
 * INITIALIZATION
 * Singleton method, instance must be retrieved by passing activity into getInstance.
 * 
 * USAGE
 * Call HelpManager.getInstance(activity).trigger(<TRIGGER NAME>); and the appropriate help screens will be displayed.
 */
public class HelpManager implements HelpFragment.Callback {

	protected Activity activity;

	/**
	 * One shared instance; each getInstance call replaces its activity, so later work uses the
	 * activity passed most recently.
	 */
	private static HelpManager instance;
	public static HelpManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new HelpManager();
		}
		instance.setActivity(activity);
		return instance;
	}
	
	public static void resetContextualHelp(Context activity) {
		// commit writes synchronously; this removes the shown flags and the skip flag together.
		ShellUtils.getSharedPreferences(activity, "HelpPrefs", Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	private SharedPreferences getSharedPreferences() {
		return ShellUtils.getSharedPreferences(activity, "HelpPrefs", Context.MODE_PRIVATE);
	}
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}

	
	protected HelpManager() {
	
	}
	
	private void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * These fields are shared by TriggerHelpTask and loadNext, and a new trigger overwrites them.
	 */
	protected String[] templateBuffer;
	protected int templateIndex;
	protected String currentTrigger;
	protected String currentTemplate;
	ContextualHelpCallback callback;
	
	public boolean triggerExists(String trigger) {
		return SyncEngine.getThemeVariables(activity).containsKey(trigger);
	}
	/**
	 * The callback stays until a list completes; the overload without a callback leaves any
	 * earlier one in place.
	 */
	public void trigger(String trigger, ContextualHelpCallback callback) {
		this.callback = callback;
		trigger(trigger);
	}
	public void trigger(String trigger) {
		trigger(trigger, false);
	}
	public void forceTrigger(String trigger) {
		trigger(trigger, true);
	}
	
	
	private void trigger(String trigger, boolean forceShowHelp) {
		new TriggerHelpTask(trigger, forceShowHelp).execute();
	}
	
	private class TriggerHelpTask extends AsyncTask<Void, Object, Object> {
		private String triggerId;
		private boolean force;

		public TriggerHelpTask(String triggerId, boolean force) {
			this.triggerId = triggerId;
			this.force = force;
		}
		
		@Override
		protected Object doInBackground(Void... arg0) {
			// The skip flag blocks only unforced triggers.
			boolean helpDisabled = getSharedPreferences().getBoolean("skipContextualHelp", false);
			
			if (helpDisabled && force == false) {
				return null;
			}
			
			Map<String, ThemeVariable> vars = SyncEngine.getThemeVariables(activity);
			if (!vars.containsKey(triggerId)) {
				return null;
			}
			
			
			ThemeVariable tv = vars.get(triggerId);
			HelpManager.this.currentTrigger = triggerId;
			// Example: a value of "tipA,tipB" gives ["tipA","tipB"]; nothing is trimmed, so "tipA,
			// tipB" keeps " tipB" with its leading space.
			HelpManager.this.templateBuffer = tv.value.split(",");
			
			return templateBuffer;
		}
		
		@Override
		protected void onPostExecute(Object parsedTpl) {
			if (parsedTpl == null) {
				// Nothing to do
				return;
			}
			
			if (templateBuffer == null || templateBuffer.length < 1) {
				return;
			}
			
			// Starts at -1 so that the increment in loadNext reaches index 0.
			templateIndex = -1;
			
			loadNext(force);
		}
	}
	
	
	/**
	 * forced comes from the fragment's "force" argument, so a forced run stays forced for the rest
	 * of the list.
	 */
	public void onHelpClose(boolean forced) {
		if (currentTemplate != null) {
			UserDatabase.stopTimingAction(activity, "Help Overlay Shown", currentTemplate);
		}
		currentTemplate = null;
		
		loadNext(forced);
	}
	
	/**
	 * Does not call loadNext, so the rest of the list is not shown and ContextualHelpCallback is
	 * not told.
	 */
	public void onHelpSkip() {
		UserDatabase.stopTimingAction(activity, "Help Overlay Shown", currentTemplate);
		UserDatabase.logAction(activity, "Contextual Help Disabled");
		SharedPreferences.Editor prefs = getSharedPreferencesEditor();
		prefs.putBoolean("skipContextualHelp", true);
		prefs.commit();
	}
	
	
	/**
	 * Example: for ["a","b","c"], where "a" was already shown and "b" has no template, the index
	 * passes 0 and 1 and shows "c" at 2; the next close raises it to 3, which completes the list.
	 */
	protected void loadNext(boolean force) {
		templateIndex += 1;
		
		while (templateIndex < templateBuffer.length) {
			String tpl = templateBuffer[templateIndex];
			if (!canLoadTemplate(tpl, force)) {
				templateIndex += 1;
				continue;
			}
			
			SharedPreferences.Editor prefs = getSharedPreferencesEditor();
			String key = currentTrigger+"_"+tpl;
			// The template is marked shown before display, so it counts as shown even if the
			// fragment never appears.
			prefs.putBoolean(key, true);
			prefs.commit();
			
			showHelp(tpl, force);
			
			break;
		}
		
		if (templateIndex >= templateBuffer.length) {
			if (callback != null) {
				callback.onContextualHelpComplete(currentTrigger);
				callback = null;
			}
		}
	}


	protected boolean canLoadTemplate(String tpl, boolean force) {
		// Ensure the template exists
		if (SyncEngine.getThemeTemplate(activity, tpl) == null) {
			return false;
		}
		
		SharedPreferences prefs = getSharedPreferences();
		String key = currentTrigger+"_"+tpl;
		
		// force overrides the shown flag, but not a missing template.
		if (prefs.getBoolean(key, false) == false || force){
			return true;
		}
		
		return false;
	}


	protected void showHelp(String tpl, boolean force) {
		currentTemplate = tpl;
		UserDatabase.timeAction(activity, "Help Overlay Shown", tpl);
		// Build fragment
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		// Removes any fragment tagged "dialog" in the same transaction, so only one overlay is
		// attached.
		Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		Bundle args = new Bundle();
		args.putString("template", tpl);
		args.putBoolean("force", force);
		
		HelpFragment hf = new HelpFragment();
		hf.setActivity(activity);
		hf.setArguments(args);
		hf.setCallback(this);
				
		// An IllegalStateException from show is printed and the method returns with no fragment
		// shown.
		try {
			hf.show(ft, "dialog");
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	
	public interface ContextualHelpCallback {
		public void onContextualHelpComplete(String triggerId);
	}
	
}
