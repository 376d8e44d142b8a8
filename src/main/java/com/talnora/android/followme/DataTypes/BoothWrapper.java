/*
 * Turns booth records into map-ready objects and answers geometry questions about each booth's
 * outline. Booths are built from a loaded Booth row, from a joined booth and exhibitor query row,
 * or from a map location. The two database constructors also read the outline vertices from
 * boothCoordinates into points. Hit testing uses bounds for rectangular booths and ray crossing
 * for polygons. Several shrink or slide searches look for a large rectangle that fits inside the
 * outline to hold a caption, and calculateCaptionRect keeps the largest one in captionRect.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Path;
import android.graphics.RectF;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Serializable so whole booth objects can be passed or stored. Every field is public and is filled
 * directly by the constructors and the static loaders.
 */
public class BoothWrapper implements Serializable {
	public String number;
    public String requiredCaption;
    public String fullCaption;
    public String image;
    public String type;
    public String serverId;
    /**
     * Bounding box as its top-left corner plus size. The containment tests and the caption
     * searches turn it into a RectF.
     */
    public float boundsX, boundsY, boundsWidth, boundsHeight;
    public float captionX, captionY, captionWidth, captionHeight;
    public boolean isRectangular;
    public int backgroundColor;
    public String placeId;
    public String primaryExhibitorName;
    public String primaryExhibitorId;
    public HashSet<String> exhibitorIds;
    /**
     * Polygon vertices in outline order. This stays null when no coordinate rows were found, which
     * includes every rectangular booth.
     */
    public  List<Point> points;
    public String actionUrl;
    public String subPlaceId;
    public long z;
    
    public Path path;
    public boolean isStartPoint = false;
	public boolean visited = false;
    
	/**
	 * Cached result of calculateCaptionRect. Once it is non-null, later calls return at once
	 * without searching again.
	 */
	public RectF captionRect;
	
	public BoothWrapper() {
		
	}
	
	/**
	 * Returns true only when segments ab and cd cross. Zero-length segments return false, and so
	 * do parallel or collinear ones, whose direction cosine is exactly ±1. That check also keeps
	 * the t1 divisor from being zero. For example, a=(0,0), b=(2,0), c=(1,-1), d=(1,1) gives t1 =
	 * (0*1 - 2*(-1)) / (2*2 - 0) = 0.5, so the intersection is (1,0). Both distance sums then
	 * equal 2, the segment lengths, so the result is true.
	 */
	public static boolean linesIntersect (Point a, Point b, Point c, Point d)
    {
    	if (a.x == b.x && a.y == b.y)
    	{
    		return false;
    	}
    	if (c.x == d.x && c.y == d.y)
    	{
    		return false;
    	}

    	float x1 = b.x - a.x, x2 = d.x - c.x;
    	float y1 = b.y - a.y, y2 = d.y - c.y;
    	float x3 = a.x - c.x;
    	float y3 = a.y - c.y;

    	float side1 = (float)Math.sqrt ((double)(x1 * x1 + y1 * y1));
    	float side2 = (float)Math.sqrt ((double)(x2 * x2 + y2 * y2));

    	float dot = (x1 * x2 + y1 * y2) / (side1 * side2);
    	if (Math.abs (dot) == 1)
    	{
    		return false;
    	}

    	// Finds where the infinite lines meet, at parameter t1 along ab, before checking that this
    	// point lies on both segments.
    	Point intersection = new Point (0, 0);
    	float t1 = (x2 * y3 - y2 * x3) / (y2 * x1 - x2 * y1);
    	intersection.x = a.x + t1 * x1;
    	intersection.y = a.y + t1 * y1;

    	// make sure intersection is within both line segments
    	x1 = intersection.x - a.x;
    	x2 = intersection.x - b.x;
    	y1 = intersection.y - a.y;
    	y2 = intersection.y - b.y;
    	float dist1 = (float)Math.sqrt ((double)(x1 * x1 + y1 * y1));
    	dist1 += (float)Math.sqrt ((double)(x2 * x2 + y2 * y2));

    	x1 = intersection.x - c.x;
    	x2 = intersection.x - d.x;
    	y1 = intersection.y - c.y;
    	y2 = intersection.y - d.y;
    	float dist2 = (float)Math.sqrt ((double)(x1 * x1 + y1 * y1));
    	dist2 += (float)Math.sqrt ((double)(x2 * x2 + y2 * y2));

    	// A point lies on a segment when its distances to the two ends add up to the segment
    	// length. The 0.00001 tolerance absorbs float rounding.
    	return !(Math.abs (side1 - dist1) > 0.00001) && !(Math.abs (side2 - dist2) > 0.00001);
    }
	
	public BoothWrapper (Context ctx, Booth booth)
	{
		serverId = booth.serverId;
		number = booth.number;
		requiredCaption = booth.requiredCaption;
		fullCaption = booth.fullCaption;
		image = booth.image;
		type = booth.type;

		actionUrl = booth.actionUrl;
		// z is taken through intValue, so any fraction on the stored value is dropped.
		z = booth.z.intValue();
		subPlaceId = booth.subPlaceId;
		
		backgroundColor = booth.backgroundColor;
		boundsX = booth.boundsX.floatValue();
		boundsY = booth.boundsY.floatValue();
		boundsHeight = booth.boundsHeight.floatValue();
		boundsWidth = booth.boundsWidth.floatValue();
		
		// The stored flag is an integer, and only the value 1 counts as rectangular.
		isRectangular = booth.isRectangular.intValue() == 1;
		placeId = booth.placeId;

		// fall back to an empty type when none is set
		if (booth.type != null)
			type = booth.type;
		else
			type = "";
		
		placeId = booth.placeId;
				
		QueryResults qr; 
		// Outline vertices come only for non-rectangular booths, in orderNumber order, because
		// pointIsInside joins neighbouring entries into edges. If nothing matches, points stays
		// null.
		qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothCoordinates.boothId, " +
				"boothCoordinates.x, boothCoordinates.y, orderNumber " +
				"FROM boothCoordinates INNER JOIN booths ON " +
				"booths.serverId = boothId WHERE booths.isRectangular = 0 AND " +
				"booths.serverId = ? ORDER BY boothId, orderNumber", new String[] {serverId});
		
		while (qr.moveToNext())
		{
			if (points == null)
				points = new ArrayList<Point>();
			
			// Coordinates are read as strings and parsed, so a non-numeric value throws
			// NumberFormatException out of the constructor.
			float x = Float.valueOf(qr.getString(1)).floatValue(), 
					y = Float.valueOf(qr.getString(2)).floatValue();
			points.add(new Point(x, y));
		}
	}
	
	/**
	 * Reads columns by position, so the row must follow the select list in
	 * getBoothsWithExhibitorsMatching. Positions 0 to 17 are booth columns, and 18 and 19 are the
	 * exhibitor serverId and name.
	 */
	public BoothWrapper (Context ctx, QueryResults qr)
	{
		number = qr.getString(0);
		backgroundColor = qr.getInt(1);
		
		requiredCaption = qr.getString(2);
		
		// If reading fullCaption raises SQLiteException, the error is printed and fullCaption
		// stays null while the rest of the row is still read.
		try
		{
			fullCaption = qr.getString(3);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		
		boundsX = qr.getFloat(4);
		boundsY = qr.getFloat(5);
		boundsWidth = qr.getFloat(6);
		boundsHeight = qr.getFloat(7);
		
		captionX = qr.getFloat(8);
		captionY = qr.getFloat(9);
		captionWidth = qr.getFloat(10);
		captionHeight = qr.getFloat(11);
		
		isRectangular = qr.getInt(12) != 0;
		image = qr.getString(13);
		
		// The joined exhibitor id and name are used only when both columns exist and are non-null.
		// Otherwise the id falls back to the booth's own exhibitorId column and the name stays
		// null.
		if(qr.getColumnCount() > 19 && (!qr.isNull(18)) && (!qr.isNull(19)))
		{
			primaryExhibitorId = qr.getString(18);
			primaryExhibitorName = qr.getString(19);
		}
		else
			if (!qr.isNull(15))
				primaryExhibitorId = qr.getString(15);
		
		serverId = qr.getString(16);
		if (qr.getString(14) != null)
			type = qr.getString(14);
		else
			type = "";
		
		placeId = qr.getString(17);
		// Same vertex query as the Booth constructor, except that booths marked deleted add no
		// vertices.
		QueryResults qr2 = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothCoordinates.boothId, " +
				"boothCoordinates.x, boothCoordinates.y, orderNumber " +
				"FROM boothCoordinates INNER JOIN booths ON " +
				"booths.serverId = boothId WHERE booths.isRectangular = 0 AND " +
				"booths.serverId = ? AND booths.deleted <> 1 ORDER BY boothId, orderNumber", new String[] {serverId});
		while (qr2.moveToNext())
		{
			if (points == null)
				points = new ArrayList<Point>();
			
			float x = Float.valueOf(qr2.getString(1)).floatValue(), 
				  y = Float.valueOf(qr2.getString(2)).floatValue();
			points.add(new Point(x, y));
		}
		
	}

	/**
	 * Tests against this booth's own outline. For a non-rectangular booth, points must be
	 * non-null.
	 */
	public boolean pointIsInside (Point pt)
	{
		return pointIsInside(pt, this.points);
	}
	
	/**
	 * Rectangular booths ignore the list and use RectF.contains on the bounds. That test is
	 * inclusive on left and top and exclusive on right and bottom. Polygons cast a horizontal
	 * segment from pt to x = 0 and count the edges it crosses, and an odd count means inside. For
	 * the square (0,0),(10,0),(10,10),(0,10) and pt (5,5), only the edge at x=0 crosses, giving 1,
	 * so the point is inside. Horizontal edges never count because they are parallel.
	 */
	public boolean pointIsInside (Point pt, List<Point> list)
	{
		if (this.isRectangular)
		{
			final RectF rect = new RectF(this.boundsX, this.boundsY, this.boundsX + this.boundsWidth, this.boundsY + this.boundsHeight);
			return rect.contains(pt.x, pt.y);
		}
		
		
		Point pt2 = new Point(0, pt.y);
		int intersections = 0;

		for ( int i = 0; i < list.size(); ++i )
		{
			Point a = list.get(i);
			
			Point b = null;
			
			// The last vertex links back to the first so the outline is closed.
			if ((i + 1) == list.size())
				b = list.get(0);
			else
				b = list.get(i + 1);
				
			if (linesIntersect(pt, pt2, new Point(a.x, a.y), new Point(b.x, b.y)))
			{
				++intersections;
			}
		}	
		return intersections % 2 != 0;
	}
	
	/**
	 * Runs the width-first search against this booth's own points.
	 */
	public RectF idealRectShrinkingWidth (RectF rect)
	{
		return idealRectShrinkingWidth(rect, points);
	}
	
	/*
	 * Algorithm for doing this is based on feature detection of the booth shape
	 */
	public RectF idealRectShrinkingWidth (RectF rect, List<Point>points)
	{		
		float left = rect.left,
				top = rect.top,
				right = rect.left + rect.width(),
				bottom = rect.top + rect.height();
		
		// scan horizontal
		// find left edge
		while (!pointIsInside(new Point(left, top + (rect.height() * .5f)), points) && right > left)
			left += 3;
		while (!pointIsInside(new Point(left, top + (rect.height() * .25f)), points) && right > left)
			left += 3;
		while (!pointIsInside(new Point(left, top + (rect.height() * .75f)), points) && right > left)
			left += 3;
		
		// find right edge
		if (right <= left)	
			right -= 3; 
		while (!pointIsInside(new Point(right, top + (rect.height() * .5f)), points) && right > left)
			--right;
		while (!pointIsInside(new Point(right, top + (rect.height() * .25f)), points) && right > left)
			--right;
		while (!pointIsInside(new Point(right, top + (rect.height() * .75f)), points) && right > left)
			--right;
		
		if (right <= left)
			right += 1;
		
		// Later vertical sampling uses this narrowed width, not the width of the input rect.
		float width = right - left;
		
		// scan vertical
		
		// find top edge
		while (!pointIsInside(new Point(left + (width * .5f), top), points) && bottom > top)
			top += 3;
		while (!pointIsInside(new Point(left + (width * .25f), top), points) && bottom > top)
			top += 3;
		while (!pointIsInside(new Point(left + (width * .75f), top), points) && bottom > top)
			top += 3;
		
		// find bottom edge
		if (bottom <= top)
			bottom -= 3;
		while (!pointIsInside(new Point(left + (width * .5f), bottom), points) && bottom > top)
			--bottom;
		while (!pointIsInside(new Point(left + (width * .25f), bottom), points) && bottom > top)
			--bottom;
		while (!pointIsInside(new Point(left + (width * .75f), bottom), points) && bottom > top)
			--bottom;
		
		if (bottom <= top)
			bottom += 1;
		
		// now shrink from the 4 corners
		while (!pointIsInside(new Point(left, top), points) && bottom > top && right > left)
		{
			++left;
			++top;
		}
		
		while (!pointIsInside(new Point(right, top), points) && bottom > top && right > left)
		{
			--right;
			++top;
		}
		
		while (!pointIsInside(new Point(right, bottom), points) && bottom > top && right > left)
		{
			--right;
			--bottom;
		}
		
		while (!pointIsInside(new Point(left, bottom), points) && bottom > top && right > left)
		{
			++left;
			--bottom;
		}
	
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, left + (right - left), top + (bottom - top)), points))
		{
			++left;
			--right;
			++top;
			--bottom;
		}
		
		// If the rectangle collapsed to nothing, each side moves back out by one so the result has
		// a positive size. The result may then not fit inside the outline.
		if (right <= left || bottom <= top)
		{
			--left;
			++right;
			--top;
			++bottom;
		}
			
		return new RectF(left, top, left + (right - left), top + (bottom - top));
	}
	
	
	
	/*
	 * Slides rect down the booth, shrinking it once it reaches the bottom, until it fits
	 */
	public RectF idealRectSlidingVert (RectF rect, List<Point> points)
	{
		float left = rect.left,
				  top = rect.top,
				  right = rect.left + rect.width(),
				  bottom = rect.top + rect.height();
				
		RectF newRect = new RectF(left + 3, top, right - 3, bottom);
		
		while (!rectIsInside(newRect, points))
		{
			if(newRect.bottom >= rect.bottom) {
				bottom -= 3;
				newRect.top = top;
				newRect.bottom = bottom;
			} else {
				newRect.top = newRect.top + 1;
				newRect.bottom = newRect.bottom + 1;
			}
			if(newRect.height() <= 3) return null; // no longer valid, too small
		}
		return newRect;
	}
	
	public RectF idealRectShrinkingHeight (RectF rect)
	{
		return idealRectShrinkingHeight(rect, points);
	}
	
	/*
	 * Algorithm for doing this is based on feature detection of the booth shape
	 */
	public RectF idealRectShrinkingHeight (RectF rect, List<Point> points)
	{		
		float left = rect.left,
				top = rect.top,
				right = rect.left + rect.width(),
				bottom = rect.top + rect.height();
		
		// scan vertical
		// find bottom edge
		while (!pointIsInside(new Point(left + (rect.width() * .5f), bottom), points) && bottom > top)
			bottom -= 3;
		while (!pointIsInside(new Point(left + (rect.width() * .25f), bottom), points) && bottom > top)
			bottom -= 3;
		while (!pointIsInside(new Point(left + (rect.width() * .75f), bottom), points) && bottom > top)
			bottom -= 3;
		
		// find top edge
		if (bottom <= top)
			bottom += 3; 
		while (!pointIsInside(new Point(left + (rect.width() * .5f), top), points) && bottom > top)
			++top;
		while (!pointIsInside(new Point(left + (rect.width() * .25f), top), points) && bottom > top)
			++top;
		while (!pointIsInside(new Point(left + (rect.width() * .75f), top), points) && bottom > top)
			++top;
		
		if (bottom <= top)
			top -= 1;
		
		// Horizontal sampling after this point uses this narrowed height.
		float height = bottom - top;
		
		// scan horizontal
		
		// find right
		while (!pointIsInside(new Point(right, top + (height * .5f)), points) && right > left)
			right -= 3;
		while (!pointIsInside(new Point(right, top + (height * .25f)), points) && right > left)
			right -= 3;
		while (!pointIsInside(new Point(right, top + (height * .75f)), points) && right > left)
			right -= 3;
		
		// find left
		if (right <= left)
			right += 3;
		while (!pointIsInside(new Point(left, top + (height * .5f)), points) && right > left)
			++left;
		while (!pointIsInside(new Point(left, top + (height * .25f)), points) && right > left)
			++left;
		while (!pointIsInside(new Point(left, top + (height * .75f)), points) && right > left)
			++left;
		
		if (right <= left)
			left -= 1;
		
		// now shrink from the 4 corners
		while (!pointIsInside(new Point(left, top), points) && bottom > top && right > left)
		{
			++left;
			++top;
		}
		
		while (!pointIsInside(new Point(right, top), points) && bottom > top && right > left)
		{
			--right;
			++top;
		}
		
		while (!pointIsInside(new Point(right, bottom), points) && bottom > top && right > left)
		{
			--right;
			--bottom;
		}
		
		while (!pointIsInside(new Point(left, bottom), points) && bottom > top && right > left)
		{
			++left;
			--bottom;
		}
	
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, left + (right - left), top + (bottom - top)), points))
		{
			++left;
			--right;
			++top;
			--bottom;
		}
		
		if (right <= left || bottom <= top)
		{
			--left;
			++right;
			--top;
			++bottom;
		}
			
		return new RectF(left, top, left + (right - left), top + (bottom - top));
	}

	
	
	// shrinks all sides equally till rectangle fits
	public RectF idealRectShrinkingDiagonals (RectF rect)
	{
		return idealRectShrinkingDiagonals(rect, points);
	}
	
	/**
	 * Moves every side in by one per step until the rectangle fits. A 20 by 10 rect that never
	 * fits collapses after 5 steps to left 5, right 15, top 5, bottom 5. It is then widened back
	 * to 12 by 2.
	 */
	public RectF idealRectShrinkingDiagonals (RectF rect, List<Point> points)
	{
		float left = rect.left,
				  top = rect.top,
				  right = rect.left + rect.width(),
				  bottom = rect.top + rect.height();
		
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, left + (right - left), top + (bottom - top)), points))
		{
			++left;
			--right;
			++top;
			--bottom;
		}
		
		if (right <= left || bottom <= top)
		{
			--left;
			++right;
			--top;
			++bottom;
		}
			
		return new RectF(left, top, left + (right - left), top + (bottom - top));
	}

	public boolean rectIsInside (RectF rect)
	{
		return rectIsInside(rect, points);
	}
	
	/**
	 * First rejects the rect if any outline vertex lies strictly inside it, as a notch in a
	 * concave shape would. A vertex that lies exactly on the rect's border does not reject it.
	 * Then all four corners must pass pointIsInside.
	 */
	public boolean rectIsInside (RectF rect, List<Point> points)
	{
		// check if rect intersects border of booth
		for (int i = 0; i < points.size(); ++i)
		{
			if (rect.left < points.get(i).x && rect.left + rect.width() > points.get(i).x)
				if (rect.top < points.get(i).y && rect.top + rect.height() > points.get(i).y)
				{
					return false;
				}
		}
				
		if (pointIsInside (new Point (rect.left, rect.top), points))
		{
			if (pointIsInside (new Point (rect.left + rect.width(), rect.top), points))
			{
				if (pointIsInside (new Point (rect.left + rect.width(), rect.top + rect.height()), points))
				{
					if (pointIsInside (new Point (rect.left, rect.top + rect.height()), points))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Fills captionRect only once. Rectangular booths get their full bounds. Polygons need more
	 * than three vertices, and otherwise captionRect stays null. Of the width, height and diagonal
	 * searches, the largest area wins, and ties go to width, then height.
	 */
	public void calculateCaptionRect ()
	{
		final RectF fullRect = new RectF(this.boundsX, this.boundsY, this.boundsX + this.boundsWidth, this.boundsY + this.boundsHeight);
		
		if (captionRect != null)
			return;
		
		if(this.isRectangular) {
			captionRect = new RectF(fullRect);
			return;
		}
		
		if (points == null || points.size() <= 3)
			return;
						
		RectF shrinkW = idealRectShrinkingWidth (fullRect),
				  shrinkH = idealRectShrinkingHeight (fullRect),
				  shrinkRand = idealRectShrinkingDiagonals (fullRect);
		
		float areaShrinkW = shrinkW.width () * shrinkW.height (),
				  areaShrinkH = shrinkH.width () * shrinkH.height (),
  			  areaShrinkRand = shrinkRand.width () * shrinkRand.height ();
		
		if (areaShrinkW >= areaShrinkH && areaShrinkW >= areaShrinkRand)
			captionRect = new RectF(shrinkW);
		else if (areaShrinkH >= areaShrinkW && areaShrinkH >= areaShrinkRand)
			captionRect = new RectF(shrinkH);
		else
			captionRect = new RectF(shrinkRand);
	}
	
	/**
	 * Stateless form of calculateCaptionRect that takes its own rect and outline and also tries
	 * the vertical slide. Fewer than four points gives an empty RectF. Results without a positive
	 * width and height count as area 0. A null slide result is never chosen, and on equal areas
	 * the slide wins, then width, then height, with the diagonal search last.
	 */
	public RectF getCaptionRect (RectF rect, List<Point> points)
	{
        if (isRectangular)
            return new RectF(rect);
		if (points == null || points.size() <= 3)
			return new RectF();
		RectF shrinkW = idealRectShrinkingWidth (rect, points),
				  shrinkH = idealRectShrinkingHeight (rect, points),
				  shrinkRand = idealRectShrinkingDiagonals (rect, points),
				  slideVert = idealRectSlidingVert (rect, points);

		float areaShrinkW = 0, 
				  areaShrinkH = 0, 
				  areaShrinkRand = 0,
				  areaSlideVert = 0;
        if(shrinkW.width() > 0 && shrinkW.height() > 0) {
		    areaShrinkW = shrinkW.width () * shrinkW.height ();
        }
		if(shrinkH.width() > 0 && shrinkH.height() > 0) {
		    areaShrinkH = shrinkH.width () * shrinkH.height ();
        }        
		if(shrinkRand.width() > 0 && shrinkRand.height() > 0) {
			areaShrinkRand = shrinkRand.width () * shrinkRand.height ();
        }
		if(slideVert != null && (slideVert.width() > 0 && shrinkRand.height() > 0)) {
			areaSlideVert = slideVert.width () * slideVert.height ();
        }

		if (slideVert != null && areaSlideVert >= areaShrinkW && areaSlideVert >= areaShrinkH && areaSlideVert >= areaShrinkRand) {
			return new RectF(slideVert);
        }
		else if (areaShrinkW >= areaShrinkH && areaShrinkW >= areaShrinkRand) {
			return new RectF(shrinkW);
        }
		else if (areaShrinkH >= areaShrinkW && areaShrinkH >= areaShrinkRand) {
			return new RectF(shrinkH);
        }
		else {
			return new RectF(shrinkRand);
        }
	}
	
	/**
	 * Loads a single Booth matching the where clause and wraps it, which also loads its vertices.
	 * Any exception is printed and reported, and the method returns null.
	 */
	public static BoothWrapper getBoothMatching (Context ctx, String where, String[] args)
	{
		try
		{
	        Booth booth = CoreAppsDatabase.getInstance(ctx).load(Booth.class, where, args);
	
	        return new BoothWrapper(ctx, booth);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return null;
	}
	
	/**
	 * Returns null if the query or any wrap throws. Otherwise the array has one slot per loaded
	 * booth, placed by the index of that booth in the list.
	 */
	public static BoothWrapper[] getBoothsMatching (Context ctx, String where, String[] args)
	{
		BoothWrapper[] boothObjects = null;
		try
		{
	        List<Booth> booths = CoreAppsDatabase.getInstance(ctx).query(Booth.class, where, args, null, null, null);
	        boothObjects = new BoothWrapper[booths.size()];
	        for(Booth booth : booths) {
	            boothObjects[booths.indexOf(booth)] = new BoothWrapper(ctx, booth);
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return boothObjects;
	}
	
	/**
	 * args supplies the place serverId for the single placeholder. exhibitorIdSet is pasted into
	 * the IN list as written, so it must already be a comma-separated list of SQL values. GROUP BY
	 * gives one row per booth even when several listed exhibitors share it.
	 */
	public static BoothWrapper[] getBoothsWithExhibitorsMatching (Context ctx, String[] args, String exhibitorIdSet)
	{
		QueryResults qr = FMDatabase.getDatabase (ctx).rawQuery("SELECT booths.number, " +
                "booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, " +
                "booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, " +
                "booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, " +
				"booths.exhibitorId, booths.serverId, booths.placeId, exhibitors.serverId, exhibitors.name FROM booths " +
				"INNER JOIN places ON places.serverId = booths.placeId " +
			"INNER JOIN boothAssignments ON boothAssignments.boothId = booths.serverId " +
			"INNER JOIN exhibitors ON boothAssignments.assignedId = exhibitors.serverId " +
                "WHERE places.serverId = ? AND exhibitors.serverId IN (" + exhibitorIdSet + ") GROUP BY booths.serverId", args);

		BoothWrapper[] boothObjects = new BoothWrapper[qr.getCount ()];
		while (qr.moveToNext ())
		{
			BoothWrapper boothObject = new BoothWrapper (ctx, qr);
			// Each wrapper is stored at the cursor's row position, so the array order follows the
			// row order.
			boothObjects[qr.getPosition ()] = boothObject;
		}
		return boothObjects;
	}
	
	/**
	 * Builds a bare booth at the location shifted by its place's offset, with only the bounds
	 * origin and placeId set. Its size is zero, points is null and it is not rectangular.
	 */
	public static BoothWrapper loadBoothFromLocation(MapLocation location) {
        BoothWrapper booth = new BoothWrapper();
        booth.boundsX = location.location.x + location.place.offsetX.floatValue();
        booth.boundsY = location.location.y + location.place.offsetY.floatValue();
        booth.placeId = location.place.serverId;
        return booth;
	}
}
