package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database file that the sync has already written (or, for a bare name, the app's own
 * database of that name). The schema comes with the file, so nothing is created or migrated here.
 */
public class DBLoader extends SQLiteOpenHelper {

    public DBLoader(Context context, String path) {
        // An absolute path is used as it is; a bare name lives in the app's databases directory.
        super(context, path, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downloaded file may carry any schema version; it is taken as it is.
    }
}
