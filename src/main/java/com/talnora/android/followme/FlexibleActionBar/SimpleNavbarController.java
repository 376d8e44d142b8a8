/*
 * Drives a simple navigation header made of a back icon, a title and two menu rows found inside a
 * supplied view. The constructor starts an AsyncTask. Its onPreExecute binds those views and sets
 * the title straight away; its doInBackground reads header colors, icon size and theme variables
 * from SyncEngine; and its onPostExecute applies them, wires the back icon and shows the view.
 * Menu items can be added at any time, and applyIconSize updates image items once loading ends.
 * Back presses hide the soft keyboard and hand control to an optional Callback.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.R;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Map;

public class SimpleNavbarController {
    public static final int DEFAULT_ICON_SIZE = 26;

    ImageView icon;
    TextView title;
    LinearLayout menu;
    LinearLayout leftMenu;

    /**
     * Lazily filled by getActivity from the fragment; code that reads this field directly depends
     * on getActivity having run first.
     */
    PanesActivity activity;
    Callback callback;
    Fragment fragment;

    /**
     * Stays 0 until the init task finishes, then holds the configured icon width in pixels.
     */
    protected int iconSize;

    /**
     * Binding happens during execute, so the view fields are ready when the constructor returns,
     * while colors and icon size arrive later on the UI thread.
     */
    public SimpleNavbarController(Fragment fragment, View view, String title) {
        new InitNavBarTask(fragment, view, title).execute();
    }

    /**
     * Safe to call after construction because the title view is bound synchronously. The
     * constructor's text is applied during construction, so a title set here is kept.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Margins come from a MenuItemAttributes tag, or default to 4dp on every side. Image items use
     * iconSize as their width; items added before the init completes are resized then.
     */
    public void addMenuItem(View view) {
        MenuItemAttributes attributes = null;
        if(view.getTag() != null && view.getTag() instanceof MenuItemAttributes){
            attributes = (MenuItemAttributes) view.getTag();
        }

        // These getActivity calls also populate the activity field that Theming.applyNavBarTheme
        // reads a few lines below. Example: with no tag and density 2.0, each margin is 8px.
        int marginLeft = attributes != null ? Graphics.dpToPx(getActivity(), attributes.leftMargin) : Graphics.dpToPx(getActivity(), 4);
        int marginRight = attributes != null ? Graphics.dpToPx(getActivity(), attributes.rightMargin) : Graphics.dpToPx(getActivity(), 4);
        int marginTop = attributes != null ?  Graphics.dpToPx(getActivity(), attributes.topMargin) : Graphics.dpToPx(getActivity(), 4);
        int marginBottom = attributes != null ? Graphics.dpToPx(getActivity(), attributes.bottomMargin) : Graphics.dpToPx(getActivity(), 4);

        LinearLayout.LayoutParams params;
        if (view instanceof ImageView) {
             params = new LinearLayout.LayoutParams(iconSize, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            if(view instanceof  TextView){
                TextView textView = (TextView) view;
                textView.setGravity(Gravity.CENTER);
            }
        }

        view.setLayoutParams(params);
        // Theming is applied after the layout params are set and before the view joins the row.
        Theming.applyNavBarTheme(activity, view);
        menu.addView(view);

    }

    public void removeMenuItem(View view) {
        menu.removeView(view);
    }

    public void addLeftMenuItem(View view) {
        MenuItemAttributes attributes = null;
        if(view.getTag() != null && view.getTag() instanceof MenuItemAttributes){
            attributes = (MenuItemAttributes) view.getTag();
        }

        int marginLeft = attributes != null ? Graphics.dpToPx(getActivity(), attributes.leftMargin) : Graphics.dpToPx(getActivity(), 4);
        int marginRight = attributes != null ? Graphics.dpToPx(getActivity(), attributes.rightMargin) : Graphics.dpToPx(getActivity(), 4);
        int marginTop = attributes != null ?  Graphics.dpToPx(getActivity(), attributes.topMargin) : Graphics.dpToPx(getActivity(), 4);
        int marginBottom = attributes != null ? Graphics.dpToPx(getActivity(), attributes.bottomMargin) : Graphics.dpToPx(getActivity(), 4);

        LinearLayout.LayoutParams params;
        if (view instanceof ImageView) {
            params = new LinearLayout.LayoutParams(iconSize, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            if(view instanceof  TextView){
                TextView textView = (TextView) view;
                textView.setGravity(Gravity.CENTER);
            }
        }

        view.setLayoutParams(params);
        Theming.applyNavBarTheme(activity, view);
        // A view can have only one parent, so it is detached from its current LinearLayout first;
        // addView would throw otherwise.
        if (view.getParent() != null) {
            ((LinearLayout)view.getParent()).removeView(view);
        }

        leftMenu.addView(view);
    }

    public void removeLeftMenuItem(View view) {
        leftMenu.removeView(view);
    }

    public void setIconEnabled(boolean enabled) {
        icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Hook invoked by back after the keyboard is hidden.
     */
    public interface Callback {
        boolean onBack();
    }

    public void back() {
        back(false);
    }

    /**
     * Hides the soft keyboard only when a view has focus, since its window token is needed, then
     * calls the callback if one is set.
     */
    public void back(boolean force) {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null && getActivity().getCurrentFocus() != null){
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (callback != null) {
            callback.onBack();
        }
    }

    /**
     * Caches the fragment's host as a PanesActivity on first use; the fragment must be attached by
     * then or the cast yields null.
     */
    private PanesActivity getActivity(){
        if(activity == null){
            activity = (PanesActivity)fragment.getActivity();
        }
        return activity;
    }

    /**
     * Resizes only image children that already have layout params, setting their width to iconSize
     * and requesting a new layout so the change is measured.
     */
    private void applyIconSize(LinearLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView && child.getLayoutParams() != null) {
                child.getLayoutParams().width = iconSize;
                child.requestLayout();
            }
        }
    }

    /**
     * Splits header setup so the SyncEngine reads run off the UI thread while all view access
     * stays on the UI thread.
     */
    private class InitNavBarTask extends AsyncTask<Void, Void, Void>{
        Map<String, ThemeVariable> themeVariables;
        View view;
        String titleText;
        int viewBackgroundColor;
        int titleTextColor;
        boolean isMessageCenter;
        int loadedIconSize;

        public InitNavBarTask(Fragment fragment,View view, String titleText){
            // Sets the controller's fragment before execute so getActivity can resolve the
            // activity in doInBackground.
            SimpleNavbarController.this.fragment = fragment;
            this.view = view;
            this.titleText = titleText;
        }

        @Override
        public void onPreExecute(){
            icon = (ImageView)view.findViewById(R.id.icon);
            title = (TextView)view.findViewById(R.id.title);
            title.setText(titleText);
            menu = (LinearLayout)view.findViewById(com.talnora.android.followme.test_show.R.id.menu);
            leftMenu = (LinearLayout)view.findViewById(com.talnora.android.followme.test_show.R.id.iconParent);
            // isMessageCenter is never assigned, so it is false and the back icon starts visible.
            icon.setVisibility(isMessageCenter ? View.GONE : View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These getActivity calls fill the activity field that the theme lookup below reads
            // directly.
            viewBackgroundColor = SyncEngine.getMessageCenterHeaderBackgroundColor(getActivity());
            titleTextColor = SyncEngine.getMessageCenterHeaderForegroundColor(getActivity());
            loadedIconSize = SyncEngine.getMessageCenterIconSize(getActivity());

            themeVariables = SyncEngine.getThemeVariables(activity);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            view.setBackgroundColor(viewBackgroundColor);
            // Items added before this point were sized with an iconSize of 0; both rows are
            // corrected here.
            iconSize = loadedIconSize;
            applyIconSize(menu);
            applyIconSize(leftMenu);

            icon.setImageResource(com.talnora.android.followme.test_show.R.drawable.icon_back_chevron_2x);
            Theming.applyNavBarTheme(themeVariables, icon);

            // The click listener calls back() without force, which hides the keyboard and notifies
            // the callback.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    back();
                }
            });
            title.setTextColor(titleTextColor);
            // Reveals the header only after the colors and icon are applied, so it does not first
            // appear unstyled.
            view.setVisibility(View.VISIBLE);
        }
    }

}
