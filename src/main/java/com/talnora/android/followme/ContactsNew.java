/*
 * Reads and writes contacts through the ContactsContract provider. loadContact resolves the picked
 * contact's id first, then runs separate queries for its phone, email and organization, keeping
 * only the first row of each. saveContact builds one batch of inserts tied to a new raw contact,
 * and getContactId maps a raw contact id to its aggregate contact id.
 */
package com.talnora.android.followme;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactsNew extends ContactAbstractor {

	@Override
	public Intent getPickContactIntent() {
		
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	@Override
	public ContactInfo loadContact(ContentResolver cr, Uri contactUri) {

		ContactInfo contact = new ContactInfo();
		// Stays -1 when the contact URI returns no row; the later queries then run with -1 as the
		// id.
		long contactId = -1;
		
		Cursor contactCursor = cr.query(contactUri, new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI }, null, null, null);
		try {
			if (contactCursor.moveToFirst()) {
				contactId = contactCursor.getLong(0);
				contact.setDisplayName(contactCursor.getString(1));
				contact.setPhotoUri(contactCursor.getString(2));
			}
		} finally {
			contactCursor.close();
		}
					
		// Sorting by is_super_primary descending puts the number marked as default first, so
		// moveToFirst picks it.
		String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId;
		String orderBy = "is_super_primary DESC";
		Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER }, 
						where, 
						null, 
						orderBy);
		try {
			if (phoneCursor.moveToFirst()) {
				contact.setPhoneNumber(phoneCursor.getString(0));
			}
		} finally {
			phoneCursor.close();
		}

		
		// Only the first email row is used; its column is found by name because every column is
		// requested.
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
			    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { Long.toString(contactId) }, null);
		try {
			if (cursor.moveToFirst()) {
				contact.setEmailAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));																
			}
		} finally {
			cursor.close();
		}
		
		
		// Rows are filtered to the organization MIME type, so company and title come from the same
		// row.
		Cursor organizationCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, 
			    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
			    new String[] { Long.toString(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE }, null);

		try {
			if (organizationCursor.moveToFirst()) {
				contact.setCompany(organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
				contact.setTitle(organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
			}
						
		} finally {
			organizationCursor.close();
		}
		
		return contact;
	}

	@Override
	public boolean saveContact(Context ctx, ContactInfo contactInfo) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
 
		// Operation 0 creates the raw contact with no account; each later insert uses a
		// back-reference to index 0 for its id.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
		        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
		        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// The display name must be non-null. It is split on runs of whitespace and only the first
		// two parts are kept: "first middle last" gives given name "first" and family name
		// "middle" and drops "last", while a single word leaves the family name null.
		String[] nameParts = contactInfo.getDisplayName().split("\\s+");
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
		        .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nameParts[0])
		        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, nameParts.length > 1 ? nameParts[1] : null)
		        .build());

		// Phone and email rows are added only when set, and both are typed as other.
		if (contactInfo.getPhoneNumber() != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
			        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
			        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactInfo.getPhoneNumber())
			        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
					.build());
		}

		if (contactInfo.getEmailAddress() != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
			        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
			        .withValue(ContactsContract.CommonDataKinds.Email.DATA, contactInfo.getEmailAddress())
			        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER).build());
		}
		// The whole batch goes through in one call; any exception is printed and reported as
		// false.
		try {
           ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
           return true;
		} catch(Exception e) {
		
		   e.printStackTrace();
		   return false;
		}
	}
	
	/**
	 * Finds the aggregate contact for a raw contact id; returns -1 when no row matches or the
	 * query throws.
	 */
	public static long getContactId(Context ctx, long rawContactId){
	    
	    Cursor cursor = null;
	    try
	    {
	        cursor = ctx.getContentResolver()
	            .query(ContactsContract.RawContacts.CONTENT_URI, 
	            new String[]{ContactsContract.RawContacts.CONTACT_ID}, 
	            ContactsContract.RawContacts._ID + "=" + rawContactId, 
	            null, null); 
	        if (cursor.moveToFirst()){
	            return cursor.getLong(cursor.getColumnIndex(
	                ContactsContract.RawContacts.CONTACT_ID));
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }

	    return -1;
	}
}
