package com.bumptech.bumpapi;

/**
 * @hide
 * A listener that is notified of events from
 * the InternetComms class.
 */
interface InternetCommsListener {
	public void internetCommsNetworkAvailabilityChange(boolean isAvailable);
}
