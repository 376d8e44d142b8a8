/*
 * Shows one stop of a guided tour as template-built HTML in a WebView, with previous and next
 * arrows in the action bar and optional audio for the stop's first asset. init runs once the
 * activity exists. It reads the tour id and stop index from the arguments, loads the stop list and
 * starts ParseTemplateTask; loadStop does the same for another index. The task builds the page off
 * the UI thread through parseTemplate, caching each stop's HTML by server id, and sets up audio.
 * onPostExecute then loads the HTML and refreshes the arrows. Links tapped in the page come back
 * through HTMLViewWebViewClient to shouldOverrideUrlLoading, and progressUpdater polls the
 * MediaPlayer every 500 ms until the view is destroyed.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TourStopAsset;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GuidedTourStopFragment extends TimedFragment implements  MediaPlayer.OnPreparedListener,
								MediaController.MediaPlayerControl {
	/**
	 * Caption context handed to FMTemplateTheme.getTemplate each time a stop's template is built.
	 */
	public static final String CAPTION_CONTEXT = "GuidedTours";
	public static final String TAG = "GuidedTourStopFragment";
	/**
	 * Template for the current stop; assigned in ParseTemplateTask only when the stop has no
	 * cached HTML, and then filled by parseTemplate.
	 */
	protected Template tpl;
	GuidedTourStop guidedTourStop;
	/**
	 * Set from index currentStopNumber - 1 whenever that index is above zero; used as the route
	 * start for map links and directions.
	 */
	GuidedTourStop previousGuidedTourStop;
	
	/**
	 * False from onPageStarted until the page finishes or fails to load.
	 */
	protected boolean fullyLoaded = false;
	private WebView webView;
	ImageView leftNavButton;
	ImageView rightNavButton;
	protected String src;
	int currentStopNumber;
	GuidedTour tour;
	List<GuidedTourStop> stops;
	/**
	 * Vertical offset the WebView is scrolled to after each page finishes.
	 */
	protected int scrollPosition;
	String placeId;
	/**
	 * Rendered HTML keyed by tour stop server id, so returning to a stop skips rebuilding its
	 * template.
	 */
	Map<String, String> templates;
	/**
	 * First asset of the current stop; loadStop clears it and ParseTemplateTask assigns it again.
	 */
	TourStopAsset assets;
	ProgressDialog progressDialog;
	MediaPlayer mediaPlayer;
	ImageView playButton;
	SeekBar seekBar;
	String URL;
	/**
	 * Posts progressUpdater; created when the fragment is constructed.
	 */
	Handler handler = new Handler();
	/**
	 * Width and height passed to Image.resizeDrawable for the play, pause, rewind and fast-forward
	 * images.
	 */
	int imgSize = 50;
	/**
	 * Set false by initMediaPlayerControls and true at the end of initMediaPlayer; play, rewind
	 * and forward taps are ignored while it is false.
	 */
	boolean audioControlsEnabled;
	
	public GuidedTourStopFragment() {
		// Stores TAG in the inherited fragmentTag field.
		fragmentTag = TAG;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inherited overload inflates guided_tour_stop; the WebView is looked up only after it
		// returns.
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.guided_tour_stop);
		webView = (WebView)findViewById(R.id.webview);
		// A transparent background lets the layout behind the page show through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// File access matters when parseTemplate swaps an image URL for a local cache URI.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			
		return v;
	}

	/**
	 * Sends both link callbacks through handleOverride and tracks load state, closing the progress
	 * dialog and setting fullyLoaded when a page finishes or fails.
	 */
	private class HTMLViewWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Below API N this string overload is the one the WebView calls; from N on, the
			// WebResourceRequest overload handles links, so this one only returns true.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return handleOverride(view, url);
			} else {
				return true;
			}
		}

		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			return handleOverride(webView, request.getUrl().toString());
		}

		protected boolean handleOverride(WebView webView, String url) {
			// The fragment's method returns true on every path, so super is reached only if a
			// subclass makes it return false.
			if (GuidedTourStopFragment.this.shouldOverrideUrlLoading(webView, url)) {
				return true;
			} else {
				return super.shouldOverrideUrlLoading(webView, url);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {	
			fullyLoaded = false;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
			fullyLoaded = true;
			// The scroll is applied once the content is loaded, and the audio panel is restyled on
			// every page load.
			view.scrollTo(0, scrollPosition);
			styleAudioLayout();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgressDialog();
			// A failed load still counts as done, so the dialog closes and fullyLoaded does not
			// stay false.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		/**
		 * Dismisses and clears the shared progressDialog; an IllegalArgumentException from dismiss
		 * is printed and swallowed.
		 */
		public void dismissProgressDialog() {
			try {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Every path returns true, so the WebView never navigates by itself. The literal
	 * {EXHIBITORURL} is swallowed. exhibitorSearch opens a map routed from the previous stop's
	 * booth to this one, and booth opens this stop's booth through
	 * PlacesListFragment.handleMapAction. Anything else, including a booth link when there is no
	 * booth or no fragment comes back, goes to PanesURILauncher.
	 */
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		if(url.equals("{EXHIBITORURL}")) {
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://exhibitorSearch")) {
			// launch map stop 1 to stop 2
			// Stop 0 has no previous stop, so there is no route to open.
			if (previousGuidedTourStop == null) {
				return true;
			}
			TimedFragment f = new AcceleratedMapWrapperFragment();
			BoothWrapper startBooth = previousGuidedTourStop.boothWrapper;
			BoothWrapper endBooth = guidedTourStop.boothWrapper;
			Bundle b = new Bundle();
			HashMap<String, BoothWrapper> bl = new HashMap<String, BoothWrapper>();
			bl.put("startBooth", startBooth);
			bl.put("endBooth", endBooth);

			// The start booth is stored as selectedBooth with a synchronous commit before the map
			// fragment is added.
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("selectedBooth", startBooth.serverId);
			e.commit();
			// The map opens on the previous booth's placeId, gets both booths in the booths map,
			// and has skipPopup set.
			b.putString("id", previousGuidedTourStop.boothWrapper.placeId);
			b.putSerializable("booths", bl);
			b.putBoolean("skipPopup", true);
			f.setArguments(b);
			// When activity is null or not a FragmentLauncher, nothing is launched but true is
			// still returned.
			if (activity != null
					&& activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this, f);
			}
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://booth")) {
			// With no booth, or a null fragment from handleMapAction, control falls through to
			// PanesURILauncher with the booth URL.
			if (guidedTourStop.hasBooth()) {
				Fragment f = PlacesListFragment.handleMapAction(activity, guidedTourStop.boothWrapper.placeId, guidedTourStop.boothWrapper.serverId);
				if (f != null) {
					if (activity != null
							&& activity instanceof FragmentLauncher) {
						((PanesActivity) activity).addFragment(this, f);
					}
					return true;
				} 
			}
		}

		PanesURILauncher.launchUri(activity, Uri.parse(url), this);
		
		return true;
	}

	/**
	 * Needs arguments holding tourId. stopNumber defaults to 0 and must be a valid index into
	 * stops, or stops.get throws. For example, stopNumber 2 shows stops[2] and uses stops[1] as
	 * the previous stop. The loading dialog can be cancelled.
	 */
	protected void init() {
		progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
		progressDialog.setCancelable(true);
		Bundle arguments = this.getArguments();
		if (arguments.containsKey("stopNumber")) {
			currentStopNumber =  arguments.getInt("stopNumber");
		} else {
			currentStopNumber = 0;
		}
		tour = GuidedToursHelper.getGuidedTour(activity, arguments.getString("tourId"));
		stops = GuidedToursHelper.getTourStops(activity, arguments.getString("tourId"));
		guidedTourStop = stops.get(currentStopNumber);
		if (currentStopNumber > 0) {
			previousGuidedTourStop = stops.get(currentStopNumber - 1);	
		}
		
		setActionBarTitle(guidedTourStop.tourStop.name);

		setTimedAction("Guided Tour Stop");
		// Timing for this screen is recorded under the stop's server id.
		setTimedId(guidedTourStop.tourStop.serverId);

		// The cache starts empty on each init.
		templates = new HashMap<String, String>();
		new ParseTemplateTask().execute();
	}
	
	/**
	 * Pauses any playing audio, then ends timing for the old stop and restarts it under the new
	 * stop's id before re-rendering. assets is cleared so the task and the audio thread do not
	 * pick up the old stop's audio.
	 */
	protected void loadStop(int stopNumber) {
		if (assets != null && assets.audioUrl != null) {
			if (isPlaying()){
				this.pause();	
			}
		}
		stopTiming();
		assets = null;
		currentStopNumber = stopNumber;
		guidedTourStop = stops.get(currentStopNumber);
		if (currentStopNumber > 0) {
			previousGuidedTourStop = stops.get(currentStopNumber - 1);	
		}

		updateNavigation();
		setTimedId(guidedTourStop.tourStop.serverId);
		startTiming();
		
		new ParseTemplateTask().execute();
	}

	/**
	 * The right arrow is active while a later stop exists, and the left arrow while the index is
	 * above zero. With 3 stops at index 2, the right arrow turns gray and disabled, and the left
	 * arrow loads index 1. The listeners read currentStopNumber at click time.
	 * populateActionBarMenuItems must have created both buttons first.
	 */
	protected void updateNavigation() {
		if (currentStopNumber < stops.size() - 1) {
			rightNavButton.setImageResource(R.drawable.forward_small_white_2x);
			rightNavButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadStop(currentStopNumber + 1);
				}
			});
			rightNavButton.setClickable(true);
			rightNavButton.setEnabled(true);
		} else {
			rightNavButton.setImageResource(R.drawable.forward_small_gray_2x);
			rightNavButton.setEnabled(false);
			rightNavButton.setClickable(false);
		}
		// Removes any color filter so the white or gray image shows as drawn.
		rightNavButton.clearColorFilter();
		
		if (currentStopNumber > 0) {
			leftNavButton.setImageResource(R.drawable.back_small_white_2x);
			leftNavButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadStop(currentStopNumber - 1);
				}
			});
			leftNavButton.setClickable(true);
			leftNavButton.setEnabled(true);
		} else {
			leftNavButton.setImageResource(R.drawable.back_small_gray_2x);
			leftNavButton.setEnabled(false);
			leftNavButton.setClickable(false);
		}
		leftNavButton.clearColorFilter();		
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// The buttons are created once, so later calls add nothing to items. Both share one 24 by
		// 24 LayoutParams and one MenuItemAttributes with margins 0 and 10. They stay disabled
		// until updateNavigation runs.
		if (leftNavButton == null && rightNavButton == null) {
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(24,24);
			MenuItemAttributes a = new MenuItemAttributes();
			a.leftMargin = 0;
			a.rightMargin = 10;

			leftNavButton = new ImageView(activity);
			leftNavButton.setEnabled(false);
			leftNavButton.setLayoutParams(ll);
			leftNavButton.setTag(a);
			items.add(leftNavButton);

			rightNavButton = new ImageView(activity);
			rightNavButton.setEnabled(false);
			rightNavButton.setLayoutParams(ll);
			rightNavButton.setTag(a);
			items.add(rightNavButton);
		}
	}
	
	/**
	 * On a stop with no cached HTML, the background step builds the template, which also sets
	 * assets through parseTemplate. A cached stop takes its first asset directly. An
	 * IllegalStateException from tpl.out yields null, and then the page is left unchanged while
	 * the arrows and title still update.
	 */
	protected class ParseTemplateTask extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
			showProgressDialog();
		}
		protected String doInBackground(Void... params) {
			if (!templates.containsKey(guidedTourStop.tourStop.serverId)) {
				tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, guidedTourStop.tourStop.serverId);
				tpl.assign("DETAILTYPE", "tour-stop");
				parseTemplate();
			} else if (guidedTourStop.getTourStopAssets(activity) != null && guidedTourStop.getTourStopAssets(activity).size() > 0) {
				assets = guidedTourStop.getTourStopAssets(activity).get(0);
			}
			// Runs after assets is known for this stop; it posts its view work to the UI thread.
			setupAudioControls();
			try {
				if (templates.containsKey(guidedTourStop.tourStop.serverId)) {
					return templates.get(guidedTourStop.tourStop.serverId);
				} else {
					String template =  tpl.out();
					templates.put(guidedTourStop.tourStop.serverId, template);
					return template;
				}
			} catch (IllegalStateException e) {
			}
			return null;
		}

		public void onPostExecute(String result) {
			if (result != null) {
				// The HTML is loaded with a null base URL.
				webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
			}
			updateNavigation();
			setActionBarTitle(guidedTourStop.tourStop.name);
			dismissProgressDialog();
		}
	}
	
	/**
	 * Fills tpl in order: a header section with the image and title (linked to the exhibitor when
	 * one is set), map buttons, an about section with the description, then main.content and main.
	 * Each nested block is parsed before the block that encloses it. Each stage has its own try,
	 * so a failure is reported through handleSilentException and the later stages still render.
	 * This runs on the background thread.
	 */
	private void parseTemplate(){
		//TOUR ASSET 
		if (guidedTourStop.getTourStopAssets(activity) != null && guidedTourStop.getTourStopAssets(activity).size() > 0) {
			assets = guidedTourStop.getTourStopAssets(activity).get(0);
			// This method runs from doInBackground, so the asset description is set on the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView textDesc = (TextView) findViewById(R.id.assetDescription);
					if (assets != null && assets.description != null && assets.description.length() > 0) {
						textDesc.setText(assets.description);
						textDesc.setVisibility(View.VISIBLE);
					} else {
						textDesc.setVisibility(View.GONE);
					}
				}
			});
		}
		
		// The first section uses class header; section-about is assigned later for the
		// description.
		tpl.assign("SECTIONCLASS", "header");
		String imageUrl = null;
		if (assets != null) {
			imageUrl = assets.imageUrl;
		}
		// A locally cached copy is preferred. If there is none, caching starts and the remote URL
		// is used this time.
		if (imageUrl != null) {
			Uri localUri = ImageCaching.localURLForURL(activity, imageUrl, false);
			if (localUri != null) {
				imageUrl = localUri.toString();
			} else {
				ImageCaching.cacheURL(activity, imageUrl, null);
			}
		}
		
		// header
		boolean hasItem = false;
		try {
			// Link the header to the exhibitor if one is set
			if(guidedTourStop.tourStop.exhibitorId != null && !guidedTourStop.tourStop.exhibitorId.equals("") && guidedTourStop.tourStop.exhibitorId.length() > 0){
				tpl.assign("TOURURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + guidedTourStop.tourStop.exhibitorId);		
				if (imageUrl != null) {
					tpl.assign("IMAGEURL", imageUrl);
					tpl.parse("main.content.section.item.tour_header_link.image");
				}
				tpl.assign("TEXT", guidedTourStop.tourStop.name);
				tpl.parse("main.content.section.item.tour_header_link.title");
				tpl.parse("main.content.section.item.tour_header_link");				
				tpl.parse("main.content.section.item");						
				hasItem = true;
			}else{
				// Without an exhibitor, the header block is emitted only if there is an image or a
				// non-empty name.
				boolean showHeader = false;
				if (imageUrl != null) {
					tpl.assign("IMAGEURL", imageUrl);
					tpl.parse("main.content.section.item.tour_header.image");
					showHeader = true;
					hasItem = true;
				}
				if (guidedTourStop.tourStop.name != null && guidedTourStop.tourStop.name.length() > 0) {
					tpl.assign("TEXT", guidedTourStop.tourStop.name);
					tpl.parse("main.content.section.item.tour_header.title");
					showHeader = true;
					hasItem = true;
				}
				if (showHeader) {
					tpl.parse("main.content.section.item.tour_header");
					tpl.parse("main.content.section.item");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		
		try {
			// show the map link only if valid map data is present in this model object
			if (guidedTourStop.hasBooth()) {
				FMDatabase db = FMDatabase.getDatabase(activity);
				QueryResults results = db.rawQuery("SELECT placeId FROM booths WHERE serverId = ?", new String[]{guidedTourStop.tourStop.boothId});
				if (results.moveToFirst()) {
					tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://map?map=" + results.getString(0) + "&booth=" + guidedTourStop.tourStop.boothId);
					tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Locate %%Booth%%"));
					tpl.parse("main.content.section.item.link");
					tpl.parse("main.content.section.item");
					hasItem = true;
				} 
			} 
			// The directions button needs a booth on this stop, the mapRouting feature (default
			// false), at least one routePoints row, and a previous stop whose booth is found in
			// booths. It maps on the previous booth's placeId, with both booth ids as route ends.
			if (guidedTourStop.hasBooth() && SyncEngine.isFeatureEnabled(activity, "mapRouting", false) && areRoutesDefined()){
				if(previousGuidedTourStop != null && previousGuidedTourStop.hasBooth()){
					FMDatabase db = FMDatabase.getDatabase(activity);
					QueryResults results = db.rawQuery("SELECT placeId FROM booths WHERE serverId = ?", new String[]{previousGuidedTourStop.tourStop.boothId});
					if (results.moveToFirst()) {
						String previousBoothPlaceId = results.getString(0);
						tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Get Directions From") + " \"" + previousGuidedTourStop.tourStop.name + "\"");
						tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://map?map=" + previousBoothPlaceId + "&routeStartBoothServerId=" + previousGuidedTourStop.tourStop.boothId + "&routeEndBoothServerId=" + guidedTourStop.tourStop.boothId);
						tpl.parse("main.content.section.item.link");
						tpl.parse("main.content.section.item");
						hasItem = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		try {
			// The header section is closed only if something was added, so an empty header never
			// appears.
			if (hasItem) {
				tpl.parse("main.content.section");
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		tpl.assign("SECTIONCLASS", "section-about");
		try {
			// only show the description if it's not empty
			if (guidedTourStop.tourStop.description != null && guidedTourStop.tourStop.description.length() > 0) {
				tpl.assign("TEXT", Html.convertPlainTextToHtml(activity, guidedTourStop.tourStop.description, 14));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			} 
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		
		try {
			// main.content and main are parsed last, so tpl.out returns the whole page.
			tpl.parse("main.content");
			tpl.parse("main");
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	private boolean areRoutesDefined(){
		// True when routePoints has at least one row.
		if(FMDatabase.queryHasResults(activity, "SELECT serverId FROM routePoints LIMIT 1", null)){
			return true;
		}
		return false;
	}
	
	//Audio controls (if present)	
	private void setupAudioControls() {
		
		// Called from doInBackground. With audio, the controls are wired at once and left
		// disabled. The player thread starts as soon as the audio file is cached: immediately if
		// it is already downloaded, otherwise from the cache callback. The thread waits 333 ms and
		// then builds the player on the UI thread. Without audio, the panel is hidden.
		if (assets != null && assets.audioUrl != null) {
			final Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sleep(333);
					} catch (InterruptedException e) {
						
					}
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Checked again because loadStop may have cleared assets during the
							// wait.
							if (assets != null && assets.audioUrl != null)
								initMediaPlayer(assets.audioUrl);
						};
					});

				};
			};
	
			//setup and enable controls
			activity.runOnUiThread(new Runnable() {
				public void run() {
					initMediaPlayerControls();
				}
			});

			if (ImageCaching.imageDownloaded(activity, assets.audioUrl)) {
				thread.start();
			} else {
				ImageCaching.cacheHighPriorityURL(activity, assets.audioUrl, new ImageCaching.Delegate() {
					public void imageCached(String url) {
						thread.start();
					}
				});
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.audio_layout).setVisibility(View.GONE);
				}
			});
		}
	}
	
	private void styleAudioLayout() {
		// Uses the theme background file from the app files directory when the preference names a
		// file that exists; otherwise it uses bgcloth.
		RelativeLayout controlLayout = (RelativeLayout) findViewById(R.id.audio_layout);
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		if (prefs.contains("themeBackground")) { 
			String backgroundPath = ShellUtils.getFilesDir(activity) + "/" + prefs.getString("themeBackground", null);
			File backgroundFile = new File(backgroundPath);
			if (backgroundFile.exists()) {
				controlLayout.setBackgroundDrawable(Drawable.createFromPath(backgroundPath));
			} else {
				Resources res = getResources();
				controlLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bgcloth));
			}
		} else {
			Resources res = getResources();
			controlLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bgcloth));
		}
	}
			
	public void initMediaPlayer(String URL) {
	    // Any previous player is released first. Nothing more happens without a URL or a locally
	    // cached file for it.
	    if (mediaPlayer != null) {
	        mediaPlayer.release();
	    }
	    if (URL == null) {
	    	return;
	    }
	    String uriString = ImageCaching.localPathForURL(activity, URL, true);
	    if (uriString == null) {
	    	return;
	    }
		try {
			mediaPlayer = new MediaPlayer();
			FileInputStream stream = new FileInputStream(uriString);
			// The player reads through the file descriptor; the stream is closed once
			// setDataSource has returned.
			mediaPlayer.setDataSource(stream.getFD());
			stream.close();
			// The listener is set before prepareAsync, so onPrepared continues setup once
			// preparation ends.
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					Log.d("debug", "onCompletion");
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mediaPlayer, int what,
						int extra) {
					Log.d("debug", "ERROR What: " + what + " Extra: " + extra);
					// Returning true marks the error handled, so the completion listener is not
					// called for it.
					return true;
				}
			});
		} catch (IllegalStateException e) {
			Log.d("debug", "IllegalStateException: " + e.getMessage());
		} catch (IOException e) {
			Log.d("debug", "IOException: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("debug", "IllegalArgumentException: " + e.getMessage());
		} catch (SecurityException e) {
			Log.d("debug", "SecurityException: " + e.getMessage());
		}
		
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek; progressUpdater's own setProgress calls pass fromUser
				// false. Progress is in milliseconds because onPrepared sets the max to the
				// duration.
				if (mediaPlayer != null && fromUser) {
					mediaPlayer.seekTo(progress);
					seekBar.setProgress(progress);
				}
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		audioControlsEnabled = true;
	}
	
	/**
	 * Each run shows the seek bar and time labels, hides the loading text, moves the bar and left
	 * label to the current position, and posts itself again 500 ms later. A NullPointerException
	 * from missing views is swallowed. An IllegalStateException skips the repost, which ends the
	 * loop.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			try {
				if (mediaPlayer != null) {
					try {
						//Show controls
						findViewById(R.id.loadingAudioTv).setVisibility(View.GONE);
						findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
						findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
						findViewById(R.id.seekBar1).setVisibility(View.VISIBLE);
						
						seekBar.setProgress(mediaPlayer.getCurrentPosition());
						((TextView)findViewById(R.id.tvLeft)).setText(""+ getTimeASReadableString(mediaPlayer.getCurrentPosition()));
					} catch (NullPointerException e) {}
				}
				handler.postDelayed(this, 500);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
	};
	
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The bar's max is the duration in milliseconds. Removing pending callbacks before running
		// keeps a single polling loop when a new player is prepared.
		seekBar.setMax(mediaPlayer.getDuration());
		((TextView)findViewById(R.id.tvRight)).setText(getTimeASReadableString(mediaPlayer.getDuration())+ "");
        handler.removeCallbacks(progressUpdater);
        activity.runOnUiThread(progressUpdater);
	}
	
	/**
	 * setupAudioControls posts this before starting the player thread, so it runs before
	 * initMediaPlayer, which later turns the controls on.
	 */
	public void initMediaPlayerControls() {
		//Set up the audio button images and click handlers
		playButton = (ImageView) findViewById(R.id.playButton);
		playButton.setImageDrawable(Image.resizeDrawable(activity, R.drawable.play, imgSize,imgSize));
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playButton();
			}
		});
				
		ImageButton rewindBtn = (ImageButton) findViewById(R.id.rewindButton);
		rewindBtn.setImageDrawable(Image.resizeDrawable(activity, R.drawable.rewind, imgSize,imgSize));
		rewindBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				rewindButton();
			}

		});
		ImageButton fastForwardBtn = (ImageButton) findViewById(R.id.fastForwardButton);
		fastForwardBtn.setImageDrawable(Image.resizeDrawable(activity, R.drawable.fastforward, imgSize,imgSize));
		fastForwardBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forwardButton();
			}
		});
		audioControlsEnabled = false;
	}

	public void playButton() {
		// Toggles between start and pause, and does nothing until a player exists and the controls
		// are enabled.
		if (mediaPlayer != null && audioControlsEnabled) {
			if (mediaPlayer.isPlaying()) {
				pause();
			} else {
				start();
			}
		}
	}
	
	// This will skip fifteen seconds each tap
	public void rewindButton() {
		// Ignored until initMediaPlayer has enabled the controls.
		if (mediaPlayer != null  && audioControlsEnabled) {
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 15000);
		}
	}

	// This will skip fifteen seconds each tap
	public void forwardButton() {
		if (mediaPlayer != null  && audioControlsEnabled) {
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 15000);
		}
	}
	
	/**
	 * Returns false when there is no player or when the player throws IllegalStateException;
	 * loadStop and onPause use it.
	 */
	public boolean isPlaying() {
		try {
			if(mediaPlayer != null) {
				return mediaPlayer.isPlaying();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private String getTimeASReadableString(int milliseconds) {
	    // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02 : 05". Minutes do not
	    // wrap at an hour: 3700000 ms shows "61 : 40".
	    return String.format("%02d : %02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
		        TimeUnit.MILLISECONDS.toSeconds(milliseconds) - 
		        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
	}

	@Override
	public void start() {
		// Logs the play action under the stop's server id. This and the MediaPlayerControl methods
		// below call mediaPlayer directly and assume it exists.
		mediaPlayer.start();
		playButton.setImageDrawable(Image.resizeDrawable(activity, R.drawable.pause, imgSize,imgSize));

		UserDatabase.logAction(activity, "Guided Tour Stop Started Playing", guidedTourStop.tourStop.serverId);
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
		playButton.setImageDrawable(Image.resizeDrawable(activity, R.drawable.play, imgSize,imgSize));

		UserDatabase.logAction(activity, "Guided Tour Stop Paused Playing", guidedTourStop.tourStop.serverId);
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);		
	}

	/**
	 * Pausing and seeking are always reported as allowed, and the buffer percentage and audio
	 * session id as 0.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init runs here because it needs the activity and the inflated views.
		init();
	}
	
	@Override
	public void onPause() {
		// Audio is paused when the fragment pauses, which also logs the pause action.
		if (assets != null && assets.audioUrl != null) {
			if (isPlaying()){
				this.pause();	
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Polling stops before the player is released and cleared.
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroyView();
	}
	
	
}
