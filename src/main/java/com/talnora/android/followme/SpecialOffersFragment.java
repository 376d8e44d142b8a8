/*
 * Lists live coupon ads as banner images and routes a tapped banner to an offer, action or
 * exhibitor URL. A static factory creates the fragment only when at least one live coupon exists.
 * After the activity is created, a background task loads the coupons sorted by uppercased vendor.
 * On the UI thread it wraps them in OffersAdapter, attaches the adapter and shows or hides the
 * empty view. The tap handler indexes the ads field, which that same task fills.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.AdEngine.Ad;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpecialOffersFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "SpecialOffersFragment";
	List<Ad> ads;
	
	/**
	 * Returns null when no row has type 'coupon' with a nonzero live flag, so the caller gets no
	 * fragment to show.
	 */
	public static TimedFragment handleSpecialOffersAction(Context context, HashMap<String, String> intentOptions) {
		if (AdEngine.queryHasResults(context, "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1", null)) {
			return new SpecialOffersFragment();
		} else {
			return null;
		}
	}
	
	public SpecialOffersFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the exhibitors list layout; the load task later hides that layout's search field.
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitors_list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Special Offers");
		init();
	}

	/**
	 * Wraps the list it is given and reports each ad's database rowid as the item id.
	 */
	private class OffersAdapter extends BaseAdapter {
	
		List<Ad> ads;
		
		public OffersAdapter(List<Ad> ads) {
			this.ads = ads;
		}
		
		public int getCount() {
			return ads.size();
		}

		public Object getItem(int position) {
			return ads.get(position);
		}

		public long getItemId(int position) {
			return ads.get(position).rowid;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			// New rows are inflated once and keep their ImageView in a holder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.special_offer_list_row, null);
				holder = new ListViewHolder();
				holder.listImage = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.listImage.setAdjustViewBounds(true);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			
			Ad ad = ads.get(position);
			
			// Marking the bitmap as 72 dpi makes Android scale it up to the screen density, so
			// banners fill more of the row on dense screens.
			Bitmap image = ImageCaching.imageForURL(convertView.getContext(), ad.bannerImageURL, true);
			image.setDensity(72);
			holder.listImage.setImageBitmap(image);
			return convertView;
		}
	}

	/**
	 * Checks targets in priority order: a landing page or coupon creatives lead to the offer
	 * screen; otherwise the action is used; otherwise the exhibitor; with none of these the tap
	 * does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Ad ad = ads.get(position);
		if (ad != null) {
			long couponsCount = AdEngine.creativesCount(activity, ad);
			
			String launchString;
			if ((ad.landingPageURL != null && ad.landingPageURL.length() > 0) || couponsCount > 0) {
				launchString = SyncEngine.urlscheme(activity) + "://offer?offer=" + ad.serverId;
			} else if (ad.action != null && ad.action.length() > 0) {
				// For a full URL whose host names an installed show and carries a "url" parameter,
				// the nested URL launches directly and skips removePosition.
				if (ad.action.contains("://")) {
					Uri uri = Uri.parse(ad.action);
					String host = uri.getHost();
					if (ShellUtils.isShowInstalled(activity, host)) {
						String nestedUrl = uri.getQueryParameter("url");
						if (nestedUrl != null) {
							PanesURILauncher.launchUri(activity, Uri.parse(nestedUrl), this);
							return;
						}
					}
					launchString = ad.action;
				} else {
					// A bare action such as "map" becomes "<scheme>://map".
					launchString = SyncEngine.urlscheme(this.activity) + "://" + ad.action;
				}
			} else if (ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
				launchString = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId;
			} else {
				return;
			}
			PanesURILauncher.launchUri(activity, Uri.parse(removePosition(launchString)), this);
		}
	}
	
	private void init() {
		new InitializeSpecialOffersTask().execute();
	}
	
	private void updateEmptyTextView(ListAdapter listAdapter) {
		// show the empty text only when there are no offers
		if (findViewById(android.R.id.empty) != null) {
			if (listAdapter == null || listAdapter.getCount() == 0) {
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			} else {
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
		}
	}
	
	private String removePosition(String uriString) {
		if (uriString.endsWith("?position=right")) {
			uriString = uriString.replace("?position=right", "");
		} 
		if (uriString.endsWith("?position=left")) {
			uriString = uriString.replace("?position=left", "");
		}
		return uriString;
	}
	
	private class InitializeSpecialOffersTask extends AsyncTask<Void, Void, List<Ad>> {
		
		protected void onPreExecute() {
			((EditText) findViewById(R.id.searchText)).setVisibility(View.GONE);
			setActionBarTitle(SyncEngine.localizeString(activity, "Special Offers"));
		}

		protected List<Ad> doInBackground(Void... params) {
			// Assigns the outer field, so onItemClick indexes the same list the adapter receives.
			ads = new ArrayList<Ad>();
			Cursor cursor = null;
			try {
				cursor = AdEngine.getDatabase(activity).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, action FROM ads WHERE type = 'coupon' AND live <> 0 ORDER BY upper(vendor)", null);
				while (cursor.moveToNext()) {
					Ad ad = new Ad();
					ad.rowid = cursor.getLong(0);
					ad.bannerImageURL = cursor.getString(1);
					ad.vendor = cursor.getString(2);
					ad.landingPageURL = cursor.getString(3);
					ad.exhibitorId = cursor.getString(4);
					ad.serverId = cursor.getString(5);
					ad.action = cursor.getString(6);
					ads.add(ad);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null)
					cursor.close();
			}
			return ads;
		}
		
	    @Override
	    public void onPostExecute(List<Ad> ads) {
	    	OffersAdapter adapter = new OffersAdapter(ads);
	        ListView listView = (ListView) findViewById(android.R.id.list);
	        listView.setAdapter(adapter);
	        // Called after setAdapter, so the empty view reflects the loaded count.
	        updateEmptyTextView(adapter);
	        listView.setOnItemClickListener(SpecialOffersFragment.this);
	    } 
	}
	
}
