/*
 * Reads and writes contacts through the legacy Contacts provider for old Android versions.
 * loadContact takes the display name, the phone list with the primary number first, and the first
 * contact-method row, each from a sub-directory of the picked person's URI. saveContact creates a
 * person in the My Contacts group and attaches phone and email rows beneath it.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class ContactsOld extends ContactAbstractor {

	public Intent getPickContactIntent() {
		
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}
	
	@SuppressWarnings("deprecation")
	public ContactInfo loadContact(ContentResolver cr, Uri contactUri) {

		ContactInfo contact = new ContactInfo();
		
		Cursor contactCursor = cr.query(contactUri, new String[]{Contacts.PeopleColumns.DISPLAY_NAME}, null, null, null);
		try {
			if (contactCursor.moveToFirst()) {
				contact.setDisplayName(contactCursor.getString(0));
			}
		} finally {
			contactCursor.close();
		}
		

		Cursor phoneCursor = cr.query(Uri.withAppendedPath(contactUri,
                Contacts.People.Phones.CONTENT_DIRECTORY), new String[]{Contacts.PhonesColumns.NUMBER}, 
		                null, null, Contacts.PhonesColumns.ISPRIMARY + " DESC");
		try {
			if (phoneCursor.moveToFirst()) {
				contact.setPhoneNumber(phoneCursor.getString(0));
			}
		} finally {
			phoneCursor.close();
		}
		

		// Takes DATA from the first contact-method row in provider order.
		Cursor emailCursor = cr.query(Uri.withAppendedPath(contactUri,
                Contacts.People.ContactMethods.CONTENT_DIRECTORY), new String[]{Contacts.ContactMethodsColumns.DATA}, null, null, null);
		try {
			if (emailCursor.moveToFirst()) {
				contact.setEmailAddress(emailCursor.getString(0));
			}
		} finally {
			emailCursor.close();
		}
		
			
		return contact;
	}
	

	@SuppressWarnings("deprecation")
	public boolean saveContact(Context ctx, ContactInfo contactInfo) {
		ContentValues values = new ContentValues();
		 
		values.put(Contacts.People.NAME, contactInfo.getDisplayName());
		
		Uri personUri = Contacts.People.createPersonInMyContactsGroup(ctx.getContentResolver(),
		                values);
		// the phone and contact method records are attached to the new
		// person by appending to the person's uri
		Uri phoneUri = Uri.withAppendedPath(personUri,
		                Contacts.People.Phones.CONTENT_DIRECTORY);
		Uri contactMethodsUri = Uri.withAppendedPath(personUri,
		                Contacts.People.ContactMethods.CONTENT_DIRECTORY);
		
		// Cleared before reuse, so the person's name column is not written into the phone row.
		values.clear();
		values.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
		values.put(Contacts.People.Phones.NUMBER, contactInfo.getPhoneNumber());
		// The phone is stored as mobile and the email as home; both rows are inserted whether or
		// not the values are set.
		ctx.getContentResolver().insert(phoneUri, values);
		
		values.clear();
		values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);
		values.put(Contacts.People.ContactMethods.DATA, contactInfo.getEmailAddress());
		values.put(Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.TYPE_HOME);
		ctx.getContentResolver().insert(contactMethodsUri, values);
		// Returns true without checking the insert results.
		return true;
	}
}
