/*
 * Gives a WebView's page script a set of callable methods that take no action, where showKeyboard
 * always reports false.
 */
package com.talnora.android.followme;

import android.webkit.JavascriptInterface;

public class NullJavascriptInterface {
	@JavascriptInterface public boolean showKeyboard(){
		return false;
	}
	@JavascriptInterface public void hideKeyboard(){
		
	}
	
	@JavascriptInterface public String getThemeResourceData(String key){
		return "";
	}
	
	@JavascriptInterface public void onTemplateLoaded(){

	}
}
