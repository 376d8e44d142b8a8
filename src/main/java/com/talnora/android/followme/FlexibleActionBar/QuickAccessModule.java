/*
 * Keeps one shared quick-access bar whose buttons are ImageViews held in menuItems and laid out
 * inside the module's LinearLayout view, with theme-styled separators between them. Items can be
 * stored before the bar is attached. onAttach computes the item padding, builds a drop-shadow view
 * under the bar in the host ViewGroup, and calls invalidate to lay all stored items out.
 * Visibility, control-bar placement and the shadow setting all pass through toggleDropshadow, so
 * the shadow follows the bar. A tap turns the item's action into a URI with a position parameter,
 * then either launches it in place or returns it to the caller as the activity result.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickAccessModule extends ActionBarModule
{
    public static final String NAME = "QuickAccess";
    /**
     * Shared instance handed out by getInstance; destroy resets it to null so the next getInstance
     * builds a fresh module.
     */
    protected static QuickAccessModule instance;

    protected static final int LAYOUT = R.layout.quickaccess_actionbar_module;
    protected static final int DEFAULT_BAR_HEIGHT = 40;
    protected static final int DEFAULT_ICON = R.drawable.badimage;

    protected ViewGroup viewGroup;
    /**
     * Source of truth for the bar's buttons in display order; the module view is rebuilt from this
     * list, and separators are never stored here.
     */
    protected List<ImageView> menuItems;
    /**
     * Fragment passed as context to PanesURILauncher when an item is tapped; setActiveFragment
     * keeps the previous one when given the message center fragment.
     */
    protected Fragment activeFragment;
    protected View dropShadow;
    protected View dropShadowTarget;
    /**
     * User-level shadow switch; the shadow shows only when this is true, the bar is visible and it
     * is not in the control bar.
     */
    protected boolean dropShadowVisible;
    protected int menuVersion;
    protected int containerHeight;
    protected int backgroundColor;
    protected int dropShadowHeight;
    protected LinearLayout container;
    protected int separatorWidth;
    protected boolean visible;
    /**
     * Pixel padding applied to each new item in createMenuItem, so items created before onAttach
     * or createSeparator set it get whatever value it held at that time.
     */
    protected int menuItemPadding;

    ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;

    /**
     * Lazily creates the single instance with the first context given; later calls ignore their
     * context and return the same object.
     */
    public static QuickAccessModule getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new QuickAccessModule(context);
        }
        return instance;
    }

    public QuickAccessModule(Context context)
    {
        super(context, NAME, LAYOUT);
        // Sets defaults (visible, empty item list, transparent background, 40dp height, shared
        // image loader) before any item can be added.
        init();
    }

    /**
     * Binds the module to a host: stores the host ViewGroup, styles the module view, adds a
     * drop-shadow view to the host, then lays out all stored items.
     */
    public void onAttach(Activity activity, ViewGroup viewGroup)
    {
        super.onAttach(activity, viewGroup);
        this.viewGroup = viewGroup;

        // Converts 10dp to pixels with rounding; at density 2.0 this is 20px, at 1.5 it is 15px.
        menuItemPadding = (int)(10 * activity.getResources().getDisplayMetrics().density + 0.5f);
        moduleView.setBackgroundColor(backgroundColor);

        // Dropshadow
        dropShadow = new LinearLayout(activity);
        RelativeLayout.LayoutParams params;
        if (dropShadow.getLayoutParams() != null) {
            params = (RelativeLayout.LayoutParams) dropShadow.getLayoutParams();
        } else {
            int w = RelativeLayout.LayoutParams.MATCH_PARENT;
            int h = Graphics.dpToPx(activity, 5);
            params = new RelativeLayout.LayoutParams(w, h);
        }
        params.height = Graphics.dpToPx(activity, 5);
        // Anchors the shadow directly under the view whose id getId returns, which relies on the
        // host being a RelativeLayout.
        params.addRule(RelativeLayout.BELOW, R.id.quick_access_menu);
        dropShadow.setLayoutParams(params);
        dropShadow.setBackgroundResource(R.drawable.drop_shadow);
        if (viewGroup != null) {
            viewGroup.addView(dropShadow);
            // GONE removes the shadow from layout inside the control bar; otherwise INVISIBLE
            // keeps its 5dp space when the bar or shadow is off.
            if (inControlBar) dropShadow.setVisibility(View.GONE);
            else dropShadow.setVisibility(dropShadowVisible && visible && !inControlBar ? View.VISIBLE : View.INVISIBLE);
            // Records the shadow height in pixels, for example 10px at density 2.0.
            dropShadowHeight = dropShadow.getLayoutParams().height;
        } else {
            dropShadow = null;
        }

        // Items added before attach exist only in menuItems; invalidate now inserts them into the
        // freshly bound view.
        invalidate();

        // Applies a hide requested before attach, since hide only changes the view when moduleView
        // is set.
        if (!visible)
        {
            moduleView.setVisibility(View.GONE);
            toggleDropshadow();
        }
    }

    /**
     * Clearing the shared instance lets getInstance create a new module after this one is torn
     * down.
     */
    public void destroy()
    {
        super.destroy();
        instance = null;
    }

    /**
     * Refreshes the shadow at once so moving the bar into or out of the control bar hides or
     * restores it.
     */
    public void setInControlBar(boolean inControlBar)
    {
        super.setInControlBar(inControlBar);
        if (dropShadow != null) {
            if (inControlBar) dropShadow.setVisibility(View.GONE);
            else dropShadow.setVisibility(dropShadowVisible && visible && !inControlBar ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public int getId() {
        return R.id.quick_access_menu;
    }

    public int getVersion() {
        return menuVersion;
    }

    public void setVersion(int version) {
        menuVersion = version;
    }

    /**
     * Stores the height in pixels (40dp is 80px at density 2.0) and, when a view exists, replaces
     * its layout params with full-width params of that height.
     */
    public void setHeight(int heightDP)
    {
        containerHeight = Graphics.dpToPx(context, heightDP);
        if (moduleView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerHeight);
            moduleView.setLayoutParams(params);
        }
    }

    /**
     * Ignoring the message center fragment keeps the last content fragment as the launch context
     * for item taps.
     */
    public void setActiveFragment(Fragment fragment)
    {
        // The message center fragment is never tracked as the active fragment
        if (fragment != null && fragment.getTag() != null && fragment.getTag().equals("MessageCenterFragment")) {
            return;
        }
        activeFragment = fragment;
    }

    /**
     * Appends one item; when attached it is inserted directly, with a separator before it unless
     * it is now the only item.
     */
    public void addMenuItem(String image, String caption, String action)
    {
        ImageView menuItem = createMenuItem(image, caption, action);
        menuItems.add(menuItem);
        if (moduleView != null) {
            menuItem.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            // The separator flag is true when the list already held an item before this one, so
            // the first item never gets a leading separator.
            insertItem(menuItem, menuItems.size() - 1 > 0);
        }
    }
    /**
     * Builds one item per JSON object from its image, caption and target keys, coloring each from
     * a numbered theme variable when present.
     */
    public void loadMenuItems(JSONArray menuArray){
        JSONObject menuItem;
        Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
        ImageView menuItemView;
        for (int i = 0; i < menuArray.length(); i++)
        {
            try{
                menuItem = menuArray.getJSONObject(i);
                menuItemView = createMenuItem(menuItem.optString("image", null),
                                          menuItem.optString("caption", null),
                                          menuItem.optString("target", null));

                // Theme keys are 1-based: the item at index 0 reads quick-bar-background-color-1,
                // index 2 reads quick-bar-background-color-3.
                if(themeVariables != null && themeVariables.containsKey("quick-bar-background-color-" + String.valueOf(i + 1))){
                    int color = Color.parseColor(themeVariables.get("quick-bar-background-color-" + String.valueOf(i + 1)).value);
                    menuItemView.setBackgroundColor(color);
                } else {
                    menuItemView.setBackgroundColor(backgroundColor);
                }

                menuItems.add(menuItemView);

                if (moduleView != null) {
                    menuItemView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    insertItem(menuItemView, menuItems.size() - 1 > 0);
                }
            } catch(Exception e){
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }

    /**
     * Inserts at a list position, so the whole view is rebuilt to place separators correctly;
     * before attach, invalidate does nothing and the item waits in the list.
     */
    public void addMenuItem(int position, String image, String caption, String action)
    {
        ImageView menuItem = createMenuItem(image, caption, action);
        menuItems.add(position, menuItem);
        invalidate();
    }

    /**
     * Removes from the list and rebuilds the view; the position must be a valid list index or
     * ArrayList throws.
     */
    public void removeMenuItem(int position)
    {
        menuItems.remove(position);
        if (moduleView != null) {
            invalidate();
        }
    }

    public void clearMenu()
    {
        ((LinearLayout)moduleView).removeAllViews();
        // Emptying both the view and the list keeps them in step; this assumes moduleView has been
        // set.
        menuItems.clear();
    }
    public int getItemCount()
    {
        return menuItems.size();
    }

    /**
     * Rebuilds the view from menuItems: clears it, then re-inserts every item with a separator
     * before each one after the first.
     */
    public void invalidate()
    {
        if (moduleView == null) {
            return;
        }
        ((LinearLayout)moduleView).removeAllViews();
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        ImageView menuItem;
        ViewGroup parent;
        for (int i = 0; i < menuItems.size(); i++)
        {
            menuItem = menuItems.get(i);
            // Detach from any previous parent before re-adding.
            parent = (ViewGroup)menuItem.getParent();
            // A view can have only one parent, so an item still held by another container must be
            // detached or addView would throw.
            if (parent != null) {
                parent.removeView(menuItem);
            }
            menuItem.setLayoutParams(tabParams);
            // For three items this yields item, separator, item, separator, item.
            insertItem(menuItem, i > 0);
        }
    }
    /**
     * Stores the color so a later onAttach applies it, and applies it now when already attached.
     */
    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
        if (moduleView != null) {
            moduleView.setBackgroundColor(color);
        }
    }
    /**
     * No-op when the setting is unchanged; otherwise the shadow is refreshed only if it exists.
     */
    public void setDropShadowEnabled(boolean enable)
    {
        if (dropShadowVisible == enable) return;
        dropShadowVisible = enable;
        if (dropShadow != null) {
            toggleDropshadow();
        }
    }

    public void setDropShadowTarget(View targetView)
    {
        dropShadowTarget = targetView;
        toggleDropshadow();
    }

    public boolean enabled()
    {
        return visible;
    }

    /**
     * Sets visible to the opposite of the target first so that show or hide passes its
     * early-return check and actually updates the view and shadow.
     */
    public void setEnabled(boolean enable)
    {
        if (visible == enable) return;
        visible = !enable;
        if (enable) show();
        else hide();
    }

    public boolean isVisible(){
        return visible;
    }

    /**
     * Hides the bar with GONE so it takes no space and also updates the shadow; repeated calls are
     * no-ops.
     */
    public void hide()
    {
        if (!visible) return;
        visible = false;
        if (moduleView != null) {
            moduleView.setVisibility(View.GONE);
        }
        toggleDropshadow();
    }

    public void show()
    {
        if (visible) return;
        visible = true;
        if (moduleView != null) {
            moduleView.setVisibility(View.VISIBLE);
        }
        toggleDropshadow();
    }

    /**
     * Creates a clickable, padded item view whose caption becomes its content description and
     * whose click sends the captured action string to onItemClick.
     */
    protected ImageView createMenuItem(String image, String caption, final String action)
    {
        ImageView menuItem = new ImageView(context);
        menuItem.setClickable(true);
        menuItem.setPadding(menuItemPadding, menuItemPadding, menuItemPadding, menuItemPadding);
        if(caption != null){
            menuItem.setContentDescription(caption);
        }
        setIcon(menuItem, image);
        menuItem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                QuickAccessModule.this.onItemClick(action);
            }
        });
        return menuItem;
    }
    /**
     * Ignored unless clickable is set. Example: "screen/12" becomes "screen/12?position=primary",
     * and "screen?id=5" becomes "screen?id=5&position=primary". Any action already containing
     * "position" anywhere is left as is.
     */
    protected void onItemClick(String action)
    {
        if (clickable) {
            // Default to the primary position when none is given.
            if (!action.contains("position")) {
                // Uses ? when the action has no query yet and & when it does, so the query string
                // stays well formed.
                if (!action.contains("?")) {
                    action = action + "?position=primary";
                } else {
                    action = action + "&position=primary";
                }
            }
            // if we don't have ://, add the scheme
            String uri = action;
            // Example: "screen/12?position=primary" becomes the SyncEngine scheme, then "://",
            // then that text; actions that already carry a scheme are used unchanged.
            if (!action.contains("://")) {
                uri = SyncEngine.urlscheme(context) + "://" + action;
            }

            // The log stores the action with the position parameter but without the added scheme.
            UserDatabase.logAction(context, "QuickBar Button Tapped", action);
            try {
                // Inside the renderer activity the URI is launched in place; any other host is
                // closed and receives the URI as an "uri" extra with RESULT_OK.
                if (activity instanceof ScreenRendererActivity) {
                    ((PanesActivity)activity).hideKeyboard();
                    PanesURILauncher.launchUri(activity, Uri.parse(uri), activeFragment);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("uri", uri);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Adds a freshly inflated separator before the item when asked, so separators are never reused
     * between rebuilds.
     */
    protected void insertItem(ImageView item, boolean appendSeparator)
    {
        if (appendSeparator) {
            ((LinearLayout)moduleView).addView(createSeparator());
        }
        ((LinearLayout)moduleView).addView(item);
    }

    /**
     * Called from the constructor before any attach, so only context-based values are set here;
     * activity-based values wait for onAttach.
     */
    protected void init()
    {
        visible = true;
        menuItems = new ArrayList<ImageView>();
        menuVersion = 0;
        // One dp rounded up to a whole pixel, so it is at least 1px at any density above zero.
        separatorWidth = (int)Math.ceil(1 * context.getResources().getDisplayMetrics().density);
        dropShadowVisible = true;
        containerHeight = Graphics.dpToPx(context, DEFAULT_BAR_HEIGHT);
        // Fully transparent until a theme or caller sets a color.
        backgroundColor = 0x00000000;

        // The image loader is a shared singleton, so it is initialised only once, with the app's
        // SyncEngine configuration.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = SyncEngine.getImageLoaderConfig(context);
            imageLoader.init(config);
        }

        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
    }

    /**
     * Inflates a separator and styles its bar from theme variables. The divider color defaults to
     * white at 80% alpha, and the divider layout (normal, full or hidden) defaults to normal. The
     * view is 1px wide and fills the bar's height.
     */
    protected View createSeparator()
    {
        Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View separatorView = inflater.inflate(R.layout.quickaccess_actionbar_separator, (LinearLayout)moduleView, false);

        View bar = separatorView.findViewById(R.id.separator_bar_view);

        if (themeVariables != null && themeVariables.containsKey("quick-bar-button-divider-color")) {
            int color = Color.parseColor(themeVariables.get("quick-bar-button-divider-color").value);
            bar.setBackgroundColor(color);
        } else {
            bar.setBackgroundColor(0xFFFFFFFF);
            bar.setAlpha(0.80f);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        // An unrecognised layout value matches no branch below, so it behaves like full.
        String dividerLayout = themeVariables != null && themeVariables.containsKey("quick-bar-button-divider-layout") ? themeVariables.get("quick-bar-button-divider-layout").value : "normal";
        Resources res = activity.getResources();

        if ("normal".equalsIgnoreCase(dividerLayout))
        {
            // The normal layout also resets the item padding to 10dp without rounding, for example
            // 15px at density 1.5, which later-created items pick up. The divider is inset 4dp at
            // top and bottom, for example 6px.
            menuItemPadding = (int)(10 * res.getDisplayMetrics().density);
            int dividerPadding = (int)(4 * res.getDisplayMetrics().density);
            separatorView.setPadding(0, dividerPadding, 0, dividerPadding);
        }
        else if ("full".equalsIgnoreCase(dividerLayout))
        {
            // Use default padding;
        }
        else if ("hidden".equalsIgnoreCase(dividerLayout))
        {
            // GONE keeps the separator in the view tree but removes its width from layout.
            separatorView.setVisibility(View.GONE);
        }

        separatorView.setLayoutParams(params);

        return separatorView;
    }

    /**
     * Single place that derives the shadow's visibility from inControlBar, dropShadowVisible and
     * visible; safe to call before onAttach because it returns when no shadow exists.
     */
    protected void toggleDropshadow() {
        if (dropShadow == null) {
            return;
        }
        if (inControlBar) {
            dropShadow.setVisibility(View.GONE);
        } else {
            dropShadow.setVisibility(dropShadowVisible && visible && !inControlBar ? View.VISIBLE : View.INVISIBLE);
        }
        // Raises the shadow above sibling views in the host so content below the bar does not
        // cover it.
        dropShadow.bringToFront();
    }

    /**
     * Resolves an icon in order: a file in the bundled screens assets, then a local file URI from
     * ImageCaching, then an async load of that URI through the image loader.
     */
    protected void setIcon(ImageView imageView, String image){

        // Check bundled assets first for non-URL images.
        if (!image.startsWith("http")) {
            try{
                InputStream ims = null;
                // Lists asset names under screens once per call and needs an exact name match; any
                // error in this lookup falls through to the cache path.
                List<String> assetList = Arrays.asList(context.getAssets().list("screens"));
                String filePath = "screens/" + image;
                // The stream is closed in finally even if decoding fails, and the early return
                // skips the cache lookup.
                if (assetList.contains(image)) {
                    try {
                        ims = context.getAssets().open(filePath);
                        imageView.setImageDrawable(Drawable.createFromStream(ims, null));
                        Log.w("QuickAccess", "Loaded asset: " + filePath);
                        return;
                    } finally {
                        if (ims != null) {
                            ims.close();
                        }
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
                //not in assets
            }
        }
        Log.w("QuickAccess", "No asset: " + image);
        // Both non-asset names and http URLs reach this lookup; a null result leaves the view
        // without an image.
        final Uri localURL = ImageCaching.localURLForName(activity, image, false);
        if (localURL != null) {
            try {
                // File URIs are set directly on the view; any other scheme, or an error here,
                // falls through to the async loader.
                if (localURL.getScheme().equals("file")) {
                    imageView.setImageURI(localURL);
                    Log.w("QuickAccess", "Opened file: " + localURL.toString());
                    return;
                }
            } catch(Exception e) {
                e.printStackTrace();

            }
            // Uses the library default configuration only if the loader is still uninitialised at
            // this point.
            if (!imageLoader.isInited()) {
                ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(activity);
                imageLoader.init(config);
            }
            imageLoader.displayImage(localURL.toString(), imageView, imageDisplayOptions);

            Log.w("QuickAccess", "Loaded uri: " + localURL.toString());
        } else {
            Log.w("QuickAccess", "No uri for icon: " + image);
        }
    }

    /**
     * Applies optional super-bar theme keys: a background color, a height in dp and a shadow
     * switch, doing nothing when the bar or map is null.
     */
    public static void styleSuperBar(QuickAccessModule bar, Map<String, ThemeVariable> themeVariables) {
        if (bar == null || themeVariables == null) return;
        if (themeVariables.containsKey("super-bar-bg")) {
            int color = Color.parseColor(themeVariables.get("super-bar-bg").value);
            bar.setBackgroundColor(color);
        }
        if (themeVariables.containsKey("super-bar-height")) {
            // The value must be a plain integer in dp; Integer.parseInt throws on anything else
            // and this method does not catch it.
            int heightDP = Integer.parseInt(themeVariables.get("super-bar-height").value);
            bar.setHeight(heightDP);
        }
        if (themeVariables.containsKey("super-bar-shadow-hidden")) {
            // The key names the hidden state, so "true" disables the shadow and "false" enables
            // it.
            bar.setDropShadowEnabled(!Boolean.parseBoolean(themeVariables.get("super-bar-shadow-hidden").value));
        }
    }
}
