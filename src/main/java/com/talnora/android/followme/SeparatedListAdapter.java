/*
 * Merges several child adapters into one flat list, optionally putting a header row before each
 * child's items. A flat position is resolved by walking the sections in insertion order and
 * subtracting each section's size (its item count, plus one when headers show) until the position
 * falls inside one; getItem, getItemViewType and getView all repeat this walk. Header rows are
 * drawn by the inner array adapter at the matching section index, styled from the "section-header"
 * metrics read in the constructor. Headers report view type 0, so isEnabled makes them
 * unclickable, and one section's header can be recoloured with setHighlightSection.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// note: user can only click on items, not headers.
public class SeparatedListAdapter extends BaseAdapter {

    /**
     * Insertion order matters: getView counts sections while iterating this map and uses that
     * count as the index into headers, so both must list sections in the same order.
     */
    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;
	/**
	 * -1 matches no section, because the section counter in getView starts at 0.
	 */
	int highlightSection = -1;
	int highlightColor = Color.BLACK;
	boolean showSectionHeaders = true;
	JSONObject headerMetrics;

	public SeparatedListAdapter(Context context) {
		// The header renderer and getView read height, padding, background colour, alignment and
		// font from this "section-header" block.
		headerMetrics = SyncEngine.getListMetrics(context, "default").optJSONObject("section-header");
		headers = new SeparatedListArrayAdapter(context, R.layout.alerts_list_header);
	}

	public SeparatedListAdapter(Context context, boolean showHeaders) {
		headerMetrics = SyncEngine.getListMetrics(context, "default").optJSONObject("section-header");
		headers = new SeparatedListArrayAdapter(context, R.layout.alerts_list_header);
		// With headers off, sections are simply concatenated and no position maps to a title.
		showSectionHeaders = showHeaders;
	}

	public void setSectionHeadersEnabled(boolean sectionHeadersAreEnabled) {
		showSectionHeaders = sectionHeadersAreEnabled;
	}

	/**
	 * sectionIndex is the zero-based order in which addSection was called.
	 */
	public void setHighlightSection(int sectionIndex, int highlightColor) {
		highlightSection = sectionIndex;
		this.highlightColor = highlightColor;
	}

	/**
	 * The title is both the map key and the value getItem returns for the header row.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	/**
	 * Example with headers on, section A of 2 items and B of 3: the sizes are 3 and 4. Position 4
	 * fails both tests in A and becomes 1, then returns B's item 0. Position 3 becomes 0 in B and
	 * returns the title "B". Any position past the end returns null.
	 */
	public Object getItem(int position) {
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = showSectionHeaders ? adapter.getCount() + 1 : adapter.getCount();
			// This must come before the size test, because offset 0 inside a section is its header
			// and not adapter item 0.
			if((position == 0) && showSectionHeaders) return section;
			if(position < size) {
				if (showSectionHeaders) {
					return adapter.getItem(position - 1);
				} else {
					return adapter.getItem(position);
				}
			}

			position -= size;
		}
		return null;
	}

	/**
	 * Uses the same per-section size as the position walks, so every index below this total
	 * resolves to a row.
	 */
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(Adapter adapter : this.sections.values()) {
			total += adapter.getCount();
			if (showSectionHeaders) {
				total += 1;
			}
		}
		return total;
	}

	/**
	 * Type 0 is reserved for headers and each child gets its own consecutive block after it.
	 * Example: children with 1 and 2 types give 4 types, 0 for headers, 1 for the first child, 2
	 * and 3 for the second.
	 */
	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for(Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = showSectionHeaders ? adapter.getCount() + 1 : adapter.getCount();

			if((position == 0) && showSectionHeaders) return TYPE_SECTION_HEADER;
			// Adding the block base keeps types from different children apart. In the example
			// above, the second child's type 1 becomes 1 + 1 + 1 = 3.
			if(position < size) return type + ( showSectionHeaders ? adapter.getItemViewType(position - 1) : adapter.getItemViewType(position) );

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only header rows are disabled. Child rows count as enabled whatever the child adapter
		// itself reports.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = showSectionHeaders ? adapter.getCount() + 1 : adapter.getCount();

			if((position == 0) && showSectionHeaders) {
				// Headers have their own view type, so ListView only hands a recycled header view
				// back here.
				View sectionview = headers.getView(sectionnum, convertView, parent);
				// The colour is set on every bind, because a recycled header view keeps whatever
				// colour it was last given.
				if (sectionnum == highlightSection) {
					((TextView)sectionview.findViewById(R.id.list_header_title)).setTextColor(highlightColor);
				} else {
					int textColor = ListUtils.getColorFromHex(headerMetrics.optJSONObject("font").optString("color"));
					((TextView)sectionview.findViewById(R.id.list_header_title)).setTextColor(textColor);
				}
				return sectionview;
			}

		    // we are inside the viewable section
			if(position < size) {
				if (showSectionHeaders) {
					return adapter.getView(position - 1, convertView, parent);
				}
				else return adapter.getView(position, convertView, parent);
			}

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	 public boolean areAllItemsSelectable() {
	     return false;
	 }


	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Not static, so it reads the outer headerMetrics when it styles a new header view.
	 */
	private class SeparatedListArrayAdapter extends ArrayAdapter<String> {
		Context ctx;

		public SeparatedListArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			ctx = context;
		}

		public SeparatedListArrayAdapter(Context context, int resource, String headerTitle) {
			super(context, resource);
			ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder.ListHeaderViewHolder holder;

			// All styling is applied only when a new view is built. A recycled view is already
			// styled and carries its holder in its tag.
			if (convertView == null) {
				convertView = ListUtils.getListSeparator(ctx);
				holder = new ListViewHolder.ListHeaderViewHolder();

				holder.headerView = (TextView)convertView.findViewById(R.id.list_header_title);

				holder.headerBackground = (ImageView) convertView.findViewById(R.id.background);

				holder.headerBackground.setVisibility(View.GONE);

				AbsListView.LayoutParams p;

				if (convertView.getLayoutParams() != null) {
					p = (AbsListView.LayoutParams)convertView.getLayoutParams();
				} else {
					p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				}
				// Height is given in dp with a default of 30, and is converted to pixels here.
				p.height = Graphics.dpToPx(ctx, headerMetrics.optInt("height", 30));

				convertView.setLayoutParams(p);

				JSONObject padding = headerMetrics.optJSONObject("padding");

				// setPadding takes pixels, so these metric values are used unconverted.
				convertView.setPadding(padding.optInt("left", 0), padding.optInt("top", 0), padding.optInt("right", 0), padding.optInt("bottom", 0));

				// Color.parseColor throws IllegalArgumentException for a string it does not
				// recognise, such as a missing value.
				convertView.setBackgroundColor(Color.parseColor(headerMetrics.optString("background-color")));

				// The separator root is cast to RelativeLayout. Any value other than center, top
				// or bottom leaves its gravity unchanged.
				if (headerMetrics.has("vertical-content-alignment")) {
					String vca = headerMetrics.optString("vertical-content-alignment");
					if ("center".equals(vca)) {
						((RelativeLayout)convertView).setGravity(Gravity.CENTER_VERTICAL);
					} else if ("top".equals(vca)) {
						((RelativeLayout)convertView).setGravity(Gravity.TOP);
					} else if ("bottom".equals(vca)) {
						((RelativeLayout)convertView).setGravity(Gravity.BOTTOM);
					}
				}

				ListUtils.applyFontMetrics(ctx, holder.headerView, headerMetrics.optJSONObject("font"));

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder.ListHeaderViewHolder) convertView.getTag();
			}
			holder.headerView.setText(getItem(position));
			// The appended word tells screen readers that this row is a section divider, not an
			// item.
			holder.headerView.setContentDescription(getItem(position) + " divider.");

			return convertView;
		}
	}

}
