/*
 * Records the app's OpenGL rendering into an MP4 file, plus microphone audio when allowed, and
 * reports each state to a native object. The constructor sizes the video, names the output file
 * and picks an EGL config compatible with the current context. It then either starts at once or
 * waits in PREPARING for an audio permission request, which checkIfPrepared resolves later. While
 * RECORDING, each frame is drawn between startFrameRender and endFrameRender, which point the
 * current EGL context at the encoder's input surface and back. stopRecording finalises the file,
 * and save or share hand it to the sharing manager.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.encoder.MediaAudioEncoder;
import com.talnelix.encoder.MediaEncoder;
import com.talnelix.encoder.MediaMuxerWrapper;
import com.talnelix.encoder.MediaVideoEncoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class VideoRecordSession implements MediaEncoder.MediaEncoderListener {
    /**
     * This attribute asks for an EGL config whose surfaces can feed a video encoder, and both
     * branches of getConfig request it.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PREPARING = 1;
    public static final int STATUS_RECORDING = 2;
    public static final int STATUS_STOPPED = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_ERROR = 5;

    public static final int FLAG_RECORDABLE = 0x01;

    private MediaMuxerWrapper mMuxer = null;
    private MediaVideoEncoder mVideoEncoder = null;
    private MediaAudioEncoder mAudioEncoder = null;

    private EGLSurface mEGLSurface = null;
    private EGLDisplay mEGLDisplay = null;
    private EGLConfig mEGLConfig = null;

    private EGLSurface mEGLMainSurface = null;

    private int mState = STATUS_IDLE;
    private long mNativePtr = 0;
    private File mOutputFile = null;

    private SceneGraph mSceneGraph = null;

    private String mFilename = "";
    private int mWidth = 2;
    private int mHeight = 2;

    private boolean mCaptureAudio = true;

    public VideoRecordSession(long nativePtr, SceneGraph sceneGraph, int width, int height, boolean captureAudio) {
        super();

        mNativePtr = nativePtr;
        mSceneGraph = sceneGraph;

        // Setup width and height based on aspect ratio
        mWidth = 720;
        mHeight = 720;
        // The shorter side is fixed at 720 and the longer side is scaled to keep the aspect ratio,
        // then rounded down to a multiple of 16. For example, 1080 x 2340 gives 2340 * 720 / 1080
        // = 1560, then 1560 / 16 * 16 = 1552, so the video is 720 x 1552. A square input takes the
        // else branch and stays 720 x 720.
        if (width > height) {
            mHeight = 720;
            mWidth = ((int) (((double) width) * 720.0 / ((float) height))) / 16 * 16;
        } else {
            mWidth = 720;
            mHeight = ((int) (((double) height) * 720.0 / ((float) width))) / 16 * 16;
        }

        mCaptureAudio = captureAudio;

        Log.e("ASG", "Going for record " + Integer.toString(mWidth) + " x " + Integer.toString(mHeight));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-hhmmss-SSS");

        Activity activity = mSceneGraph.getActivity();

        File rootDirectory = activity.getFilesDir();
        // Returning here leaves mState IDLE and mOutputFile null, so start() is never reached and
        // cleanUp() has no file to delete.
        if (rootDirectory == null)
            return;

        int applicationNameId = activity.getApplicationInfo().labelRes;

        // labelRes is 0 when the label is a plain string, and nonLocalizedLabel is used in that
        // case. Non-word characters are then stripped, so "My App!" becomes "MyApp".
        String applicationName = (applicationNameId == 0) ? activity.getApplicationInfo().nonLocalizedLabel.toString() : activity.getString(applicationNameId);
        applicationName = applicationName.replaceAll("\\W+", "");

        File newFolder = new File(rootDirectory, "er_snapshots");

        newFolder.mkdirs();

        // The result looks like filesDir/er_snapshots/MyApp-Recording-<timestamp>.mp4, and the
        // timestamp includes milliseconds.
        mFilename = newFolder.getAbsoluteFile() + "/" + applicationName + "-Recording-" + dateFormat.format(new Date()) + ".mp4";

        setFilename(mNativePtr, mFilename);

        // The display and config come from whichever EGL context is current on the calling thread,
        // so the session has to be built on the rendering thread.
        mEGLDisplay = EGL14.eglGetCurrentDisplay();
        mEGLConfig = getConfig();
		
		if(mEGLConfig == null)
		{
			updateStatus(STATUS_ERROR);
			return;
		}

        mOutputFile = new File(mFilename);

        updateStatus(STATUS_PREPARING);

        // Without the permission, the session stays PREPARING until checkIfPrepared sees the
        // request complete.
        if(mCaptureAudio && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mSceneGraph.requestAudioPermission();
        } else {
            start();
        }
    }

    public void start() {
        // Permission is checked again here because the request may have been denied. In that case
        // no audio encoder is created and only video is recorded.
        boolean shouldRecordAudio = mCaptureAudio && ContextCompat.checkSelfPermission(mSceneGraph.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        try
        {
            mMuxer = new MediaMuxerWrapper(mFilename);
            mVideoEncoder = new MediaVideoEncoder(mMuxer, this, mWidth, mHeight);
            if (shouldRecordAudio)
                mAudioEncoder = new MediaAudioEncoder(mMuxer, this);
            mMuxer.prepare();
            mMuxer.startRecording();

            int[] surfaceAttribs = { EGL14.EGL_NONE };

            // The window surface wraps the video encoder's input surface, so frames swapped onto
            // it go to the encoder. The attribute list holds only its terminator.
            mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, mVideoEncoder.getSurface(), surfaceAttribs, 0);
            checkEglError("eglCreateWindowSurface");
            // checkEglError may already have set ERROR; this check also catches a failed surface
            // creation that did not raise an EGL error.
            if (mEGLSurface == null || EGL14.EGL_NO_SURFACE.equals(mEGLSurface) || mState == STATUS_ERROR) {
                updateStatus(STATUS_ERROR);
                return;
            }
        }
        catch (Exception e)
        {
            updateStatus(STATUS_ERROR);
            Log.e("ASG", "Unable to start video encoder: " + e.toString());
            return;
        }

        updateStatus(STATUS_RECORDING);
    }

    public void checkIfPrepared() {
        if(mState != STATUS_PREPARING)
            return;

        // Nothing happens until the scene graph reports the permission request complete, so this
        // can be called repeatedly.
        if(mSceneGraph.audoPermissionRequestComplete()) {
            start();
        }
    }

    public void startFrameRender()
    {
        // The per-frame calls do nothing outside RECORDING. A failure in either encoder moves the
        // session to ERROR, which stops further capture.
        if(mState != STATUS_RECORDING)
            return;

        if (mVideoEncoder != null && mVideoEncoder.isError()) {
            updateStatus(STATUS_ERROR);
            return;
        }

        if (mAudioEncoder != null && mAudioEncoder.isError()) {
            updateStatus(STATUS_ERROR);
            return;
        }

        mVideoEncoder.frameAvailableSoon();

        // The surface is saved so endFrameRender can switch back. The context itself is kept and
        // only the draw and read surfaces change, so the caller's GL state carries over to the
        // encoder surface.
        mEGLMainSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);

        EGLContext oldContext = EGL14.eglGetCurrentContext();

        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, oldContext)) {
            checkEglError("EGLMAKECURRENT");
            updateStatus(STATUS_ERROR);
            return;
        }
        else
            GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    public void endFrameRender()
    {
        if(mState != STATUS_RECORDING)
            return;

        // Swapping submits the drawn frame to the encoder before the main surface is made current
        // again.
        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);

        EGLContext oldContext = EGL14.eglGetCurrentContext();

        if(!EGL14.eglMakeCurrent(mEGLDisplay, mEGLMainSurface, mEGLMainSurface, oldContext))
        {
            updateStatus(STATUS_ERROR);
            return;
        }
    }

    public void stopRecording() {
        if(mState != STATUS_RECORDING)
            return;

        mMuxer.stopRecording();

        updateStatus(STATUS_FINISHED);

        cleanUpSurface();
    }

    private EGLConfig getConfig() {
        // First asks for the current context's own config by its id. It then requests a config
        // with that config's color, depth and stencil sizes, plus ES 2 rendering and the
        // recordable flag, so the encoder surface can be made current with the existing context.
        EGLContext context = EGL14.eglGetCurrentContext();

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        int[] contextValue = new int[1];
        EGL14.eglQueryContext(mEGLDisplay, context, EGL14.EGL_CONFIG_ID, contextValue, 0);

        int[] attributes = new int[] { EGL14.EGL_CONFIG_ID, contextValue[0], EGL14.EGL_NONE, 0 };

        boolean success = EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, 1, numConfigs, 0);

        // When the context's config cannot be found, fixed sizes are requested instead: 8 bits per
        // channel, 24-bit depth and 8-bit stencil.
        if(!success || numConfigs[0] == 0) {
            Log.e("ASG", "GUESSING VALID EGL CONFIG FOR SURFACE");

            // Fall back on a basic EGL config
            attributes = new int[] {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 24,
                    EGL14.EGL_STENCIL_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
        } else {
            Log.e("ASG", "CONVERTING NEW CONFIG");
            int[] red = new int[1];
            EGL14.eglGetConfigAttrib(mEGLDisplay, configs[0], EGL14.EGL_RED_SIZE, red, 0);

            int[] green = new int[1];
            EGL14.eglGetConfigAttrib(mEGLDisplay, configs[0], EGL14.EGL_GREEN_SIZE, green, 0);

            int[] blue = new int[1];
            EGL14.eglGetConfigAttrib(mEGLDisplay, configs[0], EGL14.EGL_BLUE_SIZE, blue, 0);

            int[] alpha = new int[1];
            EGL14.eglGetConfigAttrib(mEGLDisplay, configs[0], EGL14.EGL_ALPHA_SIZE, alpha, 0);

            int[] depth = new int[1];
            EGL14.eglGetConfigAttrib(mEGLDisplay, configs[0], EGL14.EGL_DEPTH_SIZE, depth, 0);

            int[] stencil = new int[1];
            EGL14.eglGetConfigAttrib(mEGLDisplay, configs[0], EGL14.EGL_STENCIL_SIZE, stencil, 0);

            attributes = new int[] { EGL14.EGL_RED_SIZE, red[0], EGL14.EGL_GREEN_SIZE, green[0],
                    EGL14.EGL_BLUE_SIZE, blue[0], EGL14.EGL_ALPHA_SIZE, alpha[0], EGL14.EGL_DEPTH_SIZE,
                    depth[0], EGL14.EGL_STENCIL_SIZE, stencil[0], EGL14.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
        }

        success = EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, 1, numConfigs, 0);

        if(!success) {
            Log.e("ASG", "unable to find appropriate config");
            return null;
        }

        return configs[0];
    }

    public void updateStatus(int status) {
        mState = status;
        setStatus(mNativePtr, status);
    }

    public void cleanUpSurface() {
        Log.e("ASG", "GOING FOR CLEANUP SURFACE");

        try
        {
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            Log.e("ASG", "Destroyed surface!");
        }
        catch(Exception e)
        {
            Log.e("ASG","Unable to destroy surface!");

        }
    }

    public void cleanUp() {
        Log.e("ASG", "GOING FOR CLEANUP");

        // A session still in PREPARING or RECORDING is stopped, and its file is only marked for
        // deletion when the JVM exits. In any other state, an existing file is deleted now.
        if(mState == STATUS_PREPARING || mState == STATUS_RECORDING) {
            stopRecording();
            mOutputFile.deleteOnExit();
        } else if (mOutputFile != null) {
            mOutputFile.delete();
        }
    }

    private void checkEglError(String msg) {
        int error;
        // Any pending EGL error moves the session to ERROR, and start checks the state right after
        // creating its surface.
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            Log.e("ASG", msg + ": EGL error: 0x" + Integer.toHexString(error));
            updateStatus(STATUS_ERROR);
        }
    }

    /**
     * These encoder events need no handling here, because encoder failures are caught by polling
     * isError in startFrameRender.
     */
    public void onPrepared(MediaEncoder encoder) {}
    public void onStopped(MediaEncoder encoder) {}

    public void save() {
        mSceneGraph.getSharingManager().save(mFilename, "video/mp4");
    }

    public void share(String text, String subject, boolean suppressChooser, boolean noHistory, HashMap settings) {
        mSceneGraph.getSharingManager().share(text, subject, suppressChooser, noHistory, settings, "video/mp4", mFilename);
    }

    /**
     * These are implemented natively and pass the output path and each state change to the object
     * behind mNativePtr.
     */
    public native void setFilename(long p, String filename);
    public native void setStatus(long p, int status);
}
