package com.talnora.android.followme.DataTypes;

import android.database.Cursor;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * A drawn stroke on a slide, stored as packed float pairs.
 */
public class SlideAnnotation {
    public static final int TOOL_PEN_RED = 0;
    public static final int TOOL_PEN_BLUE = 1;
    public static final int TOOL_PEN_YELLOW = 2;

    public Long rowid = null;
    public String slideId = null;
    public int toolType = -1;
    public String pathData = null; // Base64 encoded ByteBuffer
    public int sortOrder = -1;

    public SlideAnnotation() {}

    /**
     * Columns that are null keep the defaults (-1 or null).
     */
    public SlideAnnotation(Cursor c) {
	int index;

	index = c.getColumnIndex("rowid");
	if (!c.isNull(index)) {
	    this.rowid = c.getLong(index);
	}

	index = c.getColumnIndex("slideId");
	if (!c.isNull(index)) {
	    this.slideId = c.getString(index);
	}

	index = c.getColumnIndex("toolType");
	if (!c.isNull(index)) {
	    this.toolType = c.getInt(index);
	}

	index = c.getColumnIndex("pathData");
	if (!c.isNull(index)) {
	    this.pathData = c.getString(index);
	}

	index = c.getColumnIndex("sortOrder");
	if (!c.isNull(index)) {
	    this.sortOrder = c.getInt(index);
	}
    }

    public void setPathData(List<Point> points) {
	// The data needs to be encoded as a base64 string so it can
	// be stuffed in the database.  To do this, it is first encoded
	// to an intermediate byte array.
	ByteBuffer bBuffer = ByteBuffer.allocate(points.size() * 4 * 2);
	for (Point pt : points) {
	    bBuffer.putFloat(pt.x);
	    bBuffer.putFloat(pt.y);
	}
	this.pathData = Base64.encodeToString(bBuffer.array(), Base64.DEFAULT);
    }

    /**
     * Reads the float pairs back in order; pathData must hold whole pairs or getFloat throws.
     */
    public List<Point> getPointList() {
	List<Point> result = new LinkedList<Point>();
	if (this.pathData != null) {
	    // Grab the points from the base64 encoded string representation
	    ByteBuffer bBuffer = ByteBuffer.wrap(Base64.decode(this.pathData, Base64.DEFAULT));
	    while (bBuffer.hasRemaining()) {
		Point pt = new Point(bBuffer.getFloat(), bBuffer.getFloat());
		result.add(pt);
	    }
	}
	return result;
    }
}
