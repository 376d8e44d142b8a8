package com.talnora.android.followme.Suggest;

/**
 * Suggestion record; score starts at zero.
 */
public class SelectedEntity {
	public String id;
	public String title;
    public String subtype;
	public String type;
    public String collectionId;
    public String image;
    public String location;
	public int score = 0;
}
