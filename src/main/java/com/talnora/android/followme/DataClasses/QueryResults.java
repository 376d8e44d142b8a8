/*
 * Copies every row of a Cursor into memory and lets callers walk and read it through methods
 * shaped like the Cursor API. The cursor constructor first records the column names, whose list
 * positions serve as column indexes, then turns each row into a Row of typed Column values. The
 * move methods update the shared position and currentRow, and each getter reads currentRow, so a
 * successful move must come before reading. Rows can also be appended by hand through addRow.
 */
package com.talnora.android.followme.DataClasses;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

// container class holding a copy of query results, independent of the cursor.

public class QueryResults {

	/**
	 * A name's position in this list is the index the getters take, and Row(Cursor) sizes its
	 * column array from it.
	 */
	public List<String> columnIndex;
	Row currentRow;
	/**
	 * -1 before the first row and rows.length after the last; currentRow is null in both cases.
	 */
	int position;
	public Row[] rows;

	public QueryResults() {
		this.position = -1;
		this.columnIndex = new ArrayList<String>();
		rows = null;
	}

	public QueryResults(Cursor cursor) {
		this.position = -1;
		this.columnIndex = new ArrayList<String>();
		// A null or empty cursor leaves rows null and records no column names, so getColumnCount
		// gives 0.
		if (cursor == null || cursor.getCount()<1) {
			rows = null;
		} else {
			rows = new Row[cursor.getCount()];
			// Names must be recorded before any Row is built, because Row(Cursor) sizes and walks
			// its columns by columnIndex.size().
			for (int i=0; i<cursor.getColumnCount(); i++) {
				columnIndex.add(cursor.getColumnName(i));
			}
			int count=0;
			// Copying starts with moveToNext, so the cursor should sit before its first row; it is
			// left past its last row and is not closed here.
			while (cursor.moveToNext()) {
				rows[count] = new Row(cursor);
				count++;
			}
		}
	}

	public boolean isEmpty() {
		return (rows==null || rows.length<1);
	}

	public int getCount() {
		return rows!=null ? rows.length : 0;
	}

	public String[] getColumnNames() {
		return columnIndex.toArray(new String[columnIndex.size()]);
	}

	/**
	 * With 3 rows, calls from -1 reach 0, 1 and 2 and return true; the fourth sets position to 3
	 * and currentRow to null and returns false.
	 */
	public boolean moveToNext() {
		if (rows==null || rows.length<1) {
			return false;
		} else if ((rows.length-1)<=position) {
			currentRow = null;
			position = rows.length;
			return false;
		} else {
			position++;
			currentRow = rows[position];
			return true;
		}
	}
	
	/**
	 * From position 0 this steps to -1, before the first row, and returns false; a following
	 * moveToNext lands on row 0 again.
	 */
	public boolean moveToPrevious() {
		if (rows==null || rows.length<1) {
			return false;
		} else if (position<=0) {
			currentRow = null;
			position = -1;
			return false;
		} else {
			position--;
			currentRow = rows[position];
			return true;
		}
	}

	public boolean moveToFirst() {
		if(rows==null || rows.length < 1) {
			return false;
		} else if(rows.length == 0) {
			position = -1;
			currentRow = null;
			return false;
		} else {
			position = 0;
			currentRow = rows[0];
			return true;
		}
	}
	
	public boolean moveToLast() {
		if(rows==null || rows.length < 1) {
			return false;
		} else if(rows.length == 0) {
			currentRow = null;
			position = -1;
			return false;
		} else {
			position = rows.length - 1;
			currentRow = rows[position];
			return true;
		}
	}

	/**
	 * An out-of-range position returns false and, unlike moveToNext and moveToPrevious, leaves the
	 * current position and row unchanged.
	 */
	public boolean moveToPosition(int position) {
		if(rows==null || rows.length < 1 || position >= rows.length || position <0) {
			return false;
		} 
		this.position = position;
		this.currentRow = this.rows[position];
		return true;
	}

	public boolean isLast() {
		if (rows==null) {
			return true;
		}
		return (position==rows.length-1);
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Matches names exactly and case-sensitively; an unknown name gives -1.
	 */
	public int getColumnIndex(String columnName) {
		return columnIndex.indexOf(columnName);
	}

	public int getColumnCount() {
		return columnIndex.size();
	}

	/**
	 * Unlike the getters this has no guard for a missing current row, so call it only while
	 * positioned on a row.
	 */
	public boolean isNull(int columnIndex) {
		return (currentRow.columns[columnIndex].type == android.database.Cursor.FIELD_TYPE_NULL);
	}
	
	/**
	 * No current row or a null value gives 0; a Long is narrowed by the cast, so 70000 becomes
	 * 4464 (70000 - 65536).
	 */
	public short getShort(int columnIndex) {
		Object object = null;
		short returnValue = 0;
		
		if(currentRow==null || currentRow.columns[columnIndex] == null) {
			return returnValue;
		}
		object = currentRow.columns[columnIndex].value;
		if(object == null) {
			return returnValue;
		} else if(object instanceof Long) { // all whole numbers come back as Long objects
			returnValue = (short)((Long) object).longValue();
		} else if(object instanceof String) { // throws if the string value is not parseable
			returnValue = Short.parseShort(((String)object));
		} else { // all decimal numbers come back as Double objects
			returnValue = ((Number) object).shortValue();
		}
		
		return returnValue;
	}

	/**
	 * The cast keeps the low 32 bits, so 3000000000 becomes -1294967296; a Double goes through
	 * intValue and is truncated toward zero, so 2.9 gives 2.
	 */
	public int getInt(int columnIndex) {
		Object object = null;
		int returnValue = 0;
		
		if(currentRow==null || currentRow.columns[columnIndex] == null) {
			return returnValue;
		}
		object = currentRow.columns[columnIndex].value;
		if(object == null) {
			return returnValue;
		} else if(object instanceof Long) { // all whole numbers come back as Long objects
			returnValue = (int)((Long) object).longValue();
		} else if(object instanceof String) { // throws if the string value is not parseable
			returnValue = Integer.parseInt(((String)object));
		} else { // all decimal numbers come back as Double objects
			returnValue = ((Number) object).intValue();
		}
		
		return returnValue;
	}

	public long getLong(int columnIndex) {
		Object object = null;
		long returnValue = 0;
		
		if(currentRow==null || currentRow.columns[columnIndex] == null) {
			return returnValue;
		}
		object = currentRow.columns[columnIndex].value;
		if(object == null) {
			return returnValue;
		} else if(object instanceof Long) { // all whole numbers come back as Long objects
			returnValue = ((Long) object).longValue();
		} else if(object instanceof String) { // throws if the string value is not parseable
			returnValue = Long.parseLong(((String)object));
		} else { // all decimal numbers come back as Double objects
			returnValue = ((Number) object).longValue();
		}
		
		return returnValue;
	}

	/**
	 * Numbers are turned into text rather than refused, so a Long 5 gives "5" and a Double 1.0
	 * gives "1.0"; no current row or a null value gives null.
	 */
	public String getString(int columnIndex) {
		Object object = null;
		String returnValue = null;
		
		if(currentRow==null || currentRow.columns[columnIndex] == null) {
			return returnValue;
		}
		object = currentRow.columns[columnIndex].value;
		if(object == null) {
			return returnValue;
		} else if(object instanceof Long) { // all whole numbers come back as Long objects
			returnValue = Long.toString(((Long) object).longValue());
		} else if(object instanceof Double) { // all decimal numbers come back as Double objects
			returnValue = Double.toString(((Double) object).doubleValue());
		} else {
			returnValue = object.toString();
		}
		
		return returnValue;
	}

	public float getFloat(int columnIndex) {
		Object object = null;
		float returnValue = 0;
		
		if(currentRow==null || currentRow.columns[columnIndex] == null) {
			return returnValue;
		}
		object = currentRow.columns[columnIndex].value;
		if(object == null) {
			return returnValue;
		} else if(object instanceof Long) { // all whole numbers come back as Long objects
			returnValue = (float)((Long) object).longValue();
		} else if(object instanceof String) { // throws if the string value is not parseable
			returnValue = Float.parseFloat(((String)object));
		} else { // all decimal numbers come back as Double objects
			returnValue = ((Number) object).floatValue();
		}
		
		return returnValue;
	}

	public double getDouble(int columnIndex) {
		Object object = null;
		double returnValue = 0;
		
		if(currentRow==null || currentRow.columns[columnIndex] == null) {
			return returnValue;
		}
		object = currentRow.columns[columnIndex].value;
		if(object == null) {
			return returnValue;
		} else if(object instanceof Long) { // all whole numbers come back as Long objects
			returnValue = (double)((Long) object).longValue();
		} else if(object instanceof String) { // throws if the string value is not parseable
			returnValue = Double.parseDouble(((String)object));
		} else { // all decimal numbers come back as Double objects
			returnValue = ((Number) object).doubleValue();
		}
		
		return returnValue;
	}

	/**
	 * A value that is not a byte array, such as a string column, fails this cast with
	 * ClassCastException.
	 */
	public byte[] getBlob(int columnIndex) {
		Object object = null;
		byte[] returnValue = null;
		
		if(currentRow==null || currentRow.columns[columnIndex] == null) {
			return returnValue;
		}
		object = currentRow.columns[columnIndex].value;
		if(object == null) {
			return returnValue;
		} else { // all blobs are stored as byte[] objects
			returnValue = (byte[]) object;
		}
		
		return returnValue;
	}

	class Row {
		Column[] columns;

		public Row(Cursor cursor) {
			this.columns = new Column[columnIndex.size()];
			for (int i=0; i<columnIndex.size(); i++) {
				Column column = new Column();
				// The cases use this class's constants, which share the values 0 to 4 with
				// Cursor's FIELD_TYPE constants that isNull compares against; values are stored
				// boxed as Long, Double, String or byte[].
				column.type = cursor.getType(i);
				switch (column.type) {
				case FIELD_TYPE_NULL:
					column.value = null;
					break;
				case FIELD_TYPE_INTEGER:
					column.value = cursor.getLong(i);
					break;
				case FIELD_TYPE_FLOAT:
					column.value = cursor.getDouble(i);
					break;
				case FIELD_TYPE_STRING:
					column.value = cursor.getString(i);
					break;
				case FIELD_TYPE_BLOB:
					column.value = cursor.getBlob(i);
					break;
				}
				columns[i] = column;
			}
		}

		/**
		 * String, Integer, Float and null get their own types and anything else is tagged as a
		 * blob; the getters branch on the value's class, not this type, so an Integer is read
		 * through their Number branch.
		 */
		public Row(Object... objects) {
			this.columns = new Column[objects.length];
			int i=0;
			for (Object o:objects) {
				Column column = new Column();
				column.value = o;
				if (o instanceof String) {
					column.type = FIELD_TYPE_STRING;
				} else if (o instanceof Integer) {
					column.type = FIELD_TYPE_INTEGER;
				} else if (o instanceof Float) {
					column.type = FIELD_TYPE_FLOAT;
				} else if (o == null) {
					column.type = FIELD_TYPE_NULL;
				} else {
					column.type = FIELD_TYPE_BLOB;
				}
				columns[i] = column;
				i++;
			}
		}

	}

	
	static final int FIELD_TYPE_NULL = 0;
    static final int FIELD_TYPE_INTEGER = 1;
    static final int FIELD_TYPE_FLOAT = 2;
    static final int FIELD_TYPE_STRING = 3;
    static final int FIELD_TYPE_BLOB = 4;
    
    public class Column {
		Object value;
		public int type;
	}

    /**
     * Each call copies the array into one a slot longer; column names are not added, so
     * getColumnIndex and getColumnCount only know names put into columnIndex directly.
     */
    public void addRow(Object... objects) {
    	
		if (rows==null) {
			rows = new Row[1];
			rows[0] = new Row(objects);
		} else {
			Row[] newRows = new Row[rows.length+1];
			for (int i=0; i<rows.length; i++) {
				newRows[i] = rows[i];
			}
			newRows[rows.length] = new Row(objects);
			rows = newRows;
		}
    	
    }

}
