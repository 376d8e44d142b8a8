/*
 * Static helpers that style list rows, menu rows, section headers, search bars and a date picker
 * from theme data read through SyncEngine, where JSON metric objects give sizes in dp, font
 * settings and the names of theme variables that resolve to colour strings. The get...Layout
 * factories inflate a layout with no parent, build AbsListView.LayoutParams for it and hand both
 * to the matching apply...Layout method, which sets the row height and then styles each child by
 * id. The font helpers are shared by every row styler, and both font entry points funnel into
 * applyCommonFontMetrics. The only shared mutable state is one lazily built Collator; the rest
 * also supplies image loader options and search tuning values.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.Collator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stateless apart from the cached collator; every method is static and reads theme or metrics data
 * afresh on each call, so theme changes are picked up the next time a view is styled.
 */
public class ListUtils {

	/**
	 * Default handed to SyncEngine when the searchAutoStartDelay feature is looked up.
	 */
	private static final int SEARCH_AUTO_START_DELAY_DEFAULT = 500;
	/**
	 * Default handed to SyncEngine when the searchAutoStartLength feature is looked up: the number
	 * of typed characters before an automatic search.
	 */
	private static final int SEARCH_AUTO_START_LENGTH_DEFAULT = 3;
	/**
	 * Built once by getCollator and then shared by every caller; it stays on the locale that was
	 * current when it was first created.
	 */
	private static Collator collator = null;

	/**
	 * Asks ImageCaching to cache the theme resource stored under "bg-primary-img", the same key
	 * that getListSeparatorImage later resolves.
	 */
	public static void init(Context context){
        ImageCaching.cacheURL(context, SyncEngine.getThemeResourceUrlLegacy(context, "bg-primary-img"), null);
	}
    
	/**
	 * Gives the search bar 5dp of padding on every side and a fixed opaque background, then puts a
	 * fixed-colour shape with 5dp rounded corners behind the search_wrapper child, which must
	 * exist and be a LinearLayout.
	 */
	public static void applySearchBarMetrics(Context context, View searchLayout) {
		int vPadding = Graphics.dpToPx(context, 5);
		int hPadding = Graphics.dpToPx(context, 5);
		searchLayout.setPadding(hPadding, vPadding, hPadding, vPadding);
		searchLayout.setBackgroundColor(Color.parseColor("#FFAAAAAA"));
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(Color.parseColor("#FFFFFFFF"));
		shape.setCornerRadius(Graphics.dpToPx(context, 5));
		LinearLayout searchHolder = (LinearLayout) searchLayout.findViewById(R.id.search_wrapper);
		searchHolder.setBackgroundDrawable(shape);
	
    }

    /**
     * The "background-color-variable" entry names a theme variable, and that variable must be
     * present in the map and hold a string Color.parseColor accepts, otherwise the lookup or the
     * parse throws.
     */
    public static void applyMenuMetrics(Context context, View backgroundLayout, JSONObject menuMetricsObject) {
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);
        backgroundLayout.setBackgroundColor(Color.parseColor(themeVariables.get(menuMetricsObject.optString("background-color-variable")).value));
    }
    
	/**
	 * Reads the "separator" object from the menu JSON: "thickness" in dp sets the divider height
	 * and "color-variable" names the theme colour for a solid GradientDrawable used as the
	 * divider. The separator object must exist.
	 */
	public static void setMenuRowSeparator(Context context, ListView menuListView, JSONObject menu) {
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);
		JSONObject separator = menu.optJSONObject("separator");
		menuListView.setDividerHeight(Graphics.dpToPx(context, separator.optInt("thickness")));		
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(Color.parseColor(themeVariables.get(separator.optString("color-variable")).value));
		menuListView.setDivider(shape);
	}
	
	/**
	 * Returns half the gap between the menu row height and the item-container height, the vertical
	 * space left on each side of the container. For row and container heights of 90px and 66px the
	 * result is 12; a 25px gap also gives 12 because the int division truncates before Math.round
	 * sees the value.
	 */
	public static int getVerticalMenuMargins(Context context){
		int totalMargin = 0;
		JSONObject menuMetrics = SyncEngine.getMenuMetrics(context, "default");
		JSONObject rowMetrics = menuMetrics.optJSONObject("row");
        JSONObject itemContainer = menuMetrics.optJSONObject("item-container");
        totalMargin = Math.round((Graphics.dpToPx(context, rowMetrics.optInt("height")) - Graphics.dpToPx(context, itemContainer.optInt("height"))) / 2);
        return totalMargin;
	}
	
	/**
	 * Styles a section header from "section-header" in the default menu metrics: background colour
	 * from a theme variable, fixed dp height, full width, top and bottom padding, and the title
	 * font through applyVariableFontMetrics. The title must be a child of a RelativeLayout, since
	 * its params are cast to RelativeLayout.LayoutParams.
	 */
	public static void applyMenuHeaderLayout(Context context, RelativeLayout listHeaderLayout, ViewGroup.LayoutParams layoutParams) {
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);
		JSONObject menuMetrics = SyncEngine.getMenuMetrics(context, "default");
		JSONObject sectionHeaderMetrics = menuMetrics.optJSONObject("section-header");
		listHeaderLayout.setBackgroundColor(Color.parseColor(themeVariables.get(sectionHeaderMetrics.optString("background-color-variable")).value));
		layoutParams.height = Graphics.dpToPx(context, sectionHeaderMetrics.optInt("height"));
		layoutParams.width = LayoutParams.MATCH_PARENT;
		listHeaderLayout.setLayoutParams(layoutParams);
		JSONObject sectionHeaderPaddingMetrics = sectionHeaderMetrics.optJSONObject("padding");
		listHeaderLayout.setPadding(0, Graphics.dpToPx(context, sectionHeaderPaddingMetrics.optInt("top")), 0, Graphics.dpToPx(context, sectionHeaderPaddingMetrics.optInt("bottom")));
		TextView textView = (TextView) listHeaderLayout.findViewById(R.id.list_header_title);
		applyVariableFontMetrics(context, textView, sectionHeaderMetrics.optJSONObject("font"));
		// Menu-level "vertical-content-alignment" picks the title's vertical rule: "top" or
		// "bottom" pin it to that edge and any other value centres it. With no key the title is
		// centred, and fresh params are full width instead of wrap content.
		if (menuMetrics.has("vertical-content-alignment")) {
			String alignment = menuMetrics.optString("vertical-content-alignment");
			if (listHeaderLayout instanceof RelativeLayout) {	
				LayoutParams textViewLayoutParams;
				if (textView.getLayoutParams() != null) {
					textViewLayoutParams = (LayoutParams) textView.getLayoutParams();
				} else {
					textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}	
				
				if ("top".equals(alignment)) {
					textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else if ("bottom".equals(alignment)) {
					textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}				
				textView.setLayoutParams(textViewLayoutParams);
			} else {
				if ("top".equals(alignment)) {
					listHeaderLayout.setGravity(Gravity.TOP);
				} else if ("bottom".equals(alignment)) {
					listHeaderLayout.setGravity(Gravity.BOTTOM);
				} else {
					listHeaderLayout.setGravity(Gravity.CENTER_VERTICAL);
				}
			}
		} else {
			if (listHeaderLayout instanceof RelativeLayout) {			
				LayoutParams textViewLayoutParams;
				if (textView.getLayoutParams() != null) {
					textViewLayoutParams = (LayoutParams) textView.getLayoutParams();
				} else {
					textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}	
				textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				textView.setLayoutParams(textViewLayoutParams);
			} else {
				listHeaderLayout.setGravity(Gravity.CENTER_VERTICAL);
			}
		}
		// The header layout must contain a child with id background; it is always hidden here.
		listHeaderLayout.findViewById(R.id.background).setVisibility(View.GONE);
	}
	
    /**
     * Inflating with a null root leaves the row without XML layout params, so fresh MATCH_PARENT
     * by WRAP_CONTENT AbsListView params are normally built; applyMenuLayout then overwrites the
     * height with the themed row height.
     */
    public static View getMenuLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout menuLayout = (LinearLayout) inflater.inflate(R.layout.generic_menu_row, null);        
        ViewGroup.LayoutParams layoutParams = (menuLayout.getLayoutParams() != null) ? (AbsListView.LayoutParams) menuLayout.getLayoutParams() : new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ListUtils.applyMenuLayout(context, menuLayout, layoutParams);
        return menuLayout;
    }
    
    /**
     * Styles a menu row from the default menu metrics. The row gets the "row" height and
     * background colour. The inner item_container gets the "item-container" height, top and bottom
     * margins taken from the container's padding, and a rounded background drawn with the
     * container's radius and colour. Title and caption use the cell's primary and secondary fonts.
     * The arrow height comes from "disclosure-icon-size", 16dp when absent. The row and the
     * content cell end with zero padding.
     */
    public static void applyMenuLayout(Context context, LinearLayout menuView, ViewGroup.LayoutParams layoutParams) {
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);
        JSONObject menuMetrics = SyncEngine.getMenuMetrics(context, "default");
        JSONObject menuItemContainerMetrics = menuMetrics.optJSONObject("item-container");
        JSONObject menuRowMetrics = menuMetrics.optJSONObject("row");
        JSONObject menuCellMetrics = menuMetrics.optJSONObject("cell");
        layoutParams.height = Graphics.dpToPx(context, menuRowMetrics.optInt("height"));
		menuView.setLayoutParams(layoutParams);
		menuView.setBackgroundColor(Color.parseColor(themeVariables.get(menuRowMetrics.optString("background-color-variable")).value));
        RelativeLayout  cellBgLayout = (RelativeLayout)  menuView.findViewById(R.id.item_container);
        LinearLayout.LayoutParams bgLayoutParams;
        if (cellBgLayout.getLayoutParams() != null) {
        	bgLayoutParams = (LinearLayout.LayoutParams) cellBgLayout.getLayoutParams();
        } else {
        	bgLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }       
        bgLayoutParams.height = Graphics.dpToPx(context, menuItemContainerMetrics.optInt("height"));
        JSONObject menuItemContainerPaddingMetrics = menuItemContainerMetrics.optJSONObject("padding");
        bgLayoutParams.setMargins(0, Graphics.dpToPx(context, menuItemContainerPaddingMetrics.optInt("top")), 0, Graphics.dpToPx(context, menuItemContainerPaddingMetrics.optInt("bottom")));
        cellBgLayout.setLayoutParams(bgLayoutParams);
        GradientDrawable shape = new GradientDrawable();
   	    shape.setCornerRadius(Graphics.dpToPx(context, menuItemContainerMetrics.optInt("border-radius")));
        shape.setColor(getColorFromHex(themeVariables.get(menuItemContainerMetrics.optString("background-color-variable")).value));
        cellBgLayout.setBackgroundDrawable(shape);
        JSONObject primaryFont = menuCellMetrics.optJSONObject("primary-font");
        TextView menuTextView = (TextView) menuView.findViewById(R.id.list_complex_title); 
        applyVariableFontMetrics(context, menuTextView, primaryFont);
        menuCellMetrics.optJSONObject("padding");
        LinearLayout menuContentView = (LinearLayout) menuView.findViewById(R.id.content_cell);
        menuContentView.setPadding(0, 0, 0, 0);
        JSONObject secondaryFont = menuCellMetrics.optJSONObject("secondary-font");
        TextView menuCaptionTextView = (TextView) menuView.findViewById(R.id.list_complex_caption); 
        applyVariableFontMetrics(context, menuCaptionTextView, secondaryFont);
        ImageView arrowView = (ImageView) menuView.findViewById(R.id.arrow);
        LinearLayout.LayoutParams arrowViewLayoutParams;
        if (arrowView.getLayoutParams() != null) {
        	arrowViewLayoutParams = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
        } else {
        	arrowViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        arrowViewLayoutParams.height = Graphics.dpToPx(context, menuRowMetrics.optInt("disclosure-icon-size", 16));
        arrowView.setLayoutParams(arrowViewLayoutParams);
        menuView.setPadding(0, 0, 0, 0);
    }
    
	/**
	 * Does nothing when maxLines is 1, so single-line rows keep their fixed themed height. For any
	 * other value it sets both the row and the text view to WRAP_CONTENT height so the row can
	 * grow with the text, then caps the line count. The row must already hold AbsListView params
	 * and the text view LinearLayout params.
	 */
	public static void setMaxLinesParams(View layout, TextView view, int maxLines) {
		if (maxLines != 1) {	    	
	    	AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) layout.getLayoutParams();
	    	layoutParams.height= LayoutParams.WRAP_CONTENT;
	    	layout.setLayoutParams(layoutParams);
	    	
	    	view.setSingleLine(maxLines == 1);
	    	LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) view.getLayoutParams();
	    	layoutParams2.height = LayoutParams.WRAP_CONTENT;
	    	view.setLayoutParams(layoutParams2);	    	

	    	view.requestLayout();
			view.setMaxLines(maxLines);
	    }
	}
    
    
    
    /**
     * Uses generic_list_row as the layout.
     */
    public static View getListLayout(Context context) {
    	return getListLayout(context, R.layout.generic_list_row);
    }
    
    /**
     * Same inflate-then-style pattern as getMenuLayout, but for any list row layout id, and styled
     * with the list metrics instead of the menu metrics.
     */
    public static View getListLayout(Context context, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View listLayout = inflater.inflate(layoutId, null);        
        ViewGroup.LayoutParams layoutParams = (listLayout.getLayoutParams() != null) ? (AbsListView.LayoutParams) listLayout.getLayoutParams() : new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ListUtils.applyListLayout(context, listLayout, layoutParams);
        return listLayout;
    }
    
    /**
     * Styles a list row from the default list metrics. Unlike the menu helpers, the row colour is
     * a literal "background-color" string, not a theme variable. Every child is looked up by id
     * and skipped when the layout lacks it, so one method serves several row layouts. When metrics
     * exist, "row", "cell" and the cell's "padding" are assumed present.
     */
    public static void applyListLayout(Context context, View list, ViewGroup.LayoutParams layoutParams) {
		JSONObject metrics = SyncEngine.getListMetrics(context, "default");
		
		// If listMetrics is not defined, bail out early
		if (metrics == null) {
			return;
		}

    	JSONObject rowMetrics = metrics.optJSONObject("row");
        JSONObject cell = metrics.optJSONObject("cell");        
        layoutParams.height = Graphics.dpToPx(context, rowMetrics.optInt("height"));
		list.setLayoutParams(layoutParams);
		list.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
		JSONObject padding = cell.optJSONObject("padding");
        LinearLayout buttonLayout;
        buttonLayout = (LinearLayout) list.findViewById(R.id.button_cell);
        
        // "center", "top" and "bottom" set the button cell's vertical gravity; any other value
        // keeps the layout's own gravity but still applies the cell's top and bottom padding.
        if(buttonLayout != null && rowMetrics.has("vertical-content-alignment")) {
        	if(buttonLayout != null) {
        		String alignment = rowMetrics.optString("vertical-content-alignment");
        		if("center".equals(alignment)) {
        			buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        		}
        		else if ("top".equals(alignment)) {
        			buttonLayout.setGravity(Gravity.TOP);
        		}
        		else if ("bottom".equals(alignment)) {
        			buttonLayout.setGravity(Gravity.BOTTOM);
        		}
        	}
        	buttonLayout.setPadding(0, Graphics.dpToPx(context, padding.optInt("top")), 0, Graphics.dpToPx(context, padding.optInt("bottom")));
        }
        
        // Buttons that have no layout params get a 30dp square before the cell's left and right
        // padding are applied as horizontal margins.
        ImageView button = (ImageView) list.findViewById(R.id.button);
        if (button != null) {
	        LinearLayout.LayoutParams buttonLayoutParams;
	        if (button.getLayoutParams() != null) {
	        	buttonLayoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
	        } else {
	        	buttonLayoutParams = new LinearLayout.LayoutParams(Graphics.dpToPx(context, 30), Graphics.dpToPx(context, 30));
	        }        
	        buttonLayoutParams.setMargins(Graphics.dpToPx(context, padding.optInt("left")), 0, Graphics.dpToPx(context, padding.optInt("right")), 0);
	        button.setLayoutParams(buttonLayoutParams);
        }
        
        ImageView button2 = (ImageView) list.findViewById(R.id.button2);
        if (button2 != null) {
	        LinearLayout.LayoutParams buttonLayoutParams2;
	        if (button2.getLayoutParams() != null) {
	        	buttonLayoutParams2 = (LinearLayout.LayoutParams) button2.getLayoutParams();
	        } else {
	        	buttonLayoutParams2 = new LinearLayout.LayoutParams(Graphics.dpToPx(context, 30), Graphics.dpToPx(context, 30));
	        }
	        buttonLayoutParams2.setMargins(Graphics.dpToPx(context, padding.optInt("left")), 0, Graphics.dpToPx(context, padding.optInt("right")), 0);
	        button2.setLayoutParams(buttonLayoutParams2);
        }
        
        ImageView button3 = (ImageView) list.findViewById(R.id.button2);
        if (button3 != null) {
	        LinearLayout.LayoutParams buttonLayoutParams2;
	        if (button3.getLayoutParams() != null) {
	        	buttonLayoutParams2 = (LinearLayout.LayoutParams) button3.getLayoutParams();
	        } else {
	        	buttonLayoutParams2 = new LinearLayout.LayoutParams(Graphics.dpToPx(context, 30), Graphics.dpToPx(context, 30));
	        }
	        buttonLayoutParams2.setMargins(Graphics.dpToPx(context, padding.optInt("left")), 0, Graphics.dpToPx(context, padding.optInt("right")), 0);
	        button3.setLayoutParams(buttonLayoutParams2);
        }
        
        // The disclosure and content cells take all four cell paddings, and the timestamp layout
        // further down takes only the left and right ones.
        LinearLayout disclosureLayout = (LinearLayout) list.findViewById(R.id.disclosure_cell);
        if (disclosureLayout != null) {
	        disclosureLayout.setPadding(Graphics.dpToPx(context, padding.optInt("left")), Graphics.dpToPx(context, padding.optInt("top")), Graphics.dpToPx(context, padding.optInt("right")), Graphics.dpToPx(context, padding.optInt("bottom")));
        }
        
        ImageView arrow = (ImageView) list.findViewById(R.id.arrow);
        if (arrow != null) {
	        LinearLayout.LayoutParams arrowLayoutParams;
	        if (arrow.getLayoutParams() != null) {
	        	arrowLayoutParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
	        } else {
	        	arrowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        }
	        // The disclosure arrow is sized by height only, 16dp when the row metrics give no
	        // "disclosure-icon-size".
	        arrowLayoutParams.height = Graphics.dpToPx(context, rowMetrics.optInt("disclosure-icon-size", 16));
	        arrow.setLayoutParams(arrowLayoutParams);
        }
        
        LinearLayout contentLayout = (LinearLayout) list.findViewById(R.id.content_cell);
        if (contentLayout != null) {
	        contentLayout.setPadding(Graphics.dpToPx(context, padding.optInt("left")), Graphics.dpToPx(context, padding.optInt("top")), Graphics.dpToPx(context, padding.optInt("right")), Graphics.dpToPx(context, padding.optInt("bottom")));
        }
        // The title uses the primary font; the caption and location share the secondary font.
        JSONObject primaryFont = cell.optJSONObject("primary-font");
        
        TextView titleTextView = (TextView) list.findViewById(R.id.list_complex_title); 
        if (titleTextView != null) {
        	applyFontMetrics(context, titleTextView, primaryFont);
        }
        JSONObject secondaryFont = cell.optJSONObject("secondary-font");

        TextView captionTextView = (TextView) list.findViewById(R.id.list_complex_caption); 
        if (captionTextView != null) {
        	applyFontMetrics(context, captionTextView, secondaryFont);
        }
        
        TextView locationTextView = (TextView) list.findViewById(R.id.list_complex_location); 
        if (locationTextView != null) {
        	applyFontMetrics(context, locationTextView, secondaryFont);
        }
        
        LinearLayout timeStampLayout = (LinearLayout) list.findViewById(R.id.list_timestamp_layout);
        if (timeStampLayout != null) {
        	timeStampLayout.setPadding(Graphics.dpToPx(context, padding.optInt("left")), 0, Graphics.dpToPx(context, padding.optInt("right")), 0);
        }        
        
    }    
    
    /**
     * Uses search_results_row as the layout.
     */
    public static View getSearchResultLayout(Context context) {
    	return getSearchResultLayout(context, R.layout.search_results_row);
    }
    
    /**
     * The inflated root must be a RelativeLayout, because of the cast; it is then styled by
     * applySearchResultLayout.
     */
    public static View getSearchResultLayout(Context context, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout listLayout = (RelativeLayout) inflater.inflate(layoutId, null);
        ViewGroup.LayoutParams layoutParams = (listLayout.getLayoutParams() != null) ? (AbsListView.LayoutParams) listLayout.getLayoutParams() : new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ListUtils.applySearchResultLayout(context, listLayout, layoutParams);        
        return listLayout;
    }
    
    /**
     * Applies the list row height and background, fonts and arrow height to a search result row.
     * Unlike applyListLayout it has no null guards: the metrics and the title, caption and arrow
     * views must all exist, and the arrow's parent must be a RelativeLayout.
     */
    public static void applySearchResultLayout(Context context, View list, ViewGroup.LayoutParams layoutParams) {
    	JSONObject metrics = SyncEngine.getListMetrics(context, "default");
    	JSONObject rowMetrics = metrics.optJSONObject("row");
        JSONObject cell = metrics.optJSONObject("cell");
        layoutParams.height = Graphics.dpToPx(context, rowMetrics.optInt("height"));
		list.setLayoutParams(layoutParams);
		list.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));

        JSONObject primaryFont = cell.optJSONObject("primary-font");
        TextView titleTextView = (TextView) list.findViewById(R.id.title);
        applyFontMetrics(context, titleTextView, primaryFont);

        JSONObject secondaryFont = cell.optJSONObject("secondary-font");
        TextView captionTextView = (TextView) list.findViewById(R.id.caption);
        applyFontMetrics(context, captionTextView, secondaryFont);

        ImageView arrow = (ImageView) list.findViewById(R.id.arrow);
        RelativeLayout.LayoutParams arrowLayoutParams;
        if(arrow.getLayoutParams() != null) {
        	arrowLayoutParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        }
        else {
        	arrowLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }        
        arrowLayoutParams.height = Graphics.dpToPx(context, rowMetrics.optInt("disclosure-icon-size", 16));
        arrow.setLayoutParams(arrowLayoutParams);
    }    

    /**
     * Does the same styling as applySearchResultLayout but for the search layout's own title and
     * caption ids, and it sizes the arrow before the fonts. The same presence requirements apply.
     */
    public static void applySearchLayoutMetrics(Context context, View list, ViewGroup.LayoutParams layoutParams){
    	JSONObject metrics = SyncEngine.getListMetrics(context, "default");
    	JSONObject rowMetrics = metrics.optJSONObject("row");
        JSONObject cell = metrics.optJSONObject("cell");        
        layoutParams.height = Graphics.dpToPx(context, rowMetrics.optInt("height"));
        
		list.setLayoutParams(layoutParams);
		list.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));

        ImageView arrow = (ImageView) list.findViewById(R.id.arrow);
        RelativeLayout.LayoutParams arrowLayoutParams;
        if(arrow.getLayoutParams() != null) {
        	arrowLayoutParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        }
        else {
        	arrowLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }        
        arrowLayoutParams.height = Graphics.dpToPx(context, rowMetrics.optInt("disclosure-icon-size", 16));
        arrow.setLayoutParams(arrowLayoutParams);
        
        JSONObject primaryFont = cell.optJSONObject("primary-font");
        TextView titleTextView = (TextView) list.findViewById(R.id.search_layout_title);
        applyFontMetrics(context, titleTextView, primaryFont);

        JSONObject secondaryFont = cell.optJSONObject("secondary-font");
        TextView captionTextView = (TextView) list.findViewById(R.id.search_layout_caption);
        applyFontMetrics(context, captionTextView, secondaryFont);
    }
    
    /**
     * Resolves "color-variable" through the theme variables map, so the font JSON names a variable
     * instead of a colour; the view must not be null and the variable must exist.
     */
    public static void applyVariableFontMetrics(Context context, TextView fontView, JSONObject fontMetrics) {
    	Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(context);
    	fontView.setTextColor(getColorFromHex(variables.get(fontMetrics.optString("color-variable")).value));
    	applyCommonFontMetrics(context, fontView, fontMetrics);
    }
    
    /**
     * Takes the colour as a literal "color" string. A null view is ignored, which lets callers
     * pass the result of findViewById straight in.
     */
    public static void applyFontMetrics(Context context, TextView fontView, JSONObject fontMetrics) {
    	if(fontView == null){
    		return;
    	}
    	fontView.setTextColor(getColorFromHex(fontMetrics.optString("color")));
    	applyCommonFontMetrics(context, fontView, fontMetrics);
    }
    
    /**
     * Applies settings common to both colour styles. "size" goes through Graphics.ptToSp before
     * being set in sp. A "weight" of "normal" or "bold" swaps the typeface, and any other value
     * leaves it unchanged. "single-line" text mode ends in an ellipsis after one line, and every
     * other mode allows unlimited lines.
     */
    public static void applyCommonFontMetrics(Context context, TextView fontView, JSONObject fontMetrics) {
    	fontView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(context, fontMetrics.optInt("size")));
    	String weight = fontMetrics.optString("weight");
    	if ("normal".equals(weight)) {
    		fontView.setTypeface(Typeface.DEFAULT);
    	} else if ("bold".equals(weight)) {
    		fontView.setTypeface(Typeface.DEFAULT_BOLD);
    	}
        if ("single-line".equals(fontMetrics.optString("text-mode"))) {
    	    fontView.setSingleLine(true);
    	    fontView.setEllipsize(TextUtils.TruncateAt.END);
    	    fontView.setMaxLines(1);
    	} else {
    		fontView.setSingleLine(false);
    		fontView.setMaxLines(Integer.MAX_VALUE);
    		fontView.setEllipsize(null);
    	}
    	// "left", "center" and "right" replace the text gravity, which also replaces any vertical
    	// gravity set in the layout; other values leave the gravity alone.
    	String alignment = fontMetrics.optString("alignment");
    	if ("left".equals(alignment)) {
    		fontView.setGravity(Gravity.LEFT);
    	} else if ("center".equals(alignment)) {
    		fontView.setGravity(Gravity.CENTER_HORIZONTAL);
    	} else if ("right".equals(alignment)) {
    		fontView.setGravity(Gravity.RIGHT);
    	}
    	
    }
    
    
    /**
     * Sizes and colours the date picker from theme variables: the height is a dp integer parsed
     * from a string, so a non-integer value throws NumberFormatException. One foreground colour
     * tints both arrow buttons and the date text.
     */
    public static void applyDatePickerMetrics(Context context, ViewGroup datePickerLayout, ViewGroup.LayoutParams layoutParams) {
        Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(context);
        JSONObject listMetrics = SyncEngine.getListMetrics(context, "default");
        JSONObject tableMetrics = listMetrics.optJSONObject("table");
        
        if (tableMetrics != null) {
            Graphics.dpToPx(context, tableMetrics.optInt("disclosure-icon-size", 16));
        }
        layoutParams.height = Graphics.dpToPx(context, Integer.parseInt(variables.get("menu-metrics-date-picker-height").value));
        datePickerLayout.setLayoutParams(layoutParams);
    	datePickerLayout.setBackgroundColor(Color.parseColor(variables.get("menu-metrics-date-picker-bg").value));

    	String foregroundColor = variables.get("menu-metrics-date-picker-fg").value;
    	((ColorTransformImageButton)datePickerLayout.findViewById(R.id.leftButton)).setTransformColor(Color.parseColor(foregroundColor));
    	((ColorTransformImageButton)datePickerLayout.findViewById(R.id.rightButton)).setTransformColor(Color.parseColor(foregroundColor));

        JSONObject listCellMetrics = SyncEngine.getListMetrics(context, "default").optJSONObject("cell");
        TextView dateText = (TextView)datePickerLayout.findViewById(R.id.dateText);
        JSONObject primaryFont = listCellMetrics.optJSONObject("primary-font");
    	// The list primary font sets the date text's size, weight and mode first; its colour is
    	// then overwritten below, so the picker's foreground colour wins over the font colour.
    	applyFontMetrics(context, dateText, primaryFont);

        dateText.setTextColor(Color.parseColor(foregroundColor));
    }
    
    
    /**
     * Inflates alerts_list_header with no parent, so the caller must supply layout params.
     */
    public static View getListSeparator(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.alerts_list_header, null);
    }
    
	/**
	 * Tries the theme's "bg-primary-img" resource as a file path first, then light-bg.png in the
	 * app's files directory; it returns null when neither file decodes.
	 */
	public static Drawable getListSeparatorImage(Context context){
		Drawable bannerDrawable = null;
        bannerDrawable = Drawable.createFromPath(SyncEngine.getThemeResourceUrlLegacy(context, "bg-primary-img"));
        if(bannerDrawable == null){
        	bannerDrawable = Drawable.createFromPath(new File((ShellUtils.getFilesDir(context)), "light-bg.png").getAbsolutePath());
        }
        return  bannerDrawable;
	}
	
    /**
     * Accepts what Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB", and throws
     * IllegalArgumentException otherwise.
     */
    public static int getColorFromHex(String hex) {
		return Color.parseColor(hex);
    }
    
    /**
     * Passing 0 as the subject clears the CENTER_VERTICAL rule, so the title falls back to its
     * other rules or the top. The view's params must be RelativeLayout.LayoutParams, and the same
     * view is returned for chaining.
     */
    public static TextView setTitleViewParams(TextView textView) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		textView.setLayoutParams(params);
		return textView;
	}
    
    /**
     * Images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel with no
     * alpha, which halves bitmap memory in long lists; defaultImage shows only when the URI is
     * empty.
     */
    public static DisplayImageOptions getListDisplayImageOptions(int defaultImage) {
		return new DisplayImageOptions.Builder()
		.showImageForEmptyUri(defaultImage)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    }
    
    /**
     * Same as the one-argument options, but failImage also shows while loading and when a load
     * fails.
     */
    public static DisplayImageOptions getListDisplayImageOptions(int defaultImage, int failImage) {
		return new DisplayImageOptions.Builder()
		.showImageOnFail(failImage)
		.showImageOnLoading(failImage)
		.showImageForEmptyUri(defaultImage)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    }
    
    /**
     * Uses badimage as the empty-URI placeholder.
     */
    public static DisplayImageOptions getListDisplayImageOptions() {
		return getListDisplayImageOptions(R.drawable.badimage);
    }
    
    /**
     * SECONDARY strength makes comparisons ignore case differences while still ranking accented
     * letters apart, so "apple" and "Apple" compare equal but "e" and "é" do not.
     */
    public static Collator getCollator() {
    	if (collator == null) {
    		collator = Collator.getInstance();
    		collator.setStrength(Collator.SECONDARY);
    	}
    	return collator;
    }
    
    public static void enforceTextSizeLimits(Context context, TextView textView) {
    	enforceTextSizeLimits(context, textView, null);
    }
    
    /**
     * Clamps the text size to the list font limits only when SyncEngine reports limits. The
     * current size is converted from px to sp, and each stored limit is raised by 1 before
     * comparing. For example, 54px at scaledDensity 3 is 18sp; with a stored max of 16 the bound
     * is 17, so the text becomes 17sp on a single ellipsized line. A size at or below min+1 is
     * raised to that bound in the same way.
     */
    public static void enforceTextSizeLimits(Context context, TextView textView, View shrinkImageView) {
    	if (SyncEngine.hasListFontLimits(context)) {
			float textSize = textView.getTextSize();
			float textSizeSp = textSize / context.getResources().getDisplayMetrics().scaledDensity;
    		Double maxTextSize = SyncEngine.getMaxListFontSize(context);
    		Double minTextSize = SyncEngine.getMinListFontSize(context);
    		maxTextSize = maxTextSize * (+1);
    		minTextSize = minTextSize * (+1);
    		maxTextSize = maxTextSize + 1;
    		minTextSize = minTextSize + 1;
    		if (maxTextSize != null && textSizeSp >= maxTextSize) {
    			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize.floatValue());
    			textView.setEllipsize(TextUtils.TruncateAt.END);
    			textView.setSingleLine();
    		} else if (minTextSize != null && textSizeSp <= minTextSize) {
    			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, minTextSize.floatValue());
    			textView.setEllipsize(TextUtils.TruncateAt.END);
    			textView.setSingleLine();
    		}
    		// The ratio of new to old pixel size scales the optional image's height, so in the
    		// example 51/54 turns a 100px image into 94px. Its width is kept, but the new
    		// RelativeLayout params drop any rules or margins the image had. getHeight is 0 before
    		// the first layout pass.
    		float changeSize = (textView.getTextSize() / textSize);
    		if (shrinkImageView != null && changeSize != 1) {
    			int newHeight = (int)(changeSize * shrinkImageView.getHeight());
    			int newWidth = shrinkImageView.getWidth();
    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (newWidth, newHeight);
    			shrinkImageView.setLayoutParams(params);
    		}
		}
    }
    
    /**
     * The feature value can override the default of 3 characters.
     */
    public static int getSearchAutoStartLength(Context c) {
    	return SyncEngine.getFeatureIntNamed(c, "searchAutoStartLength", SEARCH_AUTO_START_LENGTH_DEFAULT);
    }
    
    /**
     * The feature value can override the default of 500.
     */
    public static int getSearchAutoStartDelay(Context c) {
    	return SyncEngine.getFeatureIntNamed(c, "searchAutoStartDelay", SEARCH_AUTO_START_DELAY_DEFAULT);
    }
}
