package com.bumptech.bumpapi;

/**
 * Possible reasons why a bump has failed to form.
 * 
 *
 */
public enum BumpConnectFailedReason {
	/**
	 * Listed first, so its ordinal is 0; reordering changes every ordinal.
	 */
	FAIL_NONE,
	/**
	 * The user terminated the connection before a bump could form
	 */
	FAIL_USER_CANCELED,
	/**
	 * The network was unavailable
	 */
	FAIL_NETWORK_UNAVAILABLE,
	/**
	 *  the api key failed authorization
	 */
	FAIL_INVALID_AUTHORIZATION,
}
