package com.bumptech.bumpapi;

/**
 * @hide
 * Told when the server has sent a new value for a record it listens to. It stays registered until
 * removed; the result says whether the update was acted on.
 */
interface BumpDataManagerListener {
	public boolean recordUpdated(String recordName);
}
