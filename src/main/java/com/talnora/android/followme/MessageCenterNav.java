/*
 * Builds and runs a navigation header inside a PanesActivity. The constructor starts an AsyncTask.
 * Its onPreExecute binds the icon, title and the two menu rows, and because AsyncTask runs that
 * step inside execute(), those fields are set once the constructor returns. Header colors, icon
 * size and theme variables then load on a background thread, and onPostExecute styles the header
 * and makes it visible. The menu methods size and theme views before adding them to the left or
 * right row. back and close hide the soft keyboard before handing off to the activity.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.R;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Map;

public class MessageCenterNav {

	private PanesActivity activity;
	TimedFragment fragment;

	/**
	 * Read on the UI thread and written from the background task, hence volatile. It is used
	 * directly as the pixel width of ImageView items, with no dp conversion.
	 */
	protected volatile int iconSize = DEFAULT_ICON_SIZE;

	ImageView icon;
	TextView title;
	LinearLayout menu;
	LinearLayout rightMenu;

    public static final int DEFAULT_ICON_SIZE = 26;

	/**
	 * Must be called on the UI thread, as AsyncTask requires. Only the fragment is stored on this
	 * object; the view and title go to the task.
	 */
	public MessageCenterNav(TimedFragment fragment, View v, String title, boolean isMessageCenter) {
		new InitMessageCenterNav(fragment, v, title, isMessageCenter).execute();
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * When null, back always proceeds to menuBack.
	 */
	Callback callback;
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	public interface Callback {
		// Return true to continue back; return false to consume the event.
		public boolean onBack();
	}

	/**
	 * Margins come from MenuItemAttributes in the view's tag, converted from dp, or default to 4dp
	 * on each side. ImageViews get a fixed width of iconSize, other views wrap their content, and
	 * all views fill the row's height. The view must not already have a parent, because addView
	 * throws in that case.
	 */
	public void addMenuItem(View view) {

		LinearLayout.LayoutParams params;
		MenuItemAttributes attribs = null;
		if(view.getTag() != null && view.getTag() instanceof MenuItemAttributes) {
			attribs = (MenuItemAttributes)view.getTag();
		}

		// With no attributes, each of the four margins is dpToPx(activity, 4).
		int leftMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.leftMargin) : Graphics.dpToPx(getActivity(), 4);
		int rightMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.rightMargin) : Graphics.dpToPx(getActivity(), 4);
		int topMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.topMargin) : Graphics.dpToPx(getActivity(), 4);
		int bottomMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.bottomMargin) : Graphics.dpToPx(getActivity(), 4);

		if (view instanceof ImageView) {
			params = new LinearLayout.LayoutParams(iconSize, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		}
		else {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			if (view instanceof TextView) {
				((TextView)view).setGravity(Gravity.CENTER);

			}
		}
		view.setLayoutParams(params);
		// Theming is applied before adding, so the view is styled when it first appears.
		Theming.applyNavBarTheme(activity, view);
		menu.addView(view);
	}

	public void removeMenuItem(View view) {
		menu.removeView(view);
	}

	/**
	 * Sizes and themes the view the same way as addMenuItem, but places it in the right-hand row.
	 */
	public void addRightMenuItem(View view) {
		MenuItemAttributes attribs = null;
		LinearLayout.LayoutParams params;
		if(view.getTag() != null && view.getTag() instanceof MenuItemAttributes) {
			attribs= (MenuItemAttributes)view.getTag();
		}

		int leftMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.leftMargin) : Graphics.dpToPx(getActivity(), 4);
		int rightMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.rightMargin) : Graphics.dpToPx(getActivity(), 4);
		int topMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.topMargin) : Graphics.dpToPx(getActivity(), 4);
		int bottomMargin = attribs != null ? Graphics.dpToPx(getActivity(), attribs.bottomMargin) : Graphics.dpToPx(getActivity(), 4);

		if (view instanceof ImageView) {
			params = new LinearLayout.LayoutParams(iconSize, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		}
		else {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			if (view instanceof TextView) {
				((TextView)view).setGravity(Gravity.CENTER);
			}
		}
		view.setLayoutParams(params);
		Theming.applyNavBarTheme(activity, view);
		// Detaches the view from any current parent so it can be moved into rightMenu. The cast
		// assumes that parent is a LinearLayout.
		if(view.getParent() != null) {
			((LinearLayout) view.getParent()).removeView(view);
		}
		rightMenu.addView(view);
	}

	public void removeRightMenuItem(View view) {
		rightMenu.removeView(view);
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void openInMenu(Fragment fragment) {
		getActivity().openInMenu(fragment);
	}

    public void back() {
		back(false);
	}
	/**
	 * When skipCallback is true, the callback is bypassed and the menu always goes back. Otherwise
	 * the callback can return false to keep the current pane.
	 */
	public void back(boolean skipCallback) {
		// The keyboard is hidden even if the callback later consumes the back event.
		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null && getActivity().getCurrentFocus() != null) {
			mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

        if (skipCallback) {
            getActivity().menuBack();
        } else if (callback == null || callback.onBack()) {
			// No callback set, or the callback lets the back action proceed.
			getActivity().menuBack();
		}
	}

	/**
	 * Hides the whole menu rather than stepping back, and never consults the callback.
	 */
	public void close() {
		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null && getActivity().getCurrentFocus() != null) {
			mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		getActivity().hideMenu();
	}
	
	public void openRootMenu() {
		getActivity().openRootMenu();
	}



	/**
	 * Caches the activity on first use. The fragment must be attached at that point, otherwise the
	 * cached value is null and callers fail.
	 */
	private PanesActivity getActivity() {
		if(activity == null) {activity = (PanesActivity) fragment.getActivity();}
		return activity;
	}

	// Loads the header colors and icon size off the UI thread, then styles the header.
	private class InitMessageCenterNav extends AsyncTask<Void, Void, Void> {
		Map<String, ThemeVariable> themeVariables;
		View view;
		String titleText;
		boolean isMessageCenter;
		int viewBackgroundColor, titleTextColor;

		public InitMessageCenterNav(TimedFragment fragment, View v, String title, boolean isMessageCenter) {
            MessageCenterNav.this.fragment = fragment;
			this.view = v;
			this.titleText = title;
			this.isMessageCenter = isMessageCenter;
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so menu items can be added as soon as
			// the constructor returns.
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
			menu = (LinearLayout) view.findViewById(com.talnora.android.followme.test_show.R.id.menu);
			rightMenu = (LinearLayout) view.findViewById(com.talnora.android.followme.test_show.R.id.iconParent);
			icon.setVisibility(isMessageCenter ? View.GONE : View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread, so it only reads values here; it touches no views.
			viewBackgroundColor = SyncEngine.getMessageCenterHeaderBackgroundColor(MessageCenterNav.this.getActivity());
			titleTextColor = SyncEngine.getMessageCenterHeaderForegroundColor(MessageCenterNav.this.getActivity());
			// iconSize stays DEFAULT_ICON_SIZE until this runs, so an ImageView added through
			// addMenuItem before then gets that default width.
			iconSize = SyncEngine.getMessageCenterIconSize(getActivity());
			// Uses the activity field directly; it was already filled by the getActivity calls
			// above.
			themeVariables = SyncEngine.getThemeVariables(activity);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			view.setBackgroundColor(viewBackgroundColor);
			icon.setImageResource(com.talnora.android.followme.test_show.R.drawable.icon_back_chevron_2x);
			Theming.applyNavBarTheme(themeVariables, icon);
			// The back chevron is clickable only outside the message center, where onPreExecute
			// left the icon visible.
			if (!isMessageCenter) {
				icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						back();
					}
				});
			}
			title.setText(titleText);
			title.setTextColor(titleTextColor);
			// The header is shown only after its colors and title are applied, which avoids an
			// unstyled flash.
			view.setVisibility(View.VISIBLE);
		}

	}
}
