package com.talnora.android.followme.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.ContentDescriptionManager;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SeparatedListAdapter;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.TimedSearchableListFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Units;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ProductsListFragment extends TimedSearchableListFragment implements
		AdapterView.OnItemClickListener {
	public static final String TAG = "ProductListFragment";

	ProductViewModel model;
	ListView listView;

	String bookmarkIconPathList, bookmarkIconActivePathList, disclosureIconPath;
	String handoutIconPath, videoIconPath;
	int bookmarkIconRes = R.drawable.android_star_unfilled_white,
        bookmarkIconActiveRes = R.drawable.android_star_filled_white;
	ImageLoader imageLoader;
	DisplayImageOptions defaultOptions, productOptions;

	ArrayList<String> categories;

	JSONObject listMetrics;
	JSONObject tableMetrics, rowMetrics;
	int listItemMaxTitleLines, imageSize, adornmentSize;

	protected ImageView filterMenuItem;
	ProductRepository repo;
	boolean filterFavorites = false;
	int index = 0;

	private static String language;

	public ProductsListFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Products");

		ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, factory)
				.get(ProductViewModel.class);

		listView = (ListView) parentView.findViewById(android.R.id.list);

		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver, new IntentFilter("productUpdated"));

		searchHelp.setVisibility(View.VISIBLE);

		searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});

		initView(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first visible row is saved here and in onItemClick so onResume can scroll back after
		// returning from a detail screen.
		index = listView.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Position 0 is already the default top, so scrolling is skipped.
		if (index > 0)
			listView.setSelectionFromTop(index, 0);

		initializationComplete();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				mMessageReceiver);
		if (repo != null)
			repo.release();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("productUpdated")) {
				// Ignores broadcasts this fragment sent itself from the bookmark button, so a
				// bookmark it just changed is not toggled a second time.
				if (ProductsListFragment.TAG.equals(intent.getStringExtra("sourceId"))) {
					return;
				}
				String productId = null;
				// A broadcast without "productId" has nothing to toggle and is dropped; only the
				// named product's bookmark is flipped, then every visible row is redrawn.
				if (intent.hasExtra("productId")) {
					productId = intent.getStringExtra("productId");
				} else { return; }
				model.toggleBookmark(productId);
				listView.invalidateViews();
			}
		}
	};

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        filterMenuItem = new ImageView(activity);
        filterMenuItem.setClickable(true);

        // The filter icon is chosen from the current flag, so a rebuilt menu keeps the
        // favorites-only state.
        int drawableId = filterFavorites ? bookmarkIconActiveRes
                : bookmarkIconRes;
        filterMenuItem
                .setImageDrawable(activity.getResources().getDrawable(
                        drawableId));

        filterMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search text is cleared before the list is refiltered, so the favorites
                // toggle always starts from an unfiltered search.
                resetSearchText();
                filterFavorites = !filterFavorites;
                model.getFilterFavorites().setValue(filterFavorites);
                UserDatabase.logAction(activity, "Products Bookmark View Toggle", filterFavorites ? "ON" : "OFF");
                filterList();
                toggleBookmark();
            }
        });

        menuItems.add(filterMenuItem);
    }

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		index = this.listView.getFirstVisiblePosition();
		TimedFragment startDetail = new ProductDetailFragment();
		Bundle extras = new Bundle();
		ProductData data = (ProductData) listView.getAdapter().getItem(position);
		extras.putString("id", data.serverId);
		startDetail.setArguments(extras);
		// The detail pane opens only when the host activity can launch fragments; otherwise the
		// tap does nothing.
		if (this.activity != null && this.activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, startDetail);
		}
	}

	public static TimedFragment handleProductAction(Context context,
			HashMap<String, String> args) {

		ProductRepository repo = new ProductRepository(context);

		if (args.containsKey("category1")) {
			ArrayList<String> cats = new ArrayList<String>();
			cats.add(args.get("category1"));

			if (args.containsKey("category2")) {
				cats.add(args.get("category2"));
			}

			if (args.containsKey("category3")) {
				cats.add(args.get("category3"));
			}

			// check for subcats
			TimedFragment fragment = null;
			// At three category levels the chain is at its deepest, so the product list is opened
			// without asking the repository for subcategories. With fewer levels the list opens
			// only when no subcategory exists below the given path.
			if (cats.size() < 3) {
				List<ProductCategory> categories = repo.getCategories(cats);
				if (categories == null || categories.size() <= 0) {
					fragment = new ProductsListFragment();
				} else {
					fragment = new ProductCategoryFragment();
				}
			} else {
				fragment = new ProductsListFragment();
			}

			Bundle extras = new Bundle();
			extras.putSerializable("categories", cats);
			fragment.setArguments(extras);
			return fragment;
		}

		// otherwise, if we have categories, show those
		if (repo.hasCategories()) {
			return new ProductCategoryFragment();
		} else if (!repo.hasCategories()) {
			return null;
		} else {
			return new ProductsListFragment();
		}
	}

	/**
	 * Only a "category1" argument yields a fragment; "category2" and "category3" are appended in
	 * that order when present, so the list always runs from the top level downward, for example
	 * ["A", "B"].
	 */
	public static TimedFragment handleProductCategories(Context context,
			HashMap<String, String> args) {
		if (args.containsKey("category1")) {
			ArrayList<String> cats = new ArrayList<String>();
			cats.add(args.get("category1"));

			if (args.containsKey("category2")) {
				cats.add(args.get("category2"));
			}

			if (args.containsKey("category3")) {
				cats.add(args.get("category3"));
			}

			TimedFragment fragment = null;
			fragment = new ProductsListFragment();
			Bundle extras = new Bundle();
			extras.putSerializable("categories", cats);
			fragment.setArguments(extras);

			// The logged path joins the levels with a single quote, so ["A", "B"] is logged as
			// A'B.
			UserDatabase.logAction(context, "Product Categories", Units.join(cats, "'"));
			return fragment;
		}

		return null;
	}


	private void initView(Bundle savedInstanceState) {

		language = SyncEngine.getLanguage(activity);

		Bundle extras = getArguments();
		if (extras != null && extras.containsKey("categories")) {
			categories = extras.getStringArrayList("categories");
		}

		// set action bar title
		String actionBarTitle =
				(categories != null && categories.size() > 0) ?
						categories.get(categories.size() - 1) :
						SyncEngine.localizeString(activity, "Products");
		setActionBarTitle(actionBarTitle);
		setSearchBoxHint(actionBarTitle);

		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");

		initSearchUI(listMetrics);

		imageLoader = ImageLoader.getInstance();
		bookmarkIconPathList = SyncEngine.getThemeResourceUrl(activity,
				"img-list-item-star");
		bookmarkIconActivePathList = SyncEngine.getThemeResourceUrl(activity,
				"img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
				"img-list-item-disclosure");

		// The theme value is read twice and parsed as an integer; without it each title is held to
		// one line.
		if (SyncEngine.getThemeVariable(activity,
				"list-item-max-title-lines-products") != null) {
			listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity,
					"list-item-max-title-lines-products").value);
		} else {
			listItemMaxTitleLines = 1;
		}

		handoutIconPath = SyncEngine.getThemeResourceUrl(activity,
				"handout-adornment-icon");
		videoIconPath = SyncEngine.getThemeResourceUrl(activity,
				"video-adornment-icon");

		// Adornment icons use a cached local copy when one exists. Otherwise caching of the remote
		// URL starts and the remote path is kept for this session.
		Uri local = ImageCaching.localURLForURL(activity, handoutIconPath, false);
		if (local != null) {
			handoutIconPath = local.toString();
		} else {
			ImageCaching.cacheURL(activity, handoutIconPath, null);
		}

		local = ImageCaching.localURLForURL(activity, videoIconPath, false);
		if (local != null) {
			videoIconPath = local.toString();
		} else {
			ImageCaching.cacheURL(activity, videoIconPath, null);
		}

		defaultOptions = ListUtils.getListDisplayImageOptions();
		productOptions = ListUtils.getListDisplayImageOptions(
				R.drawable.products, R.drawable.products);

		// set placeholder text for empty list
		String emptyListText = SyncEngine.localizeString(activity, "emptyProducts",
				"There are no products available at this time.");
		setEmptyText(emptyListText);

		imageSize = Graphics.dpToPx(activity, 30);
        adornmentSize = Graphics.dpToPx(activity, 16);

		// start listening to list item clicks
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(false);

		ImageView arrow = (ImageView) parentView.findViewById(
				R.id.search_layout).findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, arrow, defaultOptions);

		// Table padding and background apply only when the list metrics carry a "table" entry;
		// that entry must then hold "padding" and a parsable "background-color".
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, padding.optInt("top"), 0,
					padding.optInt("bottom"));
			listView.setLayoutParams(params);
			listView.setBackgroundColor(Color.parseColor(tableMetrics
					.optString("background-color")));
		}

		helpManager.trigger("ch_tmpl_products_list");
	}

	private void initData(Bundle savedInstanceState) {
		// The repository is created on the application context so it can outlive this fragment's
		// activity; it is released in onDestroy.
		repo = new ProductRepository(activity.getApplicationContext());
		// A fresh start or a new model loads products for the given categories. After a restore a
		// retained model already holds its category state and only gets the new repository.
		if (savedInstanceState == null || model.repo == null) {
			model.init(repo, categories);
		} else {
			model.update(repo);
		}

		// The progress and cancel controls are shown before the observers attach, so the spinner
		// is visible until the first result arrives.
		initializationComplete();

		searchProgress.setVisibility(View.VISIBLE);
        searchCancel.setVisibility(View.VISIBLE);
		searchHelp.setVisibility(View.GONE);

		model.getLoading().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean isLoading) {
				if (isLoading) {
					searchProgress.setVisibility(View.VISIBLE);
                    searchCancel.setVisibility(View.VISIBLE);
                    searchHelp.setVisibility(View.GONE);
				} else {
					searchProgress.setVisibility(View.GONE);
                    searchCancel.setVisibility(View.GONE);
                    searchHelp.setVisibility(View.VISIBLE);
				}
			}
		});
		// Loading is set true by hand so the loading observer shows the spinner at once, before
		// the model reports anything.
		model.getLoading().setValue(true);

		model.getProducts().observe(this, new Observer<List<ProductData>>() {
			@Override
			public void onChanged(List<ProductData> productDatas) {
				// Each new result rebuilds the whole sectioned adapter rather than updating the
				// old one, and always ends the loading display.
				listView.setAdapter(createAdapter(productDatas));

				searchProgress.setVisibility(View.GONE);
                searchCancel.setVisibility(View.GONE);
                searchHelp.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void filterList() {
		String searchText = etSearchText.getText().toString();

		if (searchText != null && !searchText.isEmpty())
			UserDatabase.logAction(activity, "LocalSearch", searchText, "Products");
		model.search(searchText);
	}

	@Override
	public void cancelSearch() {
		super.cancelSearch();
		model.cancelLoad();
	}

	private class ProductListAdapter extends BaseAdapter {
		private List<ProductData> items;
		private Context ctx;
		private ContentDescriptionManager bookmarkButtonCdm;

		public ProductListAdapter(Context ctx, List<ProductData> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View view, ViewGroup parent) {
			ListViewHolder holder;

			// Sizes, adornment icons, the disclosure arrow and the placeholder image are set once
			// per new row view; recycled views keep them and only take the per-item data below.
			if (view == null) {
				view = ListUtils.getListLayout(activity);

				holder = new ListViewHolder();
				holder.listTitle = (TextView) view
						.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view
						.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view
						.findViewById(R.id.button2);
				holder.listImage2 = (ImageView) view
						.findViewById(R.id.button);
				holder.arrow = (ImageView) view
						.findViewById(R.id.arrow);
				holder.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);

				holder.listImage2.setVisibility(View.VISIBLE);

				// image params
				LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) holder.listImage
						.getLayoutParams();
				rlp.height = imageSize;
				rlp.width = imageSize;
				holder.listImage.setLayoutParams(rlp);

				rlp = (LinearLayout.LayoutParams) holder.listImage2
						.getLayoutParams();
				rlp.height = imageSize;
				rlp.width = imageSize;
				holder.listImage2.setLayoutParams(rlp);

				imageLoader.displayImage(disclosureIconPath, holder.arrow,
						defaultOptions);

				rlp = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
                rlp.height = adornmentSize;
                rlp.width = adornmentSize;
                holder.adornmentPdf.setLayoutParams(rlp);

				rlp = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
                rlp.height = adornmentSize;
                rlp.width = adornmentSize;
                holder.adornmentVideo.setLayoutParams(rlp);

                imageLoader.displayImage(videoIconPath, holder.adornmentVideo,
						defaultOptions);
				imageLoader.displayImage(handoutIconPath, holder.adornmentPdf,
						defaultOptions);

				holder.listImage.setVisibility(View.VISIBLE);
				holder.listImage.setImageResource(R.drawable.products);

				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			final ProductData item = items.get(pos);

			// setup accessibility
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx,
					view);

			ListUtils.setMaxLinesParams(view, holder.listTitle, listItemMaxTitleLines);

			holder.listTitle.setText(item.name);
			holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
			cdm.add(item.name);
			cdm.complete();

			Uri localUri = null;
			if (item.imageUrl != null) {
				// Image URLs are upgraded to https in place on the item, so later lookups and the
				// cache key use the https form.
				item.imageUrl = item.imageUrl.replace("http://", "https://");
				localUri = ImageCaching.localURLForURL(activity, item.imageUrl,
						false);
			}
			if (localUri != null) {
				imageLoader.displayImage(ImageCaching.makeUrlLoadable(localUri), holder.listImage,
						productOptions);
			} else {
				if (item.imageUrl != null) {
					imageLoader.displayImage(item.imageUrl,
							holder.listImage, productOptions);
				} else {
					// An empty URI still goes through the loader so a recycled row shows the
					// product placeholder instead of the previous item's image.
					imageLoader.displayImage("", holder.listImage,
							productOptions);
				}
			}

			if (item.hasVideo) {
				holder.adornmentVideo.setVisibility(View.VISIBLE);
			} else {
				holder.adornmentVideo.setVisibility(View.GONE);
			}

			if (item.hasHandout) {
				holder.adornmentPdf.setVisibility(View.VISIBLE);
			} else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}

			if (item.exhibitorName != null && item.exhibitorName.length() > 0) {
				holder.listCaption.setText(item.exhibitorName);
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}

			// The second image view doubles as the bookmark button; its icon and spoken
			// description follow the model's current state.
			final ImageView bookmarkButton = holder.listImage2;
			bookmarkButton.setVisibility(View.VISIBLE);
			if (model.isBookmarked(item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePathList,
						bookmarkButton, defaultOptions);
				cdm.addBookmarked();
			} else {
				imageLoader.displayImage(bookmarkIconPathList,
						bookmarkButton, defaultOptions);
				cdm.addNotBookmarked();
			}
			bookmarkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When login is required the dialog is shown and the bookmark stays unchanged.
					if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkProducts")) {
						BookmarkManager.displayLoginRequiredDialog(activity,
								ProductsListFragment.this, "RequireLoginToBookmarkProducts");
					} else {
						// The state is read before updating so the announcement states the new
						// state: a row that was not bookmarked says "Product Bookmarked".
						boolean wasBookmarked = model
								.isBookmarked(item.serverId);
						model.updateBookmark(item.serverId);
						setupButtons(ctx, item, bookmarkButton);
						if (!wasBookmarked) {
							speakText("Product Bookmarked");
						} else {
							speakText("Product Unbookmarked");
						}

						// The broadcast carries this fragment's TAG so the receiver here skips it
						// while other screens update.
						FMPanesActivity.onProductUpdated(activity,
								item.serverId, TAG);
					}
				}
			});
			return view;
		}

		public void setupButtons(Context ctx, ProductData item,
				ImageView favButton) {
			// One description manager is shared across calls and cleared for reuse, so it stays
			// tied to the first button it was made for.
			if (bookmarkButtonCdm == null) {
				bookmarkButtonCdm = new ContentDescriptionManager(ctx, favButton);
			} else {
				bookmarkButtonCdm.clear();
			}

			// bookmark button
			if (model.isBookmarked(item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePathList, favButton,
						defaultOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				favButton.invalidate();
			} else {
				imageLoader.displayImage(bookmarkIconPathList,
						favButton, defaultOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				favButton.invalidate();
			}
		}
	}

	private void toggleBookmark() {
		if (filterMenuItem != null) {
			if (filterFavorites) {
				filterMenuItem
						.setImageDrawable(activity
								.getResources()
								.getDrawable(bookmarkIconActiveRes));
			} else {
				filterMenuItem
						.setImageDrawable(activity.getResources()
								.getDrawable(bookmarkIconRes));
			}
		}
	}

	private ListAdapter createAdapter(List<ProductData> items) {
		SeparatedListAdapter sections = new SeparatedListAdapter(activity);

		// A null or empty list yields an adapter with no sections, which lets the empty-list text
		// appear.
		if (items != null && !items.isEmpty()) {
			// sort the items
			Collections.sort(items);

			// create a list of the first section
			List<ProductData> sectionList = new LinkedList<>();

			// reset section pointers
			resetPreviousSection();

			// split the products into sections
			for (ProductData e : items) {
				// set the current section
				currentSection = e.getSection();

				// A section is closed when the next item's section differs from the previous one.
				// This works only because the items were sorted first, so equal sections are
				// adjacent; the last open section is added after the loop.
				if (isListItemInNewSection()) {
					// close the current section
					sections.addSection(getSectionTitle(),
							new ProductListAdapter(activity, sectionList));
					// reset the list for the new section
					sectionList = new LinkedList<>();
				}

				// move the section pointer
				previousSection = currentSection;

				sectionList.add(e);
			}

			// finish any open section
			sections.addSection(getSectionTitle(), new ProductListAdapter(
					activity, sectionList));
		}
		return sections;
	}
}
