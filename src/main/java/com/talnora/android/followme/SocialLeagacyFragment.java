/*
 * Shows a filterable feed of recent Twitter, Facebook and picture items in a swipe-to-refresh
 * list, and lets the user post a tweet, pick or take a picture, or open Instagram from an
 * action-bar "Post" item. Setup runs in InitializeSocialScreenTask, which finds the views, loads
 * localized strings, the OAuth consumer and a SocialServices instance, then styles three filter
 * buttons and asks SocialServices to refresh. Refresh results arrive in socialFeedsUpdated, which
 * calls updateList. updateList reads the three active flags, fetches the matching items into the
 * shared items array and installs a new SocialAdapter that renders them. Picture, camera and
 * upload flows return through onActivityResult, keyed by request code.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.talnora.android.followme.ConnectivityCheck.ConnectivityDeterminedListener2;
import com.talnora.android.followme.PermissionHandler.PermissionCallback;
import com.talnora.android.followme.SocialServices.FacebookPost;
import com.talnora.android.followme.SocialServices.Picture;
import com.talnora.android.followme.SocialServices.SocialItem;
import com.talnora.android.followme.SocialServices.Tweet;
import com.talnora.android.followme.SocialServices.UpdateDelegate;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

/**
 * Registers as the SocialServices update delegate, so refresh results come back in
 * socialFeedsUpdated, and as the SwipeRefreshLayout listener through onRefresh.
 */
public class SocialLeagacyFragment extends TimedFragment implements UpdateDelegate, OnRefreshListener{
	SocialServices socialServices;
	/**
	 * Items currently listed; written only by updateList and read at call time by SocialAdapter,
	 * so a new adapter is set after each reassignment for the list to show it.
	 */
	SocialItem[] items;
	/**
	 * Static, so one consumer is shared by every instance of this fragment; created in the
	 * background step of initialization and given the stored access token in twitterPost.
	 */
	private static CommonsHttpOAuthConsumer consumer;
	/**
	 * The "default" list style; its table and row sub-objects style the ListView once, in
	 * onPostExecute.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	private int borderColor;
	
	/**
	 * Sidebar object from the show record; when it is null the built-in default sizes and colors
	 * are used instead.
	 */
	JSONObject sidebarInfo;
	
	/**
	 * Loaded off the main thread; pictureLocalized labels pictures with no service name, and the
	 * next two build the relative time shown on each row.
	 */
	String pictureLocalized;
	String justNowString;
	String agoString;
	
	//Sidebar options
	public static final String TAG = "SocialLegacyFragment";
	int homeSecondaryFontColor;
	int homeSecondaryFontSize;
	/**
	 * Passed to setTextSize as scaled pixels for type labels and times; 11 stays unless the
	 * sidebar style overrides it.
	 */
	int homeHeadingFontSize = 11;
	int homePrimaryFontColor;
	int homePrimaryFontSize = 16;
	
	
	/**
	 * Localized post-dialog labels set in onPostExecute; showPostDialog compares the tapped label
	 * with these, so they must be set before the dialog opens.
	 */
	static String TWEET_OPTION;
    static String PICTURE_CHOOSE;
    static String PICTURE_TAKE;
    static String INSTAGRAM_POST;
    static String INSTAGRAM_CHOOSE;
    static String INSTAGRAM_TAKE;
	
	private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";

	//filter stuff
	private LinearLayout llTwitter;
	/**
	 * Starts false; turned on only by setAllTypesActive or toggleTwitter, and forced off by
	 * updateList whenever there are no recent tweets.
	 */
	boolean twitterActive;
	
	private LinearLayout llInstagram;
	boolean instagramActive;
	
	private LinearLayout llFacebook;
	boolean facebookActive;
	
	/**
	 * Taken from the filter layouts' existing backgrounds with a cast, so those layouts must use a
	 * GradientDrawable background or setupFilterButtons throws a ClassCastException.
	 */
	GradientDrawable twitterDrawable;
	GradientDrawable instagramDrawable;
	GradientDrawable facebookDrawable;
	
	private Typeface customFont;
	/**
	 * Code points drawn with customFont in the filter buttons.
	 */
	private static final String TWITTER_ICON = "\ue000";
	private static final String INSTAGRAM__ICON = "\ue002";
	private static final String FACEBOOK_ICON = "\ue001";
	TextView filterTwitter;
	TextView filterInstagram;
	TextView filterFacebook;
	private int twitterActiveColor;
	private int instagramActiveColor;
	private int facebookActiveColor;
	private int inactiveColor;

	/**
	 * Background of a filter that is switched off; an active filter uses white.
	 */
	int deselectedBgColor = Color.LTGRAY;

	ListView lv;

	SwipeRefreshLayout swipeView;

	ProgressDialog progressDialog;
	
	/**
	 * fragmentTag and useCustomBackground are TimedFragment fields, set before any lifecycle
	 * callback runs.
	 */
	public SocialLeagacyFragment() {
        super();
		fragmentTag = TAG;
        useCustomBackground = false;
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflation of R.layout.social is delegated to TimedFragment's four-argument overload.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.social);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// The init task needs activity and parentView, so it starts only after the activity
    	// exists.
    	super.onActivityCreated(savedInstanceState);
        // The same identifier tags the logAction calls made from this screen.
        setTimedAction(STATS_SCREEN_IDENTIFIER);
        setHasOptionsMenu(true);
        init();
    }
    
    @Override
    public void onResume(){
    	// socialServices stays null until the background step of init has run, so a resume before
    	// that skips the rebuild; any exception from updateList goes to handleSilentException
    	// instead of propagating.
    	if(this.socialServices != null){
    		try{
    			updateList();
    		}catch(Exception e){
				FMApplication.handleSilentException(e);
    		}
    	}
    	super.onResume();
    }
    
    
    private void init(){
        // AsyncTask order: onPreExecute on the main thread, doInBackground on a worker,
        // onPostExecute back on the main thread.
        new InitializeSocialScreenTask().execute();       
    }
    
    private class InitializeSocialScreenTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected void onPreExecute() {
    		
    		
		    // View lookups and the title change happen here because they must run on the main
		    // thread.
		    setActionBarTitle(SyncEngine.localizeString(activity, "Social"));
		    
		    //swipe view
		    swipeView = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeRefreshView);
		 	swipeView.setOnRefreshListener(SocialLeagacyFragment.this);
		 	lv = (ListView)parentView.findViewById(R.id.postsList);
		 	// The progress dialog appears only on the first visit recorded in preferences;
		 	// socialFeedsUpdated dismisses it.
		 	if(isFirstLaunch()){
		 		progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity,"Loading..."), null);
		 	}
    	}
    	@Override
    	protected Void doInBackground(Void... arg0) {
    		
    		// Localization, consumer creation and SocialServices construction run on the worker
    		// thread.
    		pictureLocalized = SyncEngine.localizeString(activity, "PICTURE");
    		justNowString = SyncEngine.localizeString(activity, "Just Now");
    		agoString = SyncEngine.localizeString(activity, "ago");
    		
            consumer = TwitterAuthFragment.getConsumer(activity);	
		    socialServices = new SocialServices();
    		
		    return null;
    	}
    	
    	
    	@Override
    	public void onPostExecute(Void unused) {
    		// The task can finish after the fragment is detached; the isAdded guard skips all view
    		// work in that case.
    		if(isAdded()){
    			TWEET_OPTION = SyncEngine.localizeString(activity, "Tweet");
    	        PICTURE_CHOOSE = SyncEngine.localizeString(activity, "Choose Picture...");
    	        PICTURE_TAKE = SyncEngine.localizeString(activity, "Take Picture...");
    	        INSTAGRAM_POST = SyncEngine.localizeString(activity, "Post to Instagram");

    	        listMetrics = SyncEngine.getListMetrics(activity, "default");
                tableMetrics = listMetrics.optJSONObject("table");
                rowMetrics   = listMetrics.optJSONObject("row");

                customFont = Typeface.createFromAsset(activity.getAssets(), "icomoon.ttf");

    		    sidebarInfo = SyncEngine.getShowRecord(activity).optJSONObject("sidebar");
    		      
    		    if(sidebarInfo != null) {
    		      JSONObject styleInfo = sidebarInfo.optJSONObject("style");
    		    	
    			// Style values are stored as strings and parsed with parseInt, which throws
    			// NumberFormatException on non-numeric text; a missing key gives the default, e.g.
    			// "11" becomes 11.
    			homeHeadingFontSize   = Integer.parseInt(styleInfo.optString("homeHeadingFontSize", "11"));
    			homePrimaryFontSize   = Integer.parseInt(styleInfo.optString("homePrimaryFontSize", "16"));
    			// Colors are stored as decimal integers and converted with
    			// Theming.getColorFromDecimal; the same default is used when there is no sidebar.
    			borderColor = Theming.getColorFromDecimal(Integer.parseInt(styleInfo.optString("homeBorderColor", "15658734")));
    		    } else {
    			borderColor = Theming.getColorFromDecimal(Integer.parseInt("15658734"));
    		    }
    		    
    		    inactiveColor = Color.GRAY;

                if(tableMetrics != null){
	                JSONObject padding = tableMetrics.optJSONObject("padding");
	                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                // Padding top and bottom become the list's vertical margins; left and right
	                // margins stay 0.
	                llp.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
	                lv.setLayoutParams(llp);
	                lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
                }
                // A separator entry sets the divider color from its color string and its height
                // from thickness, converted with Graphics.dpToPx.
                if(rowMetrics.has("separator")){
                    JSONObject separatorData = rowMetrics.optJSONObject("separator");
                    ColorDrawable separatorShape = new ColorDrawable(Color.parseColor(separatorData.optString("color")));
                    lv.setDivider(separatorShape);
                    lv.setDividerHeight(Graphics.dpToPx(activity, separatorData.optInt("thickness")));
                }
    		    // Order matters: setupFilterButtons creates the views and colors that
    		    // setAllTypesActive writes to, and update starts the fetch whose callback runs
    		    // updateList, which needs both.
    		    setupFilterButtons();
    		    setAllTypesActive();
    		    update();
    		}
    	}
    }
    
    @Override
	public void socialFeedsUpdated(String status) {
		try{
    		if(this.progressDialog != null && this.progressDialog.isShowing()){
    			this.progressDialog.dismiss();
    			this.progressDialog = null;
    		}
    	}catch(Exception e ){
    		e.printStackTrace();
    	}
		if(isAdded()){
	    	if("connection".equals(status)){
	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
		    	builder.setMessage(SyncEngine.localizeString( activity, "noConnectionBody" , "Please check that you have either a Wifi connection or access to the cellular data network and try again." ));
		    	builder.setCancelable(true);
		    	
				// OK closes the alert and pops this fragment, leaving the screen.
				builder.setPositiveButton(SyncEngine.localizeString(activity, "Ok"), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						popLastFragment();
					}    			
		    	});
		    	AlertDialog dialog = builder.create();
		    	dialog.show();
	    	}else{
	        updateList();
	    	}
		}
    }
      
    /**
     * The result is asynchronous and arrives in socialFeedsUpdated because this fragment is passed
     * as the delegate; socialServices is created here if missing so updateList has an instance to
     * query.
     */
    public void update(){ 
    	if(this.socialServices == null){
	    	this.socialServices = new SocialServices();
    	}
    	SocialServices.update(activity, this);
    }  
    
    /**
     * Has a side effect: the first call commits socialScreenVisited=true, so it returns true once
     * and false on every later call, including later calls in the same session.
     */
    private boolean isFirstLaunch(){
    	SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE );
        boolean socialVisited = settings.getBoolean("socialScreenVisited", false);
        if(!socialVisited){
        	settings.edit().putBoolean("socialScreenVisited", true).commit();
        	return true;
        }else{
        	return false;
        }
    }
    
    /**
     * Reads the three filter colors from the sidebar style in the same decimal format as
     * borderColor, then gives each filter its glyph, custom font, size, active color and toggle
     * click, and a white background with a 1 px border. Icons start in active colors before any
     * active flag is set.
     */
    private void setupFilterButtons(){
    	
        if(sidebarInfo != null) {
		      JSONObject styleInfo = sidebarInfo.optJSONObject("style");
		      twitterActiveColor   = Theming.getColorFromDecimal(Integer.parseInt(styleInfo.optString("twitterColor", "105170")));
		      instagramActiveColor = Theming.getColorFromDecimal(Integer.parseInt(styleInfo.optString("photoColor", "10844513")));
		      facebookActiveColor  = Theming.getColorFromDecimal(Integer.parseInt(styleInfo.optString("facebookColor", "3889560")));
		    } else {
		      twitterActiveColor   = Theming.getColorFromDecimal(Integer.parseInt("105170"));
		      instagramActiveColor = Theming.getColorFromDecimal(Integer.parseInt("10844513"));
		      facebookActiveColor  = Theming.getColorFromDecimal(Integer.parseInt("3889560"));

		    }
    	
    	// Passed to setTextSize(float), so it is in scaled pixels.
    	float size = 30;
    	filterTwitter = (TextView)findViewById(R.id.icon_twitter);
    	filterTwitter.setText(TWITTER_ICON);
    	filterTwitter.setTypeface(customFont);
    	filterTwitter.setTextSize(size);
    	filterTwitter.setTextColor(twitterActiveColor);
    	filterTwitter.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				toggleTwitter();
			}    		
    	});
    	llTwitter = (LinearLayout)findViewById(R.id.ll_twitter);
    	twitterDrawable = (GradientDrawable) llTwitter.getBackground();
    	twitterDrawable.setColor(Color.WHITE);
    	twitterDrawable.setStroke(1, borderColor);
    	
    	filterInstagram = (TextView)findViewById(R.id.icon_instagram);
    	filterInstagram.setText(INSTAGRAM__ICON);
    	filterInstagram.setTypeface(customFont);
    	filterInstagram.setTextSize(size);
    	filterInstagram.setTextColor(instagramActiveColor);
    	filterInstagram.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				toggleInstagram();
			}    		
    	});
    	llInstagram = (LinearLayout)findViewById(R.id.ll_instagram);
    	instagramDrawable = (GradientDrawable) llInstagram.getBackground();
    	instagramDrawable.setColor(Color.WHITE);
    	instagramDrawable.setStroke(1, borderColor);
    	
    	filterFacebook = (TextView)findViewById(R.id.icon_facebook);
    	filterFacebook.setText(FACEBOOK_ICON);
    	filterFacebook.setTypeface(customFont);
    	filterFacebook.setTextSize(size);
    	filterFacebook.setTextColor(facebookActiveColor);
    	filterFacebook.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				toggleFacebook();
			}    		
    	});
    	llFacebook = (LinearLayout)findViewById(R.id.ll_facebook);
    	facebookDrawable = (GradientDrawable) llFacebook.getBackground();
    	facebookDrawable.setColor(Color.WHITE);
    	facebookDrawable.setStroke(1, borderColor);
    	
    	
    }
    
    /**
     * Only switches types on, never off; a type without recent content keeps its current flag.
     * Runs during setup and from updateList when every filter has gone off.
     */
    private void setAllTypesActive(){
    	if(socialServices.hasRecentTweets(activity)){
	    	twitterActive = true;
	    	filterTwitter.setTextColor(twitterActiveColor);
	    	twitterDrawable.setColor(Color.WHITE);
    	}
    	if(socialServices.hasRecentPictures(activity)){
	    	instagramActive = true;
	    	filterInstagram.setTextColor(instagramActiveColor);
	    	instagramDrawable.setColor(Color.WHITE);
    	}
    	if(socialServices.hasRecentFacebookPosts(activity)){
	    	facebookActive = true;
	    	filterFacebook.setTextColor(facebookActiveColor);
	    	facebookDrawable.setColor(Color.WHITE);
    	}
    }
    
    /**
     * Flips the flag, restyles, then rebuilds; e.g. on to off gives gray text and a light-gray
     * background, and the list drops Facebook items unless that was the last active type (see
     * updateList).
     */
    private void toggleFacebook(){
    	this.facebookActive = !this.facebookActive;
    	int textColor = inactiveColor;
    	int bgColor = deselectedBgColor;
    	if(this.facebookActive){
    		textColor = facebookActiveColor;
    		bgColor = Color.WHITE;
    	}
    	filterFacebook.setTextColor(textColor);
    	facebookDrawable.setColor(bgColor);
		updateList();
    }
    
    /**
     * Same pattern as toggleFacebook for the picture filter.
     */
    private void toggleInstagram(){
    	this.instagramActive = !this.instagramActive;
    	int textColor = inactiveColor;
    	int bgColor = deselectedBgColor;
    	if(this.instagramActive){
    		textColor = instagramActiveColor;
    		bgColor = Color.WHITE;
    	}
    	filterInstagram.setTextColor(textColor);
    	instagramDrawable.setColor(bgColor);
        updateList();
    }
    
    /**
     * Same pattern as toggleFacebook for the Twitter filter.
     */
    private void toggleTwitter(){
    	this.twitterActive = !this.twitterActive;
    	int textColor = inactiveColor;
    	int bgColor = deselectedBgColor;
    	if(this.twitterActive){
    		textColor = twitterActiveColor;
    		bgColor = Color.WHITE;
    	}
    	twitterDrawable.setColor(bgColor);
    	filterTwitter.setTextColor(textColor);
		updateList();
    }
    
    /**
     * Hides the filter of any type without recent content and forces its flag off, then selects
     * the items. If all three flags end up off, setAllTypesActive turns back on each type with
     * content and the method calls itself once; e.g. turning off Twitter while it is the only
     * active filter re-enables every type with content, so filtering can never empty the list. The
     * inner call finds a flag set and does not recurse again.
     */
    private void updateList(){
    	if(!socialServices.hasRecentTweets(activity)){
    		twitterActive = false;
    		llTwitter.setVisibility(View.GONE);
    	}else{
    		llTwitter.setVisibility(View.VISIBLE);
    	}
    	if(!socialServices.hasRecentPictures(activity)){
    		instagramActive = false;
    		llInstagram.setVisibility(View.GONE);
    	}else{
    		llInstagram.setVisibility(View.VISIBLE);
    	}
    	if(!socialServices.hasRecentFacebookPosts(activity)){
    		facebookActive = false;
    		llFacebook.setVisibility(View.GONE);
    	}else{
    		llFacebook.setVisibility(View.VISIBLE);
    	}
    	if(!facebookActive && !twitterActive && !instagramActive){
    		setAllTypesActive();
    		// only rebuild when some feed type could be reactivated
    		if(facebookActive || twitterActive || instagramActive){
    			updateList();
    		}
    	}
    	// The seven branches cover every non-empty combination of the three flags.
    	if(twitterActive && instagramActive && facebookActive){
    		// The second argument combines the active feed types. When no type is active, no branch
    		// matches and items keeps its previous contents.
    		items = socialServices.getRecentItems(activity, SocialServices.TWEETS | SocialServices.PICTURES | SocialServices.FACEBOOK);
    	}else if(!twitterActive && instagramActive && facebookActive){
    		items = socialServices.getRecentItems(activity, SocialServices.PICTURES | SocialServices.FACEBOOK);
    	}else if(twitterActive && !instagramActive && facebookActive){
    		items = socialServices.getRecentItems(activity, SocialServices.TWEETS | SocialServices.FACEBOOK);
    	}else if(twitterActive && instagramActive && !facebookActive){
    		items = socialServices.getRecentItems(activity, SocialServices.TWEETS | SocialServices.PICTURES);
    	}else if(twitterActive && !instagramActive && !facebookActive){
    		items = socialServices.getRecentItems(activity, SocialServices.TWEETS);
    	}else if(!twitterActive && instagramActive && !facebookActive){
    		items = socialServices.getRecentItems(activity, SocialServices.PICTURES);
     	}else if(!twitterActive && !instagramActive && facebookActive){
     		items = socialServices.getRecentItems(activity, SocialServices.FACEBOOK);
     	}
    	// Screen width in pixels lets the adapter choose picture scale types; setRefreshing(false)
    	// is what ends the swipe spinner after a refresh.
    	int width = getResources().getDisplayMetrics().widthPixels;
        lv.setAdapter(new SocialAdapter(activity, width));
        swipeView.setRefreshing(false);
    }
    
    
    @Override
    public void onRefresh() {
    	// Refreshes only when connected and capturedWifi is false; otherwise the spinner is
    	// stopped here, since no update will reach updateList to stop it.
    	ConnectivityCheck.isConnected(activity, new ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean capturedWifi) {
				if(isConnected && !capturedWifi){
					update();
		    	} else {
		    		swipeView.setRefreshing(false);
		    	}
			}    		
    	} );
    }

	@Override
	protected void populateActionBarMenuItems(List<View> actionBarMenuItems) {
		// Adds a white "Post" text item to the action bar; tapping it opens showPostDialog.
		TextView text = new TextView(activity);
		text.setText(SyncEngine.localizeString(activity, "Post"));
		text.setTextColor(Color.WHITE);
		
		text.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showPostDialog();
			}
		});
		
		actionBarMenuItems.add(text);
	}
	
    private void showPostDialog() {
        // Both features default to enabled, and Instagram is offered only when photo posting is
        // off and the picture filter is active. E.g. Twitter on, photo off, picture filter off
        // tweets directly; photo off, filter on, Twitter off opens Instagram directly; the
        // defaults show a dialog with Tweet, Choose Picture and Take Picture.
        boolean twitterPost = SyncEngine.isFeatureEnabled(activity, "socialPostTwitter", true);
        boolean picturePost = SyncEngine.isFeatureEnabled(activity, "socialPostPhoto", true);
        boolean instagramPost = !picturePost && this.instagramActive;

        if (twitterPost && !picturePost && !instagramPost) {
            // If twitter posting only is configured
            twitterPost();
        } else if (instagramPost && !twitterPost) {
            //If instagram posting is configured
            instagramPost();
        } else{
	        // Configure and show the post dialog which should stream line the posting process
	        // for twitter, instagram and picture posting.
	        final ArrayList<String> options = new ArrayList<String>();
	        if (twitterPost)
	        	options.add(SyncEngine.localizeString(activity, TWEET_OPTION));
	        if (picturePost){
	        	options.add(SyncEngine.localizeString(activity, PICTURE_CHOOSE));
	        	options.add(SyncEngine.localizeString(activity, PICTURE_TAKE));
	        }
	        if (instagramPost)
	            options.add(SyncEngine.localizeString(activity, INSTAGRAM_POST));
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setTitle(SyncEngine.localizeString(activity, "Post"));
	        final String[] items = options.toArray(new String[options.size()]);
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// The tapped label is matched against the static labels, so the option order
	            	// does not matter.
	            	if (items[which].equals(TWEET_OPTION)) {
	            		twitterPost();
	                } else if (items[which].equals(PICTURE_CHOOSE)) {
	                    photosPostPic();
	                }else if(items[which].equals(PICTURE_TAKE)){
	                	// Taking a photo first requests camera and storage-write permissions;
	                	// granting runs photosTakePic and denial does nothing.
	                	requestPermissions(SyncEngine.localizeString(activity, "cameraPermissionRequested",
	                			"The camera and external storage write permissions are required for taking photos."),
	                			new String[]{android.Manifest.permission.CAMERA,
						            		 android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                				new PermissionCallback() {
	        				@Override
	        				public void onPermissionGranted() {
	        					photosTakePic();
	        				}
	        				@Override
	        				public void onPermissionDenied() {}
	        		}, true);
	                } else if (items[which].equals(INSTAGRAM_POST)) {
	                	instagramPost();
	                }
	            }
	        });
	        builder.show();
        }
	}
    
    /**
     * The result returns to onActivityResult under SOCIAL_PHOTOS_SELECT_PICTURE, where the chosen
     * URI goes to captionPicture.
     */
    private void photosPostPic(){
    	UserDatabase.logAction(activity, "Choosing Photo", STATS_SCREEN_IDENTIFIER);
    	Intent intent = new Intent();
    	intent.setType("image/*");
    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	startActivityForResult(Intent.createChooser(intent, SyncEngine.localizeString(activity, "Select Picture")), FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE);
    }
    
    /**
     * A non-empty ACCESS_TOKEN in FM_Profile counts as authorized; the token and SECRET go onto
     * the static consumer before the post fragment opens, so init must already have created it.
     * Otherwise the auth fragment is shown.
     */
    private void twitterPost(){
    	SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
    	if(settings.getString(TwitterAuthFragment.ACCESS_TOKEN, "").length() > 0){
    		UserDatabase.logAction(activity, "Social Screen Composing Tweet");
    		consumer.setTokenWithSecret(settings.getString(TwitterAuthFragment.ACCESS_TOKEN, ""), settings.getString(TwitterAuthFragment.SECRET, ""));
    		addFragment(new TwitterPostFragment());
    	}else{
    		addFragment(new TwitterAuthFragment());
    	}
    }
    
    /**
     * The camera writes to temp.jpg in the external storage root, and the take-picture branch of
     * onActivityResult rebuilds the same URI, so the name must match in both places. Exceptions
     * are printed and an OutOfMemoryError shows the too-large toast.
     */
    private void photosTakePic(){
    	try{
    		UserDatabase.logAction(activity, "Taking Photo", STATS_SCREEN_IDENTIFIER);
    		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    	Uri pictureUri = Links.createFileUri(activity, new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
	    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
			// start the image capture Intent
			startActivityForResult(cameraIntent, FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE);
    	}catch(Exception e){
    		e.printStackTrace();
    	}catch(OutOfMemoryError e){
    		UploadPicture.showPictureTooLargeToast(activity);
    	}
    }
    
    private void instagramPost(){
    	// The launch intent is null when the Instagram app is not installed; then its store page
    	// is opened by package name.
    	Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (LaunchIntent != null) {
        	LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        	startActivity(LaunchIntent);
        }else{
        	Device.openPlayStoreApp(activity, "com.instagram.android");
        }
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK &&
			requestCode == FMPanesActivity.RequestCodes.SOCIAL_INSTAGRAM_SELECT_PICTURE) {
			// The chosen image's URI is resolved to a file path, inserted into MediaStore, and the
			// returned URI is sent with ACTION_SEND limited to the Instagram package. A
			// FileNotFoundException is only printed and the share is still sent without a stream.
			Uri selectedImage = intent.getData();
			Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
			
			if (LaunchIntent != null) {
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.setPackage("com.instagram.android");
				try {
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), Links.getRealPathFromURI(activity, selectedImage), "", "")));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				share.setType("image/jpeg");
				startActivity(share);
	        }else{
	        	Device.openPlayStoreApp(activity, "com.instagram.android");
	        }
			
		} else if (resultCode == Activity.RESULT_OK &&
			requestCode == FMPanesActivity.RequestCodes.SOCIAL_INSTAGRAM_TAKE_PICTURE) {
			// Same share flow as above, using the temp.jpg file written by the camera.
			Uri selectedImage = Links.createFileUri(activity, new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
			Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
			
			if (LaunchIntent != null) {
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.setPackage("com.instagram.android");
				try {
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(),Links.getRealPathFromURI(activity, selectedImage), "", "")));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				share.setType("image/jpeg");
				startActivity(share);
	        }else{
	        	Device.openPlayStoreApp(activity, "com.instagram.android");
	        }
			
		}else if (resultCode == Activity.RESULT_OK &&
			requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE) {
			Uri selectedImage = intent.getData();
			try{
				// The selected image goes to captionPicture with this fragment; an
				// OutOfMemoryError shows the too-large toast.
				PhotosGridViewFragment.captionPicture(selectedImage, activity, this);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}catch(OutOfMemoryError e){
				e.printStackTrace();
	    		UploadPicture.showPictureTooLargeToast(activity);
	    	}
			
		}else if (resultCode == Activity.RESULT_OK &&
				requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE) {
				File picture = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
				Uri selectedImage = Links.createFileUri(activity, picture);
				System.gc();
				try{
					PhotosGridViewFragment.captionPicture(selectedImage, activity, this);
	    		}catch(Exception e){
					e.printStackTrace();
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					UploadPicture.showPictureTooLargeToast(activity);
					}
			} else if (requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD) {
				// A successful upload is logged and, when connected and capturedWifi is false,
				// refreshes the feed; any other result code is logged as a failure.
				if(resultCode == Activity.RESULT_OK){
					UserDatabase.logAction(activity, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
					ConnectivityCheck.isConnected(activity, new ConnectivityDeterminedListener2() {
						@Override
						public void onConnectionDetermined(boolean isConnected, boolean capturedWifi) {
							if(isConnected && !capturedWifi){
								update();
					    	}
						}    		
			    	} );
				}else{
					UserDatabase.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
				}
			}
	}
    
    /**
     * Renders items by runtime type, reading the outer fragment's items, colors, sizes and strings
     * each time a row is built.
     */
    public class SocialAdapter extends BaseAdapter {
 	    
    	Context ctx;
    	float screenWidth;
    	public SocialAdapter(Context ctx, float screenWidth){
    		this.screenWidth = screenWidth;
    		this.ctx = ctx;
    	}
    	
		@Override
		public int getCount() {
			// items is null until a branch in updateList has matched, which gives an empty list.
			return items == null ? 0 : items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call inflates a fresh layout for the three known types; convertView is kept only
		 * for other types. Each branch also sets action, the URI opened when the row is tapped.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SocialItem current = items[position];
			final String action;
			View row = convertView;
			if(current instanceof Tweet){
				
				row = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_twitter, null);
				
				TextView type = (TextView)row.findViewById(R.id.type);
				type.setText(SyncEngine.localizeString(ctx, "TWITTER"));
				ListUtils.enforceTextSizeLimits(ctx, type);
				type.setTextColor(twitterActiveColor);
				type.setTextSize(homeHeadingFontSize);
				type.setTypeface(null, Typeface.BOLD);
				
				ImageView displayPic = (ImageView)row.findViewById(R.id.displayPic);
				ImageViewHelper.loadImage(ctx, displayPic, ((Tweet)current).fromUserProfileImage);
				
				TextView fromUserText = (TextView)row.findViewById(R.id.fromUser);
				fromUserText.setText("@"+((Tweet)current).fromUser);
				fromUserText.setTextColor(Color.GRAY);
				ListUtils.enforceTextSizeLimits(ctx, fromUserText);
				
				TextView content = (TextView)row.findViewById(R.id.content);
				content.setText(Html.fromHtml(((Tweet)current).content));
				content.setTextSize(homePrimaryFontSize);
				ListUtils.enforceTextSizeLimits(ctx, content);
				Linkify.addLinks(content, Linkify.ALL);

				final String fromUser = ((Tweet)current).fromUser;
				displayPic.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						PanesURILauncher.launchUri(activity, Uri.parse("http://twitter.com/" + fromUser), SocialLeagacyFragment.this);
					}
					
				});

				action = "http://twitter.com/"+((Tweet)current).fromUser+"/status/"+((Tweet)current).id;
				
			} else if (current instanceof FacebookPost) {
				
				row = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null);
				
				TextView type = (TextView)row.findViewById(R.id.type);
				type.setText(SyncEngine.localizeString(ctx, "FACEBOOK"));
				type.setTextSize(homeHeadingFontSize);
				type.setTextColor(facebookActiveColor);
				type.setTypeface(null, Typeface.BOLD);
				ListUtils.enforceTextSizeLimits(ctx, type);
				
				ImageView picture = (ImageView)row.findViewById(R.id.picture);
				// A cached bitmap, if present, sets the scale type before the asynchronous load:
				// wider than the screen plus 10 px fits, otherwise it is centered unscaled. E.g.
				// screen 1080: width 1100 > 1090 fits, width 1000 centers.
				Bitmap bm = ImageCaching.imageForURL(ctx, ((FacebookPost)current).picture, false);
				if(bm != null){
					if(bm.getWidth() > screenWidth + 10){
						picture.setScaleType(ScaleType.FIT_CENTER);
					}else{
						picture.setScaleType(ScaleType.CENTER);
					}
				}
				picture.setImageBitmap(bm);
				ImageViewHelper.loadImage(ctx, picture, ((FacebookPost)current).picture);
				
				TextView fromUserText = (TextView)row.findViewById(R.id.fromUser);
				fromUserText.setText(((FacebookPost)current).fromName);
				ListUtils.enforceTextSizeLimits(ctx, fromUserText);
				
				TextView content = (TextView)row.findViewById(R.id.content);
				// A literal "null" string counts as no message, and the content view is hidden.
				if(((FacebookPost)current).message != null && !((FacebookPost)current).message.equals("null") ){
					content.setVisibility(View.VISIBLE);
					Spanned message = Html.fromHtml(((FacebookPost)current).message);
					content.setText(message);
					content.setTextSize(homePrimaryFontSize);
					Linkify.addLinks(content, Linkify.ALL);
				}else{
					content.setVisibility(View.GONE);
				}
				ListUtils.enforceTextSizeLimits(ctx, content);

				action = ((FacebookPost)current).link;
				
			}else if (current instanceof Picture) {

				row = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null);
				
				TextView type = (TextView)row.findViewById(R.id.type);
				// Uses the picture's service name as the label, or the localized PICTURE text when
				// there is none.
				if(((Picture)current).service != null){
					type.setText(((Picture)current).service);
				}else{
					type.setText(pictureLocalized);
				}
				type.setTextSize(homeHeadingFontSize);
				type.setTextColor(instagramActiveColor);
				type.setTypeface(null, Typeface.BOLD);
				ListUtils.enforceTextSizeLimits(ctx, type);
				
				ImageView picture = (ImageView)row.findViewById(R.id.picture);
				// Same rule as for Facebook images, using the width stored on the item instead of
				// a cached bitmap.
				if(((Picture)current).width > screenWidth + 10){
					picture.setScaleType(ScaleType.FIT_CENTER);
				}else{
					picture.setScaleType(ScaleType.CENTER);
				}
				ImageViewHelper.loadImage(ctx, picture, ((Picture)current).fullImage);
				
				TextView content = (TextView)row.findViewById(R.id.content);
				
				Spanned message = null;
				boolean hasCaption = false;
				// The caption is checked for "null" both as raw text and after HTML rendering;
				// hasCaption is set only when both checks pass.
				if(((Picture)current).caption != null && !((Picture)current).caption.equals("null")){
					message = Html.fromHtml(((Picture)current).caption);
					if(message != null && !message.toString().equals("null")){
						content.setVisibility(View.VISIBLE);
						hasCaption = true;
						content.setText(message);
						content.setTextSize(homePrimaryFontSize);
						Linkify.addLinks(content, Linkify.ALL);
					}else{
						content.setVisibility(View.GONE);
					}
				}else{
					content.setVisibility(View.GONE);
				}
				ListUtils.enforceTextSizeLimits(ctx, content);
				String pictureAction = SyncEngine.urlscheme(activity)+"://socialImage?image="+((Picture)current).fullImage;
				
				if(hasCaption && message != null){
					pictureAction += "&caption="+message.toString();			
				}
				action = pictureAction;

			} else{
				action = null;
			}
			
			TextView time = (TextView)row.findViewById(R.id.time);
			long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

			// Age in milliseconds from the item date to now; when the formatter returns null or
			// blank, justNowString is shown, otherwise a space and agoString are appended.
			long offset = (currentTimeMillis - current.date.getTime());
			String displayTime = Temporal.millisToLongDHMS(offset, false, "");
			if(displayTime == null || displayTime.trim().length() == 0){
				displayTime = justNowString;
			}else{
				displayTime += " " + agoString;
			}
			time.setText(displayTime);
			time.setTextSize(homeHeadingFontSize);
			
			row.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// A null or literal "null" action makes the tap do nothing, e.g. a Facebook
					// post with no link.
					if(action != null && !action.equals("null") ){
						PanesURILauncher.launchUri(activity, Uri.parse(action), SocialLeagacyFragment.this);
					}
				}
				
			});
			ListUtils.enforceTextSizeLimits(ctx, time);
			return row;
		}
		@Override
		public boolean isEnabled(int position) {
			// Position 0 is reported as not enabled; every other row is enabled.
			return position != 0;
		}
    }
}
