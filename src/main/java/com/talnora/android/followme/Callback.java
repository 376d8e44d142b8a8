/*
 * Single-method hook passed along so a caller can be told of a failure.
 */
package com.talnora.android.followme;

public interface Callback {
	public void onFail();
}
