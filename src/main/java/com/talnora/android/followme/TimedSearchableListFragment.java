/*
 * An abstract list fragment that adds a debounced filter box, a global-search banner,
 * swipe-to-refresh wiring, search progress and cancel controls, and section-title helpers on top
 * of TimedFragment; subclasses implement filterList. onCreateView inflates through the superclass,
 * disables the swipe view and runs initSearch only while the fragment has not been flagged as
 * initialized. initSearchUI, in a plain and a styled form, sets the banner texts, hints and
 * keyboard search action; it is not called here, and it needs searchLayout and parentView to exist
 * already. A local broadcast receiver sets listInvalidated when an "invalidateList" intent names
 * this fragment's list, and subclasses read that flag.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;

import java.text.Normalizer;

import org.json.JSONObject;

public abstract class TimedSearchableListFragment extends TimedFragment  implements SwipeRefreshLayout.OnRefreshListener {
	static final String FIRST_SECTION = "firstSection";
	public static final String INVALIDATE_LIST = "invalidateList";
	
	/**
	 * Static and shared by all instances; set by isListItemInNewSection and cleared by the next
	 * getSectionTitle.
	 */
	protected static boolean normalizeSectionTitle = false;

    public static String defaultProfilePhoto = "drawable://2131230906";
	protected String searchBoxHint;
    protected String filterText = null;
	protected boolean globalSearchEnabled = false;
    protected RelativeLayout searchLayout;
    protected EditText etSearchText;
    protected ProgressBar searchProgress;
    protected TextView searchCancel;
    protected ImageView searchHelp;
	protected SwipeRefreshLayout swipeView;
	protected ListView listView;
	/**
	 * Tapping the banner opens "<scheme>://search?query=<filter>" with the filter URI-encoded, so
	 * "a b" is sent as "a%20b". It does nothing while the filter is empty.
	 */
	protected View.OnClickListener universalSearchListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(filterText != null && filterText.length() > 0){
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://search?query=" + Uri.encode(filterText)), TimedSearchableListFragment.this);
			}
		}
	};
	/**
	 * Updated by the scroll listener in the styled initSearchUI to the first visible row.
	 */
	protected int scrollPosition = 0;
	protected boolean scrolling = false;
	View separator = null;
	protected String currentSection;
	protected String previousSection = FIRST_SECTION;
	protected boolean shouldNormalize = true;

	/**
	 * Set by initializationComplete; onCreateView runs initSearch only while this is false.
	 */
	private boolean fragmentInitialized = false;

    /**
     * Set by the broadcast receiver and never cleared here.
     */
    protected boolean listInvalidated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
	}

	@Override
	public void onRefresh() {
		filterList();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layout) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState, layout);
		// The layout must contain swipeRefreshView, or setOnRefreshListener fails on null.
		swipeView = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
		swipeView.setEnabled(false);
		if(!isInitialized()){
			initSearch();
		}
		return contentView;
	}

	public abstract void filterList();

	public String getFilterText(){
		return filterText;
	}
	
	public void setSearchBoxHint(String searchBoxHint){
		this.searchBoxHint = searchBoxHint;
		updateSearchBoxHint();
	}

	/**
	 * Posts to the UI thread so it can be called from any thread; does nothing before etSearchText
	 * has been found.
	 */
	public void updateSearchBoxHint(){
		if (etSearchText != null) {
			activity.runOnUiThread(new Runnable(){
				public void run(){
					etSearchText.setHint(searchBoxHint);
				}
			});
		}
	}

    protected void resetSearchText()
    {
        filterText = null;
        // Also hides the keyboard, unlike the activity version.
        hideKeyboard();
        filterList();
        handleSearch();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Registers again only if setupBroadcastListener has stored a list name.
		if(listName != null) {
			//We are extending a timed fragment, and if we are going to use the forcing list invalidation feature, then set up the boardcast menthod
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(INVALIDATE_LIST));
		}
	}

    /**
     * Restores the help icon and hides progress and cancel; the filter text is left as is.
     */
    public void cancelSearch(){
        searchProgress.setVisibility(View.GONE);
        searchCancel.setVisibility(View.GONE);
        searchHelp.setVisibility(View.VISIBLE);
    }
    
    /**
     * Does nothing when global search is disabled; otherwise it shows the banner only while the
     * filter is non-empty.
     */
    private void handleSearch(){
    	if(globalSearchEnabled){
	    	if(filterText != null && filterText.length() > 0){
	            searchLayout.setVisibility(View.VISIBLE);
	    		if(separator != null){
	    			separator.setVisibility(View.VISIBLE);	  
	    		}
	    	} else {
	            searchLayout.setVisibility(View.GONE);
	    		if(separator != null){
	    			separator.setVisibility(View.GONE);
	    		}
	    	}
    	}
    }
    
    protected void initSearchUI(){
    	String searchBoxHint = null;
    	if(this.searchBoxHint != null){
    		searchBoxHint = this.searchBoxHint;
    	} 
    	// The hint falls back to the localized timed action when none was set.
    	if(searchBoxHint == null && getTimedAction() != null){
    		searchBoxHint = SyncEngine.localizeString(activity, getTimedAction());
    	}
    	searchLayout.setMinimumHeight(50);
    	((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + searchBoxHint);
        ((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));

    	
    	etSearchText = (EditText) parentView.findViewById(R.id.searchText);// this is the actual controller we use for native filtering..
    	etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + searchBoxHint);
    	etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
		        // The keyboard search key filters at once, skipping the debounce delay; returning
		        // true consumes the action, and other actions fall through.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	hideKeyboard();
		        	filterList();
		            return true;
		        }
				return false;
			}
    	});
    	setEmptyText(searchBoxHint);
    }

    @Override
    public void onBackPressed(boolean force) {
        // The first back press only drops focus and the keyboard; a later press, or a forced one,
        // goes to the superclass.
        if(etSearchText.hasFocus() && !force) {
            etSearchText.clearFocus();
            hideKeyboard();
        } else {
                super.onBackPressed(force);
        }
    }

    /**
     * Styled variant. listMetrics must contain row.separator. Otherwise optJSONObject returns null and
     * the separator lookup throws.
     */
    protected void initSearchUI(JSONObject listMetrics){
    	// The same setup as initSearchUI(), followed by search-bar styling, a separator sized from
    	// the metrics, and scroll handling.
    	String searchBoxHint = null;
    	if(this.searchBoxHint != null){
    		searchBoxHint = this.searchBoxHint;
    	} 
    	if(searchBoxHint == null && getTimedAction() != null){
    		searchBoxHint = SyncEngine.localizeString(activity, getTimedAction());
    	}
    	searchLayout.setMinimumHeight(50);
    	((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + searchBoxHint);
        ((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));

    	
    	etSearchText = (EditText) parentView.findViewById(R.id.searchText);// this is the actual controller we use for native filtering..
    	etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + searchBoxHint);
    	etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	hideKeyboard();
		        	filterList();
		            return true;
		        }
				return false;
			}
    	});



    	// lets do some style..
        LinearLayout bLayout = (LinearLayout) parentView.findViewById(androidx.appcompat.R.id.search_bar);
        ListUtils.applySearchBarMetrics(activity, bLayout);

        // This local variable hides the field and is found by search_separator, whereas initSearch
        // uses results_separator; it is made visible whatever the global-search flag says.
        View separator = parentView.findViewById(R.id.search_separator);
        separator.setVisibility(View.VISIBLE);

        JSONObject jSeparator = listMetrics.optJSONObject("row").optJSONObject("separator");
        LinearLayout.LayoutParams lParams = null;
        // Reusing the existing params needs the parent to be a LinearLayout, or the cast fails;
        // the fallback height of 1 is overwritten just below.
        if( separator.getLayoutParams() != null){
            lParams = (LinearLayout.LayoutParams) separator.getLayoutParams();
        } else {
            lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }
        // Thickness is given in dp and converted to pixels; a missing value gives optInt's 0,
        // which makes a zero-height separator.
        lParams.height = Graphics.dpToPx(activity, jSeparator.optInt("thickness"));
        separator.setLayoutParams(lParams);
        // The color must be a string that Color.parseColor accepts, such as "#RRGGBB", or it
        // throws IllegalArgumentException.
        separator.setBackgroundColor(Color.parseColor(jSeparator.optString("color")));

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state hides the keyboard.
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollPosition = view.getFirstVisiblePosition();
            }
        });
        // setListAdapter turns fast scroll off again, so the order of these calls decides the
        // final state.
        getListView().setFastScrollEnabled(true);
    }

    public boolean isListItemInNewSection() {
        // check if we placed our first item in the list
        if (previousSection.equals(FIRST_SECTION))
            return false;
        
        boolean isListItemInNewSection = ListUtils.getCollator().compare(currentSection, previousSection) != 0; 
        
        if(shouldNormalize && !isListItemInNewSection && !currentSection.equals(previousSection)){
           normalizeSectionTitle = true; 
        }
        
        return isListItemInNewSection;
    }
    
    public String getSectionTitle() {
        if(normalizeSectionTitle){
            normalizeSectionTitle = false;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
                return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "");
            } else {
                return previousSection.replaceAll("[^\\p{L}\\p{Nd}]", "");
            }
        } else {
            return previousSection;
        }
    }
	
	public void resetPreviousSection(){
		previousSection = FIRST_SECTION;
	}

	protected ListAdapter getListAdapter() {
		// Looks the list view up again on each call rather than caching it.
		return getListView().getAdapter();
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
		// Fast scroll is switched off on every new adapter, and then the subclass hook runs.
		getListView().setFastScrollEnabled(false);
		updateEmptyTextView(adapter);
	}

	/**
	 * An empty hook that subclasses override to react to a new adapter.
	 */
	protected void updateEmptyTextView(ListAdapter adapter) {

	}

	protected ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/**
	 * Localizes synchronously, unlike the activity's callback-based version.
	 */
	protected void setEmptyText(final String dataType) {
		((TextView) parentView.findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "There are no") + " " + dataType);
	}

	private void initSearch(){
		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		searchLayout = (RelativeLayout) parentView.findViewById(R.id.search_layout);
		try{
			separator = parentView.findViewById(R.id.results_separator);
		} catch(Exception e){
			e.printStackTrace();
		}
		// The banner's visibility is not set here when enabled; handleSearch shows it once the
		// filter is non-empty.
		if(globalSearchEnabled){
			searchLayout.setOnClickListener(universalSearchListener);

			//this gives the outer most search layout, the one that has the click listener for global search, the appearance we want
			LinearLayout.LayoutParams layoutParams = null;
			// The cast requires searchLayout's parent to be a LinearLayout.
			if (searchLayout.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Uses the default list metrics' table padding, when there is a table, for the banner's
			// top and bottom margins. A table without a padding object throws here.
			JSONObject tableMetrics = SyncEngine.getListMetrics(activity, "default").optJSONObject("table");
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			}
			ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
		}

		etSearchText = (EditText)parentView.findViewById(R.id.searchText);

		// Read once and captured by the watcher, so later changes to these settings do not reach
		// this view.
		final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
		final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

		etSearchText.addTextChangedListener(new TextWatcher()
		{
			Handler handler = new Handler();
			Runnable delayedAction = null;

			public void afterTextChanged(final Editable e)
			{
				// setting up a delay so we dont search on every keystroke
				if ((e.toString().length() == 0) || (e.toString().length() >= searchAutoStartLength))
				{
					if (delayedAction != null)
					{
						handler.removeCallbacks(delayedAction);
					}
					delayedAction = new Runnable()
					{
						@Override
						public void run()
						{
							// Reads the live Editable when the run executes, so the newest text is
							// used.
							filterText = e.toString();
							filterList();
							handleSearch();
						}
					};
					handler.postDelayed(delayedAction, searchAutoStartDelay);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		searchHelp = (ImageView) parentView.findViewById(R.id.search_help_button);
		searchProgress = (ProgressBar) parentView.findViewById(R.id.searchProgress);
		searchCancel = (TextView) parentView.findViewById(R.id.search_cancel_button);
		searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		searchCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelSearch();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void initializationComplete(){
		// Once set, later onCreateView calls skip initSearch.
		fragmentInitialized = true;
	}
	
	private boolean isInitialized(){
		return fragmentInitialized;
	}

    /**
     * Null-checked, so it can be called when either view is absent.
     */
    protected void hideSearchUI() {
        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
        }
        View bLayout = findViewById(androidx.appcompat.R.id.search_bar);
        if (bLayout != null) {
            bLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Null until setupBroadcastListener runs; the receiver compares incoming list names against
     * it.
     */
    private String listName;

	protected void setupBroadcastListener(String listName){
        this.listName = listName;
        // Registers for INVALIDATE_LIST intents; onDestroy is the only place that unregisters.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(INVALIDATE_LIST));
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
      public void onReceive(Context context, Intent intent) {
			// A sender must include a "list" string extra; a missing extras bundle or name makes
			// this handler fail with a NullPointerException.
			if(intent.getAction().equals(INVALIDATE_LIST)){
				Bundle extras = intent.getExtras();
				String listName = extras.getString("list");
				if(listName.equals(TimedSearchableListFragment.this.listName))
				{
					// Only flags the list; the subclass decides when to reload it.
					listInvalidated = true;
				}
			}
        }
    };
	
}
