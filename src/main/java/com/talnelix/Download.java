/*
 * Runs one HTTP GET or POST on its own thread using a shared OkHttpClient, and streams the
 * response body in 4096-byte chunks to native code identified by a pointer. The caller constructs
 * it (status STARTING), sets the user agent, the POST flag and the body, then calls start. The
 * worker reports the length, each chunk and a final status through native methods, and cancel
 * stops it at the next chunk.
 */
package com.talnelix;

import android.util.Log;

import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Download
{
    private static final int DOWNLOAD_STARTING = 0;
    private static final int DOWNLOAD_INPROGRESS = 1;
    private static final int DOWNLOAD_ERROR = 2;
    private static final int DOWNLOAD_COMPLETE = 3;

    private long mAndroidDownloadPtr = 0;
    private String mUrl = null;
    private boolean mCancel = false;
    private Thread mThread = null;
    private int mTimeout = 0;
    private String mUserAgent = null;
    private boolean mIsPost = false;
    private byte[] mMethodBody = null;

    /**
     * One client is shared by every Download instance.
     */
    private static final OkHttpClient mClient = new OkHttpClient();

    public
    Download( long androidDownloadPtr, int timeout, String url )
    {
        mAndroidDownloadPtr = androidDownloadPtr;
        mUrl = url;
        mTimeout = timeout;

        setStatus(mAndroidDownloadPtr, DOWNLOAD_STARTING );

        // The thread is created but not started. Setters must run before start, because the worker
        // reads the fields once it runs.
        mThread = new Thread( mWorker );
    }

    public void
    setUserAgent( String userAgent )
    {
        mUserAgent = userAgent;
    }

    public void
    start()
    {
        mThread.start();
    }

    public void
    cancel()
    {
        // The pointer is zeroed, so any native call the worker makes after cancelling passes 0
        // instead of the old pointer.
        mAndroidDownloadPtr = 0;
        mCancel = true;
    }

    public void
    setIsPost( boolean isPost )
    {
        mIsPost = isPost;
    }

    public void
    setMethodBody( byte[] bodyData )
    {
        mMethodBody = bodyData;
    }

    private static final int BUFFER_SIZE = 4096;
    private Runnable mWorker = new Runnable()
    {
        @Override public void
        run()
        {
            try {
                Request.Builder builder = new Request.Builder();
                builder.url( mUrl );

                // POST sends mMethodBody as application/octet-stream. Without the flag, the
                // builder's default GET is used.
                if ( mIsPost )
                    builder.post( RequestBody.create( MediaType.parse( "application/octet-stream" ), mMethodBody ) );

                if ( mUserAgent != null )
                    builder.addHeader( "User-Agent", mUserAgent );

                Response response = mClient.newCall( builder.build() ).execute();
                Log.e( "OKH", "Request with protocol: "+response.protocol().toString()+" : "+mUrl );
                // Any response outside the 2xx range is reported as DOWNLOAD_ERROR and no body is
                // read.
                if (!response.isSuccessful())
                {
                    onError();
                    return;
                }

                long length = response.body().contentLength();
                // contentLength returns -1 when the length is unknown, and 9999999 is reported in
                // that case.
                if ( length < 0 )
                    length = 9999999;

                setLength(mAndroidDownloadPtr, length);
                setStatus(mAndroidDownloadPtr, DOWNLOAD_INPROGRESS);
                InputStream is = response.body().byteStream();

                int bytesRead = 0;
                byte[] buff = new byte[BUFFER_SIZE];
                while (true) {
                    // Cancellation is checked before each read, so one blocking read can still
                    // finish after cancel is called.
                    if (mCancel)
                    {
                        break;
                    }
                    bytesRead = is.read(buff, 0, BUFFER_SIZE);
                    if ( bytesRead == -1 )
                        break;

                    // The same buffer is overwritten by the next read, so each call covers only
                    // its first bytesRead bytes.
                    supplyData(mAndroidDownloadPtr, buff, bytesRead);
                }

                // A cancelled download ends with DOWNLOAD_ERROR, not DOWNLOAD_COMPLETE.
                if ( mCancel )
                    setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
                else
                    setStatus(mAndroidDownloadPtr, DOWNLOAD_COMPLETE);

                is.close();
            } catch( Exception e ) {
                // Any exception, including network and read failures, is reported as
                // DOWNLOAD_ERROR.
                onError();
            }
        }
    };

    public void
    onError()
    {
        setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
    }
    private native void setLength(long ptr, long length);
    private native void supplyData(long ptr, byte[] buffer, long length);
    public native void setStatus(long ptr, int status);
}
