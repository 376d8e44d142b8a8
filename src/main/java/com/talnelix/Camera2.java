/*
 * Streams frames from one camera as 640x480 YUV images into the native processData method, doing
 * all camera work on a dedicated Looper thread. Public calls such as open, close and setActivity
 * only set flags on the caller's thread and post runnables to that thread. The posted open picks
 * the front or back camera, works out the frame rotation and opens the device; DeviceStateCallback
 * then builds an ImageReader and a capture session, and SessionStateCallback starts the repeating
 * request through updateSession. Each posted close bumps a counter that every callback captured
 * when it was created, so results from an open that a later close superseded are discarded.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera2
{
    //
    // Var
    //
    private Context         mContext = null;
    private Activity        mActivity = null;
    private CameraManager   mCameraManager = null;
    private CameraThread    mCameraThread = null;
    private CameraDevice    mCameraDevice = null;
    private CameraCaptureSession mSession = null;
    private CaptureRequest.Builder mRequestBuilder = null;
    private ImageReader     mImageReader = null;
    /**
     * Set on the camera thread once openCamera has been issued and cleared by the close runnable,
     * so a second queued open does nothing while the device callbacks are still pending.
     */
    private boolean         mRunnableCameraOpen = false;
    /**
     * Incremented only by the close runnable, on the camera thread. Callbacks compare it with the
     * value they captured to tell whether a close has happened since their open.
     */
    private int             mRunnableCloseCount = 0;
    /**
     * Records the caller's intent. tryCameraOpen does nothing unless it is set, and useFrontCamera
     * restarts the camera only when it is set.
     */
    private boolean         mCameraShouldBeOpen = false;

    private boolean         mUseFrontCamera = false;
    private boolean         mMirrorFrames = false;
    private boolean         mEnabled = true;
    private boolean         mTorchActive = false;
    private boolean         mTriedPermissionThisActivity = false;
    /**
     * Degrees handed to processData with every frame. It is recomputed on each open from the
     * display rotation and the sensor orientation.
     */
    private int             mCameraRotation = 0;

    //
    // Constructor
    //
    public Camera2( Context context )
    {
        mContext = context;

        // The onStarted hook is an empty runnable here, so the thread only prepares its Looper and
        // Handler.
        mCameraThread = new CameraThread( new Runnable() {
            @Override
            public void
            run()
            {
            }
        } );
        mCameraThread.start();
        // Blocks until the thread has created its Handler, so later postHighPriority calls never
        // see a null mHandler.
        mCameraThread.awaitStart();
    }

    public void
    open()
    {
        mCameraShouldBeOpen = true;
        // Whichever of open and setActivity is called second is the one that actually starts the
        // camera, because both must have happened first.
        tryCameraOpen();
    }

    //
    // Activity
    //
    public void
    setActivity( Activity activity )
    {
        mActivity = activity;

        // Each new activity gets one fresh chance to show the permission request.
        mTriedPermissionThisActivity = false;
        tryCameraOpen();
    }

    //
    // tryCameraOpen
    //
    public void
    tryCameraOpen()
    {
        if ( !mCameraShouldBeOpen )
            return;

        if ( mActivity == null )
            return;

        // Permission is checked on the caller's thread before anything is posted, so no open
        // reaches the camera thread without CAMERA granted.
        if ( ContextCompat.checkSelfPermission( mContext, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( !mTriedPermissionThisActivity )
            {
                String packageName = mContext.getPackageName();
                Resources res = mContext.getResources();
                // The title and description strings are looked up by name at runtime instead of
                // through a generated resource id.
                int permissionTitleId = res.getIdentifier( "erCameraPermissionRequired", "string", packageName );
                int permissionDescId = res.getIdentifier( "erCameraPermissionDetail", "string", packageName );
                mTriedPermissionThisActivity = true;

                Intent intent = new Intent( mActivity, PermissionsActivity.class );
                intent.putExtra( PermissionsActivity.EXTRA_TITLE, res.getString( permissionTitleId ) );
                intent.putExtra( PermissionsActivity.EXTRA_DESCRIPTION, res.getString( permissionDescId ) );
                intent.putExtra( PermissionsActivity.EXTRA_PERMISSION, Manifest.permission.CAMERA );

                mActivity.startActivity( intent );
            }
            else
            {
                // Permission is still missing after the request was already shown for this
                // activity, so the activity is finished.
                mActivity.finish();
            }
            return;
        }
        
        mCameraThread.postHighPriority( new Runnable() {
            @Override
            public void
            run()
            {
                // These three guards make repeated opens idempotent: an existing session, an open
                // device or an open already in flight all skip the work.
                if ( mSession != null )
                    return;

                if ( mCameraDevice != null )
                    return;

                if ( mRunnableCameraOpen )
                    return;

                try {
                    if ( mCameraManager == null )
                        mCameraManager = (CameraManager) mContext.getSystemService( Context.CAMERA_SERVICE );

                    CameraInfo info = getCameraFacing(mUseFrontCamera ?
                            CameraCharacteristics.LENS_FACING_FRONT
                            : CameraCharacteristics.LENS_FACING_BACK );

                    if ( info == null )
                    {
                        Log.e( "ASG", "Unable to find suitable camera" );
                        return;
                    }

                    int degrees = 0;
                    switch ( mActivity.getWindowManager().getDefaultDisplay().getRotation() )
                    {
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                    }
                    int screenRotation = 0;
                    // The display angle is shifted by 90 degrees before it is compared with the
                    // sensor. Example: ROTATION_90 gives degrees 90 and screenRotation 180.
                    screenRotation = ( degrees + 90 ) % 360;

                    int cameraRotation = info.info.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    if ( mUseFrontCamera )
                        cameraRotation = ( 360 - cameraRotation ) % 360;

                    mMirrorFrames = mUseFrontCamera;

                    // Example: a back sensor at 90 with screenRotation 180 gives (90-180+360)%360
                    // = 270. Adding 360 keeps the result non-negative before the modulo.
                    mCameraRotation = (cameraRotation - screenRotation + 360) % 360;

                    // A null handler makes the device callbacks run on the current Looper, which
                    // is this camera thread, so they share fields with the posted runnables
                    // without locking. The current close count is captured so that stale opens can
                    // be detected.
                    mCameraManager.openCamera( info.id, new DeviceStateCallback( mRunnableCloseCount ), null );
                    // Set only after openCamera returns. If it throws, the flag stays false and a
                    // later open may try again.
                    mRunnableCameraOpen = true;
                } catch( Exception e ) {
                    Log.e( "ASG", "Unable to open camera" );
                }
            }
        } );
    }

    public void
    close()
    {
        mCameraShouldBeOpen = false;

        mCameraThread.postHighPriority( new Runnable() {
            @Override
            public void
            run()
            {
                // Bumping the count invalidates every device or session callback still in flight
                // from earlier opens.
                mRunnableCloseCount++;
                mRunnableCameraOpen = false;
                if ( mSession != null )
                {
                    try {
                        // Exceptions from abortCaptures are only logged, so the session and device
                        // are still closed afterwards.
                        mSession.abortCaptures();
                    } catch( CameraAccessException e ) {
                        Log.w( "ASG", "CameraAccessException on mSession.abortCaptures()" );
                    } catch( IllegalStateException e ) {
                        Log.w( "ASG", "IllegalStateException on mSession.abortCaptures()" );
                        Log.w( "ASG", "Message: "+e.getMessage() );
                    }
                    mSession.close();
                    mSession = null;
                }
                if ( mCameraDevice != null )
                {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
                if ( mImageReader != null )
                {
                    // Dropping the reference makes ImageCallback ignore frames still arriving from
                    // the old reader, because it compares the reader against this field.
                    mImageReader = null;
                }
            }
        } );
    }

    private void
    useFrontCamera( boolean value )
    {
        if ( mUseFrontCamera == value )
            return;

        mUseFrontCamera = value;

        if ( mCameraShouldBeOpen )
        {
            // close and open post their runnables in order, so the close runs before the open's
            // guards check mSession and mCameraDevice.
            close();
            open();
        }
    }

    //
    // Torch
    //
    private boolean
    hasTorch()
    {
        if ( mCameraManager == null )
            mCameraManager = (CameraManager) mContext.getSystemService( Context.CAMERA_SERVICE );

        try {
            // Reports FLASH_INFO_AVAILABLE for the first back-facing camera found. It returns
            // false if there is no back camera or if access fails.
            for ( String id : mCameraManager.getCameraIdList() )
            {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics( id );
                if ( characteristics.get( CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK )
                {
                    return characteristics.get( CameraCharacteristics.FLASH_INFO_AVAILABLE );
                }
            }
        } catch( CameraAccessException e ) {
        }
        return false;
    }

    private void
    useTorch( boolean value )
    {
        // Set before posting, so the updateSession run on the camera thread reads the new value.
        mTorchActive = value;

        mCameraThread.postHighPriority( new Runnable() {
            @Override
            public void
            run()
            {
                updateSession();
            }
        } );
    }

    public void
    updateSession()
    {
        // Does nothing until SessionStateCallback has stored a configured session.
        if ( mSession == null )
            return;

        if ( mEnabled )
        {
            try {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, mTorchActive
                        ? CaptureRequest.FLASH_MODE_TORCH
                        : CaptureRequest.FLASH_MODE_OFF);

                // The new repeating request replaces the previous one, so the torch state takes
                // effect on the running stream.
                mSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
            } catch ( Exception e ) {
                Log.e( "ASG","Unable to start camera stream" );
                // After a failure the session reference is dropped, so later updates skip it.
                mSession = null;
            }
        }
    }


    boolean
    hasFrontCamera()
    {
        return getCameraFacing( CameraCharacteristics.LENS_FACING_FRONT ) != null;
    }

    //
    // getCameraFacing
    //
    private class CameraInfo {
        String id;
        CameraCharacteristics info;
    }

    private CameraInfo
    getCameraFacing( int facing )
    {
        if ( mCameraManager == null )
            mCameraManager = (CameraManager)mContext.getSystemService( Context.CAMERA_SERVICE );

        try {
            // Returns the first camera with the requested facing whose stream map lists
            // YUV_420_888 output sizes. It returns null if none qualifies or if
            // CameraAccessException is thrown.
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == facing) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if ( map.getOutputSizes( ImageFormat.YUV_420_888 ) != null )
                    {
                        CameraInfo info = new CameraInfo();
                        info.id = id;
                        info.info = characteristics;
                        return info;
                    }
                }
            }
        } catch( CameraAccessException e ) {
        }
        return null;
    }


    //
    // DeviceStateCallback
    //
    class DeviceStateCallback extends CameraDevice.StateCallback
    {
        /**
         * Holds the close count at the moment openCamera was called.
         */
        int     mExpectedCloseCount = 0;

        public DeviceStateCallback( int closeCount )
        {
            mExpectedCloseCount = closeCount;
        }

        @Override
        public void
        onOpened( @NonNull CameraDevice camera )
        {
            try {
                // Example: the open was posted with a count of 3, then a close ran and raised it
                // to 4. Since 4 is not 3, the newly opened camera is closed right away.
                if (mRunnableCloseCount != mExpectedCloseCount)
                {
                    Log.i( "ASG", String.format( "Camera2 - device onOpened callback, but no longer needed; closeCount %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount) );
                    camera.close();
                    return;
                }

                mCameraDevice = camera;

                // 640x480 YUV frames, with at most 2 images held at once.
                mImageReader = ImageReader.newInstance( 640, 480, ImageFormat.YUV_420_888, 2 );
                // The null handler delivers frames on this callback's Looper, which is the camera
                // thread.
                mImageReader.setOnImageAvailableListener( new ImageCallback(), null );

                mRequestBuilder = mCameraDevice.createCaptureRequest( CameraDevice.TEMPLATE_PREVIEW );
                List<Surface> outputs = new ArrayList<Surface>();
                outputs.add(mImageReader.getSurface() );

                mRequestBuilder.addTarget( outputs.get( 0 ) );
                // The session callback receives the same captured count, so a close that runs
                // while the session is being configured also invalidates it.
                mCameraDevice.createCaptureSession( outputs, new SessionStateCallback( mExpectedCloseCount ), null );
            } catch ( Exception e ) {
                Log.e( "ASG", "Unable to create camera session" );
                Log.e( "ASG", e.getMessage() );
                mCameraDevice = null;
            }
        }

        @Override
        public void onDisconnected( @NonNull CameraDevice camera )
        {
        }

        @Override
        public void onError( @NonNull CameraDevice camera, int error )
        {
        }
    }

    //
    // SessionStateCallback
    //
    class SessionStateCallback extends CameraCaptureSession.StateCallback
    {
        int         mExpectedCloseCount = 0;

        public
        SessionStateCallback( int closeCount )
        {
            mExpectedCloseCount = closeCount;
        }

        @Override
        public void
        onConfigured( @NonNull CameraCaptureSession session )
        {
            // A session that configures after a close has run is ignored and never stored.
            if ( mRunnableCloseCount != mExpectedCloseCount )
            {
                Log.i( "ASG", String.format( "Camera2 - session onConfigured callback, but no longer needed. closeCount: %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount ) );
                return;
            }

            mSession = session;
            updateSession();
        }

        @Override
        public void onConfigureFailed( @NonNull CameraCaptureSession session )
        {
            mSession = null;
        }
    }

    //
    // CameraThread
    //
    class CameraThread extends Thread
    {
        private Runnable          mOnStarted = null;
        private Handler           mHandler = null;
        private CountDownLatch    mStartedLatch = null;
        /**
         * Counts jobs that have been posted but have not finished running. ImageCallback reads it
         * to drop frames while such work is queued.
         */
        final AtomicInteger       mHighPriorityPendingCount = new AtomicInteger();

        public CameraThread( Runnable onStarted )
        {
            mOnStarted = onStarted;
            mStartedLatch = new CountDownLatch(1);
        }

        public void
        awaitStart()
        {
            while (true)
            {
                try {
                    mStartedLatch.await();
                    break;
                } catch( InterruptedException e ) {
                    Log.w( "ASG", "InterruptedException in awaitStart, waiting again" );
                }
            }
        }

        public boolean
        postHighPriority( Runnable innerRunnable )
        {
            // The count is raised before posting, so a frame that arrives between posting and
            // running already sees the job as pending.
            mHighPriorityPendingCount.incrementAndGet();
            final boolean posted = mHandler.post( new Runnable()
            {
                @Override public void
                run()
                {
                    innerRunnable.run();
                    mHighPriorityPendingCount.decrementAndGet();
                }
            } );
            // If the post fails, for example because the Looper has quit, the increment is undone,
            // since the wrapper will never run.
            if ( !posted )
                mHighPriorityPendingCount.decrementAndGet();

            return posted;
        }

        public int
        highPriorityPendingCount()
        {
            return mHighPriorityPendingCount.get();
        }

        public void
        run()
        {
            // The Looper must be prepared before the Handler is created, so the Handler binds to
            // this thread.
            Looper.prepare();
            mHandler = new Handler();
            if ( mOnStarted != null )
                mOnStarted.run();

            // Released only after mHandler has been assigned, which is what awaitStart relies on.
            mStartedLatch.countDown();
            // Blocks here and processes posted runnables for the lifetime of the thread.
            Looper.loop();
        }
    }

    //
    // ImageCallback
    //
    class ImageCallback implements ImageReader.OnImageAvailableListener
    {
        public
        ImageCallback()
        {
        }

        public void
        onImageAvailable( ImageReader reader )
        {
            // Prevent the queue of background images growing infinitely
            // So abandon extra background images if there's a pending high
            // priority job that has grown stale.
            if ( mCameraThread.highPriorityPendingCount() > 0 )
                return;

            // Frames from a reader that has since been replaced or dropped by close are ignored.
            if ( reader != mImageReader )
                return;

            // acquireLatestImage skips older queued frames and returns only the newest one.
            Image image = reader.acquireLatestImage();

            if ( image == null )
                return;

            Image.Plane[] planes = image.getPlanes();
            if ( planes == null )
                return;

            // Only three-plane YUV images are processed.
            if ( planes.length != 3 )
                return;

            ByteBuffer buffer0 = planes[0].getBuffer();
            int buffer0_rowStride = planes[0].getRowStride();

            ByteBuffer buffer1 = planes[1].getBuffer();
            int buffer1_rowStride = planes[1].getRowStride();
            int buffer1_pixelStride = planes[1].getPixelStride();

            ByteBuffer buffer2 = planes[2].getBuffer();
            int buffer2_rowStride = planes[2].getRowStride();

            // The mirror flag and rotation are read at delivery time, so they reflect the most
            // recent open.
            processData( buffer0, buffer0_rowStride, buffer1, buffer1_rowStride, buffer1_pixelStride, buffer2, buffer2_rowStride, mMirrorFrames, mCameraRotation );

            // Closing the image frees one of the reader's two slots for the next frame.
            image.close();
        }
    }

    private native void
    processData( ByteBuffer planaBuffer, int planaRowStride, ByteBuffer planbBuffer, int planbRowStride, int planbPixelStride, ByteBuffer plancBuffer, int plancRowStride, boolean mirrorFrames, int cameraRotation );
}
