/*
 * Serves downloaded files read-only, looked up by row id. The first path segment is matched
 * against completed rows in userDownloads and then in userPremiumDownloads, and the stored
 * localPath is opened. Query, insert, delete and update do nothing, and every URI is reported as
 * PDF.
 */
package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class DownloadsContentProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return true;
    }
    
	@Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
	    try
		{
			// For a URI whose path is /42, this queries rowid 42.
			String item = uri.getPathSegments().get(0);

			Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ? AND completed = 1", new String[] { item });

			// Fall back to premium downloads
			if (!c.moveToFirst() || c.isNull(0)) {
				// Close old cursor
				c.close();

				// Execute new query
				c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userPremiumDownloads WHERE rowid = ? AND completed = 1", new String[] { item });
			}

			if (!c.moveToFirst())
			{
				c.close();
				// Null means no matching completed row was found in either table.
				return null;
			}

			// No local path here
			if (c.isNull(0)) {
				c.close();
				return null;
			}

			String localPath = c.getString(0);
			c.close();

			return ParcelFileDescriptor.open(new File(localPath), ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WORLD_READABLE);
		}
		catch (Exception e)
		{
			// Any failure, such as a URI with no path segment or an unopenable file, goes to
			// ContentProvider's default openFile, which throws FileNotFoundException.
			return super.openFile(uri, mode);
		}
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI is reported as PDF, whatever the stored file holds.
		return "application/pdf";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
