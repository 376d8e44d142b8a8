/*
 * Maps DbEntity classes to SQLite tables and runs reads and writes against one ShowDatabase file.
 * Each read method takes the static ShowDatabase lock, runs the query and builds one object per
 * row through the class's public Cursor constructor. It then unlocks and closes the cursor in a
 * finally block. Table names come from getTableName, so a query for a class without a matching
 * table fails. Write methods pass the entity's ContentValues or the caller's values straight to
 * ShowDatabase.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoreAppsDatabase {

	public ShowDatabase db;
	public String path;
	public CoreAppsDatabase(Context ctx, String path) {
		this.db = new ShowDatabase(ctx, new File(path));
		this.path = path;
	}
	
	/**
	 * Builds a new wrapper on each call instead of reusing one. The lock in the read methods is
	 * static, so it is still shared across instances.
	 */
	public static CoreAppsDatabase getInstance(Context ctx) {		
		return new CoreAppsDatabase(ctx, ShowDatabase.getDatabasePath(ctx).getPath());
	}
	
	public boolean hasResults(String qry, String[] args) {
		return this.db.queryHasResults(qry, args);
	}
	
	// Table name is the class name with a lower-case first letter, pluralized
	public <T extends DbEntity> String getTableName(Class<T> cls) {
		String s = cls.getSimpleName().substring(0,1).toLowerCase() + cls.getSimpleName().substring(1);
		if ("productCategory".equals(s)) {
			return "productCategories";
		}
		return s + "s";
	}
	
	/**
	 * Throws if the class has no public constructor taking a Cursor. Any failure inside the loop
	 * still releases the lock and closes the cursor.
	 */
	public <T extends DbEntity> List<T> rawQuery(Class<T> cls, String qry, String[] args) throws Exception {
		List<T> ret = new ArrayList<T>();
		ShowDatabase.lock();
		Cursor c = null;
		try {
			c = this.db.getRawDb().rawQuery(qry, args);
			while (c.moveToNext()) {
				ret.add(cls.getConstructor(Cursor.class).newInstance(c));
			}
		} finally {
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
	
	public <T extends DbEntity> List<T> query(Class<T> cls, String whereClause, String[] whereArgs, String groupBy, String orderBy) throws Exception {
		List<T> ret = new ArrayList<T>();
		ShowDatabase.lock();
		Cursor c = null;
		try {
			c = this.db.getRawDb().query(getTableName(cls), null, whereClause, whereArgs, groupBy, null, orderBy);
			while (c.moveToNext()) {
				ret.add(cls.getConstructor(Cursor.class).newInstance(c));
			}
		} finally {
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Works like the five-argument query but also passes limit as a SQL LIMIT string, such as
	 * "10".
	 */
	public <T extends DbEntity> List<T> query(Class<T> cls, String whereClause, String[] whereArgs, String groupBy, String orderBy, String limit) throws Exception {
		List<T> ret = new ArrayList<T>();
		ShowDatabase.lock();
		Cursor c = null;
		try {
			c = this.db.getRawDb().query(getTableName(cls), null, whereClause, whereArgs, groupBy, null, orderBy, limit);
			while (c.moveToNext()) {
				ret.add(cls.getConstructor(Cursor.class).newInstance(c));
			}
		} finally {
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Asks for at most one row, with limit "1", and returns null when no row matches.
	 */
	public <T extends DbEntity> T load(Class<T> cls, String whereClause, String[] whereArgs) throws Exception {
		T ret = null;
		ShowDatabase.lock();
		Cursor c = null;
		try {
			c = this.db.getRawDb().query(getTableName(cls), null, whereClause, whereArgs, null, null, null, "1");
			if (c.moveToFirst()) {
				ret = cls.getConstructor(Cursor.class).newInstance(c);
			}
		} finally {
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
		
	/**
	 * Uses the object's runtime class for the table name. Because getContentValues fills every
	 * column, null fields are inserted as explicit NULLs.
	 */
	public <T extends DbEntity> void insert(T obj) {
		this.db.insert(this.getTableName(obj.getClass()), null, obj.getContentValues());
	}
	
	public <T extends DbEntity> void update(Class<T> cls, ContentValues values, String whereClause, String[] whereArgs) {
		this.db.update(this.getTableName(cls), values, whereClause, whereArgs);
	}
	
	public <T extends DbEntity> void delete(Class<T> cls, String whereClause, String[] whereArgs) {
		this.db.delete(this.getTableName(cls), whereClause, whereArgs);
	}
			
}
