/*
 * Runs the android.hardware.Camera preview in an Activity's SurfaceView and hands each frame to
 * native code with the camera facing and a computed rotation. Surface callbacks drive the
 * lifecycle: surfaceCreated opens the camera, surfaceChanged configures and starts the preview,
 * surfaceDestroyed releases it. useFrontCamera and enable rebuild the session on the UI thread
 * through updateSession. Two preallocated buffers are cycled for frames, and focus is kept by a
 * continuous mode or by repeating autoFocus every 1500 ms. Failures show a dialog that emails
 * support or finishes the Activity.
 */
package com.talnelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

public class FroyoCamera implements SurfaceHolder.Callback, PreviewCallback, AutoFocusCallback { 
	private static final int BUFFER_NUM = 2;
    /**
     * Frame buffers, reallocated in startPreview at 1.5 bytes per preview pixel.
     */
    byte[][] mBuffer;
    private Camera mCamera = null;
    
    private Parameters mParameters = null;
    private Activity mActivity = null;
    SurfaceView mCameraPreview;
    boolean mSurfaceCreated = false;
    /**
     * Holds a CameraInfo facing constant, which open() also passes to Camera.open as the camera
     * index.
     */
    int mCurrentCamera = 0;
    /**
     * Angle computed in open() and passed with every frame to processData; stays 0 before
     * Gingerbread.
     */
    int mCurrentCameraRotation = 0;
    int mMeteringAreas = 0;
    boolean mCanFocus = false;
    boolean mIsFocussing = false;
    boolean mCanPictureFocus = false;
    boolean mCanVideoFocus = false;
    /**
     * While true, each autoFocus completion schedules another; close() clears it so a pending
     * retry does nothing.
     */
    boolean mIntensiveFocus = false;
    boolean mFlashSupported = false;
    boolean mFlashOn = false;
    /**
     * Decides whether updateSession reopens the camera after closing it.
     */
    boolean mEnabled = true;
    
    /**
     * Only registers for surface callbacks; the camera itself opens when surfaceCreated fires.
     */
    public FroyoCamera (Activity activity, SurfaceView cameraPreview) {
    	mActivity  = activity;
    	mCameraPreview = cameraPreview;
        
        mCameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mCameraPreview.getHolder().addCallback(this);
    }
    
    public boolean supportsFrontCamera() {
        // The level is checked first because Camera.getNumberOfCameras exists only from
        // Gingerbread on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() > 1;
    }
    
    // Close the camera and reopen, if applicable
    public void updateSession() {
		// Always releases first, so a camera switch or disable takes effect even with a camera
		// already open.
		close();

		if (mEnabled) {
			open();
		}
	}
    
    public void useFrontCamera(final boolean useFront) {
    	// Posted to the UI thread, where the surface callbacks also run, so switching does not
    	// interleave with them.
    	mActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	if (!supportsFrontCamera()) {
		    		return;
		    	} else {
		    		int newCamera = useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		    		if (mCurrentCamera != newCamera) {
		    			mCurrentCamera = newCamera;
		    			updateSession();
		    		}
		    	}
			}
    	});
    }
    
    public void enable(final boolean enabled) {
    	// mEnabled changes at once on the caller's thread, but the session is rebuilt later on the
    	// UI thread; repeating the current value does nothing.
    	if (mEnabled != enabled) {
    		mEnabled = enabled;
    		
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					updateSession();
				}
			});
    	}
    }
    
    public boolean isFrontCamera() {
        return mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
    
    // Open the camera and preview
    void open() {
    	try {
    		// Opening needs a live surface for setPreviewDisplay; with no surface or a camera
    		// already open, only the visibility change below happens.
    		if (mSurfaceCreated && mCamera == null) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		    		mCamera = Camera.open(mCurrentCamera);
			    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			        Camera.getCameraInfo(mCurrentCamera, cameraInfo);
                    int screenRotationRaw = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                    int screenRotation;

                    switch (screenRotationRaw) {
                        case Surface.ROTATION_90:
                            screenRotation = 90;
                            break;

                        case Surface.ROTATION_180:
                            screenRotation = 180;
                            break;

                        case Surface.ROTATION_270:
                            screenRotation = 270;
                            break;

                        case Surface.ROTATION_0:
                        default:
                            screenRotation = 0;
                            break;

                    }
                    // Example: screen at 0 gives rotation 90; a back sensor at 90 gives
                    // (90-90+360)%360 = 0, and a front sensor at 270 mirrors to 90 and also gives
                    // 0. Screen at 90 with that back sensor gives (90-180+360)%360 = 270, which is
                    // logged as unexpected.
                    int rotation = (screenRotation + 90) % 360;

                    int cameraOrientation = cameraInfo.orientation;
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraOrientation = (360 - cameraInfo.orientation) % 360;
                    }
                    mCurrentCameraRotation = (cameraOrientation - rotation + 360) % 360;
                    Log.i("ASG", "Screen rotation: " + rotation + ", Camera orientation raw: " + cameraInfo.orientation +
                            ", Camera orientation with mirror: " + cameraOrientation + ", Computed rotation: " + mCurrentCameraRotation);
                    if (mCurrentCameraRotation != 0 && mCurrentCameraRotation != 180) {
                        // Only 0 or 180 degrees are expected; anything else is just logged.
                        Log.e("ASG", "Unexpected camera rotation of " + mCurrentCameraRotation + ", should be 0 or 180");
                    }
    			} else {
    				// The default camera opens and mCurrentCameraRotation is left unchanged.
    				mCamera = Camera.open();
    			}
	    		
	    		try {
					// An IOException is only printed; the method carries on without a preview
					// display.
					mCamera.setPreviewDisplay(mCameraPreview.getHolder());
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
    		
    		mCameraPreview.setVisibility(View.VISIBLE);
    	} catch(final Exception e) {
	      	 // Both buttons finish the Activity; Email Support first sends the device details and
	      	 // error message to the support address.
	      	 AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
	    	 dialog.setTitle("Unable to Open Camera");
	    	 dialog.setMessage("It looks like we can't access the camera :-( Please check that this app has camera permission, then restart your device. If you still see this message it would be great if you could email support and tell us the make and model of your device.");
	    	 dialog.setPositiveButton("Email Support", new DialogInterface.OnClickListener()
	    	 {
	    		public void onClick(DialogInterface arg0, int arg1)
	    		{	    			         
	    			/* Create the Intent */
	    			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

	    			/* Fill it with Data */
	    			emailIntent.setType("text/html");
	    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
	    			
	    			String body ="My device is: "+android.os.Build.VERSION.RELEASE+"; "+android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+"\n\n";
	    			
	    			String exceptionString = e.getLocalizedMessage();
	    			if (exceptionString != null) {
		    			body += "The error was:\n"+exceptionString;
	    			}
	    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Unsupported Camera");

	    			/* Send it off */
	    			mActivity.startActivity(emailIntent);
	    			mActivity.finish();
	    		}
	    	 });
	    	 dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    	 {
	    		public void onClick(DialogInterface arg0, int arg1)
	    		{
	    			mActivity.finish();
	    		}
	    	 });
	    	 dialog.show();		
    	}
    }
    
    // Open the native session, then the camera
    void openIfNecessary() {
    	// The native session is opened before the camera, so it exists before any frame can reach
    	// processData.
    	nativeOpen();
    	
		updateSession();
    }

    // Close both the native session and the camera
    void closeAll() {
    	// Reverse of openIfNecessary: the native side closes before the camera is released.
    	nativeClose();
    	
    	close();
    }
    
    // Close the camera
    void close() {
    	// Cleared first so an autoFocus retry already posted to the main looper skips calling into
    	// a released camera.
    	mIntensiveFocus = false;
		if(mCamera != null) {
	    	mCamera.stopPreview();
	    	mCamera.release();
	    	mCamera = null;
		}

    	mIsFocussing = false;
    	// Null again makes setTorchActive return early until startPreview reads fresh parameters.
    	mParameters = null;
    	mCameraPreview.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    	// Frames from a replaced camera are skipped, but the buffer always goes back to the camera
    	// that sent it so its queue does not run empty.
    	if (camera == mCamera) {
            processData(data, mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT, mCurrentCameraRotation);
    	}
        camera.addCallbackBuffer(data);
    }

	public void doFocusIntensive(boolean focus) {
		if (mCamera == null) {
			return;
		}
		
		// Focus on prefers continuous-picture mode, else starts the autoFocus loop if auto mode
		// exists; focus off switches to continuous-video mode if supported, otherwise just stops
		// the loop.
		if (focus) {
			if (mCanPictureFocus) {
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(mParameters);
			} else if (mCanFocus) {
				mIntensiveFocus = true;
				
				// Keeps a second autoFocus from starting while one is running.
				if (!mIsFocussing) {
					mIsFocussing = true;
					mCamera.autoFocus(this);
				}
			}
		} else {
			if (mCanVideoFocus) {
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mCamera.setParameters(mParameters);
			} else {
				mIntensiveFocus = false;
			}
		}
	}
	
	public void setCameraPointOfInterest(final float cameraX, final float cameraY) {

	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The result is ignored; the loop only retries 1500 ms later on the main thread.
		mIsFocussing = false;
		if(mIntensiveFocus) {
		   new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
		       @Override
		       public void run() {
		           // Checked again after the delay because close() or doFocusIntensive(false) may
		           // have cleared it.
		           if(mIntensiveFocus) {
		        	   mIsFocussing = true;
		        	   mCamera.autoFocus(FroyoCamera.this);
		           }
		       }
		   }, 1500);
		}
	}
	
	public boolean supportsTorch() {
		return mFlashSupported;
	}

	public void setTorchActive(boolean active) {
		if(mCamera == null)
		{
			return;
		}
		
		if(!mFlashSupported)
		{
			return;
		}
		
		// Null until startPreview succeeds, and again after close().
		if(mParameters == null)
		{
			return;
		}
		
		if(active)
		{
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		}
		else
		{
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		
		mCamera.setParameters(mParameters);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		startPreview();
	}

    private void startPreview() {
        try {
            // Runs on every surfaceChanged, so parameters are re-read and buffers reallocated each
            // time.
            mParameters = mCamera.getParameters();
    
            List<Size> previewSizes = mParameters.getSupportedPreviewSizes();
    
            // True selects 640x480: on Ice Cream Sandwich and later when that size is listed, or
            // on any level when 320x240 is not; otherwise 320x240. Size.equals compares width and
            // height, so contains works on new Size objects.
            boolean used = false;
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            if(previewSizes.contains(mCamera.new Size(640,480))) {
	            	used=true;
	      	  	}
    			mMeteringAreas=mParameters.getMaxNumMeteringAreas();
            }
            if(!previewSizes.contains(mCamera.new Size(320,240))) {
            	used=true;
            }
    
            if(used) {
            	mParameters.setPreviewSize(640, 480);
            	setCameraDimensions(640, 480);
            	
                // 640*480*3/2 = 460800 bytes per buffer; the 320x240 branch gives 115200.
                mBuffer=new byte[BUFFER_NUM][640*480*3/2];
            } else {
                mParameters.setPreviewSize(320, 240);
            	setCameraDimensions(320, 240);
                
                mBuffer=new byte[BUFFER_NUM][320*240*3/2];
            }
            
            List<String> sceneModes = mParameters.getSupportedSceneModes();
            boolean cancelExposure=true;
            if(sceneModes!=null) {
	            // Keeps whichever of action and sports mode comes last in the list; if neither is
	            // listed the scene mode is left alone.
	            String best="";
	            for(int i=0;i<sceneModes.size();i++) {	            	
              	  	if(sceneModes.get(i).equals(Camera.Parameters.SCENE_MODE_ACTION)) {
              	  		best=Camera.Parameters.SCENE_MODE_ACTION;
              	  	} else if(sceneModes.get(i).equals(Camera.Parameters.SCENE_MODE_SPORTS)) {
              	  		best=Camera.Parameters.SCENE_MODE_SPORTS;
              	  	}
	            }
	            if(best.length()>0) {
	            	cancelExposure=false;
	            	mParameters.setSceneMode(best);
	            }
            }
            if(cancelExposure) {
	    		 mParameters.getMaxExposureCompensation();
	    		 mParameters.getMinExposureCompensation();
            }
    
            List<String> flashModes = mParameters.getSupportedFlashModes();
    		 if(flashModes!=null) {
    			 if(flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
    				 mFlashSupported=true;
    			 }
    			 if(flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
    				 // Flash starts off whenever the device lists that mode.
    				 mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    			 }
    		 }

    		// The recording hint is set for one device model only, matched by exact name.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.MODEL.compareTo("Nexus 4") == 0) {
				mParameters.setRecordingHint(true);
			}
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    			List<int []> ranges = mParameters.getSupportedPreviewFpsRange();
    			// Takes the last supported range, which the platform orders from lowest to
    			// highest, asking for the fastest rate offered.
    			int floor = ranges.get(ranges.size() - 1)[0];
				int ceiling = ranges.get(ranges.size() - 1)[1];
				mParameters.setPreviewFpsRange(floor, ceiling);
    		}
    			
            mCamera.setParameters(mParameters);
    
            // Buffers are queued before startPreview; with setPreviewCallbackWithBuffer, frames
            // arriving with no queued buffer are dropped.
            for(int i=0;i<mBuffer.length;i++) {
            	mCamera.addCallbackBuffer(mBuffer[i]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
    
            // Focus abilities are recomputed for each new parameter set, then
            // doFocusIntensive(true) starts focusing with the best mode found.
            List<String> focusModes = mParameters.getSupportedFocusModes();
    		 mCanFocus=false;
    		 mCanPictureFocus=false;
    		 mCanVideoFocus=false;
    		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    		 if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	    			 mCanPictureFocus=true;
	    		 }
	    		 if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	    			 mCanVideoFocus=true;
	    		 }
    		 }
    		 if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
    			 mCanFocus=true;
    		 }
            mIsFocussing = false;
            doFocusIntensive(true);
        } catch(final Exception e) {
	      	 // Same dialog as in open(), with its own title and message.
	      	 AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
	    	 dialog.setTitle("Unsupported Camera");
	    	 dialog.setMessage("It looks like we can't access the camera :-( It would be great if you could email support and tell us the make and model of your device.");
	    	 dialog.setPositiveButton("Email Support", new DialogInterface.OnClickListener()
	    	 {
	    		public void onClick(DialogInterface arg0, int arg1)
	    		{	    			         
	    			/* Create the Intent */
	    			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

	    			/* Fill it with Data */
	    			emailIntent.setType("text/html");
	    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
	    			
	    			String body ="My device is: "+android.os.Build.VERSION.RELEASE+"; "+android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+"\n\n";
	    			
	    			String exceptionString = e.getLocalizedMessage();
	    			if (exceptionString != null) {
		    			body += "The error was:\n"+exceptionString;
	    			}
	    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Unsupported Camera");

	    			/* Send it off */
	    			mActivity.startActivity(emailIntent);
	    			mActivity.finish();
	    		}
	    	 });
	    	 dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    	 {
	    		public void onClick(DialogInterface arg0, int arg1)
	    		{
	    			mActivity.finish();
	    		}
	    	 });
	    	 dialog.show();		
        }
    }
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Start the camera
		mSurfaceCreated = true;
		// open() acts now that mSurfaceCreated is true.
		open();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
	    // The flag is cleared first so a later updateSession cannot reopen onto a destroyed
	    // surface.
	    close();
	}
	
	private native void nativeOpen();
	private native void processData(byte[] data, boolean isFrontCamera, int cameraRotation);
	private native void nativeClose();
    private native void setCameraDimensions(int width, int height);
}
