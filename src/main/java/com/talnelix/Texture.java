/*
 * Holds a decoded image's width, height, Bitmap.Config and raw pixel bytes, and reports the config
 * as one of the integer format codes.
 */
package com.talnelix;

import android.graphics.Bitmap;

public class Texture {
	private int width;
	private int height;
	private Bitmap.Config format;
	private byte[] data;
	
	public static final int FORMAT_RGB = 1;
	public static final int FORMAT_RGB565 = 2;
	public static final int FORMAT_RGBA4444 = 3;
	public static final int FORMAT_RGBA8888 = 4;
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getFormat() {
		switch (format) {
		case RGB_565:
			return FORMAT_RGB565;
		case ARGB_4444:
			return FORMAT_RGBA4444;
		case ARGB_8888:
			return FORMAT_RGBA8888;
		}
		// Only RGB_565, ARGB_4444 and ARGB_8888 are mapped; any other config, such as ALPHA_8,
		// returns -1, and FORMAT_RGB is never produced.
		return -1;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public Texture(int width, int height, Bitmap.Config format, byte[] data) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.data = data;		
	}

}
