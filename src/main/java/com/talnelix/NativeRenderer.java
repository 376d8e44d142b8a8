/*
 * Drives a GLSurfaceView by forwarding each frame, resize, surface creation and lifecycle event to
 * static native methods. Key events arrive from other threads into a locked queue that is drained
 * at the start of each frame, so native key handlers run in arrival order before rendering.
 * Two-finger touch state lives in public fields that every frame passes whole to native rendering.
 * A camera helper exists only when a view is given on non-Eclair SDK levels, and it is closed and
 * reopened with pause and resume.
 */
package com.talnelix;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NativeRenderer implements GLSurfaceView.Renderer {
    private FroyoCamera mCamera = null;
    /**
     * Pending input in arrival order; a null entry stands for backspace.
     */
    private ArrayList<String> keyPresses = new ArrayList<String>();
    
    public NativeRenderer(Activity contextForCam, SurfaceView viewForCam) {
        // Skips the camera helper on all three Eclair API levels.
        if(android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1 && Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR && Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_0_1) {
            if(viewForCam != null) {
                mCamera = new FroyoCamera(contextForCam, viewForCam);
            }
        }
    }
    
    public void keyPress(String key) {
        synchronized(keyPresses) {
            keyPresses.add(key);
        }
    }
    
    public void backspacePress() {
        synchronized(keyPresses) {
            keyPresses.add(null);
        }
    }
    
    public void processPresses() {
        // The lock is held for the whole drain, so presses added meanwhile wait for the next
        // frame; e.g. "a", null, "b" gives key a, backspace, key b.
        synchronized(keyPresses) {
            int count = keyPresses.size();
            for(int i = 0; i < count; i++) {
                if(keyPresses.get(i) == null) {
                    nativeBackspacePress();
                } else {
                    nativeKeyPress(keyPresses.get(i));
                }
            }
            keyPresses.clear();
        }
    }
    
    public Object touchLock = new Object();
    /**
     * -1 coordinates and false flags mean no finger is down; these values are handed unchanged to
     * nativeRender each frame.
     */
    public int f0touchX = -1;
    public int f0touchY = -1;
    public int f1touchX = -1;
    public int f1touchY = -1;
    public boolean f0active = false;
    public boolean f1active = false;
    
    /**
     * Uptime in the high 32 bits plus wall-clock millis added to the low part; the wall-clock
     * value exceeds 32 bits and carries into the uptime bits, so the halves overlap. Taken from
     * SceneGraph.generateUid, so two calls in the same millisecond still get different ids.
     */
    public long generateUid() {
        return SceneGraph.generateUid();
    }

    private static native void nativeRender(boolean touch, int touchX, int touchY,
                                            boolean touchTwo, int touchXTwo, int touchYTwo);
    private static native void nativeResize(int width, int height);
    private static native void nativeSurfaceCreated();
    private static native void nativeOnPause();
    private static native void nativeOnResume();
    private static native void nativeKeyPress(String key);
    private static native void nativeBackspacePress();
    
    public void onDrawFrame(GL10 gl) {
        processPresses();
        // Native code gets a touch snapshot on every frame rather than discrete touch events.
        nativeRender(f0active, f0touchX, f0touchY, f1active, f1touchX, f1touchY);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeResize(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeSurfaceCreated();
        Log.d("GLQUERY", "**VENDER : " + gl.glGetString(GL10.GL_VENDOR) + "**");
        Log.d("GLQUERY", "**VERSION : " + gl.glGetString(GL10.GL_VERSION) + "**");
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // Splits on runs of whitespace so each extension is logged on its own line.
        String[] extension = extensions.split("\\s+");
        for(String s : extension) {
            Log.d("GLQUERY", "**"+s+"**");
        }
    }
    
    public void onPause() {
        // The camera is closed before the native pause, and onResume reopens it before the native
        // resume.
        if(mCamera != null) {
            mCamera.closeAll();
        }
        nativeOnPause();
    }
    
    public void onResume() {
        if(mCamera != null) {
            mCamera.openIfNecessary();
        }
        nativeOnResume();
    }
}
