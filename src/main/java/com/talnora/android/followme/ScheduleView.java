/*
 * Draws the entries of a ScheduleDataSource on a canvas and opens them when tapped. refresh clears
 * the cached layout, so the next onDraw runs layoutEntries. layoutEntries sets each box's top and
 * bottom from scheduleTime and scheduleDuration, hands the entries to ScheduleLayout, and caches
 * the returned list by list identity and width. onDraw paints hour lines and labels, except in the
 * On Demand listing, then the boxes. Scrolling is clamped to the content, and a single tap finds
 * the box under the finger. open sends open slots to the static listeners; for other entries it
 * needs setFragment to have been called.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.events.EventDetailFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Draws one day of a ScheduleDataSource as a time bar with hour rows and a box per entry, laid
 * out side by side by ScheduleLayout (On Demand entries are a single column by title). It scrolls
 * vertically by itself when it is shorter than the day, and a tap opens the tapped item, or hands
 * a tapped open meeting slot to the ScheduleListeners.
 */
public class ScheduleView extends View {

	public interface ScrollPositionListener {
		void scrollUpdated();
	}

	/** Sizes, in pixels, that ScheduleLayout places the entries with. */
	public static class DrawingSettings {
		public float screenWidth;
		public float timebarScaledWidth;
		/**
		 * Pixels per hour row: 60 dp times the display density, for example 180 px at density 3.
		 */
		public float hourHeight;
	}

	static final float HOUR_HEIGHT_DP = 60f;
	static final float TIMEBAR_WIDTH_DP = 56f;
	/**
	 * Shared by every ScheduleView; a listener stays registered until it is removed.
	 */
	static List<Scheduling.ScheduleListener> listeners = new ArrayList<Scheduling.ScheduleListener>();

	ScheduleDataSource dataSource;
	Activity activity;
	TimedFragment fragment;
	MessageCenterNav messageCenterNav;
	ScrollPositionListener scrollPositionListener;
	String exhibitorServerId, attendeeId;
	/**
	 * The entries as placed by the last layout; both drawing and hit-testing use this list.
	 */
	List<ScheduleEntry> laidOut = new ArrayList<ScheduleEntry>();
	/**
	 * Compared by identity. A new list from updateLists, or refresh setting this field to null,
	 * forces a new layout.
	 */
	List<ScheduleEntry> laidOutFrom;
	float laidOutWidth;
	final DrawingSettings settings = new DrawingSettings();
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final GestureDetector gestures;

	/** The hour row height in density-independent pixels. */
	public static float getHourRenderHeight(Context context) {
		// The value is in dp whatever the context; callers convert it themselves.
		return HOUR_HEIGHT_DP;
	}

	public static void addListener(Scheduling.ScheduleListener listener) {
		// contains prevents a second registration, so a listener is called once per tapped slot.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(Scheduling.ScheduleListener listener) {
		listeners.remove(listener);
	}

	public ScheduleView(Context context) {
		this(context, null);
	}

	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		settings.hourHeight = HOUR_HEIGHT_DP * density;
		settings.timebarScaledWidth = TIMEBAR_WIDTH_DP * density;
		// Text size uses scaledDensity, so it follows the user's font size setting.
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown is what makes GestureDetector report the later scroll
				// and tap events of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is the distance since the previous event and is positive when the finger
				// moves up, so adding it moves the content with the finger; scrollTo clamps the
				// result.
				scrollTo((int) (getScrollY() + dy));
				if (scrollPositionListener != null) scrollPositionListener.scrollUpdated();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Touch y is in view coordinates, and adding the scroll offset gives the content
				// coordinates the rects use.
				ScheduleEntry entry = entryAt(e.getX(), e.getY() + getScrollY());
				if (entry != null) {
					open(entry);
					return true;
				}
				return false;
			}
		});
	}

	public void setDataSource(ScheduleDataSource dataSource) {
		this.dataSource = dataSource;
		refresh();
	}

	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setFragment(TimedFragment fragment) {
		this.fragment = fragment;
	}

	public void setMessageCenterNav(MessageCenterNav nav) {
		this.messageCenterNav = nav;
	}

	public void setScrollPositionListener(ScrollPositionListener listener) {
		this.scrollPositionListener = listener;
	}

	public float getScrollOffset() {
		return getScrollY();
	}

	public void scrollTo(int y) {
		// Scrolling is clamped between 0 and contentHeight minus the view height. For example, 24
		// rows of 180 px give 4320, so a 1000 px view can scroll to 3320 at most; a view as tall
		// as its content cannot scroll.
		int max = Math.max(0, (int) contentHeight() - getHeight());
		super.scrollTo(0, Math.max(0, Math.min(y, max)));
	}

	/** Lays the entries out again on the next draw; safe to call from any thread. */
	public void refresh() {
		// Clearing laidOutFrom forces a new layout even when the data source returns the same
		// list. requestLayout is needed because the On Demand height depends on how many entries
		// there are.
		laidOutFrom = null;
		requestLayout();
		postInvalidate();
	}

	int viewType() {
		return dataSource != null ? dataSource.getScheduleViewType() : 0;
	}

	float contentHeight() {
		// On Demand uses one row per entry and at least one row, while the day listing uses 24
		// rows.
		if (viewType() == 1) {
			return Math.max(1, dataSource.getEntries().size()) * settings.hourHeight;
		}
		return 24 * settings.hourHeight;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		int height = (int) contentHeight();
		// Only an unspecified height gives the full content height. Any other spec makes the view
		// take the given size and scroll by itself.
		if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
			height = MeasureSpec.getSize(heightSpec);
		}
		setMeasuredDimension(width, height);
	}

	/** Places the current entries: vertically by time (or row), horizontally by ScheduleLayout. */
	void layoutEntries() {
		List<ScheduleEntry> entries = dataSource != null ? dataSource.getEntries() : new ArrayList<ScheduleEntry>();
		// The check compares the list object, not its contents, together with the width.
		if (entries == laidOutFrom && laidOutWidth == getWidth()) {
			return;
		}
		settings.screenWidth = getWidth();
		long dayStart = dataSource != null ? dataSource.getCurrentDate().getTime() / 1000L : 0;
		for (ScheduleEntry e : entries) {
			// For example, at 180 px per hour, an entry at 09:30 gets top = 9.5 * 180 = 1710. The
			// 15-minute minimum gives short entries a box at least 45 px tall.
			e.rect.top = (e.scheduleTime - dayStart) / 3600f * settings.hourHeight;
			e.rect.bottom = e.rect.top + Math.max(e.scheduleDuration, 15) / 60f * settings.hourHeight;
		}
		// ScheduleLayout receives a copy, so the data source's own list keeps its order.
		List<ScheduleEntry> placed = new ScheduleLayout(getContext()).generateLayout(new ArrayList<ScheduleEntry>(entries), settings,
				dataSource != null ? dataSource.getCurrentDate() : new Date(), viewType());
		if (viewType() == 1) {
			// On Demand entries are stacked one row each, in the order ScheduleLayout returned,
			// and this replaces their time-based tops.
			for (int i = 0; i < placed.size(); i++) {
				placed.get(i).rect.top = i * settings.hourHeight;
				placed.get(i).rect.bottom = (i + 1) * settings.hourHeight;
			}
		}
		laidOut = placed;
		laidOutFrom = entries;
		laidOutWidth = getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layoutEntries();
		float width = getWidth();
		if (viewType() != 1) {
			SimpleDateFormat hourFormat = new SimpleDateFormat("h a");
			hourFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
			// dayStart is in milliseconds here, while layoutEntries uses seconds.
			long dayStart = dataSource != null ? dataSource.getCurrentDate().getTime() : 0;
			for (int hour = 0; hour < 24; hour++) {
				float y = hour * settings.hourHeight;
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(settings.timebarScaledWidth, y, width, y, paint);
				paint.setColor(Color.DKGRAY);
				// Labels are the clock time of each row's instant, so on a daylight-saving change
				// one label repeats or one is skipped.
				canvas.drawText(hourFormat.format(new Date(dayStart + hour * 3600000L)), 4, y + paint.getTextSize(), paint);
			}
		}
		// The inset is one thirtieth of an hour row, for example 6 px at 180 px per hour.
		float pad = settings.hourHeight / 30f;
		for (ScheduleEntry e : laidOut) {
			// Open slots are green. Item colors are forced opaque, so a stored RGB value without
			// alpha still shows; other entries are blue.
			int color = e.meetingBlock != null ? 0xFF4CAF50 : (e.scheduleItem != null && e.scheduleItem.color != 0 ? e.scheduleItem.color | 0xFF000000 : 0xFF3F7FBF);
			paint.setColor(color);
			canvas.drawRect(e.rect.left + pad, e.rect.top + pad, e.rect.right - pad, e.rect.bottom - pad, paint);
			paint.setColor(Color.WHITE);
			String title = e.meetingBlock != null ? SyncEngine.localizeString(getContext(), "Available")
					: (e.scheduleItem.title != null ? e.scheduleItem.title : "");
			// The title is cut with an ellipsis to the box width less the padding on both sides.
			float textWidth = Math.max(0, e.rect.width() - 4 * pad);
			canvas.drawText(TextUtils.ellipsize(title, new android.text.TextPaint(paint), textWidth, TextUtils.TruncateAt.END).toString(),
					e.rect.left + 2 * pad, e.rect.top + 2 * pad + paint.getTextSize(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees the event first, and super handles it only when the detector
		// does not consume it.
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	ScheduleEntry entryAt(float x, float y) {
		// Where boxes overlap, the first match in laidOut order wins.
		for (ScheduleEntry e : laidOut) {
			if (e.rect.contains(x, y)) return e;
		}
		return null;
	}

	/** Opens the item of an entry the way the schedule's agenda list does. */
	void open(ScheduleEntry entry) {
		if (entry.meetingBlock != null) {
			// The loop runs over a copy, so a listener may add or remove listeners during its
			// call.
			for (Scheduling.ScheduleListener l : new ArrayList<Scheduling.ScheduleListener>(listeners)) {
				l.eventScheduled(entry.meetingBlock, exhibitorServerId, attendeeId);
			}
			return;
		}
		ScheduleItem item = entry.scheduleItem;
		// Items with neither rowid nor serverId are ignored, and so is every item while no
		// fragment is set.
		if (item == null || fragment == null || (item.rowid == null && item.serverId == null)) {
			return;
		}
		Fragment frag;
		Bundle args = new Bundle();
		boolean inMenu = false;
		if (item.type == ScheduleItem.FRIEND_SCHEDULE) {
			String eventId = null;
			// For a friend's item the row is read again. A non-blank session id other than "null"
			// opens the session; otherwise the friend's own item opens in the editor.
			Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT scheduleServerId FROM friendScheduleItems WHERE rowid = ?", new String[]{Long.toString(item.rowid)});
			if (c.moveToFirst() && !c.isNull(0) && c.getString(0).trim().length() > 0 && !"null".equals(c.getString(0))) {
				eventId = c.getString(0);
			}
			c.close();
			if (eventId != null) {
				frag = new EventDetailFragment();
				args.putString("id", eventId);
			} else {
				frag = new EditEventFragment();
				args.putString("friendServerId", dataSource.friendServerId);
				args.putLong("id", item.rowid);
			}
		} else if (item.type == ScheduleItem.BOOKMARKED_SESSION || item.type == ScheduleItem.ABSTRACT_SCHEDULE) {
			frag = new EventDetailFragment();
			args.putString("id", item.serverId);
		} else if (item.type == ScheduleItem.ARBITRARY_MEETING) {
			frag = new ArbitraryMeetingDetailFragment();
			args.putLong("id", item.rowid);
			inMenu = true;
		} else if (item.type == ScheduleItem.MEETING) {
			frag = new MeetingResponseDetailFragment();
			args.putString("meetingid", item.serverId);
			inMenu = true;
		} else {
			frag = new EditEventFragment();
			args.putLong("id", item.rowid);
		}
		// The detail fragment is told whether it opens in the MessageCenterNav.
		args.putBoolean("inSidebar", messageCenterNav != null);
		frag.setArguments(args);
		// MessageCenterNav comes first. Without it, meetings open in the host fragment's menu and
		// everything else is added as a new fragment.
		if (messageCenterNav != null) {
			messageCenterNav.openInMenu(frag);
		} else if (inMenu) {
			fragment.openInMenu(activity != null ? activity : fragment.getActivity(), frag);
		} else {
			fragment.addFragment(frag);
		}
	}
}
