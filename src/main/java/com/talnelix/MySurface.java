/*
 * Hosts the app's OpenGL surface and turns Android input into calls and fields on the
 * NativeRenderer it creates. Key-up events become keyPress or backspacePress calls. Touch events
 * track at most two pointers and copy their active flags and pixel coordinates into public
 * renderer fields. The soft keyboard is shown or hidden on the UI thread, and its open state is
 * kept across onPause and onResume so it comes back after a pause.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.MotionEventCompat;

//  We override the GL surface view to capture key and touch events

public class MySurface extends GLSurfaceView implements View.OnKeyListener {
	/**
	 * The GL client version is passed both to the context request and to the config chooser. Every
	 * EGL setting is made before setRenderer, as GLSurfaceView requires, and setRenderer starts
	 * the render thread.
	 */
	public MySurface(Activity a, SurfaceView viewForCam, int glv) {
		super(a);
		mActivity = a;

		// Set up the GL surface view
		setKeepScreenOn(true);
		setOnKeyListener(this);
	    setEGLContextClientVersion(glv);
		mRenderer = new NativeRenderer(a, viewForCam);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			setEGLConfigChooser(new ConfigChooser(glv, 0));
			// RGBA_8888 gives the surface an alpha channel.
			getHolder().setFormat(PixelFormat.RGBA_8888);
		}		
        // An alpha byte of 0x00 makes this background drawable fully transparent.
        setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        setRenderer(mRenderer);
        // Keeps the EGL context, and the GL objects in it, across a pause on versions that support
        // the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	setPreserveEGLContextOnPause(true);
        // Lets requestFocus in showKeyboard give this view focus, and with it key events and the
        // input connection.
        setFocusableInTouchMode(true);
	}
	
	/**
	 * Can be called from any thread, since the work is posted to the UI thread. Focus is requested
	 * before toggleSoftInput so the input method attaches to this view, and the flag tells
	 * onResume to reopen the keyboard.
	 */
	public void showKeyboard() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.e("ASG", "Show keyboard");
				mKeyboardOpen = true;
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				requestFocus();
				// toggleSoftInput flips the keyboard's current state, so a call while it is
				// already shown would hide it.
				imm.toggleSoftInput(0, 0);
			}
		});
	}
	
	/**
	 * Clears the flag on the UI thread and hides the keyboard tied to this view's window token.
	 */
	public void hideKeyboard() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.e("ASG", "Hide keyboard");
				mKeyboardOpen = false;
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		});
	}
	
	/**
	 * Only key-up events are handled, so each press is reported once. Key-down events and the back
	 * key return false so the system still processes them, while delete and character keys are
	 * consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction() != KeyEvent.ACTION_UP)
    		return false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return false; // Don't block back button
		}
		
		if(keyCode == KeyEvent.KEYCODE_DEL) {
			mRenderer.backspacePress();
			return true;
		}

		// getUnicodeChar returns a code point, and toChars may give two chars for a supplementary
		// character. A key with no character yields 0, which is still sent as a one-char string.
		// A dead key's combining flag is masked off, leaving the accent code point.
		char[] c = Character.toChars(event.getUnicodeChar() & KeyCharacterMap.COMBINING_ACCENT_MASK);
		String s = new String(c);
		mRenderer.keyPress(s);
		return true;
	}
	
	// Touch event capture. We support two fingers: primary (f0) and secondary (f1).
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The masked action drops the pointer-index bits, and the action index names the pointer
		// that went up or down in POINTER_DOWN and POINTER_UP events.
		int action = MotionEventCompat.getActionMasked(event);
		int actionIndex = MotionEventCompat.getActionIndex(event);
		boolean updateNeeded = false;
		
		switch(action) {
		case MotionEvent.ACTION_DOWN: {
			// First finger down
            mFinger0Id = MotionEventCompat.getPointerId(event, actionIndex);
            mRenderer.f0active = true;
            updateNeeded = true;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A third finger is ignored. Only two ids are kept, and when a third pointer lifts it
			// matches neither id in POINTER_UP, so nothing changes.
			if(mFinger1Id == -1) {
	            mFinger1Id = MotionEventCompat.getPointerId(event, actionIndex);
	            mRenderer.f1active = true;
			}
            updateNeeded = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
            updateNeeded = true;
			break;
		}
		// ACTION_UP means the last pointer left. If a second id is still recorded it becomes the
		// primary; otherwise tracking ends and f0 goes inactive.
		case MotionEvent.ACTION_UP: {
			if(mFinger1Id != -1) {
	            mFinger0Id = mFinger1Id;
	            mFinger1Id = -1;
	            mRenderer.f1active = false;
			}
			else {
	            mFinger0Id = -1;
	            mRenderer.f0active = false;
			}
			updateNeeded = true;
			break;
		}
		// Trace: finger A down sets f0 to A, and finger B down sets f1 to B. When A lifts, f0
		// takes B and f1 clears, so the remaining finger keeps driving the primary coordinates;
		// B's later ACTION_UP then clears f0.
		case MotionEvent.ACTION_POINTER_UP: {
            int pointerId = MotionEventCompat.getPointerId(event, actionIndex);
            if(mFinger0Id == pointerId) {
                mFinger0Id = mFinger1Id;
                mFinger1Id = -1;
                mRenderer.f1active = false;
            }
			else if(mFinger1Id == pointerId) {
	            mFinger1Id = -1;
	            mRenderer.f1active = false;
			}
			updateNeeded = true;
			break;
		}
		// Cancel drops both fingers without reading coordinates, because updateNeeded stays false.
		case MotionEvent.ACTION_CANCEL: {
			mFinger0Id = -1;
			mFinger1Id = -1;
			mRenderer.f0active = false;
			mRenderer.f1active = false;
			break;
		}
		}

	    if (updateNeeded) {
	    	// findPointerIndex returns -1 when the id is not in this event, and reading
	    	// coordinates may then throw. The catch leaves the renderer's previous values in
	    	// place, and a separate try per finger keeps one failure from skipping the other. The
	    	// int casts truncate fractional pixels.
	    	try {
	    		if (mFinger0Id != -1) {
	    			int pointerIndex = MotionEventCompat.findPointerIndex(event, mFinger0Id);
	    			mRenderer.f0touchX = (int)MotionEventCompat.getX(event, pointerIndex);
	    			mRenderer.f0touchY = (int)MotionEventCompat.getY(event, pointerIndex);
	    		}
	    	} catch(Exception e) { }
	    	
	    	try {
	    		if (mFinger1Id != -1) {
	    			int pointerIndex = MotionEventCompat.findPointerIndex(event, mFinger1Id);
	    			mRenderer.f1touchX = (int)MotionEventCompat.getX(event, pointerIndex);
	    			mRenderer.f1touchY = (int)MotionEventCompat.getY(event, pointerIndex);
	    		}
	    	} catch(Exception e) { }
	    }
	    
		synchronized(mRenderer.touchLock) {
		}
		return true;
	}
	    
	@Override
	public void onPause()
	{
		// super.onPause pauses the GL render thread before the renderer's own onPause runs.
		super.onPause();
		mRenderer.onPause();

		// When called on the UI thread, runOnUiThread runs hideKeyboard's runnable at once and
		// clears the flag. Setting it back to true makes onResume reopen the keyboard.
		if(mKeyboardOpen) {
			hideKeyboard();
			mKeyboardOpen = true;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mRenderer.onResume();

		if(mKeyboardOpen)
			showKeyboard();
	}
	
	/**
	 * TYPE_NULL with a non-editor BaseInputConnection asks the input method to send plain key
	 * events instead of composing text, so typed characters reach onKey.
	 */
	@Override 
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) { 
	    BaseInputConnection connection = new BaseInputConnection(this, false);
	    outAttrs.actionLabel = null; 
	    outAttrs.inputType = InputType.TYPE_NULL; 
	    outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE; 
	    return connection; 
	}
	
	/**
	 * Only the D-pad center key is consumed; other keys get false and fall through to default
	 * handling. The onKey listener set in the constructor sees events before these methods.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			return true;
		else
			return false;
	}
			
	/**
	 * Created in the constructor. Touch handling writes its f0 and f1 fields from the UI thread.
	 */
	public NativeRenderer mRenderer;
	private boolean mKeyboardOpen = false;
	private Activity mActivity = null;
	/**
	 * Pointer ids of the tracked fingers, where -1 means the slot is empty.
	 */
	private int mFinger0Id = -1;
	private int mFinger1Id = -1;
}
