package com.bumptech.bumpapi;

/**
 * Why a BumpConnection ended, as passed to BumpAPIListener.bumpDisconnect.
 */
public enum BumpDisconnectReason {
	/**
	 * This user called disconnect()
	 */
	END_USER_QUIT,
	/**
	 * The network connection to the mailbox was lost
	 */
	END_LOST_NET,
	/**
	 * The other user disconnected
	 */
	END_OTHER_USER_QUIT,
	/**
	 * The other user stopped answering
	 */
	END_OTHER_USER_LOST,
}
