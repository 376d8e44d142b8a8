/*
 * Lets the scanner's helpers reopen scanning, reset the status text and toggle the history link.
 */
package com.talnora.android.followme.scanner;

public interface ScannerCallback
{
    public void updateHistory(final int visibility);

    public void resetStatusView();

    public void continueScanning();
}
