/*
 * Sets up the AR fragment in two stages. onCreateView inflates the layout and wires the toolbar
 * buttons. onActivityCreated starts the runtime if the camera permission is already held;
 * otherwise it launches PermissionsActivity. onActivityResult sorts the replies by request code: a
 * camera grant starts the runtime, a history pick starts a Zapcode module, and audio and sharing
 * replies update their own state. The GL surface exists only after a successful start and then
 * follows the fragment's pause and resume.
 */
package com.talnelix.AndroidSceneGraph;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talnelix.MySurface;
import com.talnelix.PermissionsActivity;
import com.talnelix.SharingManager;
import com.talnelix.history.HistoryActivity;
import com.talnelix.history.HistoryManager;
import com.talnelix.module.Module;
import com.talnelix.module.Zapcode;

/**
 * The AR view: starts the native scene graph runtime on a GL surface with the camera and runs the
 * module it was given; its toolbar opens the history, the how-to-use pages and a new scan. Like
 * the rest of the package it finds its layout and views by name.
 */
public class SceneGraph extends Fragment implements View.OnClickListener {

	/**
	 * Called at the end of startRuntime, whether or not the native runtime loaded.
	 */
	public interface OnUILoaded {
		void onUILoaded();
	}

	/**
	 * Each request code routes one kind of result in onActivityResult, so the values must differ.
	 */
	private static final int REQUEST_SHARING = 1;
	private static final int REQUEST_HISTORY = 2;
	private static final int REQUEST_CAMERA = 3;
	private static final int REQUEST_AUDIO = 4;

	private OnUILoaded mUILoadedTarget = null;
	private Module mModule = null;
	private SharingManager mSharingManager = null;
	private MySurface mSurface = null;
	private ViewGroup mArView = null;
	/**
	 * True only after both initialize and prepare return; startModule checks it.
	 */
	private boolean mRuntimeRunning = false;
	/**
	 * Starts true and is false only between requestAudioPermission and its result.
	 */
	private boolean mAudioPermissionRequestComplete = true;

	/**
	 * Looked up by name in onCreateView and compared with the clicked view's id.
	 */
	private int mHistoryId, mRescanId, mInfoId;

	public void setOnUILoadedTarget(OnUILoaded target) {
		mUILoadedTarget = target;
	}

	/**
	 * Must be set before the runtime starts; a module set later is not started by this method.
	 */
	public void setModule(Module module) {
		mModule = module;
	}

	public SharingManager getSharingManager() {
		// Created on first use with REQUEST_SHARING, so its result comes back to onActivityResult.
		if (mSharingManager == null)
			mSharingManager = new SharingManager(this, REQUEST_SHARING);
		return mSharingManager;
	}

	public void requestAudioPermission() {
		mAudioPermissionRequestComplete = false;
		requestPermission(Manifest.permission.RECORD_AUDIO, "erAudioPermissionRequired", "erAudioPermissionDetail", REQUEST_AUDIO);
	}

	public boolean audoPermissionRequestComplete() {
		return mAudioPermissionRequestComplete;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String packageName = getActivity().getPackageName();
		final Resources res = getResources();
		// With no arguments the defaults apply: history and rescan are shown and the bar keeps its
		// color.
		final Bundle args = getArguments() != null ? getArguments() : new Bundle();

		View view = inflater.inflate(res.getIdentifier("erscenegraph", "layout", packageName), container, false);
		mArView = (ViewGroup) view.findViewById(res.getIdentifier("erArView", "id", packageName));
		View bar = view.findViewById(res.getIdentifier("erToolbar", "id", packageName));
		// barColor is an ARGB color int.
		if (bar != null && args.containsKey("barColor"))
			bar.setBackgroundColor(args.getInt("barColor"));

		mHistoryId = res.getIdentifier("erHistory", "id", packageName);
		mRescanId = res.getIdentifier("erRescan", "id", packageName);
		mInfoId = res.getIdentifier("erInfo", "id", packageName);
		setupButton(view, mHistoryId, args.getBoolean("historyButton", true));
		setupButton(view, mRescanId, args.getBoolean("rescanButton", true));
		// The info button is always shown.
		setupButton(view, mInfoId, true);
		return view;
	}

	private void setupButton(View root, int id, boolean show) {
		View button = root.findViewById(id);
		// A button missing from the layout is skipped; a hidden button still gets the click
		// listener.
		if (button == null)
			return;
		button.setVisibility(show ? View.VISIBLE : View.GONE);
		button.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			startRuntime();
		else
			requestPermission(Manifest.permission.CAMERA, "erCameraPermissionRequired", "erCameraPermissionDetail", REQUEST_CAMERA);
	}

	/**
	 * Loads the native runtime and shows its GL surface. Without the native libraries the toolbar
	 * still works and the AR area stays empty.
	 */
	private void startRuntime() {
		Activity activity = getActivity();
		// Defaults to an empty string when there are no arguments or no hostAppData.
		String hostAppData = getArguments() != null ? getArguments().getString("hostAppData", "") : "";
		try {
			// initialize must come before prepare. Only UnsatisfiedLinkError, thrown when native
			// code cannot load, is caught.
			com.talnelix.SceneGraph.initialize(activity.getApplicationContext(), activity.getApplicationInfo().nativeLibraryDir);
			com.talnelix.SceneGraph.prepare(activity, com.talnelix.SceneGraph.getUIPackagesDirectory(), hostAppData);
			mRuntimeRunning = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e("ASG", "scene graph runtime unavailable: " + e.getMessage());
		}
		if (mRuntimeRunning) {
			// The surface goes into the AR container before the module starts.
			mSurface = new MySurface(activity, null, 2);
			mArView.addView(mSurface);
			startModule(mModule);
		}
		if (mUILoadedTarget != null)
			mUILoadedTarget.onUILoaded();
	}

	private void startModule(Module module) {
		// Ignored while the runtime is not running or when module is null, so a rescan before
		// start does nothing.
		if (mRuntimeRunning && module != null)
			module.create();
	}

	/**
	 * title and detail are names of string resources, looked up here. The reply comes back to
	 * onActivityResult under requestCode.
	 */
	private void requestPermission(String permission, String title, String detail, int requestCode) {
		final String packageName = getActivity().getPackageName();
		final Resources res = getResources();
		Intent intent = new Intent(getActivity(), PermissionsActivity.class);
		intent.putExtra(PermissionsActivity.EXTRA_TITLE, res.getString(res.getIdentifier(title, "string", packageName)));
		intent.putExtra(PermissionsActivity.EXTRA_DESCRIPTION, res.getString(res.getIdentifier(detail, "string", packageName)));
		intent.putExtra(PermissionsActivity.EXTRA_PERMISSION, permission);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mHistoryId) {
			startActivityForResult(new Intent(getActivity(), HistoryActivity.class), REQUEST_HISTORY);
		} else if (v.getId() == mRescanId) {
			// A rescan starts a new Zapcode with an empty string in Scan mode.
			startModule(new Zapcode("", Module.LaunchMethod.Scan));
		} else if (v.getId() == mInfoId) {
			startActivity(new Intent(getActivity(), HowToUseActivity.class));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with no data counts as not granted.
		boolean granted = data != null && data.getBooleanExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, false);
		if (requestCode == REQUEST_SHARING) {
			if (granted)
				getSharingManager().onActivityFinish();
		} else if (requestCode == REQUEST_AUDIO) {
			// Marked complete whether or not audio was granted.
			mAudioPermissionRequestComplete = true;
		} else if (requestCode == REQUEST_CAMERA) {
			// Refusing the camera finishes the host activity.
			if (granted)
				startRuntime();
			else
				getActivity().finish();
		} else if (requestCode == REQUEST_HISTORY && resultCode == Activity.RESULT_OK && data != null) {
			// A missing extra gives 0; FAVORITES maps to Favorites, and any other type maps to
			// Recents.
			HistoryManager.HistoryType type = HistoryManager.HistoryType.fromInt(data.getIntExtra("launchDeepLinkMethod", 0));
			startModule(new Zapcode(data.getStringExtra("launchDeepLink"),
					type == HistoryManager.HistoryType.FAVORITES ? Module.LaunchMethod.Favorites : Module.LaunchMethod.Recents));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The surface is null until the runtime starts, so earlier pause and resume calls are
		// skipped.
		if (mSurface != null)
			mSurface.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSurface != null)
			mSurface.onResume();
	}
}
