/*
 * Shows the user's bookmarked exhibitors, events, products, abstracts and people in one searchable
 * list, with a filter menu that either mixes all kinds in one sorted section or gives each chosen
 * kind its own section. Setup runs once through InitializeFragmentTask, which reads theme icons,
 * sizes, labels and feature flags into fields and loads friend ids in the background. Each
 * filterList call reloads the five bookmarked lists for the current search text on the calling
 * thread. It then starts a LoadFavoritesListTask that builds adornment indices off the UI thread
 * and turns the lists into FavoriteItem rows grouped in a SeparatedListAdapter.
 * FavoriteListAdapter draws each row by its type string and wires bookmark buttons that toggle the
 * bookmark in UserDatabase and call filterList again, so the list is rebuilt after every change.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Units;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.attendee.PeopleDataSource;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.events.EventDataSource;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.events.EventRepository;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorRepository;
import com.talnora.android.followme.product.ProductDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FavoritesListFragment extends TimedSearchableListFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Context passed to SyncEngine.localizeString for this screen's strings. The FILTER_ constants
	 * below serve as filterMap keys, as the untranslated keys localized for the filter menu, and
	 * as section keys in getFavoritesAdapter.
	 */
	public static final String CAPTION_CONTEXT = "Favorites";
	public static final String FILTER_ALL = "All";
	public static final String FILTER_ATTENDEES = "Attendees";
	public static final String FILTER_EVENTS = "Events";
	public static final String FILTER_EXHIBITORS = "Exhibitors";
	public static final String FILTER_PRODUCTS = "Products";
	public static final String FILTER_ABSTRACTS = "Abstracts";

	/**
	 * Values of FavoriteItem.type. getView dispatches on them, and initializeLineMaxTitleLines
	 * stores per-type title line limits under these same strings, so renaming one breaks both
	 * lookups.
	 */
	public static final String TYPE_EVENT = "event";
	public static final String TYPE_PERSON = "person";
	public static final String TYPE_EXHIBITOR = "exhibitor";
	public static final String TYPE_PRODUCT = "product";
	public static final String TYPE_ABSTRACT = "abstract";
	/**
	 * Event subtypes set by createEventItem: ondemand when Event.onDemand equals 1, schedule
	 * otherwise. On-demand rows show a label in place of the date caption.
	 */
	public static final String SUBTYPE_EVENT_SCHEDULE = "schedule";
	public static final String SUBTYPE_EVENT_ONDEMAND = "ondemand";

	/**
	 * Set in initializeViewItemVariables to the event database's time zone, so event captions show
	 * times in that zone rather than the device's.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat timeFormatter;

	List<Person> persons;
	List<Event> events;
	List<Exhibitor> exhibitors;
	List<Product> products;
	List<Abstract> abstracts;
	/**
	 * Exhibitor ids with local notes (annotated) and with linked Evernote notes (linkedEvernotes),
	 * reloaded by LoadFavoritesListTask on every rebuild and read by createExhibitorItem.
	 */
	List<String> annotated;
	List<String> linkedEvernotes;
	/**
	 * Filled by generateSubsessionIndices. parentSessions holds ids of events that have children,
	 * subsessions ids of events that have a parent; the subsessionsWith...,
	 * subsessionNoteLinkedIds and subsessionEvernoteLinkedIds lists hold parent ids for which at
	 * least one child meets the condition. They are only rebuilt while at least one event is
	 * bookmarked.
	 */
	List<String> parentSessions;
	List<String> subsessions;
	List<String> subsessionsWithHandouts;
	List<String> subsessionsWithPresentations;
	List<String> subsessionsWithSurveys;
	List<String> subsessionNoteLinkedIds;
	List<String> subsessionEvernoteLinkedIds;

	/**
	 * Parsed from the default list metrics; rowMetrics supplies the background color every row is
	 * reset to in getView.
	 */
	private JSONObject listMetrics;
	private JSONObject tableMetrics;
	private JSONObject rowMetrics;

	/**
	 * Server ids from the friends table, loaded once by InitializeFragmentTask. A person row shows
	 * the friend adornment when its serverId or its attendee id is in this list.
	 */
	List<String> friendServerIds;

	/**
	 * Event indices rebuilt by LoadFavoritesListTask only when an event is bookmarked.
	 * generateSubsessionIndices reads sessionsWithHandouts, sessionsWithPresentations and
	 * unratableSessions, so those must be set before it runs.
	 */
	List<String> sessionsWithHandouts;
	List<String> sessionsWithPresentations;
	List<String> unratableSessions;
	List<String> ratedSessions;
	List<String> noteLinkedIds;
	List<String> evernoteLinkedIds;

	/**
	 * Maps a subsession id to its parent id, so a parent's rating can fill the survey icon of its
	 * subsession when ratings are taken at session level.
	 */
	Map<String, String> parentIndex;

	/**
	 * Feature flags read in initializeViewItemVariables. displayPeoplePhotos is true only when at
	 * least one person has a pictureUrl; the rating flags decide which event rows get the survey
	 * adornment in setupEventAdornments.
	 */
	boolean displayPeoplePhotos;
	boolean sessionRating;
	boolean disableRatingsOnParentSessions;
	boolean disableRatingsOnSubsessions;
	boolean rateSubsessionAtSessionLevel;
	boolean sessionListLocationNames;

	String surveyIconPath;
	/**
	 * Color filters for the survey adornment: filled when the session, or at session level its
	 * parent, has been rated; unfilled otherwise.
	 */
	int surveyFilledColor;
	int surveyUnfilledColor;

	/**
	 * exhibitorProducts is loaded on every rebuild. productHandouts and productVideos hold product
	 * ids and are loaded only when products are bookmarked, which is also the only time
	 * createProductItem reads them.
	 */
	List<String> exhibitorProducts;
	List<String> productHandouts;
	List<String> productVideos;
	/**
	 * Exhibitor ids whose logos are hidden in the list; only key presence is checked, the Boolean
	 * value is never read.
	 */
	Map<String, Boolean> exhibitorAttriHideLogos = new HashMap<String, Boolean>();

	/**
	 * Title line limit per FavoriteItem.type, filled by initializeLineMaxTitleLines and handed to
	 * ListUtils.setMaxLinesParams for each row.
	 */
	Map<String, Integer> listItemMaxTitleLines = new HashMap<String, Integer>();

	public static final String TAG = "FavoritesListFragment";

    Map<String, ThemeVariable> themeVariables;

	/**
	 * filterMap holds on or off per FILTER_ key. Its values are unboxed, so every key must be
	 * present before the menu or the adapter reads it, which onPostExecute of
	 * InitializeFragmentTask ensures. filterItems holds the untranslated keys currently in the
	 * filter menu, with FILTER_ALL always at index 0.
	 */
	Map<String, Boolean> filterMap = new HashMap<String, Boolean>();
	String[] filterItems;

	/**
	 * adornmentDisplayOptions uses the built-in presentation drawable as its placeholder;
	 * productOptions and attendeeOptions use the products and no-picture drawables.
	 */
	private DisplayImageOptions imageDisplayOptions, adornmentDisplayOptions, productOptions, attendeeOptions;
	private ImageLoader imageLoader;
	/**
	 * Pixel sizes converted from dp: 16 dp for adornments, 30 dp for bookmark buttons, and the
	 * theme's disclosure icon size, 16 dp by default.
	 */
	private int adornmentSize;
	String notesIconPath;
	String handoutIconPath;
	String evernoteIconPath;
	String presentationIconPath;
	String videoIconPath;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String disclosureIconPath;
	String productIconPath;
	/**
	 * Layout params taken from the title of the first exhibitor row that setupExhibitorAdornment
	 * sees, then applied to every later exhibitor title; the one object is shared by all rows.
	 */
	android.widget.LinearLayout.LayoutParams params;
	private int buttonSize;
	private int disclosureSize;
	String friendAdornmentPath;
	/**
	 * Caption text per person serverId, rebuilt whenever the bookmarked person list is reloaded
	 * and read by createPersonItem.
	 */
	Map<String, String> personDetailText;

	String language;
	/**
	 * Translated names keyed by serverId for the current language; they take precedence over the
	 * raw names in exhibitor and product rows.
	 */
	Map<String, String> productNames = new HashMap<String, String>();
	Map<String, String> exhibitorNames = new HashMap<String, String>();

	boolean exhibitorsLogosInList;

	// Products
	Map<String, String> productExhibitors = new HashMap<String, String>();

    //Exhibitors
    Map<String, String> exhibitorAttriBooths = new HashMap<String, String>();
	/**
	 * Singular and plural booth labels; setupExhibitorAdornment picks the plural when the booth
	 * string contains a comma.
	 */
	String boothsLabel;
	String boothLabel;

	//Events
	Integer fontColor;
	/**
	 * Caption for on-demand event rows, shown instead of a date and time.
	 */
	String onDemandLabel;

	Boolean useItemColor = false;

	/**
	 * The current list-building task; filterList creates a new one on each call because an
	 * AsyncTask instance can execute only once.
	 */
	private LoadFavoritesListTask loadFavoritesListTask;

	// Inner item types
	public class FavoriteItem {
		/**
		 * serverId identifies the bookmarked record. linkedId holds the person's attendee id or
		 * the product's exhibitor id, depending on type.
		 */
		public String serverId;
		public String linkedId;
		public String title;
		public String caption;
		public String type;
		public String subtype;
		public String location;
		public String logo;
		/**
		 * Null or -1 means no row color; any other value is painted with its alpha forced to full.
		 */
		public Integer rowColor = null;
		/**
		 * Comma-joined booth numbers for exhibitors, null when none are known.
		 */
		public String booths;
		/**
		 * Adornment flags set by createExhibitorItem and createProductItem; event rows take their
		 * adornments from the index lists instead.
		 */
		public boolean videos = false;
		public boolean handouts = false;
		public boolean notes = false;
		public boolean events = false;
		public boolean evernote = false;
		public boolean product = false;
		/**
		 * Start of a scheduled event, combined with duration in minutes to build the caption; not
		 * read for on-demand events.
		 */
		public Date date;

        public Long duration;

		/**
		 * Primary sort key: items that have one sort before items that don't, compared
		 * case-insensitively.
		 */
		public String sortText;
	}

	/**
	 * Adapter for one section. items is held by reference and is the adapter's only data; item ids
	 * are simply positions.
	 */
	public class FavoriteListAdapter extends BaseAdapter {

		Context ctx;
		List<FavoriteItem> items;

		public FavoriteListAdapter(Context c, List<FavoriteItem> i) {

			this.ctx = c;
			this.items = i;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills an abstract row: the title under the abstract line limit, the bookmark button, and
		 * a tap that opens AbstractDetailFragment with the abstract's serverId under the "id" key.
		 */
		public View createViewForAbstract(final int i, View v, ListViewHolder holder) {
			final FavoriteItem item = items.get(i);

            ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines.get(item.type));
            holder.listTitle.setText(item.title);
            holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);

			setupAbstractBookmarkButton(holder.listImage, item);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("id", item.serverId);
					AbstractDetailFragment fragment = new AbstractDetailFragment();
					fragment.setArguments(args);
					addFragment(fragment);
				}
			});

            return v;
		}

		/**
		 * Pattern shared by the abstract, person, exhibitor and product buttons: show the star
		 * matching the stored bookmark state, widen the tap area, and on tap toggle the bookmark
		 * unless login is required. After a toggle filterList rebuilds the list, so an abstract
		 * that is no longer bookmarked drops out.
		 */
		private void setupAbstractBookmarkButton(final ImageView button, final FavoriteItem item) {
			button.setVisibility(View.VISIBLE);
			final View parent = (View) button.getParent();
			if (parent != null) {
				// Posted so the hit rectangle is read after layout. The area grows 7 px on each
				// side: a button spanning 100 to 130 becomes 93 to 137. A view holds one
				// TouchDelegate, so this replaces any earlier one on the parent.
				parent.post(new Runnable() {
				    @Override public void run() {
				        Rect bounds = new Rect();
				        button.getHitRect(bounds);
				        bounds.right += 7;
				        bounds.left -= 7;
				        parent.setTouchDelegate(new TouchDelegate(bounds, button));
				    }
				});
			}
			if (UserDatabase.isAbstractBookmarked(ctx, item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    // When login is required for abstracts, the dialog is shown and nothing is
                    // toggled or rebuilt.
                    if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")) {
                        BookmarkManager.displayLoginRequiredDialog(activity, FavoritesListFragment.this, "RequireLoginToBookmarkAbstracts");
                    }
                    else {
                        FMPanesActivity.onAbstractBookmarkToggled(ctx, item.serverId, null);
                        UserDatabase.toggleAbstractBookmark(ctx, item.title, item.serverId);
                        // The state is read back after the toggle rather than inverted locally, so
                        // the icon always shows what UserDatabase stored.
                        if (UserDatabase.isAbstractBookmarked(ctx, item.serverId)) {
                            imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                        } else {
                            imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                        }
                        filterList();
                    }
                }
			});
		}

		/**
		 * Fills a person row. The notes adornment is resized and reused as the friend marker,
		 * shown when the person's serverId or attendee id is in friendServerIds. The photo goes
		 * into fixedSizeImage rather than imageLogo; getView points holder.listImage2 back before
		 * the next row is drawn.
		 */
		public View createViewForPerson(final int i, View v, ListViewHolder holder) {
			final FavoriteItem item = items.get(i);

			holder.listImage2 = (ImageView) v.findViewById(R.id.fixedSizeImage);

            ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines.get(item.type));
            holder.listTitle.setText(item.title);

            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.adornmentNotes
                    .getLayoutParams();
            llp.width = adornmentSize;
            llp.height = adornmentSize;
            holder.adornmentNotes.setLayoutParams(llp);

            if (item.caption != null) {
                holder.listCaption.setText(item.caption);
                holder.listCaption.setEllipsize(TextUtils.TruncateAt.END);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

			if (displayPeoplePhotos) {

				// The placeholder is set first so a recycled row doesn't keep another person's
				// photo while the new one loads.
				holder.listImage2.setImageResource(R.drawable.nopicture2);
				holder.listImage2.setVisibility(View.VISIBLE);
				holder.listImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				holder.listImage2.setVisibility(View.GONE);
			}

            if (friendServerIds.contains(item.serverId) || friendServerIds.contains(item.linkedId)) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentNotes.setVisibility(View.GONE);
            }

            imageLoader.displayImage(friendAdornmentPath,
                    holder.adornmentNotes, imageDisplayOptions);

			if (displayPeoplePhotos) {
				if (item.logo != null && item.logo.length() > 0) {
					imageLoader.displayImage(item.logo, holder.listImage2,
							attendeeOptions);
				} else {
					imageLoader.displayImage("", holder.listImage2,
							attendeeOptions);
				}

			}

			setupPersonBookmarkButton(holder.listImage, item);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("id", item.serverId);
					TimedFragment fragment = new PersonDetailFragment();
					fragment.setArguments(args);
					addFragment(fragment);
				}
			});

            return v;
		}

		private void setupPersonBookmarkButton(final ImageView button, final FavoriteItem item) {
			button.setVisibility(View.VISIBLE);
			final View parent = (View) button.getParent();
			if (parent != null) {
				parent.post(new Runnable() {
				    @Override public void run() {
				        Rect bounds = new Rect();
				        button.getHitRect(bounds);
				        bounds.right += 7;
				        bounds.left -= 7;
				        parent.setTouchDelegate(new TouchDelegate(bounds, button));
				    }
				});
			}
			if (UserDatabase.isPersonBookmarked(ctx, item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAttendees")) {
                        BookmarkManager.displayLoginRequiredDialog(activity, FavoritesListFragment.this, "RequireLoginToBookmarkAttendees");
                    }
                    else {
                        // The panes activity is told of the toggle before UserDatabase changes it;
                        // the exhibitor button makes these two calls in the opposite order.
                        FMPanesActivity.onPersonBookmarkToggled(ctx, item.serverId, "FavoritesListFragment");
                        UserDatabase.togglePersonBookmark(ctx, item.serverId);
                        if (UserDatabase.isPersonBookmarked(ctx, item.serverId)) {
                            imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                        } else {
                            imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                        }
                        filterList();
                    }
				}
			});
		}

		/**
		 * Fills an exhibitor row. The caption is first set from the translated exhibitor name,
		 * then setupExhibitorAdornment, called last, sets it again from item.booths. The logo
		 * shows only when a URL exists and the exhibitor is not in exhibitorAttriHideLogos.
		 */
		public View createViewForExhibitor(final int i, View v, final ListViewHolder holder) {
			final FavoriteItem item = items.get(i);

            ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines.get(item.type));
            holder.listTitle.setText(item.title);
            holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);

            String name = null;

            if (item.serverId != null && exhibitorNames.containsKey(item.serverId)) {
                name = exhibitorNames.get(item.serverId);
            }
            if (name != null && name.length() > 0) {
                holder.listCaption.setText(name);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

            // Null and -1 mean no color. OR with 0xFF000000 forces full alpha, so 0x336699 is
            // painted as 0xFF336699.
            if (item.rowColor != null && item.rowColor != -1) {
                v.setBackgroundColor(item.rowColor | 0xFF000000);
            }

			if (item.logo != null && !exhibitorAttriHideLogos.containsKey(item.serverId)) {
			    imageLoader.displayImage( item.logo, holder.listImage2, imageDisplayOptions);
                holder.listImage2.setVisibility(View.VISIBLE);
			} else {
                holder.listImage2.setVisibility(View.GONE);
            }

			setupExhibitorBookmarkButton(holder.listImage, item);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v1) {
					Bundle args = new Bundle();
					args.putString("id", item.serverId);
					TimedFragment fragment = new ExhibitorDetailFragment();
					fragment.setArguments(args);
					addFragment(fragment);
				}
			});

			setupExhibitorAdornment(v, holder, i);

			return v;
		}

        /**
         * The caption shows booth text when booths is not null: "12,14" takes the plural label,
         * giving "Booths: 12,14", while "12" gives "Booth: 12". Then come the video, handout,
         * product and event icons, and a notes icon where a local note wins over an Evernote note
         * and Evernote counts only when NotesConveniences.useEvernote allows it.
         */
        private void setupExhibitorAdornment (View v, ListViewHolder holder,int i){
            FavoriteItem item = items.get(i);

            // Cached from the first row seen; every later exhibitor title is given this same
            // params object.
            if ( params == null ) {
                params = (LinearLayout.LayoutParams) holder.listTitle.getLayoutParams();
            }

            if ( item.booths != null ) {
                holder.listTitle.setLayoutParams(params);

                String booths = item.booths;

                String label = (booths.contains(",")) ? boothsLabel : boothLabel;
                holder.listCaption.setText(label + ": " + booths);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else if ( item.handouts || (item.videos | item.notes ) ) {
                holder.listTitle.setLayoutParams(params);
                holder.listCaption.setVisibility(View.GONE);
            } else {
                holder.listTitle.setLayoutParams(params);
                holder.listCaption.setVisibility(View.GONE);
            }

            ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines.get(item.type));
            holder.listTitle.setText(item.title);
            holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);

            if (item.videos) {
                holder.adornmentVideo.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentVideo.setVisibility(View.GONE);
            }
            if (item.handouts) {
                holder.adornmentPdf.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentPdf.setVisibility(View.GONE);
            }
            if (item.product){
                imageLoader.displayImage(productIconPath, holder.adornmentPresentation, imageDisplayOptions);
                holder.adornmentPresentation.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentPresentation.setVisibility(View.GONE);
            }
            if (item.notes) {
                imageLoader.displayImage(notesIconPath, holder.adornmentNotes, imageDisplayOptions);
                holder.adornmentNotes.setVisibility(View.VISIBLE);
            } else if (item.evernote && NotesConveniences.useEvernote(activity)) {
                imageLoader.displayImage(evernoteIconPath, holder.adornmentNotes, imageDisplayOptions);
                holder.adornmentNotes.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentNotes.setVisibility(View.GONE);
            }
            if (item.events){
                holder.adornmentEvent.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentEvent.setVisibility(View.GONE);
            }
        }

		/**
		 * Same flow as the other bookmark buttons, except UserDatabase is toggled before the panes
		 * activity is notified.
		 */
		private void setupExhibitorBookmarkButton(final ImageView button, final FavoriteItem item) {
			button.setVisibility(View.VISIBLE);
			final View parent = (View) button.getParent();
			if (parent != null) {
				parent.post(new Runnable() {
				    @Override public void run() {
				        Rect bounds = new Rect();
				        button.getHitRect(bounds);
				        bounds.right += 7;
				        bounds.left -= 7;
				        parent.setTouchDelegate(new TouchDelegate(bounds, button));
				    }
				});
			}
			if (UserDatabase.isExhibitorBookmarked(ctx, item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkExhibitors")) {
                        BookmarkManager.displayLoginRequiredDialog(activity, FavoritesListFragment.this, "RequireLoginToBookmarkExhibitors");
                    }
                    else {
                        UserDatabase.toggleExhibitorBookmark(ctx, item.serverId);
                        FMPanesActivity.onExhibitorBookmarkToggled(ctx, item.serverId, "FavoritesListFragment");
                        if (UserDatabase.isExhibitorBookmarked(ctx, item.serverId)){
                            imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                        } else {
                            imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                        }
                        filterList();
                    }
				}
			});
		}

		/**
		 * Fills an event row: title (empty when null), a caption holding either the on-demand
		 * label or the date and time range, an optional location line, the row color, bookmark
		 * button, detail tap, and then the adornments from the session indices.
		 */
		public View createViewForEvent(final int i, View v, ListViewHolder holder) {
			final FavoriteItem item = items.get(i);

            if (item.title != null) {
                ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines.get(item.type));
                holder.listTitle.setText(item.title);
                holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                holder.listTitle.setText("");
            }

            if (fontColor != null) {
                // Tints the presentation adornment with the list's secondary font color when one
                // was parsed from the metrics.
                holder.adornmentPresentation.setColorFilter(fontColor);
            }


            // The caption takes the title's current color, so both lines match even on a recycled
            // row.
            holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());

            if (SUBTYPE_EVENT_ONDEMAND.equals(item.subtype)) {
                holder.listCaption.setText(onDemandLabel);
            } else {
                Date date = item.date;
                // The end time is start plus the duration in minutes. For example, 9:00 plus 45
                // gives "9:00 - 9:45". Without a duration only the start time is shown. This
                // throws when date is null on a scheduled event.
                String caption = dateFormatter.format(item.date) + " "
                        + timeFormatter.format(date);
                // Duration is in minutes; multiplying by 1000L and 60L keeps the arithmetic in
                // long milliseconds.
                if (item.duration != null) {
                    caption += " - "
                            + timeFormatter.format(new Date(item.date.getTime() + (item.duration * 1000L * 60L)));
                }
                holder.listCaption.setText(caption);

            }
            holder.listCaption.setVisibility(View.VISIBLE);

            // The row height switches to WRAP_CONTENT so the extra location line fits.
            if (sessionListLocationNames) {
                AbsListView.LayoutParams tparams = (AbsListView.LayoutParams) v.getLayoutParams();
                tparams.height = AbsListView.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(tparams);

                holder.listLocation.setVisibility(View.VISIBLE);
                holder.listLocation.setText(item.location);
            } else {
                holder.listLocation.setVisibility(View.GONE);
            }

            if (item.rowColor != null && item.rowColor != -1) {
                v.setBackgroundColor(item.rowColor | 0xFF000000);
            }

			setupEventBookmarkButton(holder.listImage, item);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v1) {
					Bundle args = new Bundle();
					args.putString("id", item.serverId);
					TimedFragment fragment = new EventDetailFragment();
					fragment.setArguments(args);
					addFragment(fragment);
				}
			});

			setupEventAdornments(v, holder, i);

			return v;
		}

		/**
		 * Event bookmarks add rules the other types lack: adding is refused with a dialog when
		 * UserDatabase.canBookmarkEvent is false, and removing when canUnbookmarkEvent is false.
		 * Otherwise the login requirement for events applies as for the other types.
		 */
		private void setupEventBookmarkButton(final ImageView button, final FavoriteItem item) {
			button.setVisibility(View.VISIBLE);
			final View parent = (View) button.getParent();
			if (parent != null) {
				parent.post(new Runnable() {
				    @Override public void run() {
				        Rect bounds = new Rect();
				        button.getHitRect(bounds);
				        bounds.right += 7;
				        bounds.left -= 7;
				        parent.setTouchDelegate(new TouchDelegate(bounds, button));
				    }
				});
			}
			if (UserDatabase.isEventBookmarked(ctx, item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

                    boolean bookmarked = UserDatabase.isEventBookmarked(ctx, item.serverId);
                    if ((!bookmarked && !UserDatabase.canBookmarkEvent(ctx, item.serverId)) || (bookmarked && !UserDatabase.canUnbookmarkEvent(ctx, item.serverId))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        if (!bookmarked) {
                            builder.setTitle(SyncEngine.localizeString(activity, "noAddTitle", "Unable to add to your schedule", CAPTION_CONTEXT));
                            builder.setMessage(SyncEngine.localizeString(activity, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", CAPTION_CONTEXT));
                        } else {
                            builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", CAPTION_CONTEXT));
                            builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage", "This event cannot be removed.", CAPTION_CONTEXT));
                        }

                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    } else {

                        if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkEvents")) {
                            BookmarkManager.displayLoginRequiredDialog(activity, FavoritesListFragment.this, "RequireLoginToBookmarkEvents");
                        } else {

                            // Runs before the toggle, while the event is still unbookmarked,
                            // because eventConflictCheck only checks events not yet bookmarked;
                            // called after the toggle it would skip the check when adding.
                            FavoritesListFragment.this.eventConflictCheck(ctx, item.serverId);
                            UserDatabase.toggleEventBookmark(ctx, item.serverId);
                            FMPanesActivity.onEventBookmarkToggled(ctx, item.serverId);
                            if (UserDatabase.isEventBookmarked(ctx, item.serverId)){
                                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                            } else {
                                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                            }
                        }
                    }

                    // Outside the branches, so the list is rebuilt even after a refusal dialog or
                    // a login prompt.
                    filterList();
				}
			});
		}

		/**
		 * Fills a product row. Compared with other rows the slots swap: holder.listImage points at
		 * button2 and shows the product image, holder.listImage2 points at button and holds the
		 * bookmark. getView points them back before the next row is drawn.
		 */
		public View createViewForProduct(final int i, View v, ListViewHolder holder) {
			final FavoriteItem item = items.get(i);

            holder.listImage = (ImageView) v.findViewById(R.id.button2);
            holder.listImage2 = (ImageView) v.findViewById(R.id.button);

            holder.arrow = (ImageView) v.findViewById(R.id.arrow);

            imageLoader.displayImage(disclosureIconPath, holder.arrow,
                    imageDisplayOptions);

            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.listImage
                    .getLayoutParams();
            llp.width = buttonSize;
            llp.height = buttonSize;
            holder.listImage.setLayoutParams(llp);
            holder.listImage.setVisibility(View.VISIBLE);

            llp = (LinearLayout.LayoutParams) holder.listImage2
                    .getLayoutParams();
            llp.width = buttonSize;
            llp.height = buttonSize;
            holder.listImage2.setLayoutParams(llp);
            holder.listImage2.setVisibility(View.VISIBLE);

            String title = item.title;
            if (productNames.containsKey(item.serverId)) {
                title = productNames.get(item.serverId);
            }

            ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines.get(item.type));
            holder.listTitle.setText(title);
            holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);

			// Image source, in order: the locally cached copy of item.logo, else the remote URL
			// itself, else the built-in products drawable when there is no URL at all.
			Uri logoUri = null;
			if ( item.logo != null ) {
                logoUri = ImageCaching.localURLForURL(activity, item.logo, false);
			}
			if (logoUri != null ){
				imageLoader.displayImage(logoUri.toString(), holder.listImage, imageDisplayOptions);
            } else if (item.logo != null) {
                imageLoader.displayImage(item.logo, holder.listImage, imageDisplayOptions);
			} else {
				holder.listImage.setImageResource(R.drawable.products);
			}

            // The caption is the name of the product's exhibitor: the translated name when known,
            // else the name read by getProductExhibitors.
            String name = null;
            if ( item.linkedId != null ) {
                if ( exhibitorNames.containsKey(item.linkedId) ) {
                    name = exhibitorNames.get(item.linkedId);
                } else if (productExhibitors.containsKey(item.linkedId)) {
                    name = productExhibitors.get(item.linkedId);
                }

            }
            if (name != null && name.length() > 0) {
                holder.listCaption.setText(name);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

            if ( item.videos ) {
                holder.adornmentVideo.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentVideo.setVisibility(View.GONE);
            }
            if ( item.handouts ) {
                holder.adornmentPdf.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentPdf.setVisibility(View.GONE);
            }

			setupProductBookmarkButton(holder.listImage2, item);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("id", item.serverId);
					TimedFragment fragment = new ProductDetailFragment();
					fragment.setArguments(args);
					addFragment(fragment);
				}
			});


			return v;
		}

		private void setupProductBookmarkButton(final ImageView button, final FavoriteItem item) {
			button.setVisibility(View.VISIBLE);
			final View parent = (View) button.getParent();
			if (parent != null) {
				parent.post(new Runnable() {
				    @Override public void run() {
				        Rect bounds = new Rect();
				        button.getHitRect(bounds);
				        bounds.right += 7;
				        bounds.left -= 7;
				        parent.setTouchDelegate(new TouchDelegate(bounds, button));
				    }
				});
			}
			if (UserDatabase.isProductBookmarked(ctx, item.serverId))
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
			else
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);

			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkProducts")) {
                        BookmarkManager.displayLoginRequiredDialog(activity, FavoritesListFragment.this, "RequireLoginToBookmarkProducts");
                    }
                    else {
                        UserDatabase.toggleProductBookmark(ctx, item.serverId);
                        // Notified after the toggle, through the product update callback rather
                        // than a bookmark-specific one.
                        FMPanesActivity.onProductUpdated(ctx, item.serverId, "FavoritesListFragment");
                        if (UserDatabase.isProductBookmarked(ctx, item.serverId))
                            imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                        else
                            imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                        filterList();
                    }
				}
			});
		}

		/**
		 * Hides every image slot by looking each up in the row; each create method then shows only
		 * the slots its type uses.
		 */
		private void hideImageViews(View v, ListViewHolder holder) {
			((ImageView) v.findViewById(R.id.button)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.button2)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.fixedSizeImage)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.imageLogo)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.adornmentPdf)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.adornmentVideo)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.adornmentNotes)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.adornmentEvent)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.adornmentPresentation)).setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.adornmentSurvey)).setVisibility(View.GONE);
		}

		/**
		 * Builds a holder for a newly inflated row: finds the views once, sizes the bookmark
		 * button, disclosure arrow and each adornment, and loads the icons that never change per
		 * row. The notes adornment gets no image here because rows choose between note, Evernote
		 * and friend icons.
		 */
		private ListViewHolder initializeListViewHolder(View v) {
			ListViewHolder holder;

			// Initialize all ImageViews to GONE so we can set the appropriate ones to VISIBLE later as needed
			hideImageViews(v, holder = new ListViewHolder());

			holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
			holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
			holder.listLocation = (TextView) v.findViewById(R.id.list_complex_location);
			holder.listImage = (ImageView) v.findViewById(R.id.button);
			holder.listImage2 = (ImageView) v.findViewById(R.id.imageLogo);
			holder.adornmentPdf = (ImageView) v.findViewById(R.id.adornmentPdf);
			holder.adornmentVideo = (ImageView) v.findViewById(R.id.adornmentVideo);
			holder.adornmentNotes = (ImageView) v.findViewById(R.id.adornmentNotes);
			holder.adornmentEvent = (ImageView) v.findViewById(R.id.adornmentEvent);
			holder.adornmentPresentation = (ImageView) v.findViewById(R.id.adornmentPresentation);
			holder.adornmentSurvey = (ImageView) v.findViewById(R.id.adornmentSurvey);
			holder.arrow = (ImageView) v.findViewById(R.id.arrow);

			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
			llp.width = buttonSize;
			llp.height = buttonSize;
			holder.listImage.setLayoutParams(llp);

			llp = (LinearLayout.LayoutParams) holder.arrow
					.getLayoutParams();
			llp.width = disclosureSize;
			llp.height = disclosureSize;
			holder.arrow.setLayoutParams(llp);

			imageLoader.displayImage(disclosureIconPath, holder.arrow,
					imageDisplayOptions);

			llp = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
			llp.width = adornmentSize;
			llp.height = adornmentSize;
			holder.adornmentVideo.setLayoutParams(llp);
			imageLoader.displayImage(videoIconPath, holder.adornmentVideo, imageDisplayOptions);

			llp = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
			llp.width = adornmentSize;
			llp.height = adornmentSize;
			holder.adornmentPdf.setLayoutParams(llp);
			imageLoader.displayImage(handoutIconPath, holder.adornmentPdf, imageDisplayOptions);

			llp = (LinearLayout.LayoutParams) holder.adornmentNotes.getLayoutParams();
			llp.width = adornmentSize;
			llp.height = adornmentSize;
			holder.adornmentNotes.setLayoutParams(llp);

			llp = (LinearLayout.LayoutParams) holder.adornmentPresentation.getLayoutParams();
			llp.width = adornmentSize;
			llp.height = adornmentSize;
			holder.adornmentPresentation.setLayoutParams(llp);
			imageLoader.displayImage(presentationIconPath, holder.adornmentPresentation, adornmentDisplayOptions);

			llp = (LinearLayout.LayoutParams) holder.adornmentSurvey.getLayoutParams();
			llp.width = adornmentSize;
			llp.height = adornmentSize;
			holder.adornmentSurvey.setLayoutParams(llp);
			imageLoader.displayImage(surveyIconPath, holder.adornmentSurvey, imageDisplayOptions);

			return holder;
		}

		/**
		 * Reuses the holder on recycled rows. A recycled row may have shown another type, so every
		 * optional view is hidden and listImage and listImage2 are pointed back at button and
		 * imageLogo before dispatching on item.type; product and person rows repoint them. An
		 * unknown type returns the reset row.
		 */
		@Override
		public View getView(int i, View v, ViewGroup vg) {

			ListViewHolder holder;

			if (v == null) {
                v = ListUtils.getListLayout(ctx);
                holder = initializeListViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ListViewHolder) v.getTag();
            }

            // Resets the background on every bind, since exhibitor and event rows may have painted
            // their row color on this recycled view.
            v.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));

			final FavoriteItem item = items.get(i);

			holder.listLocation.setVisibility(View.GONE);
			holder.listCaption.setVisibility(View.GONE);
			holder.adornmentSurvey.setVisibility(View.GONE);
			holder.adornmentNotes.setVisibility(View.GONE);
			holder.adornmentEvent.setVisibility(View.GONE);
			holder.adornmentPdf.setVisibility(View.GONE);
			holder.adornmentPresentation.setVisibility(View.GONE);
			holder.adornmentVideo.setVisibility(View.GONE);
			hideImageViews(v, holder);
			holder.listImage = (ImageView) v.findViewById(R.id.button);
			holder.listImage2 = (ImageView) v.findViewById(R.id.imageLogo);

			if (item.type.equals(TYPE_ABSTRACT)) {
				v = createViewForAbstract(i, v, holder);
			} else if (item.type.equals(TYPE_PERSON)) {
				v = createViewForPerson(i, v, holder);
			} else if (item.type.equals(TYPE_EXHIBITOR)) {
				v = createViewForExhibitor(i, v, holder);
			} else if (item.type.equals(TYPE_EVENT)) {
				v = createViewForEvent(i, v, holder);
			} else if (item.type.equals(TYPE_PRODUCT)) {
				v = createViewForProduct(i, v, holder);
			}

			return v;
		}

		/**
		 * Shows a handout or presentation icon when the session itself is in the session index, or
		 * when it is a parent listed in the subsession indices because one of its children has the
		 * item. Notes follow the same rule with note and Evernote ids, and a local note wins over
		 * Evernote.
		 */
		private void setupEventAdornments(View v, ListViewHolder holder, int i) {
			FavoriteItem item = items.get(i);

			boolean hasHandoutAdornment;
			// Assignment inside the condition: the session's own index sets the flag and the empty
			// branch keeps it; otherwise the parent-of-subsession index can still set it.
			if (hasHandoutAdornment = sessionsWithHandouts.contains(item.serverId)) {
			} else {
				if (subsessionsWithHandouts.contains(item.serverId)) {
					hasHandoutAdornment = true;
				}
			}
			if (hasHandoutAdornment) {
				holder.adornmentPdf.setVisibility(View.VISIBLE);
			} else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}

			boolean hasPresentationAdornment;
			if (hasPresentationAdornment = sessionsWithPresentations.contains(item.serverId)) {
			} else {
				if (subsessionsWithPresentations.contains(item.serverId)) {
					hasPresentationAdornment = true;
				}
			}
			if (hasPresentationAdornment) {
                imageLoader.displayImage(presentationIconPath,
                        holder.adornmentPresentation, imageDisplayOptions);
				holder.adornmentPresentation.setVisibility(View.VISIBLE);
			} else {
				holder.adornmentPresentation.setVisibility(View.GONE);
			}

			boolean hasNotesAdornment = noteLinkedIds.contains(item.serverId);
			boolean hasEvernoteAdornment = evernoteLinkedIds.contains(item.serverId);
			if (!hasNotesAdornment) {
				hasNotesAdornment = subsessionNoteLinkedIds.contains(item.serverId);
			}
			if (!hasEvernoteAdornment) {
				hasEvernoteAdornment = subsessionEvernoteLinkedIds.contains(item.serverId);
			}
			// The survey icon shows when rating is on and the session isn't unratable. Unless
			// ratings are taken at session level, subsessions lose it under
			// disableRatingsOnSubsessions and parents under disableRatingsOnParentSessions.
			// Example: with rating on, session level off and disableRatingsOnSubsessions on,
			// subsession S2 shows no icon while its parent P1 does.
			boolean hasSurveyAdornment = false;
			boolean isParent = parentSessions.contains(item.serverId);
			boolean isSubSession = subsessions.contains(item.serverId);
			if (sessionRating && !unratableSessions.contains(item.serverId)) {
				hasSurveyAdornment = true;
			}
			// Exceptions to showing the survey icon
			if (!rateSubsessionAtSessionLevel) {
				if (disableRatingsOnSubsessions && isSubSession) {
					hasSurveyAdornment = false;
				}
				if (disableRatingsOnParentSessions && isParent) {
					hasSurveyAdornment = false;
				}
			}
			if (hasSurveyAdornment) {
				holder.adornmentSurvey.setVisibility(View.VISIBLE);
				boolean filled;
				// If user is rating sub-session at session level, then use parent event for checkmark.
				if (rateSubsessionAtSessionLevel && isSubSession) {
					String parentId = parentIndex.get(item.serverId);
					// Either rating counts here: a rated parent P1 fills the icon on its
					// subsession S2 even when S2 itself was never rated.
					filled = ratedSessions.contains(parentId) || ratedSessions.contains(item.serverId);
				} else {
					filled = ratedSessions.contains(item.serverId);
				}
				if (filled) {
					holder.adornmentSurvey.setColorFilter(surveyFilledColor);
				} else {
					holder.adornmentSurvey.setColorFilter(surveyUnfilledColor);
				}
			} else {
				holder.adornmentSurvey.setVisibility(View.GONE);
			}
			if (hasNotesAdornment) {
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				imageLoader.displayImage(notesIconPath, holder.adornmentNotes, imageDisplayOptions);
			} else if (hasEvernoteAdornment && NotesConveniences.useEvernote(activity)) {
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				imageLoader.displayImage(evernoteIconPath, holder.adornmentNotes, imageDisplayOptions);
			} else {
				holder.adornmentNotes.setVisibility(View.GONE);
			}
		}

	}

	public FavoritesListFragment() {
		fragmentTag = "FavoritesListFragment";
	}

	/**
	 * Setup starts here because it reads theme and database data through activity, which exists by
	 * now.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Favorites List");
        init();
	}

	private void init(){
		new InitializeFragmentTask().execute();
	}

    /**
     * Setup in three steps. onPreExecute, on the UI thread, reads theme and view settings and
     * builds the search UI; doInBackground loads friend ids; onPostExecute resets search, rebuilds
     * the action bar and sets the initial filter state with only All on. A failure in onPreExecute
     * is printed and swallowed, so steps after the failing one are skipped.
     */
    private class InitializeFragmentTask extends AsyncTask<Void, Void, Void> {


        @Override
		public void onPreExecute(){

            try {
                setActionBarTitle(SyncEngine.localizeString(activity, "Favorites"));
                initializeViewItemVariables();
                initializeLineMaxTitleLines();
                initSearchUI(listMetrics);

                searchHelp.setVisibility(View.VISIBLE);
				// Help bubble.
				searchHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						helpManager.forceTrigger("ch_tmpl_search_local");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
            // Must complete before person rows are drawn, since createViewForPerson reads
            // friendServerIds.
            friendServerIds = getFriendIds();
        	return null;
		}

		@Override
        public void onPostExecute(Void _void){
            setTimedAction("Favorites List");
            resetSearchText();
            rebuildActionBarMenuItems();
            // Every filter key is put here; the menu listener and getFavoritesAdapter unbox these
            // values, so a missing key would throw.
            filterMap.put(FILTER_ALL, true);
            filterMap.put(FILTER_ABSTRACTS, false);
            filterMap.put(FILTER_ATTENDEES, false);
            filterMap.put(FILTER_EVENTS, false);
            filterMap.put(FILTER_EXHIBITORS, false);
            filterMap.put(FILTER_PRODUCTS, false);

			String placeholder = SyncEngine.localizeString(activity, "Search Favorites");
			setSearchBoxHint(placeholder);

			final TextView titleView = (TextView) searchLayout.findViewById(R.id.search_layout_title);
			if (titleView != null) {
				titleView.setText(placeholder);
			}

            helpManager.trigger("ch_favorites_list");
        }
    }

	/**
	 * Reads serverId from every row of the friends table. On an error the exception is reported
	 * silently and the ids read so far are returned; the cursor is closed in every case.
	 */
	protected List<String> getFriendIds() {
		List<String> friendIds = new ArrayList<String>();
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM friends", null);
			while (c.moveToNext()) {
				friendIds.add(c.getString(0));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return friendIds;
	}

    /**
     * Builds the filter menu: All first, then Exhibitors, Events, Products, Abstracts and
     * Attendees, each only when that list is non-empty. filterItems keeps the untranslated keys
     * and the returned array the localized labels in the same order, so one menu position indexes
     * both. Before the first filterList the lists are null and only All appears.
     */
    private String[] getFilterMenuItems(){
        ArrayList<String> filters = new ArrayList<String>();
        filters.add(FILTER_ALL);
        if (exhibitors != null && exhibitors.size() > 0){
            filters.add(FILTER_EXHIBITORS);
        }
        if (events != null && events.size() > 0){
            filters.add(FILTER_EVENTS);
        }
        if (products != null && products.size() > 0){
            filters.add(FILTER_PRODUCTS);
        }
        if (abstracts != null && abstracts.size() > 0){
            filters.add(FILTER_ABSTRACTS);
        }
        if (persons != null && persons.size() > 0){
            filters.add(FILTER_ATTENDEES);
        }

        filterItems = filters.toArray(new String[filters.size()]);

        // Get localized strings.
        filters = new ArrayList<String>();
        for (final String item : filterItems) {
            filters.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
        }

        return filters.toArray(new String[filters.size()]);
    }

	/**
	 * Created once and reused each time the action bar menu is rebuilt.
	 */
	private ImageView overflowMenuIcon;

	private ImageView getFavoritesOverflowMenu(){
        if (overflowMenuIcon == null) {
            overflowMenuIcon = new ImageView(activity);
        }

		// Toggles the tapped filter. Turning a kind on clears All; turning the last kind off turns
		// All back on; turning All on clears every kind. Example with [All, Exhibitors, Events]:
		// tapping Events gives All off and Events on; tapping Events again leaves no kind on, so
		// All is on. Turning All off leaves every kind off, and getFavoritesAdapter then adds no
		// section.
		return super.getBaseOverflowMenu(overflowMenuIcon, getFilterMenuItems(), new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                filterMap.put(filterItems[position], !filterMap.get(filterItems[position]));

                if (!filterItems[position].equals(FILTER_ALL)){
                    Boolean filter = true;
                    // Starts at 1 because index 0 is always All.
                    for (int i = 1; i < filterItems.length; i++){
                        if (filterMap.get(filterItems[i])){
                            filter = false;
                            break;
                        }
                    }
                    filterMap.put(FILTER_ALL, filter);
                } else {
                    if (filterMap.get(FILTER_ALL)){
                        for (int i = 1; i < filterItems.length; i++){
                            filterMap.put(filterItems[i], false);
                        }
                    }
                }

                // User analytics.
                String filtersToLog = "";
                int enabledFilters = 0;

                // Logs the enabled filters as a comma-separated list in menu order, for example
                // "Exhibitors, Events".
                for (int i = 0; i < filterItems.length; i++) {
                    if (filterMap.get(filterItems[i])) {
                        if (enabledFilters > 0) {
                            filtersToLog += ", ";
                        }
                        filtersToLog += filterItems[i];
                        enabledFilters++;
                    }
                }
                UserDatabase.logAction(activity, "Favorites List Filters Applied", filtersToLog);

                resetSearchText();
            }
		});
	}

    /**
     * Shows the menu row's image only when the filter at that position is on.
     */
    public void updateFavoritesOverflowMenuUI(int position, ListViewHolder viewHolder) {
        viewHolder.listImage.setVisibility((filterMap.get(filterItems[position]) ? View.VISIBLE : View.GONE));
    }

    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        items.add(getFavoritesOverflowMenu());
    }

	/**
	 * Reloads the five bookmarked lists for the current search text on the calling thread,
	 * refreshes the action bar so the filter menu matches the non-empty lists, and reloads product
	 * exhibitor names, which read products. It then starts a fresh LoadFavoritesListTask. Bookmark
	 * buttons call this after every toggle.
	 */
	@Override
	public void filterList() {
		// Get items for search.
		abstracts = getBookmarkedAbstractList();
		events = getBookmarkedEventList();
		exhibitors = getBookmarkedExhibitorList();
		persons = getBookmarkedPersonList();
		products = getBookmarkedProductList();
        updateActionBarMenu();

		productExhibitors = getProductExhibitors();

		// A FINISHED task can't run again, so a new one is made. A RUNNING or PENDING task is
		// cancelled first; a cancelled AsyncTask calls onCancelled instead of onPostExecute, so
		// the older task never replaces the adapter.
		if (loadFavoritesListTask == null || loadFavoritesListTask.getStatus() == AsyncTask.Status.FINISHED){
			loadFavoritesListTask = new LoadFavoritesListTask();
		} else if (loadFavoritesListTask.getStatus() == AsyncTask.Status.RUNNING || loadFavoritesListTask.getStatus() == AsyncTask.Status.PENDING){
            loadFavoritesListTask.cancel(true);
            loadFavoritesListTask = new LoadFavoritesListTask();
		}
        loadFavoritesListTask.execute();
	}

	/**
	 * Also cancels a pending or running list task, so its adapter is never set on the list.
	 */
	@Override
	public void cancelSearch() {
		super.cancelSearch();
        if (loadFavoritesListTask != null && (loadFavoritesListTask.getStatus() == AsyncTask.Status.RUNNING || loadFavoritesListTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadFavoritesListTask.cancel(true);
        }
	}

    /**
     * Shows search progress while building, computes the indices rows need off the UI thread, then
     * sets the resulting adapter on the list view.
     */
    private class LoadFavoritesListTask extends AsyncTask<Void, Void, SeparatedListAdapter>{

		@Override
		public void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}

		@Override
		protected SeparatedListAdapter doInBackground(Void... args) {
            // Order matters: generateSubsessionIndices reads sessionsWithHandouts,
            // sessionsWithPresentations and unratableSessions, so those are built first. When no
            // event is bookmarked these fields stay as they were, and no event row reads them.
            if (events.size() > 0){
                // handouts
                sessionsWithHandouts = EventRepository.generateSessionHandoutIndex(activity);
                // presentations
                sessionsWithPresentations = EventRepository.generateSessionPresentationIndex(activity);
                // generate ratings
                unratableSessions = EventDataSource.generateUnratableSessions(activity);
                ratedSessions = EventRepository.generateRatedSessionList(activity);
                // generate subsession indices
                generateSubsessionIndices(activity);
            }

            // Exhibitor indices are rebuilt on every run; createExhibitorItem reads annotated and
            // linkedEvernotes.
            annotated = UserDatabase.getExhibitorsWithNotes(activity, false);
            linkedEvernotes = UserDatabase.getExhibitorsWithNotes(activity, true);
            exhibitorProducts = FMDatabaseConveniences.getExhibitorsWithProducts(activity);

            if (products.size() > 0) {
                productHandouts = FMDatabaseConveniences.getProductHandouts(activity);
                productVideos = FMDatabaseConveniences.getProductVideos(activity);
            }
			// The row items are built here, off the UI thread, including the per-exhibitor
			// database checks in createExhibitorItem.
			return getFavoritesAdapter();
		}

		@Override
		protected void onPostExecute(SeparatedListAdapter result) {
            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
            getListView().setAdapter(result);
            getListView().setFastScrollEnabled(false);
		}

	}

	/**
	 * Reads everything rows need that doesn't change between rebuilds: list metrics and colors,
	 * pixel sizes, image loader and options, theme icon URLs, labels, translated names, feature
	 * flags, date formatters and survey colors.
	 */
	private void initializeViewItemVariables() {
		language = SyncEngine.getLanguage(activity);
		listMetrics = SyncEngine.getListMetrics(activity, "default");

		tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        if (listMetrics != null) {
            final JSONObject cellMetrics = listMetrics.optJSONObject("cell");
            final JSONObject secondaryFontMetrics =
                    cellMetrics.optJSONObject("secondary-font");
            fontColor = ListUtils.getColorFromHex(
                    secondaryFontMetrics.optString("color"));
        }

		buttonSize = Graphics.dpToPx(activity, 30);
		adornmentSize = Graphics.dpToPx(activity, 16);
		disclosureSize = Graphics.dpToPx(activity, tableMetrics != null ? tableMetrics.optInt("disclosure-icon-size", 16) : 16);

        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        adornmentDisplayOptions = ListUtils.getListDisplayImageOptions(
                R.drawable.presentation_white,
                R.drawable.presentation_white);

        final int placeholder = R.drawable.products;
        productOptions = ListUtils.getListDisplayImageOptions(placeholder, placeholder);

        final int peoplePlaceholder = R.drawable.nopicture2;
        attendeeOptions = ListUtils.getListDisplayImageOptions(peoplePlaceholder, peoplePlaceholder);

		notesIconPath = SyncEngine.getThemeResourceUrl(activity, "note-adornment-icon");
		handoutIconPath = SyncEngine.getThemeResourceUrl(activity, "handout-adornment-icon");
		evernoteIconPath = SyncEngine.getThemeResourceUrl(activity, "evernote-adornment-icon");
		videoIconPath = SyncEngine.getThemeResourceUrl(activity, "video-adornment-icon");
		productIconPath = SyncEngine.getThemeResourceUrl(activity, "product-adornment-icon");
        presentationIconPath = SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon");

        // The notes, handout, Evernote, video and product icon URLs are each swapped for their
        // cached local file when one exists; otherwise caching is started and the remote URL is
        // kept for this session.
        Uri fileUri = ImageCaching.localURLForURL(activity, notesIconPath, false);
		if (fileUri != null) {
			notesIconPath = fileUri.toString();
		} else {
            ImageCaching.cacheURL(activity, notesIconPath, null);
		}
        fileUri = ImageCaching.localURLForURL(activity, handoutIconPath, false);
		if (fileUri != null) {
			handoutIconPath = fileUri.toString();
		} else {
            ImageCaching.cacheURL(activity, handoutIconPath, null);
		}
        fileUri = ImageCaching.localURLForURL(activity, evernoteIconPath, false);
		if (fileUri != null) {
			evernoteIconPath = fileUri.toString();
		} else {
		    ImageCaching.cacheURL(activity, evernoteIconPath, null);
		}
        fileUri = ImageCaching.localURLForURL(activity, videoIconPath, false);
		if (fileUri != null) {
			videoIconPath = fileUri.toString();
		} else {
		    ImageCaching.cacheURL(activity, videoIconPath, null);
		}
        fileUri = ImageCaching.localURLForURL(activity, productIconPath, false);
		if (fileUri != null) {
			productIconPath = fileUri.toString();
		} else {
		    ImageCaching.cacheURL(activity, productIconPath, null);
		}

        if (fileUri != null) {
            presentationIconPath = fileUri.toString();
        } else {
            ImageCaching.cacheURL(activity, presentationIconPath, null);
        }

		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        presentationIconPath = SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon");
        surveyIconPath = SyncEngine.getThemeResourceUrl(activity, "survey_adornment_icon");
		friendAdornmentPath = SyncEngine.getThemeResourceUrl(activity, "ff-privacy-friends-image");

        boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", CAPTION_CONTEXT);
        boothLabel = SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT);

		onDemandLabel = SyncEngine.localizeString(activity, "On Demand", "On Demand", CAPTION_CONTEXT);

		productNames = Translation.getAllTranslationsForField(activity, "name", "product", language);
		exhibitorNames = Translation.getAllTranslationsForField(activity, "name", "exhibitor", language);

		// True when at least one person has a picture URL; otherwise person rows hide the photo
		// slot entirely.
		displayPeoplePhotos = FMDatabase.queryHasResults(activity, "SELECT serverId FROM persons WHERE pictureUrl IS NOT NULL LIMIT 1", null);

		exhibitorsLogosInList = SyncEngine.isFeatureEnabled(activity, "exhibitorsLogosInList", true);
		sessionListLocationNames = SyncEngine.isFeatureEnabled(activity, "SessionListLocationNames", true);

		// Both formatters use the event database's time zone so captions match the show's local
		// times.
		dateFormatter = Temporal.getDateFormat(activity);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		timeFormatter = Temporal.getTimeFormat(activity);
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

		sessionRating = SyncEngine.isFeatureEnabled(activity, "sessionRating", true);
		rateSubsessionAtSessionLevel = SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false);
		disableRatingsOnSubsessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false);
		disableRatingsOnParentSessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false);
		sessionListLocationNames = SyncEngine.isFeatureEnabled(activity, "SessionListLocationNames", true);

        themeVariables = SyncEngine.getThemeVariables(activity);
        // Survey colors fall back in order: the dedicated theme variable, then, for the filled
        // color only, the secondary theme color, then the fixed defaults #ff444444 and #006BBD.
        if (themeVariables != null
                && themeVariables.containsKey("list-survey-adornment-unfilled-color")) {
            surveyUnfilledColor = Color.parseColor(
                    themeVariables.get("list-survey-adornment-unfilled-color").value);
        } else {
            surveyUnfilledColor = Color.parseColor("#ff444444");
        }
        if (themeVariables != null
                && themeVariables.containsKey("list-survey-adornment-filled-color")) {
            surveyFilledColor = Color.parseColor(
                    themeVariables.get("list-survey-adornment-filled-color").value);
        } else if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
            surveyFilledColor = Color.parseColor(
                    themeVariables.get("secondary-theme-color").value);
        } else {
            surveyFilledColor = Color.parseColor("#006BBD");
        }
		// Exhibitor ids whose logos are hidden come from exhibitor attributes;
		// createViewForExhibitor checks only key presence.
		ExhibitorRepository r = new ExhibitorRepository(activity);
		exhibitorAttriHideLogos = r.getExhibitorAttriHideLogos();
	}

	/**
	 * Stores the title line limit for each FavoriteItem.type under the same strings as the TYPE_
	 * constants: the theme variable's integer when present, else 1. People are fixed at 1. A
	 * non-numeric theme value throws NumberFormatException, which the catch in
	 * InitializeFragmentTask.onPreExecute prints.
	 */
	private void initializeLineMaxTitleLines() {
		listItemMaxTitleLines.clear();
		int threshold = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors") != null
                ? Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors").value)
				: 1;
		listItemMaxTitleLines.put("exhibitor", threshold);

		threshold = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events") != null
                ? Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value)
				: 1;
		listItemMaxTitleLines.put("event", threshold);

		threshold = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products") != null
                ? Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products").value)
				: 1;
		listItemMaxTitleLines.put("product", threshold);

		threshold = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts") != null
                ? Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts").value)
				: 1;
		listItemMaxTitleLines.put("abstract", threshold);

		listItemMaxTitleLines.put("person", 1);
	}

	/**
	 * Checks for schedule clashes only when the event isn't bookmarked yet, that is when it is
	 * about to be added, and only for scheduled events (onDemand null or not 1). The date is
	 * stored in seconds and duration in minutes: start 1000 with duration 45 gives stop 1000 + 45
	 * * 60 = 3700, and both are multiplied by 1000 for Date. An unknown id does nothing.
	 */
	public void eventConflictCheck(Context ctx, String id) {
		if (!UserDatabase.isEventBookmarked(ctx, id)) {
			String[] args = { id };
			QueryResults result = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration, onDemand FROM events WHERE serverId = ?", args);
			if (result.moveToFirst()) {
				if (result.isNull(2) || result.getInt(2) != 1) {
					long start = result.getLong(0);
                    long stop = start + (result.getLong(1) * 60);
					Date startDate = new Date(start * 1000);
					Date stopDate = new Date(stop * 1000);
					Scheduling.scheduleConflictCheck(startDate, stopDate, null, activity);
				}
			}
		}
	}


    /**
     * Maps exhibitor serverId to name for the exhibitors of the bookmarked products, binding the
     * ids in order to a placeholder list sized to their count. No products gives an empty map
     * without a query; a failed query is printed and the map keeps whatever rows were read.
     */
    private Map<String, String> getProductExhibitors() {
        Map<String, String> map = new HashMap<String, String>();
        List<String> exhibitorIds = new ArrayList<String>();

        for (final Product p : products) {
            exhibitorIds.add(p.exhibitorId);
        }
        if (exhibitorIds.size() > 0){
            try {
                QueryBuilder builder = new QueryBuilder("SELECT name, serverId FROM exhibitors ");

                String query = "serverId IN ("
                            + QueryBuilder.createQueryPlaceholders(exhibitorIds.size())
                            + ")";
                builder.appendAnd(query);

                QueryResults result = FMDatabase.getDatabase(activity).rawQuery(builder.toString(), exhibitorIds.toArray(new String[exhibitorIds.size()]));

                while (result.moveToNext()) {
                    String name = result.getString(0);
                    String exhibitorId = result.getString(1);

                    map.put(exhibitorId, name);
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    // Get abstracts
	private List<Abstract> getAbstractsFromSearch(QueryBuilder builder, String searchText,  List<String>values){
		// Append searchText sql
        BooleanSearch searcher = new BooleanSearch(activity);
        searcher.setSearchString(searchText);

        // The name column is always searched; authors and body only when their feature flags
        // allow, both on by default.
        boolean showAuthorsSearchBox = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
        boolean showBodySearchBox = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);

        // The OR of LIKE patterns carrying the [[@]] marker is passed to BooleanSearch.getQuery,
        // which builds the final condition from the search terms; it is ANDed to the serverId IN
        // list already in builder. With no terms the builder is queried unchanged.
        if (searcher.getSearchTerms() != null && searcher.getSearchTerms().size() > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("(");
            sql.append("IfNull(lower(abstracts.name), '') LIKE '%[[@]]%'");
            if(showAuthorsSearchBox) {
                sql.append(" OR IfNull(lower(abstracts.authors), '') LIKE '%[[@]]%'");
            }
            if (showBodySearchBox) {
                sql.append(" OR IfNull(lower(abstracts.body), '') LIKE '%[[@]]%'");
            }
            sql.append(")");
            builder.appendAnd("("+ searcher.getQuery(sql.toString()) + ")");
        }

		// Returns null, not an empty list, when the query throws.
		List<Abstract> abstracts = null;
		String[] sValues = values.toArray(new String[values.size()]);
		
		try {
            Log.d("Favorites", "Query: " + builder.getQuery());
			abstracts = CoreAppsDatabase.getInstance(activity)
					.rawQuery(Abstract.class, builder.getQuery(), sValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return abstracts;
	}

	/**
	 * Loads the bookmarked abstracts, narrowed by the search text when there is one. With no
	 * bookmarks the query is skipped and an empty list is returned, which also avoids an empty IN
	 * list.
	 */
	private List<Abstract> getBookmarkedAbstractList() {
		List<String> bookmarks = UserDatabase.getBookmarkedAbstractIds(activity);
		List<Abstract> abstracts = new ArrayList<Abstract>();
        if (bookmarks.size() > 0){
            try {
                QueryBuilder builder = new QueryBuilder("SELECT * FROM abstracts ");

                String query = "serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(bookmarks.size())
                        + ")";
                builder.appendAnd(query);

                String searchText = getFilterText();
                if(searchText != null && searchText.length() > 0) {
                    abstracts = getAbstractsFromSearch(builder, searchText, bookmarks);
                } else {
                    abstracts = CoreAppsDatabase.getInstance(activity)
                                        .rawQuery(Abstract.class, builder.getQuery(),
                                                bookmarks.toArray(new String[bookmarks.size()]));
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
		return abstracts;
	}

    // Get People
	private List<Person> getPersonsFromSearch(QueryBuilder builder, String searchText,  List<String>values){
		// Searches name, bio and company name of the bookmarked persons, using the same
		// BooleanSearch and IN-list pattern as abstracts.
		BooleanSearch searcher = new BooleanSearch(activity);
		searcher.setSearchString(searchText);
		if(searcher.getSearchTerms().size() > 0) {
			StringBuilder sql = new StringBuilder();
			sql.append("(");
			sql.append("IfNull(lower(persons.name), '') LIKE '%[[@]]%' " +
                        "OR IfNull(lower(persons.bio), '') LIKE '%[[@]]%' " +
                        "OR IfNull(lower(persons.companyName), '') LIKE '%[[@]]%'");
			sql.append(")");
			builder.appendAnd("("+ searcher.getQuery(sql.toString()) + ")");
		}
		List<Person> persons = null;
		String[] sValues = values.toArray(new String[values.size()]);
		try {
			persons = CoreAppsDatabase.getInstance(activity)
					.rawQuery(Person.class, builder.getQuery(), sValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return persons;
	}

	/**
	 * Same loading pattern as abstracts. personDetailText is rebuilt from the result every time,
	 * even for an empty list, and createPersonItem reads it later, so this must run before person
	 * items are built.
	 */
	private List<Person> getBookmarkedPersonList() {
		List<String> bookmarks = UserDatabase.getBookmarkedPeopleIds(activity);
		List<Person> persons = new ArrayList<Person>();
        if (bookmarks.size() > 0){
            try {
                QueryBuilder builder = new QueryBuilder("SELECT * FROM persons ");

                String query = "serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(bookmarks.size())
                        + ")";
                builder.appendAnd(query);

                String searchText = getFilterText();
                if(searchText != null && searchText.length() > 0) {
                    persons = getPersonsFromSearch(builder, searchText, bookmarks);
                } else {
                    persons = CoreAppsDatabase.getInstance(activity)
                                .rawQuery(Person.class, builder.getQuery(),
                                        bookmarks.toArray(new String[bookmarks.size()]));
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

		personDetailText = PeopleDataSource.getDetailText(activity, persons);

		return persons;
	}

    // Get Exhibitors
	private List<Exhibitor> getExhibitorsFromSearch(QueryBuilder builder, String searchText,  List<String>values){
		// Searches name, description and booth numbers, so a booth number typed into the search
		// box finds the exhibitor.
		BooleanSearch searcher = new BooleanSearch(activity);
		searcher.setSearchString(searchText);
		if(searcher.getSearchTerms().size() > 0) {
			StringBuilder sql = new StringBuilder();
			sql.append("(");
			sql.append("IfNull(lower(exhibitors.name), '') LIKE '%[[@]]%' " +
                        "OR IfNull(lower(exhibitors.description), '') LIKE '%[[@]]%' " +
                        "OR IfNull(lower(exhibitors.boothNumbers), '') LIKE '%[[@]]%'");
			sql.append(")");
			builder.appendAnd("("+ searcher.getQuery(sql.toString()) + ")");
		}
		List<Exhibitor> exhibitors = null;
		String[] sValues = values.toArray(new String[values.size()]);
		try {
			exhibitors = CoreAppsDatabase.getInstance(activity)
					.rawQuery(Exhibitor.class, builder.getQuery(), sValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exhibitors;
	}


	/**
	 * Same loading pattern as abstracts; the result feeds both the rows and whether Exhibitors
	 * appears in the filter menu.
	 */
	private List<Exhibitor> getBookmarkedExhibitorList() {
		List<String> bookmarks = UserDatabase.getBookmarkedExhibitorIds(activity);
		List<Exhibitor> exhibitors = new ArrayList<Exhibitor>();
        if (bookmarks.size() > 0){
            try {

                QueryBuilder builder = new QueryBuilder("SELECT * FROM exhibitors ");

                String query = "serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(bookmarks.size())
                        + ")";
                builder.appendAnd(query);

                String searchText = getFilterText();
                if(searchText != null && searchText.length() > 0) {
                    exhibitors = getExhibitorsFromSearch(builder, searchText, bookmarks);
                } else {
                    exhibitors = CoreAppsDatabase.getInstance(activity)
                                .rawQuery(Exhibitor.class, builder.getQuery(),
                                        bookmarks.toArray(new String[bookmarks.size()]));
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

		return exhibitors;
	}

    // Get Events
	private List<Event> getEventsFromSearch(QueryBuilder builder, String searchText,  List<String>values){
		// Searches title, description and location text of the bookmarked events.
		BooleanSearch searcher = new BooleanSearch(activity);
		searcher.setSearchString(searchText);
		if(searcher.getSearchTerms().size() > 0) {
			StringBuilder sql = new StringBuilder();
			sql.append("(");
			sql.append("IfNull(lower(events.title), '') LIKE '%[[@]]%' " +
                        "OR IfNull(lower(events.description), '') LIKE '%[[@]]%' " +
                        "OR IfNull(lower(events.locationDescription), '') LIKE '%[[@]]%'");
			sql.append(")");
			builder.appendAnd("("+ searcher.getQuery(sql.toString()) + ")");
		}
		List<Event> events = null;
		String[] sValues = values.toArray(new String[values.size()]);
		try {
			events = CoreAppsDatabase.getInstance(activity)
					.rawQuery(Event.class, builder.getQuery(), sValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return events;
	}


	/**
	 * Same loading pattern; LoadFavoritesListTask builds the event indices only when this returns
	 * a non-empty list.
	 */
	private List<Event> getBookmarkedEventList() {
		List<String> bookmarks = UserDatabase.getBookmarkedEventIds(activity);
		List<Event> events = new ArrayList<Event>();
        if (bookmarks.size() > 0){
            try {

                QueryBuilder builder = new QueryBuilder("SELECT * FROM events ");

                String query = "serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(bookmarks.size())
                        + ")";
                builder.appendAnd(query);

                String searchText = getFilterText();
                if(searchText != null && searchText.length() > 0) {
                    events = getEventsFromSearch(builder, searchText, bookmarks);
                } else {
                    events = CoreAppsDatabase.getInstance(activity)
                            .rawQuery(Event.class, builder.getQuery(),
                                    bookmarks.toArray(new String[bookmarks.size()]));

                }

            } catch (final Exception e) {
                e.printStackTrace();
            }

        }
		return events;
	}

    // Get Products
	private List<Product> getProductsFromSearch(QueryBuilder builder, String searchText,  List<String>values){
		// Searches product name and description.
		BooleanSearch searcher = new BooleanSearch(activity);
		searcher.setSearchString(searchText);
		if(searcher.getSearchTerms().size() > 0) {
			StringBuilder sql = new StringBuilder();
			sql.append("(");
			sql.append("IfNull(lower(products.name), '') LIKE '%[[@]]%' OR IfNull(lower(products.description), '') LIKE '%[[@]]%'");
			sql.append(")");
			builder.appendAnd("("+ searcher.getQuery(sql.toString()) + ")");
		}
		List<Product> products = null;
		String[] sValues = values.toArray(new String[values.size()]);
		try {
			products = CoreAppsDatabase.getInstance(activity)
                    .rawQuery(Product.class, builder.getQuery(), sValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return products;
	}

    /**
     * Same loading pattern; getProductExhibitors reads the result, which is why filterList calls
     * it afterwards.
     */
    private List<Product> getBookmarkedProductList() {
        List<String> bookmarks = UserDatabase.getBookmarkedProductIds(activity);
        List<Product> products = new ArrayList<Product>();
        if (bookmarks.size() > 0){
            try {

                QueryBuilder builder = new QueryBuilder("SELECT * FROM products ");

                String query = "serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(bookmarks.size())
                        + ")";
                builder.appendAnd(query);


                String searchText = getFilterText();
                if(searchText != null && searchText.length() > 0) {
                    products = getProductsFromSearch(builder, searchText, bookmarks);
                } else {
                    products = CoreAppsDatabase.getInstance(activity)
                            .rawQuery(Product.class, builder.getQuery(),
                                    bookmarks.toArray(new String[bookmarks.size()]));
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return products;
    }

    /**
     * Each of these four checks runs one LIMIT 1 query for one exhibitor and reports whether any
     * row exists; createExhibitorItem calls all four for every exhibitor row. Videos and handouts
     * match on assignedId, events and products on exhibitorId.
     */
    private boolean exhibitorHasVideos(String exhibitorId) {
		boolean videos = false;
		QueryResults result;
		String[] values = { exhibitorId };
		result = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM videos WHERE assignedId = ? LIMIT 1", values);

		if (result.moveToFirst()) {
			videos = true;
		}

		return videos;
	}

	private boolean exhibitorHasHandouts(String exhibitorId) {
		boolean handouts = false;
		QueryResults result;
		String[] values = { exhibitorId };
		result = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM handouts WHERE assignedId = ? LIMIT 1", values);

		if (result.moveToFirst()) {
			handouts = true;
		}

		return handouts;
	}



	private boolean exhibitorHasEvents(String exhibitorId) {
		boolean events = false;
		QueryResults result;
		String[] values = { exhibitorId };
		result = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM events WHERE exhibitorId = ? LIMIT 1", values);

		if (result.moveToFirst()) {
			events = true;
		}

		return events;
	}

	private boolean exhibitorHasProducts(String exhibitorId) {
		boolean products = false;
		QueryResults result;
		String[] values = { exhibitorId };
		result = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM products WHERE exhibitorId = ? LIMIT 1", values);

		if (result.moveToFirst()) {
			products = true;
		}

		return products;
	}



	/**
	 * Abstract rows carry only id, title, type and sort key.
	 */
	public FavoriteItem createAbstractItem(final Abstract a) {
		FavoriteItem f = new FavoriteItem();

		f.serverId = a.serverId;
		f.title = a.name;
		f.type = TYPE_ABSTRACT;
		f.sortText = a.sortText;

		return f;
	}

    /**
     * linkedId holds the attendee id so the friend check can match either id. The caption is this
     * person's detail text, or null, which hides the caption line.
     */
    public FavoriteItem createPersonItem(final Person p) {
        FavoriteItem f = new FavoriteItem();

        f.serverId = p.serverId;
        f.linkedId = p.attendeeId;
        f.title = p.name;
        f.type = TYPE_PERSON;
        f.logo = p.pictureUrl;
        f.sortText = p.sortText;

        f.caption = (personDetailText != null && personDetailText.containsKey(f.serverId))
                ? personDetailText.get(f.serverId) : null;

        return f;
    }

    /**
     * Copies the fields the event row shows; subtype is ondemand only when onDemand equals 1, so a
     * null onDemand counts as scheduled.
     */
    public FavoriteItem createEventItem(final Event e) {
        FavoriteItem f = new FavoriteItem();

        f.serverId = e.serverId;
        f.title = e.title;
        f.type = TYPE_EVENT;
        f.subtype = (e.onDemand != null && e.onDemand == 1)
                ? SUBTYPE_EVENT_ONDEMAND
                : SUBTYPE_EVENT_SCHEDULE;
        f.location = e.locationDescription;
        f.rowColor = e.rowColor;
        f.date = e.date;
        // Left null if the event has no duration; the row caption then shows only the start time.
        f.duration = (e.duration != null) ? Long.valueOf(e.duration.longValue()) : null;
        f.sortText = e.sortText;

        return f;
    }

    /**
     * The title prefers the translated name. Booths come from boothNumbers split on commas and
     * joined again with ","; when boothNumbers is null the exhibitor attribute booth map is used,
     * so exhibitorAttriBooths must be loaded first, as getFavoritesAdapter does. A join failure
     * leaves an empty string. The logo is kept only when exhibitorsLogosInList is on.
     */
    public FavoriteItem createExhibitorItem(final Exhibitor e) {
        FavoriteItem f = new FavoriteItem();

        f.serverId = e.serverId;
        f.type = TYPE_EXHIBITOR;

        if ( exhibitorNames.containsKey(e.serverId) ) {
            f.title = exhibitorNames.get(e.serverId);
        } else {
            f.title = e.name;
        }

        String booths = null;
        if (e.boothNumbers != null ) {
            ArrayList<String> booth = new ArrayList<String>(Arrays.asList(e.boothNumbers.split(",")));
            try {
                booths = Units.join(booth, ",");
            } catch ( Exception ex ) {
                ex.printStackTrace();
                booths = "";
            }
        } else {
            if (exhibitorAttriBooths.containsKey(e.serverId)) {
                booths = exhibitorAttriBooths.get(e.serverId);
            }
        }

        f.booths = booths;
        f.rowColor = e.rowColor;

        if ( exhibitorHasVideos(e.serverId) ) {
            f.videos = true;
        }
        if ( exhibitorHasHandouts(e.serverId) ) {
            f.handouts = true;
        }
        // annotated and linkedEvernotes are set by LoadFavoritesListTask before the adapter is
        // built.
        if ( annotated.contains(e.serverId) ) {
            f.notes = true;
        }
        if ( exhibitorHasEvents(e.serverId) ) {
            f.events = true;
        }
        if ( linkedEvernotes.contains(e.serverId) ) {
            f.evernote = true;
        }
        if ( exhibitorHasProducts(e.serverId) ) {
            f.product = true;
        }

        if ( exhibitorsLogosInList ) {
            f.logo = e.logoUrl;
        }

        f.sortText = e.sortText;

        return f;
    }

    /**
     * linkedId holds the exhibitor id for the caption. The handout and video flags come from
     * indices loaded only when products exist, which is the only case in which this is called.
     */
    public FavoriteItem createProductItem(final Product p) {
        FavoriteItem f = new FavoriteItem();

        f.serverId = p.serverId;
        f.title = p.name;
        f.type = TYPE_PRODUCT;
        f.logo = p.imageUrl;
        f.linkedId = p.exhibitorId;
        f.sortText = p.sortText;

        if ( productHandouts.contains(p.serverId) ) {
            f.handouts = true;
        }
        if ( productVideos.contains(p.serverId) ) {
            f.videos = true;
        }

        return f;
    }

	/**
	 * Sorts one section and adds it under key. Items with sortText come before items without; two
	 * sortTexts compare upper-cased, and ties or two missing sortTexts fall back to HumanComparer
	 * on titles. Example: sortTexts "b" and "A" put A first, and an item with no sortText goes
	 * after both.
	 */
	private void addItemsAndSort(List<FavoriteItem> items, SeparatedListAdapter adapter, String key) {
		Collections.sort(items, new Comparator<FavoriteItem>() {

			@Override
			public int compare(FavoriteItem o1, FavoriteItem o2) {

				// If both sorted strings aren't null, use those
				if (o1.sortText != null && o2.sortText == null) {
					return -1;
				} else if (o1.sortText == null && o2.sortText != null) {
					return 1;
				} else if (o1.sortText != null && o2.sortText != null) {
					int result = o1.sortText.toUpperCase().compareTo(o2.sortText.toUpperCase());
					if (result != 0) {
						return result;
					}
				}

				return HumanComparer.compareStringTo(o1.title, o2.title);
			}

		});

		adapter.addSection(key, new FavoriteListAdapter(activity, items));
	}

	/**
	 * With All on, every kind goes into one mixed, sorted section keyed "All". Otherwise each
	 * enabled, non-empty kind gets its own section in the order Abstracts, Attendees, Events,
	 * Exhibitors, Products, keyed by its filter constant. The exhibitor attribute booth map is
	 * reloaded first because createExhibitorItem reads it.
	 */
	private SeparatedListAdapter getFavoritesAdapter() {

		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

		List<FavoriteItem> items;

        ExhibitorRepository exhibitorRepo = new ExhibitorRepository(activity);
        exhibitorAttriBooths = exhibitorRepo.getExhibitorAttriBooths();

		if (filterMap.get(FILTER_ALL)) {
			items = new ArrayList<FavoriteItem>();
			for (final Exhibitor e : exhibitors) {
				items.add(createExhibitorItem(e));
			}
			for (final Event e : events) {
				items.add(createEventItem(e));
			}
			for (final Product p : products) {
				items.add(createProductItem(p));
			}
			for (final Abstract a : abstracts) {
			    items.add(createAbstractItem(a));
			}
			for (final Person p : persons) {
				items.add(createPersonItem(p));
			}
			addItemsAndSort(items, adapter, "All");
		} else {
			if (abstracts.size() != 0 && filterMap.get(FILTER_ABSTRACTS)) {
				items = new ArrayList<FavoriteItem>();
				for (final Abstract a : abstracts) {
				    items.add(createAbstractItem(a));
				}
				addItemsAndSort(items, adapter, FILTER_ABSTRACTS);
			}

			if (persons.size() != 0 && filterMap.get(FILTER_ATTENDEES)) {
				items = new ArrayList<FavoriteItem>();
				for (final Person p : persons) {
					items.add(createPersonItem(p));
				}

				addItemsAndSort(items, adapter, FILTER_ATTENDEES);
			}
			if (events.size() != 0 && filterMap.get(FILTER_EVENTS)) {
				items = new ArrayList<FavoriteItem>();
				for (final Event e : events) {
					items.add(createEventItem(e));
				}

				addItemsAndSort(items, adapter, FILTER_EVENTS);
			}
			if (exhibitors.size() != 0 && filterMap.get(FILTER_EXHIBITORS)) {
				items = new ArrayList<FavoriteItem>();
				for (final Exhibitor e : exhibitors) {
                    items.add(createExhibitorItem(e));
                }

				addItemsAndSort(items, adapter, FILTER_EXHIBITORS);
			}
			if (products.size() != 0 && filterMap.get(FILTER_PRODUCTS)) {

				items = new ArrayList<FavoriteItem>();
				for (final Product p : products) {
                    items.add(createProductItem(p));
                }

				addItemsAndSort(items, adapter, FILTER_PRODUCTS);
			}
		}

        return adapter;
	}


    /**
     * Rebuilds the parent-child indices from every event that has a parentId. For each pair the
     * child goes into subsessions, the parent into parentSessions, parentIndex maps child to
     * parent, and the parent joins a subsession list when the child is in the matching session
     * index. Example: child S2 of parent P1 with S2 in sessionsWithHandouts adds P1 to
     * subsessionsWithHandouts, so P1's row shows the handout icon. Each list is checked before
     * adding, so an id appears once.
     */
    public void generateSubsessionIndices(Context context) {
        noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, false);
        evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, true);

        parentSessions = new ArrayList<String>();
        subsessions = new ArrayList<String>();
        parentIndex = new HashMap<String, String>();
        subsessionsWithHandouts = new ArrayList<String>();
        subsessionsWithPresentations = new ArrayList<String>();
        subsessionNoteLinkedIds = new ArrayList<String>();
        subsessionEvernoteLinkedIds = new ArrayList<String>();
        subsessionsWithSurveys = new ArrayList<String>();

        SyncEngine.getShowRecord(activity)
                .optString("session_survey_id", null);

        // The context argument only opens the database for this query; the other lookups use
        // activity.
        QueryResults qResult = FMDatabase.getDatabase(context).rawQuery("SELECT serverId, parentId FROM events WHERE parentId IS NOT NULL", null);

        while (qResult.moveToNext()) {

            String sessionId = qResult.getString(0);
            String parentSessionId = qResult.getString(1);

            parentIndex.put(sessionId, parentSessionId);

            if (!subsessions.contains(sessionId)) {
                subsessions.add(sessionId);
            }

            if (!parentSessions.contains(parentSessionId)) {
                parentSessions.add(parentSessionId);
            }

            if (!subsessionsWithHandouts.contains(parentSessionId)
                    && sessionsWithHandouts.contains(sessionId)) {
                subsessionsWithHandouts.add(parentSessionId);
            }

            if (!subsessionNoteLinkedIds.contains(parentSessionId)
                    && noteLinkedIds.contains(sessionId)) {
                subsessionNoteLinkedIds.add(parentSessionId);
            }

            if (!subsessionEvernoteLinkedIds.contains(parentSessionId)
                    && evernoteLinkedIds.contains(sessionId)) {
                subsessionEvernoteLinkedIds.add(parentSessionId);
            }

            if (!subsessionsWithPresentations.contains(parentSessionId)
                    && sessionsWithPresentations.contains(sessionId)) {
                subsessionsWithPresentations.add(parentSessionId);
            }

            // At session level a parent is added only when neither the child nor the parent is
            // unratable; otherwise one ratable child is enough.
            if (SyncEngine.isFeatureEnabled(activity,
                    "rateSubsessionSpeakersAtSessionLevel", false)) {
                if (!subsessionsWithSurveys.contains(parentSessionId)) {
                    if (!unratableSessions.contains(sessionId)) {
                        if (!unratableSessions.contains(parentSessionId)) {
                            subsessionsWithSurveys.add(parentSessionId);
                        }
                    }
                }
            } else if (!subsessionsWithSurveys.contains(parentSessionId)) {
                if (!unratableSessions.contains(sessionId)) {
                    subsessionsWithSurveys.add(parentSessionId);
                }
            }
        }
    }

	/**
	 * Row taps are handled by the listeners each create method sets on the row view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

	}
}
