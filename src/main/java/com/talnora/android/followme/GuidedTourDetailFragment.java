/*
 * Shows one guided tour as a header (tour image, description, audio-download widget) above a list
 * of its stops, and opens a stop screen when a stop is tapped. onActivityCreated calls init, which
 * loads the tour and its stops through GuidedToursHelper and styles the header and list from the
 * "default" list metrics. onResume then checks whether the tour is premium and owned. If it may be
 * shown, onResume wires the download prompt, counts audio files and builds the stop adapter. The
 * fragment passes itself as the ImageCaching delegate, so each file cached during a bulk download
 * recounts the audio widget.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.DataClasses.TourStopAsset;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class GuidedTourDetailFragment extends TimedFragment implements ImageCaching.Delegate {
	public static final String TAG = "GuidedTourDetailFragment";

	private GuidedTour tour;
	private List<GuidedTourStop> stops;
	private JSONObject listMetrics, tableMetrics, rowMetrics;
	
	private ListView list;
	private View headerLayout;

	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	private String disclosureIconPath;
	
	/**
	 * Filled by refreshAudioFileWidget and read by the download click listener, so they hold the
	 * counts from the most recent recount.
	 */
	int audioFileCount, cachedAudioFileCount;
	
	public GuidedTourDetailFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// The four-argument overload inflates the given layout into this fragment's root view.
		View root = this.onCreateView(inflater, parent, savedInstanceState, R.layout.guided_tour_detail);
		list = (ListView) root.findViewById(R.id.list);
		// The header is inflated without a parent and attached to the list below; the purchase
		// button it contains is always hidden on this screen.
		headerLayout = inflater.inflate(R.layout.guided_tour_detail_header, null);
		Button purchaseButton = (Button) headerLayout.findViewById(R.id.purchaseButton);
		purchaseButton.setVisibility(View.GONE);
		// The header is added before the adapter is set in setupTourStopsList. It occupies list
		// position 0, and the false flag keeps it from firing item clicks.
		list.addHeaderView(headerLayout, null, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RelativeLayout downloadAudioLayout = (RelativeLayout)headerLayout.findViewById(R.id.tourAudioLayout);
		// A premium tour that is not owned hides both the audio widget and the stop list, leaving
		// only the image and description visible.
		if (GuidedToursHelper.isPremium(tour) && !GuidedToursHelper.isTourOwned(tour)) {
			downloadAudioLayout.setVisibility(View.GONE);
			//disable list
			list.setVisibility(View.GONE);
		} else {
			downloadAudioLayout.setVisibility(View.VISIBLE);
			list.setVisibility(View.VISIBLE);
			
			// The listener is reassigned on every resume, so it always sees the current tour and
			// counts.
			downloadAudioLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The prompt appears only if there is audio, not all of it is cached, and no
					// bulk download has started. For example, 5 files with 5 cached does nothing
					// on tap.
					if (audioFileCount > 0 && cachedAudioFileCount < audioFileCount && !GuidedToursHelper.downloadAllFilesStarted) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
						alertBuilder.setTitle(SyncEngine.localizeString(activity, "Download Audio"));
						alertBuilder.setMessage(SyncEngine.localizeString(activity, "Would you like to download all audio clips? This process will continue in the background even if you leave this screen."));
						alertBuilder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The shared flag is set before caching begins, so later taps skip
								// the prompt until init resets it.
								GuidedToursHelper.downloadAllFilesStarted = true;
								// Passing this fragment as delegate makes imageCached recount the
								// widget as files arrive.
								GuidedToursHelper.cacheAudioFiles(activity, tour.serverId, GuidedTourDetailFragment.this);
							}
						});
						alertBuilder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
						alertBuilder.show();
					}
				}
			});
			
			refreshAudioFileWidget();
			setupTourStopsList();
		}
	}

	protected void init() {
		Bundle args = this.getArguments();
		tour = GuidedToursHelper.getGuidedTour(activity, args.getString("tourId"));
		stops = GuidedToursHelper.getTourStops(activity, tour.serverId);
		// The static flag is cleared each time a detail screen is set up, so the prompt can be
		// offered again for this tour.
		GuidedToursHelper.downloadAllFilesStarted = false;
		
		setActionBarTitle(tour.name);
		setTimedAction("Guided Tour Detail");
		setTimedId(tour.serverId);
		
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		// tableMetrics may be absent and is null-checked below; rowMetrics is used without a
		// check.
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		
		//populate the description and image into the header
		ImageView tourImage = (ImageView)headerLayout.findViewById(R.id.tourImage);
		if (tour.imageUrl != null) {
			tourImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The header image gets a fixed 500 by 500 pixel box, centred horizontally and
			// centre-cropped.
			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(500, 500);
			ll_params.gravity = Gravity.CENTER_HORIZONTAL;
			tourImage.setLayoutParams(ll_params);
			//get localized versions of our images
			String path = tour.imageUrl;
			// If a local copy exists, the image is loaded from it. Otherwise the remote URL is
			// displayed and a cache download is started, so a later visit finds it locally.
			Uri imgUri = ImageCaching.localURLForURL(activity, path, false);
			if (imgUri != null) {
				path = imgUri.toString();
			} else {
				// cache the header image if it's not already cached.
				ImageCaching.cacheURL(activity, path, null);
			}
			// add the image to the view
			imageLoader.displayImage(path, tourImage, imageDisplayOptions);
		} else {
			tourImage.setVisibility(View.GONE);
		}
		TextView desc = (TextView)headerLayout.findViewById(R.id.tourDescription);
		// The plain-text description is converted to HTML, then parsed into styled text for the
		// TextView.
		Spanned s = android.text.Html.fromHtml(Html.convertPlainTextToHtml(activity, tour.description, true, 2));
		desc.setText(s);
		desc.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
		JSONObject cell_primary_font_info = listMetrics.optJSONObject("cell").optJSONObject("primary-font");
		// The metrics give the font size in points; it is converted to sp for setTextSize.
		desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, cell_primary_font_info.optInt("size")));
		desc.setTextColor(Color.parseColor(cell_primary_font_info.optString("color")));
		// Linkify runs after setText, turning web URLs and email addresses in the description into
		// tappable links.
		Linkify.addLinks(desc, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		
		if(rowMetrics.has("separator"))
		{
			JSONObject separator_info = rowMetrics.optJSONObject("separator");
			ColorDrawable divider = new ColorDrawable(Color.parseColor(separator_info.optString("color")));
			list.setDivider(divider);
			// Separator thickness comes in dp and is converted to pixels for the divider height.
			list.setDividerHeight(Graphics.dpToPx(activity, separator_info.optInt("thickness")));
		}
		
		// Set the padding and background color here
		if (tableMetrics != null) {
			
			JSONObject padding_info = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The table's top and bottom padding are applied as list margins, keeping full width
			// and content height.
			lp.setMargins(0, padding_info.optInt("top"), 0, padding_info.optInt("bottom"));
			list.setLayoutParams(lp);
			list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));

		}
		
	}
	
	/**
	 * Sums total and cached audio files over every stop, then picks the header text. It is called
	 * from onResume and from imageCached.
	 */
	public void refreshAudioFileWidget() {
		//initialize the audio file download widget
		RelativeLayout downloadAudioLayout = (RelativeLayout)headerLayout.findViewById(R.id.tourAudioLayout);
		downloadAudioLayout.setVisibility(View.VISIBLE);
		
		audioFileCount = 0;
		cachedAudioFileCount = 0;
		
		for (GuidedTourStop stop : stops) {
			stop.getTourStopAssets(activity);
			audioFileCount += stop.getAudioFileCount();
			cachedAudioFileCount += stop.getCachedAudioFileCount(activity);
		}
		
		final String tourAudio1Text;

		// Equal counts, including the 0/0 case of a tour without audio, show "All Audio
		// Downloaded".
		if (audioFileCount == cachedAudioFileCount) {
			tourAudio1Text = SyncEngine.localizeString(activity, "All Audio Downloaded");
		} else {
			tourAudio1Text = SyncEngine.localizeString(activity, "Download All Tour Audio");
		}
		
		// The text is posted to the UI thread, producing for example "3/5 files downloaded"
		// followed by the localized suffix.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)headerLayout.findViewById(R.id.tourAudio1)).setText(tourAudio1Text);
				((TextView)headerLayout.findViewById(R.id.tourAudio2)).setText(cachedAudioFileCount + "/" + audioFileCount + " " + SyncEngine.localizeString(activity, "files downloaded"));
			}
		});
		((TextView)headerLayout.findViewById(R.id.tourAudio1)).setVisibility(View.VISIBLE);
		((TextView)headerLayout.findViewById(R.id.tourAudio2)).setVisibility(View.VISIBLE);

	}
	
	
	private void setupTourStopsList() {
		// The stop adapter is wrapped as the single section titled "Tour Stops".
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		adapter.addSection(SyncEngine.localizeString(activity, "Tour Stops"), new GuidedTourStopAdapter(activity));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("tourId", tour.serverId);
				// Subtracting 2 skips the header view at position 0 and the row the section
				// adapter places before the stops. For example, tapping position 2 opens stop 0.
				bundle.putInt("stopNumber", position-2);
				TimedFragment tourStopFrag = new GuidedTourStopFragment();
				tourStopFrag.setArguments(bundle);
				// The new stop fragment is added with this fragment as its source only when the
				// activity can launch fragments.
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(GuidedTourDetailFragment.this, tourStopFrag);
				}
			}
		});
		
		// Forces existing rows to redraw against the new adapter.
		list.invalidateViews();
		
	}
	
	/**
	 * Draws one row per entry of the fragment's stops list, reading the fragment's image loader
	 * and options directly.
	 */
	private class GuidedTourStopAdapter extends BaseAdapter
	{
		Context ctx;
		int imgSize;
		
		public GuidedTourStopAdapter(Context ctx)
		{
			this.ctx = ctx;
			// Thumbnails are 50dp square, converted to pixels once per adapter.
			this.imgSize = Graphics.dpToPx(ctx, 50);
		}

		@Override
		public int getCount() {
			return stops.size();
		}

		@Override
		public Object getItem(int position) {
			return stops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			ListViewHolder holder;
			// A new row is built only when no recycled view is offered; its subviews are kept in a
			// holder stored as the view tag.
			if (convertView == null) {
				convertView = ListUtils.getListLayout(this.ctx, R.layout.simplified_list_row);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) convertView.findViewById(R.id.button);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				// The disclosure arrow is the same for every row, so it is loaded only when a row
				// is first created.
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				holder.listImage.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params;
		    	// The existing layout params are reused when present; either way, the thumbnail is
		    	// forced to imgSize by imgSize.
		    	if (holder.listImage.getLayoutParams() != null) {
		    		params = holder.listImage.getLayoutParams();
		    	} else {
		    		params = new AbsListView.LayoutParams(imgSize, imgSize);
		    	}
		    	params.width = imgSize;
		    	params.height = imgSize;
		    	holder.listImage.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			// look up our current datum
			GuidedTourStop stop = stops.get(pos);
			
			// put our text where it belongs
			holder.listTitle.setText(stop.tourStop.name);
			StringBuilder secondRow = new StringBuilder();
			// The caption joins the exhibitor and booth names with ", ". If only one exists, it
			// stands alone.
			if(stop.hasExhibitor())
				secondRow.append(stop.getExhibitorName(ctx));
			if(stop.hasBooth())
			{
				if(secondRow.length() > 0)
					secondRow.append(", ");
				secondRow.append(stop.getBoothName(ctx));
			}
			if(secondRow.length() > 0)
			{
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.listCaption.setText(secondRow.toString());
			}
			else
			{
				// INVISIBLE rather than GONE keeps the caption's space, so rows without one keep
				// the same layout.
				holder.listCaption.setVisibility(View.INVISIBLE);
			}
			
			TourStopAsset firstImageAsset = null;
			// The first asset with an image URL becomes the row thumbnail; later image assets are
			// ignored.
			for (TourStopAsset asset : stop.getTourStopAssets(ctx)) {
				if (asset.imageUrl != null) {
					// choose this image to display in the list
					firstImageAsset = asset;
					break;
				}
			}
			
			// add the image if there is one
			if(firstImageAsset != null) {
				//get localized versions of our images
				String path = firstImageAsset.imageUrl;
				// Uses the same local-copy-or-start-caching choice as the header image.
				Uri imgUri = ImageCaching.localURLForURL(ctx, path, false);
				if (imgUri != null) {
					path = imgUri.toString();
				} else {
					// cache the image if it's not already cached.
					ImageCaching.cacheURL(activity, firstImageAsset.imageUrl, null);
				}
				// add the image to the view
				holder.listImage.setVisibility(View.VISIBLE);
				// The view is made visible again here because a recycled row may have hidden it.
				imageLoader.displayImage(path, holder.listImage, imageDisplayOptions);
			}
			else
			{
				// Rows for stops without an image hide the thumbnail.
				holder.listImage.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Every cache callback, whatever its URL, triggers a full recount of the audio widget.
	 */
	@Override
	public void imageCached(String url) {
		refreshAudioFileWidget();
	}
	
}
