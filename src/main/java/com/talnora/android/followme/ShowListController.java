/*
 * Abstract base for controllers that fill the main and secondary menu views and build the
 * show-list string, holding the activity, parameters and shell. Its helpers push the settings
 * fragment or request a shell reload.
 */
package com.talnora.android.followme;

import android.view.View;

import com.mivarix.paneslayout.PanesActivity;

import java.util.List;
import java.util.Map;

public abstract class ShowListController {

	public static final String CAPTION_CONTEXT = "Msa";
	protected boolean isInstalledList = false;
	protected boolean isBrowseList = false;
	
	protected PanesActivity activity;
	protected Map<String, String> parameters;
	protected ShellController shell;

	public ShowListController(PanesActivity activity, Map<String, String> parameters, ShellController shell) {
		this.activity = activity;
		this.parameters = parameters;
		this.shell = shell;
	}
	
	public abstract void populateMenu(List<View> views);

	public abstract void populateSecondaryMenu(List<View> views);

	public abstract String generateShowList(List<FMShow> shows);

	protected void openSettings() {
		activity.addFragment(new ShellSettingsFragment());
	}

	protected void reloadList() {
		// The refresh flag is set before refreshShell runs. Background sync stays off unless the
		// feature is enabled.
		ShellFragment.setRefreshRequested();
		boolean backgroundShellDataSync = SyncEngine.isFeatureEnabled(activity, "backgroundShellDataSync", false);
		shell.refreshShell(backgroundShellDataSync);
	}

}
