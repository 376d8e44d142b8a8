/*
 * Callback that hands a received ImageDisplayer to its implementer.
 */
package com.talnora.android.followme;

public interface ImageReceivedCallback
{

	public void onImageReceived(ImageDisplayer image);
}
