package com.bumptech.bumpapi;

/**
 * @hide
 * A listener that is notified of UI-related events from
 * the Bump library.
 */
interface BumpUIListener {
	public void setStatusWaiting(String message);
	public void setStatusMailbox(String message);
	public void setStatusConfirm(String message);
	public void setStatusConnecting();
	public void setStatusWarming();
	public void setStatusIdle();
	
	public void showToast(String message);
	public void showToast(int resId,String message);
	
	public void showOtherUserCanceled(String otherUserName);
}
