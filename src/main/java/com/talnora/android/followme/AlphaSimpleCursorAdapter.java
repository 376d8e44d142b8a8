/*
 * Cursor adapter that also supplies a fast-scroll index. The three SectionIndexer methods delegate
 * to an AlphabetIndexer built over one column of the same cursor.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private AlphabetIndexer alphaIndexer;

	public AlphaSimpleCursorAdapter(Context context, int layout, Cursor c, int sortColumn, String[] from, int[] to) {
		super(context, layout, c, from, to);

		// sortColumn is a column index in c. AlphabetIndexer expects the cursor sorted on that
		// column, with "#" as the first section.
		alphaIndexer = new AlphabetIndexer(c, sortColumn, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		
	}

	@Override
	public int getPositionForSection(int section) {
		return alphaIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return alphaIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return alphaIndexer.getSections();
	}

}
