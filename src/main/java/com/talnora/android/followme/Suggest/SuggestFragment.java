/*
 * Shows a list of suggested events, exhibitors and products that refreshes as the suggestions
 * change. onActivityCreated sets up the list, the swipe handler and an update receiver, then runs
 * initView and initData. initView prepares the formatters, labels, theme colours and title line
 * limits. initData then watches SuggestViewModel's suggestion LiveData and installs a new
 * SuggestionRecycler for each list it emits. Tapping a row opens it by URI, tapping its star
 * toggles the bookmark and a left swipe rejects it. The star, the swipe and each update broadcast
 * for a bookmarked item report to SuggestionManager and then ask the model to reload.
 */
package com.talnora.android.followme.Suggest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.RecycleViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the adapter can set the fragment itself as every row's click
 * listener.
 */
public class SuggestFragment extends TimedFragment implements View.OnClickListener {

	public static final String TAG = "SuggestFragment";
	public static final String CAPTION_CONTEXT = "Favorites";

	/**
	 * Maps an entity type ("exhibitor", "event", "product") to the largest number of title lines
	 * its rows may show. It is filled by initializeLineMaxTitleLines and read each time a row is
	 * bound.
	 */
	Map<String, Integer> listItemMaxTitleLines = new HashMap<>();
	/**
	 * Both formatters are set to the FMDatabase time zone in initView, so event times show in that
	 * zone rather than the device's.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat timeFormatter;
	/**
	 * Localized under the "Favorites" caption context. boothsLabel is picked when an exhibitor
	 * location holds a comma, boothLabel otherwise.
	 */
	String boothsLabel;
	String boothLabel;
	String onDemandLabel;

	RecyclerView recyclerView;
	TextView emptyMessage;
	ImageLoadingConfig loadingConfig;

	/**
	 * 30dp converted to pixels in initView. It sizes the star button and the height of product
	 * images.
	 */
	private int buttonSize;

	SuggestionManager manager;
	SuggestViewModel model;

	public SuggestFragment(){
		super();
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates generic_recycler_list through TimedFragment's layout-taking overload, which
		// supplies the list and emptyMessage views found later.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.generic_recycler_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The ViewModel is scoped to this fragment. NewInstanceFactory builds it with its
		// no-argument constructor.
		ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, factory).get(SuggestViewModel.class);

		recyclerView = (RecyclerView)findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(activity);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);
		emptyMessage = (TextView)findViewById(R.id.emptyMessage);
		enableSwipe();

		setActionBarTitle(SyncEngine.localizeString(activity, "Suggestions"));


		// All three actions go to one receiver, which tells them apart by the intent action.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("exhibitorUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("productUpdated"));

		// initView must run first, because the adapter created in initData's observer uses
		// loadingConfig, the formatters, the labels and the title line map.
		initView(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// A single unregister removes the receiver for all three actions. release then drops the
		// model's SuggestionManager reference.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		model.release();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// LinearLayout.LayoutParams takes pixels, so the sync button is 24 by 24 pixels, not dp.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
		ImageView button = new ImageView(activity);
		button.setClickable(true);
		button.setImageResource(R.drawable.sync_ab);
		button.setLayoutParams(params);
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				model.refreshSuggestions();
			}
		});
		menuItems.add(button);
	}

	@Override
	public void onClick(View view){
		SuggestionViewHolder holder = (SuggestionViewHolder)recyclerView.getChildViewHolder(view);
		String url = SyncEngine.urlscheme(activity) + "://";

		boolean handled = false;
		switch (holder.entity.type){
			case "event":
				url += "event?event=" + holder.entity.id;
				handled = true;
				break;
			case "product":
				url += "product?product=" + holder.entity.id;
				handled = true;
				break;
			case "exhibitor":
				url += "exhibitor?exhibitor=" + holder.entity.id;
				handled = true;
				break;
		}

		if (handled) {
			PanesURILauncher.launchUri(activity, Uri.parse(url), this);
		}
	}

	private void initView(Bundle savedInstanceState){
		dateFormatter = Temporal.getDateFormat(activity);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		timeFormatter = Temporal.getTimeFormat(activity);
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", CAPTION_CONTEXT);
		boothLabel = SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT);
		onDemandLabel = SyncEngine.localizeString(activity, "On Demand", "On Demand", CAPTION_CONTEXT);
		// The disclosure arrow's theme URL is registered under the key "disclosure", and
		// onCreateViewHolder displays it on each new row.
		loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
		loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));
		buttonSize = Graphics.dpToPx(activity, 30);
		emptyMessage.setText(SyncEngine.localizeString(activity, "emptySuggestionsMessage", "This screen will populate with suggested items that you may be interested in once you bookmark a few items in the app."));
		// When list metrics exist, the row background colour and the cell's primary font colour
		// are applied to the empty message. Without them the layout's own colours stay.
		JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
		if (listMetrics != null) {
			JSONObject row = listMetrics.optJSONObject("row");
			JSONObject cell = listMetrics.optJSONObject("cell");

			emptyMessage.setBackgroundColor(Color.parseColor(row.optString("background-color")));
			JSONObject font = cell.optJSONObject("primary-font");
			emptyMessage.setTextColor(ListUtils.getColorFromHex(font.optString("color")));
		}
		initializeLineMaxTitleLines();

		helpManager.trigger("ch_tmpl_suggestions_list");
	}

	private void initData(Bundle savedInstanceState){
		// update must come before getSuggestions, because the first getSuggestions call starts a
		// background load that reads the model's manager.
		manager = SuggestionManager.getInstance(activity.getApplicationContext());
		model.update(manager);

		// The observer is tied to this fragment's lifecycle. Each emitted list gets a fresh
		// adapter rather than an update to the old one, and the empty message follows the list's
		// size.
		model.getSuggestions().observe(this, new Observer<List<SelectedEntity>>() {
			@Override
			public void onChanged(List<SelectedEntity> newSuggestions) {
				recyclerView.setAdapter(new SuggestionRecycler(newSuggestions, loadingConfig));
				toggleEmptyMessage(newSuggestions.size());
			}
		});
	}

	private void enableSwipe(){
		// Drag flags are 0 and swipe flags allow both directions, so rows can be swiped but never
		// reordered.
		ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
			Paint p = new Paint();

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// Only a left swipe acts. It records the rejection with SuggestionManager, then
				// reloads, and the new list rebuilds the adapter.
				if (direction == ItemTouchHelper.LEFT) {
					SuggestionViewHolder holder = (SuggestionViewHolder)viewHolder;
					SelectedEntity obj = holder.entity;
					SuggestionManager.getInstance(activity).reject(obj.id, obj.type);
					model.refreshSuggestions();
				}
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				// While the finger is down, a red rectangle fills the whole item bounds; otherwise
				// a transparent one is drawn. super then draws the moved item on top.
				if (isCurrentlyActive) p.setColor(Color.parseColor("#FF0000"));
				else p.setColor(Color.TRANSPARENT);

				View itemView = viewHolder.itemView;

				RectF background = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
				c.drawRect(background, p);

				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	/**
	 * Keeps the list it is given and reads it for binding and counting.
	 */
	public class SuggestionRecycler extends RecyclerView.Adapter<SuggestionViewHolder> {
		private List<SelectedEntity> suggested;
		private ImageLoadingConfig loadingConfig;

		public SuggestionRecycler(List<SelectedEntity> suggested, ImageLoadingConfig loadingConfig){
			this.suggested = suggested;
			this.loadingConfig = loadingConfig;
		}

		@Override
		public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Rows come from ListUtils.getListLayout rather than from the parent. The disclosure
			// arrow is loaded once, when each holder is created.
			View view = ListUtils.getListLayout(activity);
			view.setOnClickListener(SuggestFragment.this);
			SuggestionViewHolder suggestionViewHolder = new SuggestionViewHolder(view);
			loadingConfig.displayImage("disclosure", suggestionViewHolder.arrow);
			return suggestionViewHolder;
		}

		@Override
		public void onBindViewHolder(SuggestionViewHolder holder, int position) {
			holder.entity = this.suggested.get(position);
			configureView(holder, holder.entity);
			// The tag carries the entity now bound to the row, so the star listener acts on that
			// entity even after the holder is recycled.
			holder.listImage.setTag(holder.entity);
			holder.listImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// change bookmark status
					SelectedEntity obj = (SelectedEntity)view.getTag();
					if ("event".equals(obj.type)) {
						// The bookmark is toggled in UserDatabase by type. addBookmark is then
						// called with the same id and type for every entity, whatever its type,
						// and the list is reloaded.
						UserDatabase.toggleEventBookmark(activity, obj.id);
					} else if ("exhibitor".equals(obj.type)) {
						UserDatabase.toggleExhibitorBookmark(activity, obj.id);
					} else if ("product".equals(obj.type)) {
						UserDatabase.toggleProductBookmark(activity, obj.id);
					}
					SuggestionManager.getInstance(activity).addBookmark(obj.id, obj.type);
					model.refreshSuggestions();

				}
			});
		}

		@Override
		public int getItemCount() {
			return this.suggested.size();
		}
	}

	/**
	 * Makes every row's star button visible and buttonSize square. The button's parent must be a
	 * LinearLayout, or the cast of its layout params throws ClassCastException.
	 */
	public class SuggestionViewHolder extends RecycleViewHolder {
		public SelectedEntity entity;

		public SuggestionViewHolder(View view) {
			super(view);
			this.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
			this.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);
			this.listLocation = (TextView)view.findViewById(R.id.list_complex_location);
			this.listImage = (ImageView)view.findViewById(R.id.button);
			this.listImage.setVisibility(View.VISIBLE);
			this.listImage.setImageResource(R.drawable.img_star_white_2x);
			this.listImage2 = (ImageView)view.findViewById(R.id.button2);
			this.arrow = (ImageView)view.findViewById(R.id.arrow);

			LinearLayout.LayoutParams listImageParams = (LinearLayout.LayoutParams)this.listImage.getLayoutParams();
			listImageParams.width = buttonSize;
			listImageParams.height = buttonSize;
			this.listImage.setLayoutParams(listImageParams);
		}
	}

	/**
	 * Picks the binder by type. An "event" entity must be a SelectedEvent for the cast to succeed.
	 * An unknown type leaves the recycled views as they were.
	 */
	protected void configureView(SuggestionViewHolder _holder, SelectedEntity obj) {

		if ("event".equals(obj.type)) {
			configureEvent(_holder, (SelectedEvent) obj);
		}
		else if ("exhibitor".equals(obj.type)) {
			configureExhibitor(_holder, obj);
		}
		else if ("product".equals(obj.type)) {
			configureProduct(_holder, obj);
		}
	}

	protected void configureEvent(SuggestionViewHolder _holder, SelectedEvent obj) {
		if (obj.title != null) {
			ListUtils.setMaxLinesParams(_holder.layout, _holder.listTitle, listItemMaxTitleLines.get(obj.type));
			_holder.listTitle.setText(obj.title);
			_holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
		}
		else {
			_holder.listTitle.setText("");
		}
		// The caption takes the title's current text colour.
		_holder.listCaption.setTextColor(_holder.listTitle.getCurrentTextColor());

		Date d = obj.date;
		// on-demand events show a label instead of date & time
		if ("ondemand".equals(obj.subtype)) {
			_holder.listCaption.setText(onDemandLabel);
		}
		else {
			// The end time is the start plus duration minutes. For example, a 10:00 start with
			// duration 90 adds 90 × 60000 = 5,400,000 ms, giving "10:00 - 11:30". The 1000L keeps
			// the product in long arithmetic.
			_holder.listCaption.setText(dateFormatter.format(obj.date) + " " + timeFormatter.format(d) + " - " + timeFormatter.format(new Date(obj.date.getTime() + obj.duration * 1000L*60)));
		}
		_holder.listCaption.setVisibility(View.VISIBLE);
		_holder.listImage2.setVisibility(View.GONE);

		if (obj.location != null && obj.location.length() > 0) {

			// The row height is switched to WRAP_CONTENT so the extra location line fits. The
			// row's layout params must be AbsListView.LayoutParams.
			AbsListView.LayoutParams params = (AbsListView.LayoutParams)_holder.layout.getLayoutParams();
			params.height = AbsListView.LayoutParams.WRAP_CONTENT;
			_holder.layout.setLayoutParams(params);

			_holder.listLocation.setVisibility(View.VISIBLE);
			_holder.listLocation.setText(obj.location);
		}
		else {
			_holder.listLocation.setVisibility(View.GONE);
		}
	}

	protected void configureProduct(SuggestionViewHolder _holder, SelectedEntity obj) {

		// Unlike exhibitors, a product shows its location whenever it is non-null, even when it is
		// empty.
		if (obj.location != null) {
			_holder.listCaption.setText(obj.location);
			_holder.listCaption.setVisibility(View.VISIBLE);
		}
		else {
			_holder.listCaption.setVisibility(View.GONE);
		}

		if (obj.image != null) {
			// Only the height is set to buttonSize; the width keeps the layout's value.
			LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams)_holder.listImage2.getLayoutParams();
			imageLayoutParams.height = buttonSize;
			_holder.listImage2.setLayoutParams(imageLayoutParams);
			loadingConfig.loadImage(activity, obj.image, _holder.listImage2);
			_holder.listImage2.setVisibility(View.VISIBLE);
		}
		else {
			_holder.listImage2.setVisibility(View.GONE);
		}

		ListUtils.setMaxLinesParams(_holder.layout, _holder.listTitle, listItemMaxTitleLines.get(obj.type));
		_holder.listTitle.setText(obj.title);
		_holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
	}

	protected void configureExhibitor(SuggestionViewHolder _holder, SelectedEntity obj) {

		ListUtils.setMaxLinesParams(_holder.layout, _holder.listTitle, listItemMaxTitleLines.get(obj.type));
		_holder.listTitle.setText(obj.title);
		_holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);

		if (obj.location != null && obj.location.length() > 0) {
			// A comma marks more than one booth. For example, "A1,A2" shows as "Booths: A1,A2",
			// while "A1" shows as "Booth: A1".
			String booth = obj.location.contains(",") ? boothsLabel : boothLabel;
			_holder.listCaption.setText(booth + ": " + obj.location);
			_holder.listCaption.setVisibility(View.VISIBLE);
		}
		else {
			_holder.listCaption.setVisibility(View.GONE);
		}

		if (obj.image != null) {
			loadingConfig.loadImage(activity, obj.image, _holder.listImage2);
			_holder.listImage2.setVisibility(View.VISIBLE);
		}
		else {
			_holder.listImage2.setVisibility(View.GONE);
		}
	}

	/**
	 * Each missing theme variable counts as "1". A value of "2" for the events variable stores
	 * event → 2. A value that isn't a number makes Integer.parseInt throw NumberFormatException.
	 */
	private void initializeLineMaxTitleLines(){
		listItemMaxTitleLines.clear();
		int value = 1;
		String maxTitleLines = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors") != null
				? SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors").value
				: "1";
		value = Integer.parseInt(maxTitleLines);
		listItemMaxTitleLines.put("exhibitor", value);
		maxTitleLines = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events") != null
				? SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value
				: "1";
		value = Integer.parseInt(maxTitleLines);
		listItemMaxTitleLines.put("event", value);
		maxTitleLines = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products") != null
				? SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products").value
				: "1";
		value = Integer.parseInt(maxTitleLines);
		listItemMaxTitleLines.put("product", value);

	}

	private void toggleEmptyMessage(int size){
		// The empty message is shown only when the list has no items.
		if (size < 1) emptyMessage.setVisibility(View.VISIBLE);
		else emptyMessage.setVisibility(View.GONE);
	}

	/**
	 * An update is acted on only when the item is bookmarked. SuggestionManager then replaces it
	 * by id and type, and the list reloads. Updates for items that aren't bookmarked are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("eventUpdated")) {
				String eventID = intent.getStringExtra("eventId");
				if (UserDatabase.isEventBookmarked(activity, eventID)){
					SuggestionManager.getInstance(activity).replace(eventID, "event");
					model.refreshSuggestions();
				}
			}else if (intent.getAction().equals("exhibitorUpdated")) {
				String exhibitorId = intent.getStringExtra("exhibitorId");
				if (UserDatabase.isExhibitorBookmarked(activity, exhibitorId)){
					SuggestionManager.getInstance(activity).replace(exhibitorId, "exhibitor");
					model.refreshSuggestions();
				}
			}else if (intent.getAction().equals("productUpdated")) {
				String productId = intent.getStringExtra("productId");
				if (UserDatabase.isProductBookmarked(activity, productId)){
					SuggestionManager.getInstance(activity).replace(productId, "product");
					model.refreshSuggestions();
				}
			}
		}
	};
}
