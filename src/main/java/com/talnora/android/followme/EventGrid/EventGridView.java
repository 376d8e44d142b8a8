/*
 * Draws an event schedule as a grid on a canvas and turns taps on event blocks into calls to the
 * parent fragment. The constructor copies sizes, colours and the date window, mostly from static
 * values on EventCalendarFragment. onMeasure sizes the view to at least its scroll container.
 * onDraw draws the interval separators, then walks every group and row, computing each item's
 * rectangle along the time axis and the group axis and storing it on the item. onDown and
 * onSingleTapUp hit-test against those stored rectangles, so taps only find items after a draw;
 * verticalTimeAxis swaps which canvas axis carries time.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.events.EventCalendarFragment;
import com.talnora.android.followme.test_show.R;

import java.util.Calendar;
import java.util.List;

//custom view - draws canvas with border lines as well as blank box to represent a space, one for each interval

public class EventGridView extends View implements GestureDetector.OnGestureListener {

	/**
	 * Long press is turned off in the constructor; this object is its own listener, so only onDown
	 * and onSingleTapUp do real work.
	 */
	private GestureDetector tapDetector;
	private EventCalendarFragment parentFragment;
	public EventGridScrollView gridScrollView;

	/**
	 * When true, time runs down the y axis and groups sit side by side on x; when false, the axes
	 * swap.
	 */
	private boolean verticalTimeAxis;

	/**
	 * Each group holds rows of items; every row takes one pxPerGroup-wide band on the group axis.
	 */
	private List<EventGroup> groups;

	private Calendar startDate;
	private Calendar endDate;
	private int minutesPerInterval;
	/**
	 * Number of intervals between startDate and endDate, used as the count of separator lines
	 * drawn.
	 */
	private int intervals;

	private int pxPerInterval;
	private int pxPerGroup;
	private int paddingPxBetweenGroups;

	private int intervalSeparatorPxWidth;
	private int halfIntervalSeparatorPxWidth;

	/**
	 * Content size passed in by the caller; the measured and drawn size is the larger of this and
	 * the container size.
	 */
	private int height;
	private int width;

	private int containerHeight;
	private int containerWidth;

	private int roundingPoints = 8;
	private int roundingPx;

	private int textSizePx;
	private int locationTextSizePx;

	private int calendarBackgroundColor;
	private int intervalSeparatorColor;
	private int halfIntervalSeparatorColor;

	public EventGridView(Context context) {
		super(context);
	}

	public EventGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EventGridView(Context context, EventCalendarFragment parentFragment, int width, int height, boolean verticalTimeAxis, Calendar startDate, Calendar endDate, int minutesPerInterval, List<EventGroup> groups, EventGridScrollView gridScrollView) {
		super(context);
		
		this.parentFragment = parentFragment;
		tapDetector = new GestureDetector(context, this);
		tapDetector.setIsLongpressEnabled(false);

		this.gridScrollView = gridScrollView;

		this.width = width;
		this.height = height;
		// onMeasure reads the container size again, so later resizes of the scroll view are picked
		// up.
		this.containerWidth = gridScrollView.getMeasuredWidth();
		this.containerHeight = gridScrollView.getMeasuredHeight();

		this.verticalTimeAxis = verticalTimeAxis;

		this.groups = groups;

		this.endDate = endDate;
		this.startDate = startDate;
		this.minutesPerInterval = minutesPerInterval;
		this.intervals = EventCalendarFragment.getIntervalCount(startDate, endDate, minutesPerInterval);

		pxPerInterval = Graphics.dpToPx(context, EventCalendarFragment.pointsPerInterval);
		pxPerGroup = EventCalendarFragment.pxPerGroup;
		paddingPxBetweenGroups = Graphics.dpToPx(context, EventCalendarFragment.paddingBetweenGroups);

		intervalSeparatorPxWidth = Graphics.dpToPx(context, EventCalendarFragment.intervalSeparatorWidth);
		halfIntervalSeparatorPxWidth = Graphics.dpToPx(context, EventCalendarFragment.intervalSeparatorWidth);
		
		roundingPx = Graphics.dpToPx(context, roundingPoints);
		
		textSizePx = context.getResources().getDimensionPixelSize(R.dimen.event_calendar_title_size);
		locationTextSizePx = context.getResources().getDimensionPixelSize(R.dimen.event_calendar_loc_size);

		calendarBackgroundColor = EventCalendarFragment.calendarBackgroundColor;
		intervalSeparatorColor = EventCalendarFragment.intervalSeparatorColor;
		halfIntervalSeparatorColor = EventCalendarFragment.halfIntervalSeparatorColor;
	}

	// Called when View is resized/measured - i.e when containing ScrollView changes size

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored: each dimension becomes the larger of content and
		// container size, e.g. content height 800 in a 1200 px scroll view measures 1200, so the
		// grid fills the viewport.
		containerWidth = gridScrollView.getMeasuredWidth();
		containerHeight = gridScrollView.getMeasuredHeight();

		int setWidth;
		
		if (width >= containerWidth) {
			setWidth = width;
		}
		else {
			setWidth = containerWidth;
		}

		int setHeight;
		
		if (height >= containerHeight) {
			setHeight = height;
		}
		else {
			setHeight = containerHeight;	
		}
		
		/* Determine singular size of view to display */
		setMeasuredDimension(setWidth, setHeight);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Paints are created on every draw; paint is reused for separators and group borders,
		// textPaint for titles and locations.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		TextPaint textPaint = new TextPaint(Color.BLACK);
		textPaint.setAntiAlias(true);
		
		// Draw half interval separators
		paint.setColor(halfIntervalSeparatorColor);
		// One thin line sits at the middle of each interval and ends at its midpoint; e.g. with
		// pxPerInterval 100 the line for iter 1 ends at 150.
		for (int iter = 0; iter < intervals; iter++) {
			if (verticalTimeAxis) {
				canvas.drawRect(0, pxPerInterval * iter + pxPerInterval/2 - halfIntervalSeparatorPxWidth, width >= containerWidth ? width : containerWidth, pxPerInterval * iter + pxPerInterval/2, paint);
			}
			else {
				canvas.drawRect(pxPerInterval * iter + pxPerInterval/2 - halfIntervalSeparatorPxWidth, 0, pxPerInterval * iter + pxPerInterval/2, height >= containerHeight ? height : containerHeight, paint);
			}
		}

		// Draw interval separators
		paint.setColor(intervalSeparatorColor);
		// Starting at 1 puts the full separator at the end of each interval, so line k spans from
		// pxPerInterval*k minus the separator width up to pxPerInterval*k.
		for(int iter = 1; iter <= intervals; iter++) {
			if (verticalTimeAxis) {
				canvas.drawRect(0, pxPerInterval * iter - intervalSeparatorPxWidth, width >= containerWidth ? width : containerWidth, pxPerInterval * iter, paint);
			}
			else {
				canvas.drawRect(pxPerInterval * iter - intervalSeparatorPxWidth, 0, pxPerInterval * iter, height >= containerHeight ? height : containerHeight, paint);
			}
		}

		// Draw grid entities in corresponding places (and scaled accordingly) - groups, items
		
		Paint itemPaint = new Paint();
		itemPaint.setAntiAlias(true);

		// Running offset along the group axis; per group it grows by a border strip, one
		// pxPerGroup band per row, a closing border, then the padding.
		int currentGroupPosition = 0;
		for (EventGroup group : groups) {
			paint.setColor(EventCalendarFragment.groupBorderColor);

			if (verticalTimeAxis) {
				canvas.drawRect(currentGroupPosition, 0, currentGroupPosition + halfIntervalSeparatorPxWidth, height >= containerHeight ? height : containerHeight, paint);
			}
			else {
				canvas.drawRect(0, currentGroupPosition, width >= containerWidth ? width : containerWidth, currentGroupPosition + halfIntervalSeparatorPxWidth, paint);
			}
			
			currentGroupPosition += halfIntervalSeparatorPxWidth;

			for (List<EventItem> dateRow : group.itemRows) {
				for (EventItem item : dateRow) {
					// Make sure to only draw events between current start and end date
					if (!(item.startDate.getTimeInMillis() >= startDate.getTimeInMillis() && item.endDate.getTimeInMillis() <= endDate.getTimeInMillis())) {
						// Items that start before or end after the visible window are skipped and
						// get no new drawnRect in this pass.
						continue;
					}

					// Minutes from the window start are scaled to pixels: start 09:00, item at
					// 10:30, 30 minutes per interval and 100 px per interval give 90 minutes and
					// top 100*90/30 = 300.
					int top = (int)(pxPerInterval * (int)((item.startDate.getTimeInMillis() - startDate.getTimeInMillis()) / 1000 / 60) / (minutesPerInterval));
					// duration is in minutes; 45 minutes at 30 minutes per interval and 100 px
					// gives length 150.
					int length = (int)(pxPerInterval * ((float)item.duration / minutesPerInterval));

					if (verticalTimeAxis) {
						// The rectangle is inset by half the separator width on every side, so
						// grid lines stay visible between neighbouring blocks.
						item.drawnRect = new RectF(currentGroupPosition + halfIntervalSeparatorPxWidth/2, top + halfIntervalSeparatorPxWidth/2, currentGroupPosition + pxPerGroup - halfIntervalSeparatorPxWidth/2, top + length - halfIntervalSeparatorPxWidth/2);	
					}
					else {
						item.drawnRect = new RectF(top + halfIntervalSeparatorPxWidth/2, currentGroupPosition + halfIntervalSeparatorPxWidth/2, top + length - halfIntervalSeparatorPxWidth/2, currentGroupPosition + pxPerGroup - halfIntervalSeparatorPxWidth/2);
					}

					// Bookmarked items use the shared bookmark colours instead of the item's own
					// colours for fill, border and text.
					if (item.bookmarked) {
						itemPaint.setColor(EventCalendarFragment.defaultBookmarkedItemColor);
					}
					else {
						itemPaint.setColor(item.itemColor);
					}

					itemPaint.setStyle(Paint.Style.FILL);
					canvas.drawRoundRect(item.drawnRect, roundingPx, roundingPx, itemPaint);

					// The outline reuses the same rectangle; its colour is a darker shade of the
					// fill and keeps the current alpha.
					itemPaint.setStyle(Paint.Style.STROKE);
					if (item.bookmarked) {
						// The bookmark border halves each channel and is drawn 1.5 times as wide,
						// e.g. channel 200 becomes 100.
						itemPaint.setARGB(itemPaint.getAlpha(), Color.red(EventCalendarFragment.defaultBookmarkedItemColor)/2, Color.green(EventCalendarFragment.defaultBookmarkedItemColor)/2, Color.blue(EventCalendarFragment.defaultBookmarkedItemColor)/2);
						itemPaint.setStrokeWidth(3 * halfIntervalSeparatorPxWidth/2);
					}
					else {
						// Ordinary items keep three quarters of each channel, e.g. red 200 becomes
						// 150.
						itemPaint.setARGB(itemPaint.getAlpha(), Color.red(item.itemColor)*3/4, Color.green(item.itemColor)*3/4, Color.blue(item.itemColor)*3/4);
						itemPaint.setStrokeWidth(halfIntervalSeparatorPxWidth);
					}

					canvas.drawRoundRect(item.drawnRect, roundingPx, roundingPx, itemPaint);

					if (item.bookmarked) {
						textPaint.setColor(EventCalendarFragment.defaultBookmarkedItemTextColor);
					}
					else {
						textPaint.setColor(item.itemTextColor);
					}

					// Clipping to the item rectangle keeps title and location text inside the
					// block; restore at the end undoes both the clip and the translations.
					canvas.save();
					canvas.clipRect(item.drawnRect);

					textPaint.setTextSize(textSizePx);
					textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

					SpannableStringBuilder titleText;
					int truncatedTitle = 0;
					int offsetTitle = 0;

					if (item.bookmarked) {
						// The single space is a placeholder that the ImageSpan below replaces with
						// the bookmark icon, so the name follows after it.
						titleText = new SpannableStringBuilder(" ");

						// Create image for title 
						EventCalendarFragment.bookmarkDrawable.setBounds(0, 0, textSizePx, textSizePx);
						// The drawable is shared static state, so its bounds and tint are reset to
						// the text size and bookmark text colour each time before use.
						EventCalendarFragment.bookmarkDrawable.setColorFilter(EventCalendarFragment.defaultBookmarkedItemTextColor, PorterDuff.Mode.SRC_IN);
						ImageSpan drawableSpan = new ImageSpan(EventCalendarFragment.bookmarkDrawable, ImageSpan.ALIGN_BASELINE);
						titleText.setSpan(drawableSpan, offsetTitle, offsetTitle + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						titleText.append(item.name);
					}
					else {
						titleText = new SpannableStringBuilder(item.name);
					}

					// Truncate title if it does not fit (clip if still too big)
					DynamicLayout titleTruncationLayout = new DynamicLayout(titleText, textPaint, (int)item.drawnRect.width() - roundingPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

					// DynamicLayout reflows as the builder is edited, so each pass drops the last
					// three characters until the wrapped title fits the block height or three or
					// fewer characters remain.
					while (titleTruncationLayout.getHeight()  > item.drawnRect.height() - roundingPx/2 && titleText.length() > 3) {
						titleText.delete(titleText.length()-3, titleText.length());
						offsetTitle += 3;
						truncatedTitle = 1;
					}

					// If any characters were cut, three more are replaced by an ellipsis when
					// enough of the name is left; e.g. an unbookmarked 20-character name cut twice
					// (offset 6) leaves 14 characters, which become 11 plus "...".
					if (offsetTitle > 1) {
						if (item.name.length() - offsetTitle >= 3) {
							titleText.delete(titleText.length()-3, titleText.length());
							titleText.append("...");
						}
					}

					// Text starts one corner radius in from the left and half a radius down; a
					// negative top is clamped to 0.
					canvas.translate(item.drawnRect.left + roundingPx, (item.drawnRect.top >= 0 ? item.drawnRect.top : 0) + roundingPx/2);
					titleTruncationLayout.draw(canvas);

					textPaint.setTextSize(locationTextSizePx);
					textPaint.setTypeface(Typeface.SANS_SERIF);

					// The location uses its own smaller, regular-weight text and is cut down to a
					// single line.
					SpannableStringBuilder allLocations = new SpannableStringBuilder(item.location);
					int offsetLocation = 0;

					// Reduce location if too big (i.e more than 1 line)
					DynamicLayout layoutLocations = new DynamicLayout(allLocations, textPaint, (int)item.drawnRect.width() - roundingPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					// The loop stops once the location fits on one line or is 3 characters or shorter.
					while (layoutLocations.getLineCount() > 1 && allLocations.length() > 3) {
						allLocations.delete(allLocations.length()-3, allLocations.length());
						offsetLocation += 3;
					}

					if (offsetLocation > 1) {
						if (item.location.length() - offsetLocation >= 3) {
							allLocations.delete(allLocations.length()-3, allLocations.length());
							allLocations.append("...");
						}
					}

					// Moves from the title origin so the location's bottom sits half a radius
					// above the block's bottom edge.
					canvas.translate(0, (item.drawnRect.bottom - item.drawnRect.top) - layoutLocations.getHeight() - roundingPx/2);

					// The location is drawn only when the title was not cut and the space under
					// the title is taller than the location layout.
					if (truncatedTitle == 0 && (item.drawnRect.height() - titleTruncationLayout.getHeight()) - roundingPx/2 > layoutLocations.getHeight()) {
						layoutLocations.draw(canvas);
					}

					canvas.restore();
				}

				// Each row advances the offset by one band, so items of different rows in a group
				// never overlap on the group axis.
				currentGroupPosition += pxPerGroup;
			}

			// The closing border, background padding and offset updates below run once per group,
			// after all its rows.
			paint.setColor(EventCalendarFragment.groupBorderColor);

			// Draw separator between group rows
			if (verticalTimeAxis) {
				canvas.drawRect(currentGroupPosition, 0, currentGroupPosition + halfIntervalSeparatorPxWidth, height >= containerHeight ? height : containerHeight, paint);
			}
			else {
				canvas.drawRect(0, currentGroupPosition, width >= containerWidth ? width : containerWidth, currentGroupPosition + halfIntervalSeparatorPxWidth, paint);
			}

			currentGroupPosition += halfIntervalSeparatorPxWidth;
			paint.setColor(calendarBackgroundColor);

			// Draw background under groups
			if (verticalTimeAxis) {
				canvas.drawRect(currentGroupPosition, 0, currentGroupPosition + paddingPxBetweenGroups, height >= containerHeight ? height : containerHeight, paint);
			}
			else {
				canvas.drawRect(0, currentGroupPosition, width >= containerWidth ? width : containerWidth, currentGroupPosition + paddingPxBetweenGroups, paint);	
			}

			// E.g. with 2 px borders, pxPerGroup 120, 2 rows and 10 px padding, each group takes
			// 2+240+2+10 = 254 px.
			currentGroupPosition += paddingPxBetweenGroups;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Just call detector; real response is in onDown / onSingleTapUp
		return tapDetector.onTouchEvent(event);
	}
	
	/*
		Checks if we are touching a rectangle where an event block should be; if so, we need go ahead and signal an event touch with onSingleTapUp later
	*/

	public boolean onDown(MotionEvent event) {
		// gridScrollView.getScrollY() gives the current scroll position; allows us to translate Y correctly
		float ypoint = event.getY() + gridScrollView.getScrollY();
		// Only y is shifted by the scroll offset; x is used as given.
		float xpoint = event.getX();

		for (EventGroup group : groups) {
			for (List<EventItem> itemsInRow : group.itemRows) {
				for (EventItem item : itemsInRow) {
					// Items outside the drawn date range have no rect
					if (item.drawnRect != null && item.drawnRect.contains(xpoint, ypoint)) {
						// Returning true here claims the gesture; returning false on empty space
						// means the view receives no further events of that touch, so
						// onSingleTapUp only follows a down on an item.
						return true;
					}
				}
			}
		}

		return false;
	}

	/*
		Compare item at this point (same view and controller structure as onDown())
	*/

	public boolean onSingleTapUp(MotionEvent event) {
		// gridScrollView.getScrollY() gives the current scroll position; allows us to translate Y correctly
		float ypoint = event.getY() + gridScrollView.getScrollY();
		float xpoint = event.getX();

		for (EventGroup group : groups) {
			for (List<EventItem> itemsInRow : group.itemRows) {
				for (EventItem item : itemsInRow) {
					if (item.drawnRect != null && item.drawnRect.contains(xpoint, ypoint)) {
						// The first matching rectangle wins, in group, row and item order.
						parentFragment.showEvent(item.serverId);
						return true;
					}
				}
			}
		}
			
		return false;
	}

	/*
		Empty delegate methods
	*/
	
	public void onLongPress(MotionEvent event) {
	}
	/**
	 * Returning false from scroll and fling leaves those gestures unhandled by this view.
	 */
	public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent event) {
	}
	public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
		return false;
	}
}
