/*
 * Plain holder for one photo from a gallery service: caption, thumbnail and full image references,
 * date, and pixel width and height.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

public class GalleryPhoto {
	public String service;
	public String id;
	public String rawId;
	public String caption;
	public String thumbnail;
	public String fullImage;
	public Date date;
	public String originalUrl;
	public int width;
	public int height;
}
