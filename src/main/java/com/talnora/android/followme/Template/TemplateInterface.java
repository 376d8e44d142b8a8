/*
 * Base for objects that drive a WebView page with JavaScript, queueing commands until the page
 * reports it has loaded. executeUiJavascript holds scripts while templateHasLoaded is false;
 * setTemplateLoaded then replays them in order and clears the queue. executeJavascript runs at
 * once with no queue. Later scripts run on the main thread, posted through the given Activity when
 * called from another thread. resetTemplateStatus and setWebview make later UI scripts queue
 * again.
 */
package com.talnora.android.followme.Template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.talnora.android.followme.Utils.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class TemplateInterface {
     protected WebView webview = null;
     private boolean templateHasLoaded;
     private List<String> pendingJavascriptCommands;

     /**
      * Quotes with JSONObject.quote and strips the outer quotes so the result can sit inside a
      * double-quoted JavaScript string: He said "hi" becomes He said \"hi\".
      */
     public static String javascriptEscape(String escape) {
          if (escape == null) {
               return null;
          }
          String quoted = JSONObject.quote(escape);
          return quoted.substring(1, quoted.length() - 1);
     }

     public TemplateInterface() { }

     public TemplateInterface(WebView initialWebview) {
          webview = initialWebview;
     }

     public void setWebview(WebView wv) {
          templateHasLoaded = false;
          webview = wv;
     }
     
     @SuppressLint("NewApi")
	public void executeJavascript(final String script) {
	if (webview != null) {
	    if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
		webview.evaluateJavascript(script, null);
	    } else {
		webview.loadUrl("javascript:" + script);
	    }
	}
     }
     
     public void setTemplateLoaded(final Activity activity) {
          templateHasLoaded = true;
          
          if (pendingJavascriptCommands != null) {
               for (final String javascript : pendingJavascriptCommands) {
                    executeUiJavascript(activity, javascript);
               }
               pendingJavascriptCommands = null;
          }
     }
     
     public void resetTemplateStatus() {
          templateHasLoaded = false;
     }
     
     public String escapeParameter(String parameter) {
          return JSONObject.quote(parameter);
     }

     public void executeUiJavascript(final Activity activity, final String script) {
          // Scripts queued before loading run in call order once setTemplateLoaded is called;
          // resetting the flag does not clear the queue.
          if (!templateHasLoaded) {
               if (pendingJavascriptCommands == null) {
                    pendingJavascriptCommands = new ArrayList<String>();
               }
               pendingJavascriptCommands.add(script);
          } else {
               if (Looper.myLooper() == Looper.getMainLooper()) {
                    executeJavascript(script);
                    } else {
                         activity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                   executeJavascript(script);
                              }
                         });
                    }
          }
     }
}
