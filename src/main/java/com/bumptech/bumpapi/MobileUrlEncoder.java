/*
 * Wraps URLEncoder.encode with UTF-8, so "a b&c" becomes "a+b%26c".
 */
package com.bumptech.bumpapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes query values as UTF-8.
 */
class MobileUrlEncoder {
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch is not expected to run.
			return value;
		}
	}
}
