/*
 * Keeps a content view above the soft keyboard by listening to global layout changes of the
 * window's decor view. Each layout compares the screen height with the bottom of the visible
 * frame. Any difference becomes bottom padding, less the action bar height, and padding is cleared
 * when the difference is zero. With auto-scroll on, a web view inside the content is asked 100 ms
 * later to scroll its focused element into view. enable and disable add and remove the listener,
 * and static helpers show or hide the keyboard.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

public class KeyboardHelper {
	private View decorView; 
	private View contentView;
	private Activity activity; 
	private boolean enabled = false;
	/**
	 * Auto-scroll is applied only while the helper is also enabled, and enabled is checked again
	 * when the delayed task runs.
	 */
	private boolean enableAutoScroll;
	ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	    @Override
	    public void onGlobalLayout() {

	        //r will be populated with the coordinates of your view that area still visible.
	        Rect r = new Rect();
	        decorView.getWindowVisibleDisplayFrame(r);
	        
	        // Example: a screen height of 1920 with the visible bottom at 1200 gives diff 720, and
	        // with a 112 px action bar the padding becomes 608.
	        int diff = decorView.getContext().getResources().getDisplayMetrics().heightPixels - r.bottom;
	        if(diff != 0) {
	        	if(contentView.getPaddingBottom() != diff){
	        		int actionBarHeight = 0;
	        		// The activity must be a FlexibleActionBarActivity or a ModalActivity; any
	        		// other type fails the cast in the else branch.
	        		if (activity instanceof FlexibleActionBarActivity){
	        			actionBarHeight = ((FlexibleActionBarActivity)activity).getActionBarHeight();	        		
	        		}else{
	        			actionBarHeight = ((ModalActivity)activity).getActionBarHeight();
	        		}
	        		contentView.setPadding(0, 0, 0, diff-actionBarHeight);
	        		
	        		if(enableAutoScroll && enabled){
	        		// Allow for content to be inflated and finalized before loading javascript
		        		try {
		        			// The Handler uses the looper of the thread that calls it, here the UI
		        			// thread running the layout callback. The delay lets the content
		        			// settle before the script runs.
		        			new Handler().postDelayed(
		        					new Runnable() {
		        						public void run() {
		        							try {
		        								// Looks up a view with id webview inside the content
		        								// view, so this step does nothing on screens without
		        								// one.
		        								WebView webview = (WebViewMod) contentView.findViewById(R.id.webview);
		        								if(webview != null){
		        									// Checked again because disable() may have run
		        									// during the 100 ms delay.
		        									if(enabled){
		        			        					// evaluateJavascript is available from KitKat on;
		        			        					// older versions run the same script as a
		        			        					// javascript: URL.
		        			        					if(Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)){
		        			        						webview.evaluateJavascript("document.activeElement.scrollIntoView();", null);
		        			        			        }else{
		        			        			        webview.loadUrl("javascript:" + "document.activeElement.scrollIntoView();");
		        			        			        }
		        									}
		        								}
		        							} catch (Exception e) {
		        								e.printStackTrace();
		        							}
		        						}
		        					}, 
		        					100);
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}
	        		}
	        	}
	        } else {
	        	// A difference of zero means the keyboard is closed, and the padding is reset only
	        	// when some is still applied.
	        	if(contentView.getPaddingBottom()!=0){
	        		contentView.setPadding(0, 0, 0, 0);
	        	}
	        }
	    }
	}; 
	
	
	public KeyboardHelper(Activity activity, View contentView){
		this.activity = activity;
		this.decorView = activity.getWindow().getDecorView();
		this.contentView = contentView; 
		// Below KitKat no listener is registered, so the helper never changes padding there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}
		enabled = true;
		enableAutoScroll = true;
	}

	/**
	 * Same as the two-argument constructor except that the caller chooses whether auto-scroll is
	 * on.
	 */
	public KeyboardHelper(Activity activity, View contentView, boolean enableAutoScroll){
		this.activity = activity;
		this.decorView = activity.getWindow().getDecorView();
		this.contentView = contentView; 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}
		enabled = true;
		this.enableAutoScroll = enableAutoScroll;
	}
	
	/**
	 * The constructors already register the listener, so enable() is meant to follow an earlier
	 * disable().
	 */
	public void enable(){
		this.enabled = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}
	}
	
	public void disable(){
		this.enabled = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		}
	}
	
	/**
	 * Does nothing without a focused view, since the window token comes from that view.
	 */
	public static void hideKeyboard(Activity activity){
		if(activity != null && activity.getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	/**
	 * The keyboard is requested for the given view, but only when the activity already has some
	 * focused view.
	 */
	public static void showKeyboard(Activity activity, View view){
		if(activity != null && activity.getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, 0);
		}
	}
}
