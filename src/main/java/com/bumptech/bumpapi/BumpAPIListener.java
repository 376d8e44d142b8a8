package com.bumptech.bumpapi;

/**
 * The set of callbacks that the BumpAPI will produce during a
 * typical session.
 * 
 *
 */
public interface BumpAPIListener {
	
	/**
	 * Called when data is received from the other user.
	 * @param data
	 */
	public abstract void bumpDataReceived(byte[] data);

	/**
	 * Called when the bump connection has been severed (either by the
	 * client, via disconnect() on the BumpConnection, or if the other user
	 * hangs up or goes offline).
	 * @param reason
	 */
	public abstract void bumpDisconnect(BumpDisconnectReason reason);

}
