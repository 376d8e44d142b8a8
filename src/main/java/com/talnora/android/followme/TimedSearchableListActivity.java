/*
 * An abstract list screen that adds a text filter box and a global-search banner on top of the
 * timed dual-pane activity; subclasses implement filterList and read the current filter through
 * getFilterText. onCreate inflates the layout, shows or hides the banner from the "globalSearch"
 * feature flag, then requests two localized numbers, the minimum length and the delay, and
 * attaches a debounced text watcher once both have arrived. onResume fills in the localized banner
 * texts and hints and re-reads the box. For sectioned lists the caller assigns currentSection and
 * previousSection; isListItemInNewSection and getSectionTitle compare and format them, and
 * resetPreviousSection restarts a pass.
 */
package com.talnora.android.followme;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.test_show.R;

import java.text.Normalizer;

public abstract class TimedSearchableListActivity extends TimedDualPaneActivity {
	/**
	 * Static, so it is shared by every instance; isListItemInNewSection sets it and the next
	 * getSectionTitle call clears it.
	 */
	private static boolean normalizeSectionTitle = false;
	/**
	 * Sentinel for previousSection meaning that no item has been placed yet.
	 */
	static final String FIRST_SECTION = "firstSection";
	public static String defaultProfilePhoto = "drawable://2131230906";
	private String searchBoxHint;
    private String filterText = null;
	private boolean globalSearchEnabled = false;
	private RelativeLayout searchLayout;
	private android.widget.EditText etSearchText;
    /**
     * Static flags and values shared across instances; setTextChangedListener waits until both
     * flags are true.
     */
    static boolean searchAUtoStartDelayLocalized = false;
    static int searchAutoStartDelay;
    static boolean searchAutoStartLengthLocalized = false;
    static int searchAutoStartLength;
	private View.OnClickListener universalSearchListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(filterText != null && filterText.length() > 0){
				
			}
		}
	};
	/**
	 * Stays null when the layout has no separator view, so every use checks for null first.
	 */
	View separator = null;
	String currentSection;
	/**
	 * Starting at the sentinel makes the first item not count as a new section.
	 */
	String previousSection = FIRST_SECTION;
	boolean shouldNormalize = true;

    /**
     * super.onCreate and setContentView must run before any findViewById call below.
     */
    public void onCreate(Bundle savedInstanceState, int layoutResID)
    {
    	super.onCreate(savedInstanceState);
		setContentView(layoutResID);
		globalSearchEnabled = SyncEngine.isFeatureEnabled(this, "globalSearch", true);
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		try{
		separator = findViewById(R.id.search_separator);
		} catch(Exception e){
			e.printStackTrace();
		}
		if(globalSearchEnabled){
			searchLayout.setOnClickListener(universalSearchListener);
			searchLayout.setVisibility(View.VISIBLE);
			if (separator != null) {
				separator.setVisibility(View.VISIBLE);
			}
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
		}

        // Looked up before the two localization requests, because their callbacks attach the
        // watcher to this view.
        etSearchText = (EditText)findViewById(R.id.searchText);

        SyncEngine.localizeStringSync(this, "searchAutoStartLength", "3" , new SyncEngine.LocalizeStringListener() {
            public void onStringLocalized(String localizationKey, String defaultValue, String result) {
                // Integer.parseInt throws NumberFormatException if the localized value is not an
                // integer; the default "3" parses.
                searchAutoStartLength = Integer.parseInt(result);
                searchAutoStartLengthLocalized = true;
                setTextChangedListener();

            }
        });

        SyncEngine.localizeStringSync(this, "searchAutoStartDelay", "500" , new SyncEngine.LocalizeStringListener() {
            public void onStringLocalized(String localizationKey, String defaultValue, String result) {
                // Used as the postDelayed delay, so the default "500" means 500 ms.
                searchAutoStartDelay = Integer.parseInt(result);
                searchAUtoStartDelayLocalized = true;
                setTextChangedListener();
            }
        });
    }
    
    /**
     * Whichever localization callback fires second finds both flags set and attaches the watcher.
     */
    private void setTextChangedListener(){
        if (searchAUtoStartDelayLocalized && searchAutoStartLengthLocalized)
        {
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
                            // Cancelling the earlier pending run means that only the last
                            // qualifying keystroke within the delay triggers filtering.
                            handler.removeCallbacks(delayedAction);
                        }
                        delayedAction = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // e is the live Editable, so this reads the text as it is when the
                                // run executes, not as it was when scheduled.
                                filterText = e.toString();
                                filterList();
                                // Runs after filterList so the banner reflects the new filter
                                // text.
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
        }
    }
	
    public void onCreate(Bundle savedInstanceState)
    {
        onCreate(savedInstanceState, R.layout.generic_list_with_search);
    }
    
	public abstract void filterList();

	public String getFilterText(){
		return filterText;
	}
	
	/**
	 * Also rewrites the empty-list message to use the hint.
	 */
	public void setSearchBoxHint(String searchBoxHint){
		this.searchBoxHint = searchBoxHint;
		setEmptyText(searchBoxHint);
	}

    /**
     * Clears the filter and refilters without changing the text in the box.
     */
    protected void resetSearchText()
    {
        filterText = null;
        filterList();
        handleSearch();
    }

    protected void onResume() {
        super.onResume();
        initSearchUI();
        // Re-read here so text already in the box, such as restored text, becomes the active
        // filter.
        filterText = etSearchText.getText().toString();
        handleSearch();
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
    
    /**
     * The banner title becomes "Searching <hint>", where the hint is searchBoxHint or, failing
     * that, the localized timed action. The nested callbacks combine both localized pieces.
     */
    private void initSearchUI(){
    	String searchBoxHint = null;
    	if(this.searchBoxHint != null){
    		searchBoxHint = this.searchBoxHint;
    	}
    	// setMinimumHeight takes pixels, so this is 50 px rather than 50 dp.
    	searchLayout.setMinimumHeight(50);
        if (searchBoxHint == null) {
            SyncEngine.localizeStringSync(this, getTimedAction(), getTimedAction() , new SyncEngine.LocalizeStringListener() {
                public void onStringLocalized(String localizationKey, String defaultValue, String tempTitle) {
                    SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Searching" , "Searching" , new SyncEngine.LocalizeStringListener() {
                        public void onStringLocalized(String localizationKey, String defaultValue, String searching) {
                            ((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(searching + " " + tempTitle);
                        }
                    });
                }
            });
        }
        else {
            final String finalTitle = searchBoxHint;
            SyncEngine.localizeStringSync(this, "Searching" , "Searching" , new SyncEngine.LocalizeStringListener() {
                public void onStringLocalized(String localizationKey, String defaultValue, String searching) {
                    ((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(searching + " " + finalTitle);
                }
            });
        }
        SyncEngine.localizeStringSync(this, "Tap here to search across all data", "Tap here to search across all data", new SyncEngine.LocalizeStringListener() {
            public void onStringLocalized(String localizationKey, String defaultValue, String result) {
                ((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(result);
            }
        });
    	
    	etSearchText = (EditText)findViewById(R.id.searchText);
    	SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Search" , "Search" , new SyncEngine.LocalizeStringListener() {
            public void onStringLocalized(String localizationKey, String defaultValue, String result) {
		    	etSearchText.setHint(result);
            }
        });
    	
		if(separator != null){
			separator.setBackgroundDrawable(ListUtils.getListSeparatorImage(TimedSearchableListActivity.this));
		}
    	
    	// The empty-list text changes only when a hint was set.
    	if(searchBoxHint != null){
    		setEmptyText(searchBoxHint);
    	}
    	
    }

    /**
     * Returns false while previousSection is the sentinel. Otherwise the two titles count as the
     * same section when the locale collator rates them equal. If they are collator-equal but
     * differ as strings, for example when the collator ignores a difference in accents, it flags
     * the next title for normalization.
     */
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
    
    /**
     * Returns previousSection and normalizes it only once per flag. Above the FROYO API level it
     * decomposes the title with NFD and removes every character that is not a letter or a decimal
     * digit, so "É" becomes "E" plus a combining mark, which is then stripped. The older branch
     * only strips, so precomposed accented letters stay.
     */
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


	
	/**
	 * Call this before rebuilding a list so that its first item does not start a section.
	 */
	public void resetPreviousSection(){
		previousSection = FIRST_SECTION;
	}
    
    /**
     * Writes "<localized There are no> <dataType>" into the list's empty view.
     */
    protected void setEmptyText(final String dataType) {
        SyncEngine.localizeStringSync(this, "There are no", "There are no" , new SyncEngine.LocalizeStringListener() {
            public void onStringLocalized(String localizationKey, String defaultValue, String result) {
                ((TextView) findViewById(android.R.id.empty)).setText(result + " " + dataType);

            }
        });
    }
    
    
    
}
