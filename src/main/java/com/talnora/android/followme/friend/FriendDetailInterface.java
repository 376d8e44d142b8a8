/*
 * Adds one item to the page's activity list by calling the page's Template.addActivityElement
 * JavaScript function through the inherited executeUiJavascript.
 */
package com.talnora.android.followme.friend;

import android.app.Activity;

import com.talnora.android.followme.Template.TemplateInterface;

public class FriendDetailInterface extends TemplateInterface {

	public void setActivityItem (
			final Activity parent, 
			final String action, 
			final String name, 
			final String name2, 
			final String image, 
			final String date, 
			final String text, 
			final String image2, 
			final String url, 
			final boolean showButton) {
		// In the script, image comes before name2. Missing values become empty strings, except a
		// missing image, which becomes null.
		executeUiJavascript(parent, "Template.addActivityElement("+
				escapeParameter(action)+","+
				(name!=null?escapeParameter(name):"\"\"")+","+
				(image!=null?escapeParameter(image):"null")+","+
				(name2!=null?escapeParameter(name2):"\"\"")+","+
				(date!=null?escapeParameter(date):"\"\"")+","+
				(text!=null?escapeParameter(text):"\"\"")+","+
				(image2!=null?escapeParameter(image2):"\"\"")+","+
				(url!=null?escapeParameter(url):"\"\"")+","+
				Boolean.toString(showButton)+");");
	}

}
