/*
 * Plain holder for one contact's display name, phone, email, company, title and photo URI, all
 * strings and null until set. The loaders fill whichever fields the provider returns, and the
 * savers read them back.
 */
package com.talnora.android.followme;

public class ContactInfo {

	private String mDisplayName;
	private String mPhoneNumber;
	private String mEmailAddress;
	private String mCompany;
	private String mTitle;
	/**
	 * Kept as a URI string; only ContactsNew sets it.
	 */
	private String mPhotoUri;
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public void setEmailAddress(String emailAddress) {
		mEmailAddress = emailAddress;
	}
	
	public String getEmailAddress() {
		return mEmailAddress;
	}
	
	public void setCompany(String company) {
		mCompany = company;
	}
	
	public String getCompany() {
		return mCompany;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setPhotoUri(String photoUri) {
		mPhotoUri = photoUri;
	}
	
	public String getPhotoUri() {
		return mPhotoUri;
	}
	
}
