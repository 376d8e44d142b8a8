/*
 * Downloads one URL to a local file on a worker thread that the constructor starts at once,
 * reporting to an optional FileDownloaderListener and then running an optional completion
 * Runnable. The worker opens the destination file, then the HTTP connection, and copies the body
 * in 4096-byte chunks, counting bytes and notifying progress after each chunk. Status moves from
 * DOWNLOAD_STARTING to DOWNLOAD_INPROGRESS and ends at DOWNLOAD_COMPLETE or DOWNLOAD_ERROR.
 * Listener and completion callbacks all run on the worker thread.
 */
package com.talnelix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
	private Thread mThread=null;
	/**
	 * The worker checks this once per chunk; after cancel() the partial file is still flushed,
	 * closed and reported as DOWNLOAD_COMPLETE.
	 */
	private boolean mCancel=false;
	
	protected String mUrl=null;
	private int mTimeout = 10;
	/**
	 * Divisor for the percentage; replaced by the server's content length once headers arrive, and
	 * reset to this value when that length is negative.
	 */
	private long mLength = 9999999;
	private String mDestinationFilename=null;
	
	private long mRead=0;
	
	private FileDownloaderListener mListener=null;
	private int mStatus=FileDownloaderListener.DOWNLOAD_STARTING;
	private Runnable mOnComplete=null;
	
	/**
	 * True only after a FileNotFoundException; any other exception sets it false.
	 */
	private boolean mIsFileError=false;
	
	/**
	 * The thread starts before the constructor returns, so a listener set later through
	 * setListener can miss early status changes.
	 */
	public FileDownloader(final String sourceUrl, final String destinationFilename, FileDownloaderListener listener, Runnable onComplete) {
		mDestinationFilename=destinationFilename;
		mListener=listener;
		mOnComplete=onComplete;
		mUrl=sourceUrl;
		
		mThread=new Thread(mWorker);
		
		mThread.start();
	}
	
	public void setListener(FileDownloaderListener listener) {
		mListener=listener;
	}
	
	public void cancel() {
		mCancel=true;
	}
		
	/**
	 * Every failure ends here: the status is reported first, then the completion Runnable runs.
	 */
	private void onError() {
		setStatus(FileDownloaderListener.DOWNLOAD_ERROR);
		if(mOnComplete!=null) {
			mOnComplete.run();
		}
	}
	
	public boolean isFileError() {
		return mIsFileError;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	private void setStatus(int status) {
		mStatus=status;
		if(mListener!=null) {
			mListener.onDownloadStatusChange(mStatus, this);
		}
	}
	
	/**
	 * The multiply is done in long before dividing, so large byte counts do not overflow; e.g.
	 * 2048 read of 8192 gives 204800/8192 = 25.
	 */
	public int getProgressPercent() {
		return (int)(mRead*100L/mLength);
	}
	
	private void updateProgress() {
		if(mListener!=null) {
			mListener.onProgressUpdate(getProgressPercent(), this);
		}
	}
	
	private static final int BUFFER_SIZE = 4096;
    private Runnable mWorker = new Runnable() {
        @Override
	    public void run() {
            try {
                // Open the output file, then a connection to the URL.
                File outputFile = new File(mDestinationFilename);
                // The file is created before any network access, so a bad destination path fails
                // at once and marks a file error.
                OutputStream output = new FileOutputStream(outputFile);

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(mUrl).openConnection();
                urlConnection.setConnectTimeout(mTimeout*1000); // Timeout is stored in seconds
                
                // If the response is not success
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                	output.close();
                    onError();
                    return;
                }
                
                mLength = urlConnection.getContentLength(); // Get contentLength
                // Negative means no length was sent; the fallback keeps the divisor positive.
                if(mLength<0) {
                	mLength=9999999;
                }

                // Handle the progress of the file download.
                setStatus(FileDownloaderListener.DOWNLOAD_INPROGRESS);
                // Read all the data to the file.
                InputStream input = urlConnection.getInputStream();
                // Create a buffer.
                byte[] buffer = new byte[BUFFER_SIZE];
                int readLen = 0;
                while (!mCancel) {
                    readLen = input.read(buffer, 0, BUFFER_SIZE);
                    if (readLen == -1) {
                        // When -1 is returned by read(), we know we've reached the end of the input.
                        break;
                    }
                    mRead+=readLen;
                    // Write the downloaded data into a file.
                    output.write(buffer, 0, readLen);
              	  	updateProgress();
                }
                output.flush();
                output.close();
                
        		// Reached both at end of input and after cancel(); the input stream is closed only
        		// after the completion Runnable returns.
        		setStatus(FileDownloaderListener.DOWNLOAD_COMPLETE);
        		if(mOnComplete!=null) {
        			mOnComplete.run();
        		}
                
                input.close();
                
            } catch(FileNotFoundException e) {
        		mIsFileError=true;
            	onError();
            } catch (Exception e) {
        		mIsFileError=false;
                e.printStackTrace();
            	onError();
            }
        }
    };
}
