package com.bumptech.bumpapi;

/**
 * This defines a listener that receives calls from an AcceloService
 * when a bump is detected.
 * 
 *
 */
interface BumpAcceloListener {

	/**
	 * Called when an AcceloService detects a bump to toggle
	 * another service or user
	 */
	void acceloServiceBumpOccurred();

}
