/*
 * Turns HTML text into styled text.
 */
package com.talnora.android.followme;

import android.text.Html;
import android.text.Spanned;

public class SafeHTML {
	public static Spanned fromHtml(String source) {
		// A null source is treated as an empty string.
		if(source == null) {
			return Html.fromHtml("");
		} else {
			return Html.fromHtml(source);
		}
	}
}
