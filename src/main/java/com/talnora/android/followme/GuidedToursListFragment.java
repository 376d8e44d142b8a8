/*
 * Shows the guided tours as a list below a header that carries a show image and a localized
 * description, with rows supplied by GuidedToursHelper. onCreateView inflates the layout and the
 * header, attaches the header and initializes the helper. onActivityCreated then runs init, which
 * applies theme metrics to the header and the list and reads headerLayout, so it must follow
 * onCreateView. onResume rebuilds the adapter each time, so captions are read again. Tapping a row
 * opens a GuidedTourDetailFragment for that tour's server id through the hosting panes activity.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class GuidedToursListFragment extends TimedFragment {
	public static final String TAG = "GuidedToursListFragment";
	private ListView list;
	private View headerLayout;
	/**
	 * Theme metrics loaded in init; tableMetrics and rowMetrics are sub-objects of listMetrics,
	 * and all are read later by the adapter and by styling code.
	 */
	private JSONObject listMetrics, tableMetrics, rowMetrics;
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	/**
	 * Theme URL of the row arrow image, loaded into each newly inflated row by getView.
	 */
	private String disclosureIconPath;

	public GuidedToursListFragment() {
		super();
		this.fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.guided_tours_list);
		list = (ListView) v.findViewById(R.id.list);
		

		// The header is inflated without a parent, so its layout params come from the ListView
		// once it is added as a header.
		headerLayout = inflater.inflate(R.layout.guided_tours_list_header, null);
		JSONObject showData = SyncEngine.getShowRecord(activity);
		String headerImageURLString = showData.optString("guided_tours_image_url");
		if (headerImageURLString != null) {
			Bitmap image = ImageCaching.imageForURL(activity, headerImageURLString, false);
			if (image != null) {
				// Setting the density to 72 makes the ImageView scale the bitmap up by the screen
				// density over 72; for example, a 100 px wide image shows about 222 px wide on a
				// 160 dpi screen.
				image.setDensity(72);
				ImageView headerImage = (ImageView)headerLayout.findViewById(R.id.headerimage);
				headerImage.setImageBitmap(image);
			}
		}
		
		// The header is not selectable and sits at list position 0, which is why the click handler
		// subtracts one from the position.
		list.addHeaderView(headerLayout, null, false);
		
		
		// The helper is initialized here so its tour lists are ready when onResume calls
		// setupGuidedToursList.
		GuidedToursHelper.init(activity);
		return v;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupGuidedToursList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	protected void init() {
		setTimedAction("Guided Tour List");
		setActionBarTitle(SyncEngine.localizeString(activity, "Guided Tours"));
		
		TextView infoView  = (TextView)headerLayout.findViewById(R.id.infotv);
		
		infoView.setText(SyncEngine.localizeString(activity, "GuidedToursDescription", "Guided Tours are a convenient way to get information about a lot of exhibitors quickly on the show floor."));
	
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		
		// Color.parseColor throws IllegalArgumentException for an unrecognized color string, so
		// the theme must supply valid colors for each parsed key.
		headerLayout.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
		JSONObject font = listMetrics.optJSONObject("cell").optJSONObject("primary-font");
		// The theme gives font sizes in points; they are converted to sp so the text follows the
		// user's font scaling.
		infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, font.optInt("size")));
		infoView.setTextColor(Color.parseColor(font.optString("color")));
		
		// A custom divider is set only when the theme defines a separator; its thickness is
		// treated as dp.
		if (rowMetrics.has("separator")) {
			JSONObject separator = rowMetrics.optJSONObject("separator");
			Drawable divider = new ColorDrawable(Color.parseColor(separator.optString("color")));
			list.setDivider(divider);
			list.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
		}
		
		// The table padding is applied as top and bottom margins on the list, not as inner
		// padding.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			list.setLayoutParams(params);
			list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}
	}
	
	private void setupGuidedToursList() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

		// Only one section is ever added: free tours when any exist, otherwise paid tours.
		if (GuidedToursHelper.hasStandardTours()) {
			adapter.addSection(SyncEngine.localizeString(activity, "Free Tours"), new GuidedToursAdapter(activity, false));
		} else {
			adapter.addSection(SyncEngine.localizeString(activity, "Paid Tours"), new GuidedToursAdapter(activity, true));

		}
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				// The position includes the header view, so one is subtracted before indexing the
				// adapter.
				GuidedTour tour = (GuidedTour) adapter.getItem(position - 1);
				
				TimedFragment detailFragment = new GuidedTourDetailFragment();
				Bundle args = new Bundle();
				args.putString("tourId", tour.serverId);
				detailFragment.setArguments(args);
				
				// The detail fragment is added through the panes host, with this fragment passed
				// as the one it is launched from.
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(GuidedToursListFragment.this, detailFragment);
				}
			}
		});
		
		GuidedToursHelper.dismissProgressDialog(activity);
	}
	
	/**
	 * Rows for one list of tours; premium selects the paid list and turns on the price or
	 * purchased caption.
	 */
	public class GuidedToursAdapter extends BaseAdapter {		
		List<GuidedTour> guidedTours;
		boolean premium;
		Context ctx;
		
		public GuidedToursAdapter(Context ctx, boolean premium) {
			this.premium = premium;
			this.ctx = ctx;
			
			if (premium) {
				guidedTours = GuidedToursHelper.getPremiumTours();
			} else {
				guidedTours = GuidedToursHelper.getStandardTours();

			}
		}
		
		public int getCount() {
			return guidedTours.size();
		}

		public Object getItem(int position) {
			return guidedTours.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern: the row layout, its child lookups and the arrow image load
		 * happen only when a row is first inflated, and recycled rows reuse the holder stored in
		 * the tag.
		 */
		public View getView(int position, View convertView,	ViewGroup parent) {
			ListViewHolder holder;
			
			if (convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				
				holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder)convertView.getTag();
			}
			
			GuidedTour tour = guidedTours.get(position);
			holder.listTitle.setText(tour.name);
			
			// Rows for free tours leave the caption as the layout provides it.
			if (premium) {
				if (GuidedToursHelper.isTourOwned(tour) == false) {
					String price = GuidedToursHelper.getPrice(tour);
					holder.listCaption.setVisibility(View.VISIBLE);
					
					if (price != null) {
						holder.listCaption.setText(price);
					} else {
						holder.listCaption.setText("");
						// With no price known yet, the caption is blanked and registered with the
						// helper under the tour's product id.
						GuidedToursHelper.addToPriceWaitingList(tour.productId, holder.listCaption);
					}				
				} else {
					holder.listCaption.setText(SyncEngine.localizeString(ctx, "Purchased"));
					holder.listCaption.setVisibility(View.VISIBLE);
				}
			}
			
			return convertView;
		}
	}
}
