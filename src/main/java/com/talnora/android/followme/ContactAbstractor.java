/*
 * Supplies one shared contact-access object chosen by Android version, so callers can pick, read
 * and save contacts through one API.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public abstract class ContactAbstractor {

	private static ContactAbstractor mInstance;
	
	public static ContactAbstractor getInstance() {
	
		// Created on the first call and reused after. SDK DONUT or lower loads ContactsOld and
		// anything newer loads ContactsNew, by class name through reflection.
		if (mInstance == null) {
			String className = Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT
					? "com.talnora.android.followme.ContactsOld"
					: "com.talnora.android.followme.ContactsNew";
			try {
				mInstance = Class.forName(className).asSubclass(ContactAbstractor.class).newInstance();
			} catch (Exception e) {
				// Any reflection failure, such as a missing class or no public no-argument
				// constructor, is rethrown unchecked.
				throw new IllegalStateException(e);
			} 
		}
		
		return mInstance;
	}
	
	public abstract Intent getPickContactIntent();
	
	public abstract ContactInfo loadContact(ContentResolver cr, Uri contactUri);
	
	public abstract boolean saveContact(Context ctx, ContactInfo contactInfo);
	
}
